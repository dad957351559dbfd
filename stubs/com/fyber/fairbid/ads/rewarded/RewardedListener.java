package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Stand-in for the ad SDK's rewarded listener.
 */
public interface RewardedListener {
    void onAvailable(String placement);

    void onClick(String placement);

    void onCompletion(String placement, boolean completed);

    void onHide(String placement);

    void onRequestStart(String placement, String requestId);

    void onShow(String placement, ImpressionData impressionData);

    void onShowFailure(String placement, ImpressionData impressionData);

    void onUnavailable(String placement);
}
