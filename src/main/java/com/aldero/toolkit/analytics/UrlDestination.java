/*
 * Names where a tapped URL opens; toString gives a camel-case label such as "InWebViewer".
 */
package com.aldero.toolkit.analytics;

public enum UrlDestination
{
    IN_APP_VIEWER("InAppViewer"),
    IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer");

    private String _destination;

    UrlDestination(String destination)
    {
        this._destination = destination;
    }

    public String toString() {
        return _destination;
    }
}
