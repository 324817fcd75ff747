/*
 * Bridges JavaScript calls for "dialogService" to native navigation. getInitJson gives the bridge
 * that name as "path". call reads "method" and "url" from an action's data. For "open" it starts
 * WebViewActivity from the current activity; for "openExternal" it hands the parsed Uri to the
 * injected ExternalIntentHandler. Any other method is only logged.
 */
package com.aldero.toolkit.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.WebViewActivity;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }


    @Override
    protected JSONObject getInitJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("path", getName());

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // A null result tells the caller that no init JSON could be built.
            result = null;
        }
        return result;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // getString throws when a key is absent, so an action missing either "method" or "url"
            // ends in the warning below, whatever the method. Nothing is opened in that case.
            String method = action.data.getString("method");
            String url = action.data.getString("url");
            if (method.equals("open")) {
                openUrl(url);
            } else if (method.equals("openExternal")) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String url) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        // With no current activity nothing can start the WebViewActivity, so only an error is
        // logged.
        if (currentActivity != null) {
            Intent launchIntent = new Intent(currentActivity, WebViewActivity.class);
            launchIntent.putExtra("url", url);
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running WebViewActivity forward instead of
            // starting a second copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(launchIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

}
