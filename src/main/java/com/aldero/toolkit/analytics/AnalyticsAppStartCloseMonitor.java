/*
 * Turns activity start and stop callbacks into app-level APP_START, APP_INSTALL and APP_CLOSE
 * events sent to one handler. initWithHandler must run first, and until then both monitor methods
 * do nothing. A list of started activity class names tracks what is open. A flag decides whether
 * the next start begins a new session: it is set on init and after a close, and cleared once start
 * events are sent.
 */
package com.aldero.toolkit.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor
{
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    private Signal.Handler<TrackEvent> _handler = null;
    private boolean _shouldDispatchStartupEvent;
    private List<String> _startedActivities;

    @Inject
    public AnalyticsAppStartCloseMonitor()
    {
    }

    public void initWithHandler(Signal.Handler<TrackEvent> handler)
    {
        if (_handler == null)
        {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * Determines if the APP_START event needs to be dispatched; if so, it dispatches the
     * event and resets the state so that we know not to dispatch any other start events.
     */
    public void monitorActivityStarted(TrackEvent event)
    {
        if (_handler != null)
        {
            // The name is added even when no event is sent, so the stop callback can match it
            // later. The list allows duplicates, so two starts of one class need two stops.
            _startedActivities.add(event.activityClassName);
            if (_shouldDispatchStartupEvent)
            {
                event.activity.getCacheDir();

                TrackEvent startEvent = TrackEvent.duplicateEventWithBasicProperties(event,
                        TrackEventType.APP_START);
                _handler.onDispatch(startEvent);

                // This runs after APP_START, so a first launch sends APP_START and then
                // APP_INSTALL. The stored flag suppresses APP_INSTALL on later launches.
                if (isFreshInstall())
                {
                    TrackEvent installEvent = TrackEvent.duplicateEventWithBasicProperties(event,
                            TrackEventType.APP_INSTALL);
                    _handler.onDispatch(installEvent);
                    persistInstalledFlag();
                }

                _shouldDispatchStartupEvent = false;
            }
        }
    }

    public List<String> getStartedActivitiesList()
    {
        return _startedActivities;
    }

    private boolean isFreshInstall()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so a device with no stored flag counts as a fresh install.
        return !prefs.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("appInstalled", true);
        prefsEditor.apply();
    }

    /**
     * Determines if the APP_CLOSE event needs to be dispatched; if so, it dispatches the
     * event and resets the state so that the next started activity dispatches a start event again.
     */
    public void monitorActivityStopped(TrackEvent event)
    {
        // Example: A and B start, giving [A, B]. When A stops, one name remains and no event is
        // sent. When B stops, the list is empty, so APP_CLOSE is sent and the next start sends
        // APP_START. A stop during a configuration change still removes the name but sends nothing
        // and leaves the flag cleared, so the recreated activity does not start a new session.
        if (_handler != null && _startedActivities.remove(event.activityClassName)
                && !event.isChangingConfigurations && _startedActivities.size() == 0)
        {
            TrackEvent closeEvent = TrackEvent.duplicateEventWithBasicProperties(event,
                    TrackEventType.APP_CLOSE);
            _handler.onDispatch(closeEvent);
            _shouldDispatchStartupEvent = true;
        }
    }
}
