package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

/**
 * Stand-in for the ad SDK's start builder. No ads are fetched: configureForAppId(appId) and
 * disableAutoRequesting() configure nothing, withFairBidListener(listener) sets the listener and
 * start(activity) answers mediationStarted() on the main thread.
 */
public class FairBid {
    private FairBidListener listener;

    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    public FairBid disableAutoRequesting() {
        return this;
    }

    public FairBid withFairBidListener(FairBidListener listener) {
        this.listener = listener;
        return this;
    }

    public void start(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.mediationStarted();
            }
        });
    }
}
