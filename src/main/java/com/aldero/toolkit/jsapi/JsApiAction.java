/*
 * Parses one bridge message, whose "action", "path" and "data" keys are all required (a missing
 * one throws JSONException), and names the service its path targets.
 */
package com.aldero.toolkit.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final JSONObject data;
    public final String action;
    public final String path;

    public JsApiAction(JSONObject jsonObject) throws JSONException {
        action = jsonObject.getString("action");
        path = jsonObject.getString("path");
        data = jsonObject.getJSONObject("data");
    }

    /**
     * Returns the text before the first dot, e.g. "dialogService.extra" gives "dialogService". A
     * path without a dot comes back whole.
     */
    public String getDestination() {
        String[] paths = _pathPattern.split(path);
        return paths[0];
    }
}
