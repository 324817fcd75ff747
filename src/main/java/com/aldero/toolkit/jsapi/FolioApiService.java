/*
 * Mirrors Folio state into JavaScript for the bridge services that extend it. A subclass calls
 * init to create two signal handlers, then addFolioSignals to subscribe them to a folio and
 * removeFolioSignals to unsubscribe them. Property changes become partial JSON, keyed by the
 * JavaScript names in FOLIO_PROP_NAME_MAP with values from getFolioJsonValue. Operation changes
 * become the folio's list of current transaction keys. Both kinds of update reach the subclass
 * through sendFolioUpdate, and getFolioJson builds a full snapshot with the same mapping.
 */
package com.aldero.toolkit.jsapi;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.BaseFolioDownload;
import com.aldero.toolkit.library.operation.FolioArchive;
import com.aldero.toolkit.library.operation.FolioPurchase;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationOwner;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * A change to any of these names makes onFolioChanged recompute and send "state". The first
     * two have no entry in FOLIO_PROP_NAME_MAP, so for them only "state" goes out.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation",
            "isInstalled",
            "canDownload",
            "canPurchase");
    /**
     * Keys are native property names, as passed to getFolioJsonValue; values are the JSON names
     * sent to JavaScript. For example "isFree" goes out as "broker" and "storeDescription" as
     * "description".
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};
    /**
     * Both handlers stay null until init runs. removeFolioSignals hands back the same instances
     * that addFolioSignals registered.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    /**
     * Must run before addFolioSignals, or null handlers get added to the folio's signals.
     */
    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> value) {
                onFolioChanged(value);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onFolioCurrentOperationsChanged(operations);
            }
        };
    }

    /**
     * Folds a batch of changes into one message, using the first change's folio for every lookup.
     * A non-null new value wins over the folio getter. Example: "canDownload" changing to true
     * gives "isDownloadable": true, and because it is a state property it also adds "state" from
     * getFolioState. Changes with no mapped name or a null value are skipped.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
        try {
            boolean updateState = false;
            Folio folio = null;
            JSONObject json = new JSONObject();
            for (PropertyChange<Folio> change : changes) {
                if (folio == null) {
                    folio = change.getChangedObject();
                }
                String jsName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
                Object value = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());

                if (jsName != null && value != null) {
                    json.put(jsName, value);
                }

                if (FOLIO_STATE_PROPERTIES.contains(change.getPropertyName())) {
                    updateState = true;
                }

                // When the entitlement type property changes
                // we also need to change the thirdPartyEntitled property
                if ("entitlementType".equals(change.getPropertyName())) {
                    json.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
                }

                if ("isFree".equals(change.getPropertyName())) {
                    // Price text and entitlement code both depend on isFree, so both are refreshed
                    // from the folio.
                    json.put("price", getFolioJsonValue(folio, "price", null));
                    json.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
                }

            }
            if (updateState) {
                // getFolioState returns null while an archive runs, and org.json's put with null
                // removes the key, so no "state" is sent then.
                json.put("state", getFolioState(folio));
            }

            // folio stays null only for an empty batch. Nothing is sent when no key was added.
            if (folio != null && json.length() > 0) {
                sendFolioUpdate(json, folio);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Sends the folio's whole current operation key list, not just the added or removed ones. The
     * folio is the owner of the first operation; an empty batch or a non-Folio owner sends
     * nothing.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        // only process if there is at least one operation
        if (operations.size() > 0) {

            // get an instance of the folio from the operations
            OperationOwner owner = operations.get(0).getOwner();

            if (owner instanceof Folio) {
                Folio f = (Folio) owner;
                JSONArray array = new JSONArray();
                for (String key : f.getCurrentOperations().keySet()) {
                    array.put(key);
                }

                JSONObject json = new JSONObject();

                try {
                    json.put("currentTransactions", array);
                    sendFolioUpdate(json, f);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

            }
        }
    }

    /**
     * One handler serves both the add and the remove signal, since it resends the whole list
     * either way.
     */
    protected void addFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Reads every mapped property from the folio with no change value. Null values, such as a
     * missing date, drop out because put with null removes the key.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", "Folio");
        for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object value = getFolioJsonValue(folio, entry.getKey(), null);
            result.put(entry.getValue(), value);
        }
        return result;
    }

    protected String getFolioBroker(Folio folio) {
        return (folio.isFree() ? "noChargeStore" : "appleStore");
    }

    /**
     * Example: an installed folio with a BaseFolioDownload running reports 201, because the
     * operation wins over the flags. With no operation, not installed and only purchasable, it
     * reports 100. An operation of any other type falls through to the flags, and 50 results
     * whenever none of the three flags is set.
     */
    protected Integer getFolioState(Folio folio) {
        Integer state = 0;
        // State values
        // 0 - Nothing
        // 50 - Incompatible folio
        // 100 - Can purchase
        // 101 - Purchasing
        // 200 - Can download
        // 201 - Downloading
        // 1000 - installed

        // a running operation takes priority over the folio's flags
        Operation currentOp = folio.getCurrentStateChangingOperation();
        if (currentOp != null) {
            if (currentOp instanceof BaseFolioDownload) {
                state = 201;
            } else if (currentOp instanceof FolioPurchase) {
                state = 101;
            } else if (currentOp instanceof FolioArchive) {
                // archiving reports an unspecified (null) state
                return null;
            }
        }

        if (state == 0) {
            // if it isn't archive, update or whatever, it must
            // at least be INC or CAN DL/PUR
            if (folio.isInstalled()) {
                state = 1000;
            } else if (folio.canDownload()) {
                state = 200;
            } else if (folio.canPurchase()) {
                state = 100;
            } else {
                state = 50;
            }
        }

        return state;
    }

    /**
     * Codes: free 1, receipt 2, subscription 3, integrator 4, promotion 5. A non-empty string
     * outside this list gives 0 without checking isFree. A null or empty one gives 1 for a free
     * folio and 0 otherwise.
     */
    protected int getFolioEntitlementType(Folio folio) {
        String entitlementType = folio.getEntitlementType();

        if (!Strings.isNullOrEmpty(entitlementType)) {
            if (entitlementType.equals("free")) {
                return 1;
            } else if (entitlementType.equals("receipt")) {
                return 2;
            } else if (entitlementType.equals("subscription")) {
                return 3;
            } else if (entitlementType.equals("integrator")) {
                return 4;
            } else if (entitlementType.equals("promotion")) {
                return 5;
            }
        } else if (folio.isFree()) {
            return 1;
        }
        return 0;
    }

    /**
     * Free folios show the localized price_free string. A null getPrice drops the key from the
     * JSON.
     */
    protected String getFolioPrice(Folio folio) {
        String ret = null;
        if (folio.isFree()) {
            ret = MainApplication.getAppContext().getResources().getString(R.string.price_free);
        } else {
            ret = folio.getPrice();
        }

        return ret;
    }

    /**
     * For plain properties a non-null val, the change's new value, beats the folio getter.
     * Computed ones (hasSections, isFree, price, entitlementType, state, currentTransactions,
     * isThirdPartyEntitled) always read the folio. An unknown name yields null.
     */
    protected Object getFolioJsonValue(Folio folio, String propName, Object val) {
        Object value = null;
        if (propName.equals("id")) {
            value = (val != null ? val : folio.getId());
        } else if (propName.equals("downloadSize")) {
            value = (val != null ? val : folio.getDownloadSize());
        } else if (propName.equals("magazineTitle")) {
            value = (val != null ? val : folio.getMagazineTitle());
        } else if (propName.equals("canDownload")) {
            value = (val != null ? val : folio.canDownload());
        } else if (propName.equals("isViewable")) {
            value = (val != null ? val : folio.isViewable());
        } else if (propName.equals("canArchive")) {
            value = (val != null ? val : folio.canArchive());
        } else if (propName.equals("canUpdate")) {
            value = (val != null ? val : folio.canUpdate());
        } else if (propName.equals("canPurchase")) {
            value = (val != null ? val : folio.canPurchase());
        } else if (propName.equals("productId")) {
            value = (val != null ? val : folio.getProductId());
        } else if (propName.equals("folioNumber")) {
            value = (val != null ? val : folio.getFolioNumber());
        } else if (propName.equals("date")) {
            // Dates go out as epoch milliseconds. A val that is not a Date is ignored in favour of
            // the folio's date, or null when it has none.
            if (val != null && val instanceof Date) {
                value = ((Date) val).getTime();
            } else {
                value = (folio.getDate() != null ? folio.getDate().getTime() : null);
            }
        } else if (propName.equals("description")) {
            value = (val != null ? val : folio.getDescription());
        } else if (propName.equals("filter")) {
            value = (val != null ? val : folio.getFilter());
        } else if (propName.equals("targetDimensions")) {
            value = (val != null ? val : (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString()));
        } else if (propName.equals("isCompatible")) {
            value = (val != null ? val : folio.isCompatible());
        } else if (propName.equals("hasSections")) {
            value = false;
        } else if (propName.equals("isFree")) {
            value = getFolioBroker(folio);
        } else if (propName.equals("price")) {
            value = getFolioPrice(folio);
        } else if (propName.equals("entitlementType")) {
            value = getFolioEntitlementType(folio);
        } else if (propName.equals("state")) {
            value = getFolioState(folio);
        } else if (propName.equals("currentTransactions")) {
            JSONArray array = new JSONArray();
            value = array;
            for (String key : folio.getCurrentOperations().keySet()) {
                array.put(key);
            }
        } else if (propName.equals("isThirdPartyEntitled")) {
            // True only for the exact type "integrator"; a null type gives false.
            value = "integrator".equals(folio.getEntitlementType());
        } else if (propName.equals("storeDescription")) {
            value = (val != null ? val : folio.getStoreDescription());
        }
        return value;
    }

    /**
     * Receives a partial object keyed by JavaScript names, together with the folio it describes.
     */
    protected abstract void sendFolioUpdate(JSONObject json, Folio folio) throws JSONException;
}
