/*
 * Base activity for screens that drive the OpenVPN engine; subclasses supply decryptConfig and
 * getLaunchIntent. loadConfig discards the old profile and builds a new one whose config is the
 * decrypted text. Once setStateListener has registered this activity with VpnStatus, every engine
 * state refreshes vpnService and is posted to the main thread. There dispatchState maps the level
 * to one StateListener call. sessionSeen makes a not-connected state report a close only after a
 * start or a connect has been seen.
 */
package vpnui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * The screen that drives the OpenVPN engine: it holds the profile that loadConfig builds, keeps
 * vpnService while the engine's service exists, and turns the engine's states into StateListener
 * calls on the main thread.
 */
public abstract class OpenVpnActivity extends AppCompatActivity implements VpnStatus.StateListener {
    public static OpenVPNService vpnService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VpnProfile profile;
    private StateListener stateListener;
    private boolean sessionSeen;

    public abstract String decryptConfig(String data);

    public abstract Intent getLaunchIntent();

    public VpnProfile getProfile() {
        if (profile == null) {
            profile = new VpnProfile();
            profile.launchIntent = getLaunchIntent();
        }
        return profile;
    }

    /** Builds a new profile from the server's config, which the inner layer encrypts. */
    public void loadConfig(String config) {
        // Clearing first makes getProfile build a fresh profile, so nothing from the previous
        // config carries over.
        profile = null;
        getProfile().config = decryptConfig(config);
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
        VpnStatus.addStateListener(this);
    }

    public void removeStateListener() {
        VpnStatus.removeStateListener(this);
        stateListener = null;
    }

    @Override
    public void updateState(String state, String message, int resId, VpnStatus.ConnectionStatus level) {
        // Refreshed on every state change, on whatever thread the engine reports from, before the
        // hop to the main thread.
        vpnService = OpenVPNService.getRunning();
        mainHandler.post(() -> dispatchState(level));
    }

    private void dispatchState(VpnStatus.ConnectionStatus level) {
        // Read into a local so that a listener removed between the post and its run drops the
        // state instead of being called.
        StateListener listener = stateListener;
        if (listener == null) {
            return;
        }
        switch (level) {
            case LEVEL_CONNECTED:
                sessionSeen = true;
                listener.onConnected();
                break;
            case LEVEL_START:
                sessionSeen = true;
                listener.onConnecting();
                break;
            case LEVEL_RECONNECTING:
                listener.onReconnecting();
                break;
            case LEVEL_WAITING_FOR_USER_INPUT:
                listener.onWaiting();
                break;
            case LEVEL_AUTH_FAILED:
                // Resetting here means a following not-connected state does not report a second
                // close.
                sessionSeen = false;
                listener.onAuthFailed();
                break;
            case LEVEL_NOTCONNECTED:
                // A not-connected state closes only a session that this screen has seen.
                if (sessionSeen) {
                    sessionSeen = false;
                    listener.onConnectClose();
                }
                break;
            default:
                listener.onUnknown();
                break;
        }
    }

    public interface StateListener {
        void onWaiting();

        void onAuthFailed();

        void onConnectClose();

        void onUnknown();

        void onReconnecting();

        void onConnecting();

        void onConnected();
    }
}
