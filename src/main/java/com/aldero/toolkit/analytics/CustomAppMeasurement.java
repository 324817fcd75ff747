/*
 * Narrow wrapper around the shared ADMS_Measurement instance. Each method passes its arguments
 * through to the tracker method of the same purpose unchanged, adding no checks or state of its
 * own.
 */
package com.aldero.toolkit.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * CustomAppMeasurement -
 * Scoped version of a subset of adobes ADMS_Measurement Object
 */
public class CustomAppMeasurement {

    /**
     * Fetched once in the constructor from ADMS_Measurement.sharedInstance and never replaced.
     */
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(final Context context) {
        _tracker = ADMS_Measurement.sharedInstance(context);
    }

    public void startActivity(final Activity activity) {
        _tracker.startActivity(activity);
    }

    public void stopActivity() {
        _tracker.stopActivity();
    }

    public void setProducts(final String products) {
        _tracker.setProducts(products);
    }

    public void setAppState(final String appState) {
        _tracker.setAppState(appState);
    }

    public void setEvents(final String value) {
        _tracker.setEvents(value);
    }

    /**
     * num is passed through as the eVar slot without any range check here. setProp treats its
     * number the same way.
     */
    public void setEvar(final int num, final String value) {
        _tracker.setEvar(num, value);
    }

    public void setProp(final int num, final String value) {
        _tracker.setProp(num, value);
    }

    /**
     * Forwards to setVisitorID, whose name differs only in letter case.
     */
    public void setVisitorId(final String id) {
        _tracker.setVisitorID(id);
    }

    public void configureMeasurement(final String propertyId, final String reportingServerUrl) {
        _tracker.configureMeasurement(propertyId, reportingServerUrl);
    }

    public void setCharSet(final String cs) {
        _tracker.setCharSet(cs);
    }

    public void setCurrencyCode(final String cc) {
        _tracker.setCurrencyCode(cc);
    }

    public void setOfflineTrackingEnabled(final boolean enabled) {
        _tracker.setOfflineTrackingEnabled(enabled);
    }

    public void track() {
        _tracker.track();
    }

    /**
     * All five arguments, including the two hashtables, are forwarded as given. Nulls are not
     * checked here.
     */
    public void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> variables, Hashtable<String, Object> contextData) {
        _tracker.trackLink(url, linkType, linkName, variables, contextData);
    }
}
