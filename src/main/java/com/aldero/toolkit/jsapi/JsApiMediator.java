package com.aldero.toolkit.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.Version;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This base class acts as a mediator between Javascript API services and
 * the client's primary Javascript bridge.  It should be subclassed in order
 * to include all the JS APIs necessary for an application.
 */
public class JsApiMediator {
  /** Maximum size for a JS bridge message (in characters) */
  public static int MESSAGE_CHUNK_SIZE = 1048576;

  // ================================================================//
  // Members                                                         //
  // ================================================================//
  
  @Inject ThreadUtils _threadUtils;
   
  /** 
   * Map of all services that will be requested during the application
   * startup.  The key is a String that matches the
   * {@link JsApiAction#getDestination()} result.
   */
  protected Map<String, JsApiService> _services =
      new LinkedHashMap<String, JsApiService>();
  
  private String _bridgeLocation = null;
  private Version _apiVersion = null;
  private String _apiId = null;
  private Boolean _canSendPartialInput = null;
  private WebView _webView = null;
  
  
  // ================================================================//
  // Construction                                                    //
  // ================================================================//
  
  public JsApiMediator(WebView webView) {
    // The WebView is stored before injection. Nothing in this class reads it until a send is
    // posted to the UI thread.
    _webView = webView;
    // Injection runs against the runtime class, so a subclass's @Inject fields are already filled
    // when its constructor continues after super().
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }
 

  // ================================================================//
  // API                                                             //
  // ================================================================//

  /**
   * Called by the Javascript bridge to issue Javascript API commands.
   * @param apiCmd Javascript API commands to be issued
   */
  @JavascriptInterface
  public void out(String apiCmd) {
    try {
      JSONTokener commandTokener = new JSONTokener(apiCmd);
      Object parsedJson = commandTokener.nextValue();
      
      // Only a top-level array or object is handled; any other JSON value is ignored without
      // logging. A non-object array element throws and stops the loop, but earlier commands have
      // already been processed.
      if (parsedJson instanceof JSONArray) {
        JSONArray jsonArray = (JSONArray)parsedJson;
        int numCmds = jsonArray.length();
        for (int nCmd = 0; nCmd < numCmds; ++nCmd) {
          JSONObject currentCmd = jsonArray.getJSONObject(nCmd);
          processJson(currentCmd);
        }
      }
      else if (parsedJson instanceof JSONObject) {
        processJson((JSONObject)parsedJson);
      }
    }
    catch (JSONException e) {
      // Any JSONException from processJson also lands here, including a missing "event", "type" or
      // payload key. The whole raw input is logged.
      DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", apiCmd);
    }
  }
  
  /**
   * Sends an update Javascript request to the bridge.
   * @param jsonData The JSON data to send
   * @param path The JSON path in the model for the modified property
   */
  public void sendJsonUpdate(JSONObject jsonData, String path) {
    try {
      // This modifies the caller's object, replacing any existing "path" key.
      jsonData.put("path", path);
      
      JSONArray list = new JSONArray();
      list.put(jsonData);
      
      sendToBridge(list, "_update");
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  /**
   * @return String representing the API ready event type sent
   *         from the JS bridge.  Subclasses of this class should return
   *         an appropriate String.  The default case is an empty string.
   */
  protected String getJsApiReadyEventType() {
    return "";
  }
  
  /**
   * @return String representing the API actions event type sent
   *         from the JS bridge.  Subclasses of this class should return
   *         an appropriate String.  The default case is an empty string.
   */
  protected String getJsApiActionsEventType() {
    return "";
  }

  /**
   * Initializes and starts processing all Javascript commands and updates.
   */
  private void initializeServices() {
    // Services are activated in _services insertion order. A null init result is skipped, but the
    // array is sent even when it is empty.
    JSONArray initJson = new JSONArray();
    for (JsApiService jsApiService : _services.values()) {
      JSONObject serviceInit = jsApiService.activate(this);
      if (serviceInit != null)
        initJson.put(serviceInit);
    }
    
    // Send to bridge
    sendToBridge(initJson, "_initialize");
  }

  /**
   * @param json Json issued from the Javascript bridge 
   * @throws JSONException
   */
  private void processJson(JSONObject json) throws JSONException {
    // Commands are wrapped as {"event": {"type": ...}}. From here on, "json" refers to the inner
    // event object.
    json = json.getJSONObject("event");
    String currentEventType = json.getString("type");
    if (currentEventType.equals("BridgeInitialized")) {
      // Every later send walks this dotted path from window, so this event must arrive before
      // anything is sent.
      _bridgeLocation = json.getString("bridgeLocation");
    }
    else if (currentEventType.equals(getJsApiReadyEventType())) {
      // The version and id are stored before initializeServices, because sending consults
      // _apiVersion through canSendPartialInput.
      _apiVersion = Version.fromString(json.getString("version"));
      _apiId = json.getString("id");
      DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s",
          getJsApiReadyEventType(), _apiVersion, _apiId);
      initializeServices();
    }
    else if (currentEventType.equals(getJsApiActionsEventType())) {
      JSONArray actionsJson = json.getJSONArray("actions");
      int numActions = actionsJson.length();

      // Processing the JSON data into JsApiAction objs, distributing
      // them to the service that wants them.
      for (int nAction = 0; nAction < numActions; ++nAction) {
        JSONObject currentAction = actionsJson.getJSONObject(nAction);
        JsApiAction actionData = new JsApiAction(currentAction);
        
        // Destinations are matched against service getName() keys. Actions for unknown
        // destinations are dropped silently.
        if (_services.containsKey(actionData.getDestination())) {
          JsApiService jsApiService = _services.get(actionData.getDestination());
          jsApiService.processAction(actionData);
        }
      }
    }
  }
  
  /**
   * @return true if partial JSON messages can be sent to the JS bridge, false
   * if the entire message must be sent (within the message size limitations).
   */
  private boolean canSendPartialInput() {
    if (_canSendPartialInput == null) {
      // This is computed once, from the first version seen. The comparison is strict: exactly 1.0
      // gives false and 1.1 gives true.
      _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
    }
    
    return _canSendPartialInput;
  }
  
  /**
   * Sends a JSON message to the client's JS bridge.
   * @param json JSON data to send
   * @param targetMethod Name of the JS bridge method to invoke
   */
  private void sendToBridge(JSONArray json, final String targetMethod) {
    // The message is serialized on the calling thread before posting, so later changes to the
    // array do not reach the bridge.
    final String messageString = json.toString();
    
    if (canSendPartialInput() &&
        messageString.length() > MESSAGE_CHUNK_SIZE) {
      // Large messages are not split; the message is sent whole below
    }
    
    // WebView must be used on the UI thread, while JavascriptInterface calls such as out() arrive
    // on a background thread.
    _threadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // quote() makes the location a JS string literal, and '%' is escaped so the javascript:
        // URL is not percent-decoded. For example, "app.bridge" resolves to
        // window["app"]["bridge"].input([...],'_update').
        String bridgePath = JSONObject.quote(_bridgeLocation).replace("%", "\\u0025");
        _webView.loadUrl(String.format(Locale.US,
                                       "javascript:(function(p){var o=window;" +
                                       "for(var i=0;i<p.length;i++)o=o[p[i]];" +
                                       "o.input(%s,'%s');})(%s.split('.'))",
                                       messageString.replace("%", "\\u0025"),
                                       targetMethod,
                                       bridgePath));
      }
    });
  }

  public String getId() {
    // Returns null until the API ready event has been processed.
    return _apiId;
  }
}
