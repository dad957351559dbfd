package com.fyber.fairbid.ads.mediation;

/**
 * Stand-in for the ad SDK's mediated network; this stand-in mediates none.
 */
public class MediatedNetwork {
}
