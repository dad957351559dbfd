package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's launcher: hands the profile to OpenVPNService and starts it.
 */
public class VPNLaunchHelper {
    static VpnProfile profile;

    public static void startOpenVpn(VpnProfile startProfile, Context context) {
        profile = startProfile;
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
