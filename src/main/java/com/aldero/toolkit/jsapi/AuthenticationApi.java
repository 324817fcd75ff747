/*
 * Keeps the JavaScript side informed of sign-in state and lets it ask for the sign-in screen.
 * getInitJson sends the service path with the current authentication flag, user name and token.
 * onActivate subscribes to the provider's authentication-changed signal and, when the provider is
 * an EntitlementService, to its token-changed signal; each dispatch pushes a fresh payload through
 * sendUpdate. getUpdateJson builds every payload and reads token and user name only from an
 * EntitlementService. call handles displaySignIn by opening the authentication screen on the UI
 * thread.
 */
package com.aldero.toolkit.jsapi;

import android.app.Activity;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * AuthenticationApi allows the publication webview to communicate with the publication authentication services
 */
@Singleton
public class AuthenticationApi extends JsApiService {

    private AuthenticationProvider _authenticationProvider;
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        // Called whenever the authentication state changes
        _authenticationChangedHandler = new Signal.Handler<Boolean>(){
            @Override
            public void onDispatch(Boolean b) {
                try {
                    // Change payloads pass a null path. org.json's put stores no "path" key for a
                    // null value, so JS gets only the update object.
                    JSONObject json = getUpdateJson(null, b);
                    sendUpdate(json);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
        // Called whenever a new token is provided; only an
        // EntitlementService has tokens.
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>(){
                @Override
                public void onDispatch(String token) {
                    try {
                        // The dispatched token is ignored and getUpdateJson rereads it from the
                        // service. The null flag leaves out isUserAuthenticated and userName.
                        JSONObject json = getTokenUpdateJson(null);
                        sendUpdate(json);
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };
            ((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }
        // The superclass result is returned unchanged once the handlers are registered.
        return super.onActivate();
	}

    @Override
	protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
			json = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch(JSONException e) {
            // The error is logged and null is returned, leaving JS without an initial state.
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // Any other method name is ignored without a log entry. A missing "method" key throws
            // and is logged as a warning.
            if (method.equals("displaySignIn")) {
                if (!_authenticationProvider.isAuthenticated()) {
                    // Launching the authentication activity has to be done on the UI thread
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    // A null or non-LibraryActivity current activity fails this check, so the
                    // request is silently dropped, as it is when the user is already signed in.
                    if (currentActivity instanceof LibraryActivity) {
                        final LibraryActivity libraryActivity = (LibraryActivity) currentActivity;
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                libraryActivity.showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

	private JSONObject getTokenUpdateJson(String path) throws JSONException {
		return getUpdateJson(path, null);
	}

	/**
	 * Example: for a provider that is not an EntitlementService, with path "authenticationService"
	 * and true, this gives
	 * {"path":"authenticationService","update":{"isUserAuthenticated":true,"userName":"","token":""}}.
	 * A null user name or token becomes an empty string.
	 */
	private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
		// "isUserAuthenticated" and "userName" are only added when isAuthenticated is not null;
		// the token is always added.
		JSONObject json = new JSONObject();

		String token = null;
		String userName = null;
		if (_authenticationProvider instanceof EntitlementService) {
			EntitlementService entitlementService = (EntitlementService) _authenticationProvider;
			token = entitlementService.getToken();
			userName = entitlementService.getUserName();
		}

        json.put("path", path);

        JSONObject update = new JSONObject();
        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", userName == null ? "" : userName);
        }

        update.put("token", token == null ? "" : token);

        json.put("update", update);
		return json;
	}
}
