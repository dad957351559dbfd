package com.androidnetworking.common;

/**
 * Stand-in for the form-post client's request priority.
 */
public enum Priority {
    LOW,
    HIGH
}
