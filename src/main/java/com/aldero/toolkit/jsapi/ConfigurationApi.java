/*
 * Answers JavaScript questions about the application. getInitJson sends the service path with the
 * application id, marketing version and viewer version. call answers canOpenURL by asking
 * ExternalIntentHandler whether the device can handle the URL, and replies through sendUpdate with
 * the caller's callbackId. Parsing failures are logged and produce no reply.
 */
package com.aldero.toolkit.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {

    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }


	@Override
	public String getName() {
		return "configurationService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject json = null;
		try {
			// set path
			json = new JSONObject();
			JSONObject update = new JSONObject();
			json.put("path", getName()); // This service path

            // set update with the necessary info
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

            //connect to json in data
            json.put("update", update);
		} catch(JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			json = null;
		}
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String methodName = action.data.getString("method");
            if (methodName.equals("canOpenURL")) {
                // Both "url" and "callbackId" must be present, or getString throws and the warning
                // below is logged. Values that are present but empty are skipped silently, so JS
                // receives no callback.
                String urlString = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");

                if (!Strings.isNullOrEmpty(urlString) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject json = new JSONObject();
                    JSONObject update = new JSONObject();
                    // Example reply: {"update":{"callbackId":"7","urlCanBeOpened":false}}. The
                    // callback id is echoed back so JS can match the answer to its request.
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(urlString));
                    json.put("update", update);
                    sendUpdate(json);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch(JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Any exception from parsing or from the handler is swallowed, so the answer is false whenever
     * the check cannot complete.
     */
    private boolean canUrlBeOpened(String urlString) {
        // Check that the URL in string form can be opened by the device.
        boolean canBeOpened = false;
        try {
            Uri uri = Uri.parse(urlString);

            canBeOpened = _externalIntentHandler.canHandleUri(uri);
        } catch (Exception e) {
            // No need to do anything.
            // Default action is to return false for the URL being openable.
        }
        return canBeOpened;
    }
}
