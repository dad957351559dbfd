package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the ray engine; no tunnel device is opened. A start goes CONNECTING, then CONNECTED
 * when the config parses as JSON, else DISCONNECTED. Each change of state is broadcast to the app
 * as V2RAY_SERVICE_STATICS_INTENT with the state in CONNECTION_STATE_EXTRA.
 */
public class V2rayController {
    private static V2rayConstants.CONNECTION_STATES state = V2rayConstants.CONNECTION_STATES.DISCONNECTED;

    /** The engine's notification (icon, title) is not drawn here. */
    public static void init(Context context, int iconRes, String appName) {
    }

    public static void startV2ray(Context context, String remark, String routing, String config, ArrayList<String> blockedApps) {
        setState(context, V2rayConstants.CONNECTION_STATES.CONNECTING);
        try {
            new JSONObject(config);
            setState(context, V2rayConstants.CONNECTION_STATES.CONNECTED);
        } catch (JSONException | NullPointerException e) {
            setState(context, V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        }
    }

    public static void stopV2ray(Context context) {
        if (state != V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
            setState(context, V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        }
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return state;
    }

    private static void setState(Context context, V2rayConstants.CONNECTION_STATES newState) {
        state = newState;
        Intent intent = new Intent("V2RAY_SERVICE_STATICS_INTENT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("CONNECTION_STATE_EXTRA", newState);
        context.sendBroadcast(intent);
    }
}
