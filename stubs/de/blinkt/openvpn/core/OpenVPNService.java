package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's service; no tunnel device is opened. A start with the profile
 * that VPNLaunchHelper handed on reports LEVEL_START and then LEVEL_CONNECTED through VpnStatus, or
 * LEVEL_NOTCONNECTED when the profile holds no config. getManagement().stopVPN(false) ends the session.
 */
public class OpenVPNService extends Service implements OpenVPNManagement {
    private static final String CHANNEL_ID = "openvpn_status";
    private static OpenVPNService current;
    private VpnProfile profile;
    boolean sessionRunning;

    /** The service from its creation until it is destroyed, or null. */
    public static OpenVPNService getRunning() {
        return current;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = VPNLaunchHelper.profile;
        sessionRunning = true;
        VpnStatus.updateStateString("START", "", 0, VpnStatus.ConnectionStatus.LEVEL_START);
        if (profile == null || profile.config == null || profile.config.isEmpty()) {
            stopVPN(false);
        } else {
            VpnStatus.updateStateString("CONNECTED", profile.mName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_NOT_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return this;
    }

    @Override
    public void stopVPN(boolean replaceConnection) {
        sessionRunning = false;
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
    }

    /** Posts a notification with this title and body that opens the profile's launch intent. */
    public void D(String title, String body, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = profile != null && profile.launchIntent != null ? profile.launchIntent
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setContentTitle(title).setContentText(body).setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(1, builder.build());
    }

    @Override
    public void onDestroy() {
        sessionRunning = false;
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
