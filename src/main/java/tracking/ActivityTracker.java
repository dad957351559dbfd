/*
 * Holds a static list of activities without duplicates: register adds an activity that is not yet
 * listed and unregister removes it.
 */
package tracking;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running activities.
 */
public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }
}
