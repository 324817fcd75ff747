/*
 * Publishes the folio currently open in the folio view to the JS bridge as
 * readingService.currentFolio. First activation creates the change handler, attaches signals to
 * the current folio, subscribes to the view model's current-folio signal, and returns the initial
 * state. When the current folio changes, signals move from the old folio to the new one and a full
 * update is sent, while sendFolioUpdate carries data changes within the current folio. Messages
 * reach every attached mediator through JsApiService.sendUpdate while the service is active.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {
  
  // ================================================================//
  // Members                                                         //
  // ================================================================//
  
  private FolioViewModel _folioViewModel = null;
  
  /**
   * Null until init(); onActivate calls init() before registering it on the view model's signal.
   */
  private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

  
  // ================================================================//
  // Construction                                                    //
  // ================================================================//
  
  @Inject
  public ReadingApi(FolioViewModel folioViewModel) {
    super();
    
    _folioViewModel = folioViewModel;
  }
 
  
  // ================================================================//
  // AbstractInterface                                               //
  // ================================================================//
  
  @Override
  public String getName() {
    return "readingService";
  }

  @Override
  protected JSONObject getInitJson() {
    JSONObject retVal = null;
    
    try {
      // Initial state shape: {"path":"readingService","update":{"currentFolio":folioJson}}.
      retVal = getFolioUpdateJson(getCurrentFolio());
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      retVal = null;
    }
    
    return retVal;
  }
  
  @Override
  public JSONObject onActivate() {
    init();
    
    // Add folio signals for current
    addFolioSignals(getCurrentFolio());
    
    // Add currentFolioChangedSignal handler
    _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
    
    // JsApiService.activate calls onActivate only on the first activation; a later mediator gets
    // getInitJson() alone, so the handler is not registered twice.
    return super.onActivate();
  }

  @Override
  protected void sendFolioUpdate(JSONObject folioJson, Folio folio)
      throws JSONException {
    JSONObject folioWrapper = new JSONObject();
    folioWrapper.put("update", folioJson);
    
    // The folio id is not used here; the message always targets readingService.currentFolio,
    // giving {"update":folioJson,"path":"readingService.currentFolio"} once the mediator adds the
    // path.
    sendUpdate(folioWrapper, "currentFolio");
  }
  
  @Override
  protected void init() {
    super.init();
    
    _currentFolioChanged =
        new Signal.Handler<ChangeSignalMessage<Folio>>() {
          @Override public void onDispatch(ChangeSignalMessage<Folio> data) {
            onCurrentFolioChanged(data.getOldValue(), data.getNewValue());
          }};
  }
  
  
  // ================================================================//
  // Helpers                                                         //
  // ================================================================//
  
  private Folio getCurrentFolio() {
    return _folioViewModel.getCurrentFolio();
  }
  
  
  // ================================================================//
  // Events                                                          //
  // ================================================================//

  private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
    // Remove signals for old folio
    removeFolioSignals(oldFolio);
    
    // A null new folio only detaches the old folio's signals; no message goes out for the change.
    if (newFolio != null) {
      // Add signals for new folio
      addFolioSignals(newFolio);
      
      // With no sub-path the target is readingService, the same path the update JSON already
      // carries.
      try {
        // Send update message to JS API
        sendUpdate(getFolioUpdateJson(newFolio));
      }
      catch (JSONException e) {
        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
    }
  }

  private JSONObject getFolioUpdateJson(Folio newFolio)
      throws JSONException {
    JSONObject retVal = new JSONObject();
    retVal.put("path", getName());
    
    JSONObject folioUpdateObject = new JSONObject();
    
    JSONObject folioJson = getFolioJson(newFolio);
    
    folioUpdateObject.put("currentFolio", folioJson);
    retVal.put("update", folioUpdateObject);
    return retVal;
  }
}
