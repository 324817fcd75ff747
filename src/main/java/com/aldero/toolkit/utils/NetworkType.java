/*
 * Maps an Android NetworkInfo connection type to one of three values whose toString gives the
 * lowercase name meant for web code, such as "wifi". getNetworkType does the mapping; a null
 * NetworkInfo and any type it does not list map to UNKNOWN.
 */
package com.aldero.toolkit.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The purpose of this enum is to abstract the Java-specific type definitions of
 * {@code ConnectivityManager} to a web friendly enum.
 *
 */
public enum NetworkType {

    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    NetworkType(String jsName) {
        _jsName = jsName;
    }

    @Override
    public String toString() {
        return _jsName;
    }

    String _jsName;

    public static NetworkType getNetworkType(NetworkInfo activeNetworkInfo) {
        NetworkType networkType;
        if (activeNetworkInfo == null) {
            networkType = UNKNOWN;
        } else {
            switch(activeNetworkInfo.getType()) {
                case(ConnectivityManager.TYPE_WIFI):
                // WiMAX connections are reported as WIFI.
                case(ConnectivityManager.TYPE_WIMAX):
                    networkType = WIFI;
                    break;
                case(ConnectivityManager.TYPE_MOBILE):
                case(ConnectivityManager.TYPE_MOBILE_DUN):
                case(ConnectivityManager.TYPE_MOBILE_HIPRI):
                case(ConnectivityManager.TYPE_MOBILE_MMS):
                case(ConnectivityManager.TYPE_MOBILE_SUPL):
                    networkType = MOBILE;
                    break;
                // These types fall through to default and share the UNKNOWN result.
                case(ConnectivityManager.TYPE_BLUETOOTH):
                case(ConnectivityManager.TYPE_DUMMY):
                case(ConnectivityManager.TYPE_ETHERNET):
                default:
                    networkType = UNKNOWN;
            }
        }
        return networkType;
    }
}
