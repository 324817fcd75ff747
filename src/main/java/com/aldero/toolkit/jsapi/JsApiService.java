package com.aldero.toolkit.jsapi;

import com.google.common.base.Strings;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Base class for classes that implement the HTML5/Javascript interface
 * for the app.  This interface object will exist for the lifetime of the
 * client application.
 */
public abstract class JsApiService {
  // ================================================================//
  // Members                                                         //
  // ================================================================//
  
  protected boolean _active = false;
  /**
   * Copy-on-write lets a mediator be added while sendUpdate iterates, since iteration sees a
   * snapshot. Adding the same mediator twice has no effect.
   */
  protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();
  
  
  // ================================================================//
  // API                                                             //
  // ================================================================//

  /**
   * Invoked when the service should enable its signals and start processing
   * messages from the JS bridge.
   * 
   * @return The JSON state appropriate for sending back to the bridge,
   *         or null.
   */
  public JSONObject onActivate() {
    return getInitJson();
  }
  
  /**
   * onActivate runs only on the first activation across all mediators. Later mediators just
   * receive the current state from getInitJson.
   */
  public JSONObject activate(JsApiMediator mediator) {
    _mediators.add(mediator);
    
    JSONObject initJson = null;
    if (!_active) {
      _active = true;
      initJson = onActivate();
    }
    else {
      initJson = getInitJson();
    }
    
    return initJson;
  }
  
  public abstract String getName();

  public void processAction(JsApiAction action) {
    if (action.action.equals("add")) {
      add(action);
    }
    else if (action.action.equals("call")) {
      call(action);
    }
    else {
      // Unknown actions are logged and ignored rather than thrown back to the bridge.
      DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
    }
  }

  /**
   * Invoked when an "add" action is sent to the service.
   * @param action Action data
   */
  protected void add(JsApiAction action) {
    
  }

  /**
   * Invoked when a "call" action is sent to the service.
   * @param action Action data
   */
  protected void call(JsApiAction action) {
    
  }

  /**
   * @return current state of the service
   */
  protected abstract JSONObject getInitJson();

  /**
   * Sends an update JSON message to the client's Javascript API.
   * @param json JSON content to be sent.
   */
  protected void sendUpdate(JSONObject json) {
    sendUpdate(json, null);
  }

  /**
   * Sends an update JSON message to the client's Javascript API.
   * @param json JSON content to be sent.
   * @param subPath Optional path appended to the service name
   */
  protected void sendUpdate(JSONObject json, String subPath) {
    // Updates issued before the first activation are dropped.
    if (_active) {
      String targetPath = getName();
      // For example, "libraryService" plus "folioMap" gives "libraryService.folioMap".
      if (!Strings.isNullOrEmpty(subPath))
        targetPath += "." + subPath;
      
      for (JsApiMediator mediator : _mediators) {
        // Every mediator gets the same JSONObject, and each one sets the same "path" on it.
        mediator.sendJsonUpdate(json, targetPath);
      }
    }
  }
}
