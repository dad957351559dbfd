package com.fyber.inneractive.sdk.external;

/**
 * Stand-in for the ad SDK's network settings. No ads are fetched here, so the log level, consent
 * and audience settings change nothing and are not kept.
 */
public class InneractiveAdManager {
    public static void setLogLevel(int level) {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void currentAudienceIsAChild() {
    }
}
