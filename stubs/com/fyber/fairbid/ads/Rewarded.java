package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the ad SDK's rewarded ads: nothing is fetched or drawn. request(id) answers
 * onRequestStart, makes the id available and answers onAvailable; show(id) of an available id uses
 * it up with onShow, onCompletion(id, true) and onHide, of another onShowFailure. Listener calls
 * come on the main thread.
 */
public class Rewarded {
    private static final Set<String> available = new HashSet<>();
    private static RewardedListener listener;

    public static void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void disableAutoRequesting(String placement) {
    }

    public static boolean isAvailable(String placement) {
        return available.contains(placement);
    }

    public static ImpressionData getImpressionData(String placement) {
        return new ImpressionData(placement);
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
            listener.onCompletion(placement, true);
            listener.onHide(placement);
        });
    }
}
