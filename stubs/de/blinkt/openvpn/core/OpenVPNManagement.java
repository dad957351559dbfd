package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN engine's management handle.
 */
public interface OpenVPNManagement {
    /** Stops the session; replaceConnection is true when another session follows at once. */
    void stopVPN(boolean replaceConnection);
}
