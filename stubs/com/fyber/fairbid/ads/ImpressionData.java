package com.fyber.fairbid.ads;

/**
 * Stand-in for the ad SDK's impression data: the placement that was shown.
 */
public class ImpressionData {
    public final String placement;

    public ImpressionData(String placement) {
        this.placement = placement;
    }
}
