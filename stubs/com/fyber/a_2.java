package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

/**
 * Stand-in for the ad SDK's start builder (minified name kept as the app calls it). No ads are
 * fetched: b(appId) configures, d() turns auto-requesting off, k(listener) sets the listener and
 * j(activity) starts, answering mediationStarted() on the main thread.
 */
public class a_2 {
    private final String appId;
    private boolean autoRequesting = true;
    private FairBidListener listener;

    private a_2(String appId) {
        this.appId = appId;
    }

    public static a_2 b(String appId) {
        return new a_2(appId);
    }

    public a_2 d() {
        autoRequesting = false;
        return this;
    }

    public a_2 k(FairBidListener listener) {
        this.listener = listener;
        return this;
    }

    public void j(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.mediationStarted();
            }
        });
    }
}
