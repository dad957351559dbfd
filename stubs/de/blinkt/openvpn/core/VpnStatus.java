package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenVPN engine's status: the last state and its level, handed to every listener
 * on the caller's thread.
 */
public class VpnStatus {
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_START,
        LEVEL_RECONNECTING,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_AUTH_FAILED,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, ConnectionStatus level);
    }

    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus newLevel) {
        level = newLevel;
        for (StateListener listener : listeners) {
            listener.updateState(state, message, resId, newLevel);
        }
    }

    public static void logError(int resId) {
        Log.e("OpenVPN", "error resource " + resId);
    }

    /** Connected: the session is up (isVpnEnabled). */
    public static boolean i() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** Connecting: a session is being set up or set up again (isVpnActive). */
    public static boolean h() {
        return level == ConnectionStatus.LEVEL_START || level == ConnectionStatus.LEVEL_RECONNECTING;
    }

    /** Waiting: a start waits for the user's VPN consent (isVpnActive counts it as active). */
    public static boolean k() {
        return level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** A session runs in the service, whatever its level (the protocol choice is refused). */
    public static boolean j() {
        OpenVPNService service = OpenVPNService.getRunning();
        return service != null && service.sessionRunning;
    }

    /** A session runs but is not connected: a start left from an earlier screen (onCreate stops it). */
    public static boolean l() {
        return j() && !i();
    }
}
