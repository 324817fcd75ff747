/*
 * Receives analytics calls from the JavaScript bridge and forwards them to TrackerService as
 * purchase-start, purchase-complete or custom events. call reads a method name and an event object
 * holding a variables object, then copies the variables into the tracker's long positional
 * argument list. For custom events, getCustomEventType maps the event name to a TrackEventType.
 * getInitJson gives JS only the service path. Malformed input is logged and dropped, and nothing
 * is sent back to JS.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.analytics.PurchaseType;
import com.aldero.toolkit.analytics.TrackEventType;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {
  /**
   * Receives every forwarded event; it is set once by the injected constructor.
   */
  TrackerService _trackerService;

  @Inject
  AnalyticsApi(TrackerService trackerService) {
    _trackerService = trackerService;
  }

  @Override
  public String getName() {
    return "analyticsService";
  }

  // The initial state sent to JS only carries this service's path.
  @Override
  protected JSONObject getInitJson() {
    JSONObject json = null;
    try {
      json = new JSONObject();
      json.put("path", getName());
    } catch(JSONException e) {
      // On failure the error is logged and null is returned instead of a partly built object, so
      // callers must accept a null init state.
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      json = null;
    }
    return json;
  }

  // Forwards purchase and custom analytics events from JS to the tracker service.
  @Override
  protected void call(JsApiAction action) {
    try {
      // "method", "event" and "event.variables" are all required, even for unknown methods. A
      // missing one throws JSONException and ends in the "Method not found" warning below, not the
      // unsupported-method warning.
      String methodName = action.data.getString("method");
      JSONObject eventJSON = action.data.getJSONObject("event");
      JSONObject vars = eventJSON.getJSONObject("variables");
      // optString yields "" for any absent variable, so a sparse variables object still produces a
      // call, with empty strings. The purchase-start call sends "" in the slot where
      // purchase-complete sends purchasePrice.
      if(methodName.equals("trackPurchaseStart") ) {
          _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.fromString(vars.optString("entitlementCategory")), vars.optString("productId"), "", vars.optString("folioManifestId"),"",null,null,
                  vars.optString("screenId"),vars.optString("stackId"),vars.optString("stackTitle"),vars.optString("customVariable1"),vars.optString("customVariable2"),vars.optString("customVariable3"),
                  vars.optString("customVariable4"),vars.optString("customVariable5"),vars.optString("customVariable6"),vars.optString("customVariable7"),vars.optString("customVariable8"),vars.optString("customVariable9"),
                  vars.optString("customVariable10"));
      }else if(methodName.equals("trackPurchaseComplete") ) {
        _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.fromString(vars.optString("entitlementCategory")), vars.optString("productId"), "", vars.optString("folioManifestId"), vars.optString("purchasePrice"),null,null,
                vars.optString("screenId"),vars.optString("stackId"),vars.optString("stackTitle"),vars.optString("customVariable1"),vars.optString("customVariable2"),vars.optString("customVariable3"),
                vars.optString("customVariable4"),vars.optString("customVariable5"),vars.optString("customVariable6"),vars.optString("customVariable7"),vars.optString("customVariable8"),vars.optString("customVariable9"),
                vars.optString("customVariable10"));
      }else if(methodName.equals("trackCustomEvent") ) {
        // analyticsEvent sits on the event object, not in variables. An unknown or absent name
        // maps to null, and the event is dropped without a log entry.
        TrackEventType type = getCustomEventType(eventJSON.optString("analyticsEvent"));
        if(type != null){
          _trackerService.trackCustom(type, vars.optString("productId"), vars.optString("folioManifestId"), vars.optString("purchasePrice"),
                  vars.optString("screenId"),vars.optString("stackId"),vars.optString("stackTitle"),vars.optString("customVariable1"),vars.optString("customVariable2"),vars.optString("customVariable3"),
                  vars.optString("customVariable4"),vars.optString("customVariable5"),vars.optString("customVariable6"),vars.optString("customVariable7"),vars.optString("customVariable8"),vars.optString("customVariable9"),
                  vars.optString("customVariable10"));
        }
      }else{
        // This branch is reached only after method, event and variables have parsed, so only an
        // unsupported method with a well-formed event lands here.
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
      }
    } catch(JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }
    
  /**
   * Matches names exactly and case-sensitively: "customEvent3" gives CUSTOM_EVENT3, while
   * "CustomEvent3", "customEvent11" or null give null.
   */
  private TrackEventType getCustomEventType(String canonicalEventName){
    TrackEventType eventType = null;
    if(canonicalEventName != null){
      if(canonicalEventName.equals("customEvent1"))
        eventType = TrackEventType.CUSTOM_EVENT1;
      else if(canonicalEventName.equals("customEvent2"))
        eventType = TrackEventType.CUSTOM_EVENT2;
      else if(canonicalEventName.equals("customEvent3"))
        eventType = TrackEventType.CUSTOM_EVENT3;
      else if(canonicalEventName.equals("customEvent4"))
        eventType = TrackEventType.CUSTOM_EVENT4;
      else if(canonicalEventName.equals("customEvent5"))
        eventType = TrackEventType.CUSTOM_EVENT5;
      else if(canonicalEventName.equals("customEvent6"))
        eventType = TrackEventType.CUSTOM_EVENT6;
      else if(canonicalEventName.equals("customEvent7"))
        eventType = TrackEventType.CUSTOM_EVENT7;
      else if(canonicalEventName.equals("customEvent8"))
        eventType = TrackEventType.CUSTOM_EVENT8;
      else if(canonicalEventName.equals("customEvent9"))
        eventType = TrackEventType.CUSTOM_EVENT9;
      else if(canonicalEventName.equals("customEvent10"))
        eventType = TrackEventType.CUSTOM_EVENT10;
    }
    return eventType;
  }
    
}
