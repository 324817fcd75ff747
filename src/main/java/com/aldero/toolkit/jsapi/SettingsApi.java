/*
 * Exposes the analytics tracker setting to JavaScript under the path settingsService. getInitJson
 * reports the current tracker state, call opens the native settings screen on request, and
 * onActivate subscribes to the tracker's enabled signal so that each later change is pushed to
 * JavaScript through sendUpdate. The TrackerService passed to the constructor supplies both the
 * initial value and the change events.
 */
package com.aldero.toolkit.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.settings.SettingsActivity;
import com.aldero.toolkit.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This SettingsApi will notify js when the analytics tracker setting is changed
 */
public class SettingsApi extends JsApiService
{
	@Inject
	public SettingsApi (TrackerService trackerService)
	{
		_trackerService = trackerService;
	}

	@Override
	public String getName ()
	{
		return "settingsService";
	}

	@Override
	protected JSONObject getInitJson ()
	{
		JSONObject uiForm;

		try
		{
			// Result shape: {path: settingsService, update: {analytics: {update: {isEnabled:
			// tracker flag, isSupported: true}}}}.
			uiForm = new JSONObject ();
			JSONObject analytics = new JSONObject ();
			JSONObject analyticsUpdate = new JSONObject ();
			uiForm.put ("path", getName ());
			
			// Add analytics data
			JSONObject updateData = new JSONObject ();
			updateData.put ("isEnabled", _trackerService.getTrackerEnabled ());
			updateData.put ("isSupported", true);
			analyticsUpdate.put ("update", updateData);
			analytics.put ("analytics", analyticsUpdate);

			uiForm.put ("update", analytics);
		}
		catch (JSONException e)
		{
			DpsLog.e (DpsLogCategory.JS_BRIDGE, e);
			// A failed build returns null instead of a partial object.
			uiForm = null;
		}

		return uiForm;
	}

	@Override
	protected void call (JsApiAction action)
	{
		try
		{
			// A missing method key throws JSONException and ends in the warning below, so nothing
			// is opened.
			String jsCallMethod = action.data.getString ("method");
			if (jsCallMethod.equals ("displaySettingsDialog"))
			{
				Activity activity = MainApplication.getCurrentActivity ();
				Intent intent = new Intent (activity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity to the front instead of
				// stacking a second one.
				intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivityForResult (intent, 0);
			}
			else
			{
				DpsLog.w (DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		}
		catch (JSONException e)
		{
			DpsLog.w (DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	@Override
	public JSONObject onActivate ()
	{
		//watch for the analytics tracker setting changing
		_changeHandler = new Signal.Handler<Boolean>()
		{
			@Override
			public void onDispatch (Boolean isEnabled)
			{
				JSONObject analyticsUpdate = new JSONObject ();
				JSONObject analyticsData = new JSONObject ();
				try
				{
					// Each change sends {path: settingsService, update: {isEnabled: value}},
					// tagged analytics.
					analyticsUpdate.put("path", getName());
					analyticsData.put ("isEnabled", isEnabled);
					analyticsUpdate.put ("update", analyticsData);
					sendUpdate (analyticsUpdate, "analytics");
				}
				catch (JSONException e)
				{
					DpsLog.e (DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		// The handler is added only here, so changes reach JavaScript only after onActivate has
		// run.
		_trackerService.getTrackerEnabledSignal ().add (_changeHandler);

		return super.onActivate ();
	}

	private TrackerService			_trackerService;
	@SuppressWarnings ("FieldCanBeLocal")
	private Signal.Handler<Boolean>	_changeHandler	= null;
}
