package de.blinkt.openvpn;

import android.content.Intent;

/**
 * Stand-in for the OpenVPN engine's profile: the settings that the app sets, the decrypted config
 * text and the intent that the engine's notifications open.
 */
public class VpnProfile {
    /** Whether the server pushes the routes. */
    public boolean e0;
    /** Whether the profile asks for a username and password. */
    public boolean N;
    /** The profile's display name. */
    public String mName;
    /** Whether IPv4 traffic outside the tunnel is blocked. */
    public boolean B;
    /** Whether IPv6 traffic outside the tunnel is blocked. */
    public boolean A;
    /** The OpenVPN config text. */
    public String config;
    public Intent launchIntent;
}
