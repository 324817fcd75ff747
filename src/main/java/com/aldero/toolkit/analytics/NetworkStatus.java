/*
 * Connectivity states whose toString returns the lowercase labels online and offline.
 */
package com.aldero.toolkit.analytics;

public enum NetworkStatus {
    ONLINE("online"),
    OFFLINE("offline");

    String _status;

    NetworkStatus(String status) {
        _status = status;
    }

    public String toString() {
        return _status;
    }

}
