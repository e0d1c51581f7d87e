/*
 * Stand-in for Fast Android Networking's Priority. The stand-in runs every request at once on its
 * own worker thread, so the priority is accepted and not used.
 */
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
