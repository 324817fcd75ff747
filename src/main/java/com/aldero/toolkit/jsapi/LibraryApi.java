/*
 * Publishes the library's folio collection to the JS bridge under the name libraryService and
 * keeps it current. On first activation it creates two signal handlers, registers them on the
 * model's folio map, attaches signals to each existing folio, and returns the full folio list as
 * the initial state. Later adds and removes on the map reach onFolioAdded and onFolioRemoved,
 * which send delta messages under the folioMap path, while sendFolioUpdate addresses one folio's
 * data by its id. Every outgoing message goes through JsApiService.sendUpdate, so it reaches each
 * attached mediator and is dropped while the service is inactive.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {
  // ================================================================//
  // Members                                                         //
  // ================================================================//
  
  private LibraryModel _libraryModel = null;
  /**
   * Both handlers stay null until init() runs; onActivate calls init() first so the signals are
   * never given a null handler.
   */
  private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
  private Signal.Handler<List<Folio>> _folioAddedHandler = null;
  
  
  // ================================================================//
  // Construction                                                    //
  // ================================================================//

  @Inject
  LibraryApi(LibraryModel libraryModel) {
    super();
    
    _libraryModel = libraryModel;
  }
  
  
  // ================================================================//
  // AbstractInterface                                               //
  // ================================================================//

  @Override
  public String getName() {
    return "libraryService";
  }


  @Override
  public JSONObject onActivate() {
    init();
    
    SignalingMap<String, Folio> folios = _libraryModel.getFolios();
    // With no folio map nothing is registered, so later library changes produce no add or remove
    // messages.
    if (folios != null) {
      folios.getAddSignal().add(_folioAddedHandler);
      folios.getRemoveSignal().add(_folioRemovedHandler);
      
      // Add signals to all folios
      for (Folio folio : folios.values()) {
        addFolioSignals(folio);
      }
    }
        
    // The parent's onActivate returns getInitJson(), so the initial state is built only after the
    // handlers are in place.
    return super.onActivate();
  }


  @Override
  protected JSONObject getInitJson() {
    JSONObject retVal = null;
    
    try {
      retVal = new JSONObject();
      // Worked shape: {"path":"libraryService","update":{"folioMap":[folioJson, ...]}}; with no
      // folio map the folioMap array is empty rather than missing.
      retVal.put("path", getName());

      JSONObject modelObj = new JSONObject();
      JSONArray folioListArray = new JSONArray();
      
      SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
      // The loop reads the map returned by clone() instead of iterating the SignalingMap directly.
      Map<String, Folio> folios = libraryFolios != null ? libraryFolios.clone() : null;
      if (folios != null) {
        for (Folio folio : folios.values()) {
          JSONObject folioJsonObject = getFolioJson(folio);
          folioListArray.put(folioJsonObject);
        }
      }
      
      modelObj.put("folioMap", folioListArray);
      retVal.put("update", modelObj);
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      // A null result makes JsApiMediator.initializeServices leave this service out of the
      // _initialize message.
      retVal = null;
    }
    
    return retVal;
  }


  @Override
  protected void init() {
    super.init();
    
    // Create callback handlers
    _folioAddedHandler = new Signal.Handler<List<Folio>>() {
      @Override
      public void onDispatch(List<Folio> data) {
        onFolioAdded(data);
      }};
    _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
      @Override
      public void onDispatch(List<Folio> data) {
        onFolioRemoved(data);
      }};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void sendFolioUpdate(JSONObject folioJson, Folio folio)
      throws JSONException {
    JSONObject updateObj = new JSONObject();
    updateObj.put("update", folioJson);
    
    // Example: folio id abc gives the sub-path folioMap['abc'], which sendUpdate turns into
    // libraryService.folioMap['abc'] before the mediator stores it as the message path.
    sendUpdate(updateObj, "folioMap['" + folio.getId() + "']");
  }
  
  /**
   * @param folioListJson JSON update for the folioMap object
   * @throws JSONException if there is any problem creating the JSON object
   */
  private void sendFolioMapUpdate(JSONObject folioListJson)
      throws JSONException {
    sendUpdate(folioListJson, "folioMap");
  }


  private void onFolioAdded(List<Folio> data) {
    try {
      JSONObject folioMapJson = new JSONObject();
      JSONArray folioListJson = new JSONArray();
      
      for (Folio folio : data) {
        addFolioSignals(folio);  
        folioListJson.put(getFolioJson(folio));
      }
      
      // Example: two added folios yield {"add":[json1,json2]} sent to libraryService.folioMap; an
      // empty list still sends {"add":[]}.
      folioMapJson.put("add", folioListJson);
      
      sendFolioMapUpdate(folioMapJson);
    }
    catch (JSONException e) {
      // A JSON error drops the whole batch, since the message is sent only after the loop
      // finishes.
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  private void onFolioRemoved(List<Folio> data) {
    try {
      JSONObject folioMapJson = new JSONObject();
      JSONArray folioListJson = new JSONArray();
      
      for (Folio folio : data) {
        removeFolioSignals(folio);  
        folioListJson.put(folio.getId());
      }
      
      // Removal sends ids only, for example {"remove":["abc"]}, after each folio's signals are
      // detached.
      folioMapJson.put("remove", folioListJson);
      
      sendFolioMapUpdate(folioMapJson);
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }
}
