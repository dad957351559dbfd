package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the ad SDK's interstitials: nothing is fetched or drawn. request(id) answers
 * onRequestStart, makes the id available and answers onAvailable; show(id) of an available id uses
 * it up with onShow then onHide, of another onShowFailure. Listener calls come on the main thread.
 */
public class Interstitial {
    private static final Set<String> available = new HashSet<>();
    private static InterstitialListener listener;

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void disableAutoRequesting(String placement) {
    }

    public static boolean isAvailable(String placement) {
        return available.contains(placement);
    }

    public static void request(String placement) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRequestStart(placement, UUID.randomUUID().toString());
            }
            available.add(placement);
            if (listener != null) {
                listener.onAvailable(placement);
            }
        });
    }

    public static void show(String placement, Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean shown = available.remove(placement);
            if (listener == null) {
                return;
            }
            if (!shown) {
                listener.onShowFailure(placement, new ImpressionData(placement));
                return;
            }
            listener.onShow(placement, new ImpressionData(placement));
            listener.onHide(placement);
        });
    }
}
