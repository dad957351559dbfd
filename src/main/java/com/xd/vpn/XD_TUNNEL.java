/*
 * Acts on an intent whose action is "start". It decrypts the stored data_tunnel in two layers: the
 * outer one here and the inner one with MainActivity.decryptConfig. It then picks the entry named
 * by the type extra and starts TunnelController with it. On success it asks MainActivity to start
 * the VPN named by which_vpn; on any failure it stops the tunnel and reports the VPN as closed.
 * The static instance lets other code reach this service and is cleared when the service stops.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import helpers.CryptoHelper;

import openvpn.security.traffic.Secrets;

import org.json.JSONObject;

import tunnel.TunnelController;

/**
 * Brings the tunnel of the chosen type up with the server's data_tunnel, then has MainActivity
 * start the VPN that which_vpn names on top of it.
 */
public class XD_TUNNEL extends Service {
    private static XD_TUNNEL instance;

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the action check, so even an ignored start leaves getInstance returning this
        // service.
        instance = this;
        if (intent == null || !"start".equals(intent.getStringExtra("action"))) {
            // Every path returns START_NOT_STICKY, so a killed service is not recreated with a
            // null intent.
            return START_NOT_STICKY;
        }
        MainActivity main = MainActivity.getInstance();
        JSONObject entry = null;
        try {
            // Any failure in this chain, such as an empty data_tunnel, decrypt returning null or
            // no key for type, lands in the catch and leaves entry null.
            entry = new JSONObject(main.decryptConfig(decryptTunnelData(new AppSettings(this)))).getJSONObject(intent.getStringExtra("type"));
        } catch (Exception e) {
            Log.e("XD_TUNNEL", "no tunnel data: " + e);
        }
        if (entry == null || !TunnelController.start(this, entry)) {
            // Stopping here also clears instance, so a failed start leaves getInstance null.
            stopTunnel();
            main.runOnUiThread(() -> main.onVpnClosed());
            return START_NOT_STICKY;
        }
        main.startVpnTypeOnUi(intent.getStringExtra("which_vpn"));
        return START_NOT_STICKY;
    }

    /** The outer layer of data_tunnel, as fetchServerConfig decrypts it. */
    private String decryptTunnelData(AppSettings settings) {
        Secrets secrets = settings.secrets;
        String name = CryptoHelper.decodeKey("5SggEYQi3cOjw5i3TeuFps0a03hMJCGqzRizRvovBS6=");
        return CryptoHelper.decrypt(secrets.get4c0a51c7cda8932593d21e274efd1dff(name) + "." + secrets.get0cd0ec5955f325c7587f7bda4554bcd6(name)
                        + "." + secrets.get16498eb79686a2dc2c552b15c2c1f7a0(name),
                settings.prefs.getString("data_tunnel", ""),
                secrets.get5c61c34891ec5879f6d658a16cf14e99(name) + "." + secrets.get92a03cf1fe62000e7ec664610003135c(name)
                        + "." + secrets.getfe85113606297a309881305f512359e7(name));
    }

    public void stopTunnel() {
        TunnelController.stop(this);
        instance = null;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
