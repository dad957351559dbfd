package tunnel;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the tunnel engine that carries the VPN (xd_sh, xd_tunnel); no connection is made.
 * start takes the server's tunnel entry and runs when the entry names the host to reach.
 */
public class TunnelController {
    public static boolean start(Context context, JSONObject entry) {
        if (entry == null || entry.optString("host_ping", "").isEmpty()) {
            return false;
        }
        Log.i("TunnelController", "tunnel up to " + entry.optString("host_ping"));
        return true;
    }

    /** Nothing holds a connection here, so nothing is left to close. */
    public static void stop(Context context) {
    }
}
