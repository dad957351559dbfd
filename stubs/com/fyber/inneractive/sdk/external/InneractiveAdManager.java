package com.fyber.inneractive.sdk.external;

/**
 * Stand-in for the ad SDK's network settings: it keeps what it is told.
 */
public class InneractiveAdManager {
    private static int logLevel;
    private static boolean gdprConsent;
    private static boolean child;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void currentAudienceIsAChild() {
        child = true;
    }
}
