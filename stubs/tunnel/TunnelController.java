package tunnel;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the tunnel engine that carries the VPN (xd_sh, xd_tunnel); no connection is made.
 * start takes the server's tunnel entry and runs when the entry names the host to reach.
 */
public class TunnelController {
    private static JSONObject running;

    public static boolean start(Context context, JSONObject entry) {
        if (entry == null || entry.optString("host_ping", "").isEmpty()) {
            return false;
        }
        running = entry;
        Log.i("TunnelController", "tunnel up to " + entry.optString("host_ping"));
        return true;
    }

    public static void stop(Context context) {
        running = null;
    }
}
