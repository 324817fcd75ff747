/*
 * Stand-in for the measurement library class com.adobe.adms.measurement.ADMS_Measurement, which
 * no package registry serves. It keeps only the members CustomAppMeasurement calls. Nothing is
 * sent over the network: every track()/trackLink() call records a Hit holding the variables that
 * were set at that moment, and a run or a test reads them with getSentHits().
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement
{
    /**
     * One recorded hit: what the library would have sent.
     */
    public static final class Hit
    {
        /** "track" for a page view, "trackLink" for a link event. */
        public final String kind;
        public final String reportSuiteId;
        public final String trackingServer;
        public final String visitorId;
        public final String charSet;
        public final String currencyCode;
        public final String appState;
        public final String events;
        public final String products;
        public final Map<Integer, String> evars;
        public final Map<Integer, String> props;
        public final String linkUrl;
        public final String linkType;
        public final String linkName;
        public final Map<String, Object> linkVariables;
        public final Map<String, Object> contextData;
        /** Class name of the activity between startActivity and stopActivity, or null. */
        public final String activity;
        public final boolean offlineTrackingEnabled;

        private Hit(ADMS_Measurement m, String kind, String linkUrl, String linkType, String linkName,
                    Hashtable<String, Object> linkVariables, Hashtable<String, Object> contextData)
        {
            this.kind = kind;
            reportSuiteId = m._reportSuiteId;
            trackingServer = m._trackingServer;
            visitorId = m._visitorId;
            charSet = m._charSet;
            currencyCode = m._currencyCode;
            appState = m._appState;
            events = m._events;
            products = m._products;
            evars = Collections.unmodifiableMap(new HashMap<Integer, String>(m._evars));
            props = Collections.unmodifiableMap(new HashMap<Integer, String>(m._props));
            this.linkUrl = linkUrl;
            this.linkType = linkType;
            this.linkName = linkName;
            this.linkVariables = linkVariables != null
                    ? Collections.unmodifiableMap(new HashMap<String, Object>(linkVariables)) : null;
            this.contextData = contextData != null
                    ? Collections.unmodifiableMap(new HashMap<String, Object>(contextData)) : null;
            activity = m._activity;
            offlineTrackingEnabled = m._offlineTrackingEnabled;
        }

        @Override
        public String toString()
        {
            return kind + "{appState=" + appState + ", events=" + events + ", products=" + products
                    + ", evars=" + evars + ", props=" + props
                    + (linkName != null ? ", linkName=" + linkName : "")
                    + (linkUrl != null ? ", linkUrl=" + linkUrl : "") + "}";
        }
    }

    private static ADMS_Measurement _sharedInstance;

    private String _reportSuiteId;
    private String _trackingServer;
    private String _visitorId;
    private String _charSet;
    private String _currencyCode;
    private String _appState;
    private String _events;
    private String _products;
    private final Map<Integer, String> _evars = new HashMap<Integer, String>();
    private final Map<Integer, String> _props = new HashMap<Integer, String>();
    private String _activity;
    private boolean _offlineTrackingEnabled;
    private final List<Hit> _sentHits = new ArrayList<Hit>();

    private ADMS_Measurement()
    {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context)
    {
        if (_sharedInstance == null)
        {
            _sharedInstance = new ADMS_Measurement();
        }
        return _sharedInstance;
    }

    public synchronized void startActivity(Activity activity)
    {
        _activity = activity != null ? activity.getClass().getName() : null;
    }

    public synchronized void stopActivity()
    {
        _activity = null;
    }

    public synchronized void setProducts(String products)
    {
        _products = products;
    }

    public synchronized void setAppState(String appState)
    {
        _appState = appState;
    }

    public synchronized void setEvents(String events)
    {
        _events = events;
    }

    public synchronized void setEvar(int num, String value)
    {
        if (value == null)
            _evars.remove(num);
        else
            _evars.put(num, value);
    }

    public synchronized void setProp(int num, String value)
    {
        if (value == null)
            _props.remove(num);
        else
            _props.put(num, value);
    }

    public synchronized void setVisitorID(String visitorId)
    {
        _visitorId = visitorId;
    }

    public synchronized void configureMeasurement(String reportSuiteId, String trackingServer)
    {
        _reportSuiteId = reportSuiteId;
        _trackingServer = trackingServer;
    }

    public synchronized void setCharSet(String charSet)
    {
        _charSet = charSet;
    }

    public synchronized void setCurrencyCode(String currencyCode)
    {
        _currencyCode = currencyCode;
    }

    /**
     * The flag is only stored and copied into each Hit; unlike the measurement library, which
     * queues hits made while offline, this stub queues nothing and sends nothing.
     */
    public synchronized void setOfflineTrackingEnabled(boolean enabled)
    {
        _offlineTrackingEnabled = enabled;
    }

    public synchronized void track()
    {
        _sentHits.add(new Hit(this, "track", null, null, null, null, null));
    }

    public synchronized void trackLink(String url, String linkType, String linkName,
                                       Hashtable<String, Object> variables,
                                       Hashtable<String, Object> contextData)
    {
        _sentHits.add(new Hit(this, "trackLink", url, linkType, linkName, variables, contextData));
    }

    /**
     * The hits recorded so far, oldest first (a copy).
     */
    public synchronized List<Hit> getSentHits()
    {
        return new ArrayList<Hit>(_sentHits);
    }

    public synchronized void clearSentHits()
    {
        _sentHits.clear();
    }
}
