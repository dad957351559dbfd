package dev.dev7.lib.v2ray.utils;

/**
 * Stand-in for the ray engine's constants: the connection states that it broadcasts.
 */
public class V2rayConstants {
    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }
}
