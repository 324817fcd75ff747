/*
 * Bridges the JavaScript "transactionManager" model and native library operations. When a JS "add"
 * action arrives, add turns it into an Operation through the OperationFactory, records it in
 * _allOperations and attaches signal handlers to it. Later, call looks the operation up by id to
 * start, pause, resume, cancel or suspend it. The handlers built in init turn state, progress and
 * removal signals into "update" and "remove" messages under _allTransactions. getInitJson gives
 * new viewers a snapshot of the current folio operations and registers each of them the same way.
 * init must run, through onActivate, before any registration, because every handler field is null
 * until then.
 */
package com.aldero.toolkit.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;
import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.exceptions.EntitlementException;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.BaseFolioDownload;
import com.aldero.toolkit.library.operation.FolioArchive;
import com.aldero.toolkit.library.operation.FolioDownload;
import com.aldero.toolkit.library.operation.FolioDownloadProgress;
import com.aldero.toolkit.library.operation.FolioPurchase;
import com.aldero.toolkit.library.operation.FolioUpdate;
import com.aldero.toolkit.library.operation.GetFolioInfo;
import com.aldero.toolkit.library.operation.LibraryUpdate;
import com.aldero.toolkit.library.operation.LoadPreview;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.library.operation.OperationManager;
import com.aldero.toolkit.library.operation.OperationOwner;
import com.aldero.toolkit.library.operation.OperationState;
import com.aldero.toolkit.library.operation.ViewFolio;
import com.aldero.toolkit.library.operation.exceptions.DistributionException;
import com.aldero.toolkit.library.operation.exceptions.FolioDownloadException;
import com.aldero.toolkit.library.operation.exceptions.ManifestRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.MetadataRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.NetworkUnavailableException;
import com.aldero.toolkit.library.operation.exceptions.OperationException;
import com.aldero.toolkit.library.operation.exceptions.PartDownloadException;
import com.aldero.toolkit.library.operation.exceptions.PurchasingException;
import com.aldero.toolkit.library.operation.exceptions.SectionDownloadException;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors native Operations into the JS model (through the JsBridge).
 * 
 * This class observes Operations by listening to their signals and sends updates for each
 * operation to the JS model. When an operation is terminated, the TransactionApi removes the
 * operation from the JS model (by sending a "remove" update) and removes its signal handlers
 * from the Operation object.
 * Folio download operations are observed through their own removed, state change and progress
 * signals; all other operations through the generic removed and state change signals.
 * 
 * Transactions added from the web layer are turned into Operations here, and the TransactionApi
 * keeps a list of all operations so that it can react to JS calls such as start, pause, resume,
 * cancel and suspend.
 */
@Singleton
public class TransactionApi extends JsApiService {

    /**
     * Builds the operations requested from JS; injected through TransactionApi$$InjectAdapter.
     */
    @Inject
    OperationFactory _libraryOperationFactory;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationManager _operationManager;
    @Inject
    BackgroundExecutor _executor;

    /**
     * The handler fields stay null until init runs; registerSignalHandler attaches these exact
     * instances, and onOperationRemove later detaches them.
     */
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
    private Signal.Handler<Operation<Void>>       _operationRemovedHandler;

    /**
     * Maps a transaction id to its live operation so call can find it. Entries are added in
     * registerSignalHandler and dropped in operationComplete.
     */
    protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

    @Inject
    public TransactionApi() {

    }

    @Override
    public String getName() {
        // Also serves as the path prefix for messages; call expects paths that begin with this
        // name.
        return "transactionManager";
    }

    @Override
    public JSONObject onActivate() {
        // The handlers are created before the superclass activation so that registration triggered
        // from it, or from later add calls, attaches non-null handlers.
        init();
        return super.onActivate();
    }

    private void init() {
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
            public void onDispatch(Operation<Void> operation) {
                onOperationRemove(operation);
            }
        };

        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
            public void onDispatch(Operation<Void> operation) {
                onOperationStateChange(operation);
            }
        };

        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                onOperationRemove(operation);
            }
        };

        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                onOperationStateChange(operation);
            }
        };

        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // One instance of this handler is attached to every download, so _lastProgress holds
            // the last per-mille value sent for whichever download dispatched most recently.
            private int _lastProgress = -1;
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                try {
                    FolioDownloadProgress progress = operation.getProgress();
                    JSONObject data = null;
                    // Computes per-mille progress. For example, 5,123,456 of 10,000,000 bytes
                    // gives 512.3456, which truncates to 512. With a total of 0 bytes, the double
                    // division gives NaN or Infinity, and the int cast turns those into 0 or
                    // Integer.MAX_VALUE.
                    int progressPerMille = (int)((progress.getBytesDownloaded() * 1000.0) / progress.getTotalBytes());
                    // only send an update when the progress changed at 0.1% resolution
                    // to avoid flooding JS.
                    if (progressPerMille != _lastProgress) {
                        _lastProgress = progressPerMille;
                        data = new JSONObject();
                        // The update carries the coarse step together with a percentage, not the
                        // per-mille value used for throttling.
                        data.put("step", getDownloadStep(operation));
                        data.put("progress", normalizeProgress(progress));
                        sendTransactionUpdate(data, operation);
                    }
                } catch (JSONException ex) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
                }
            }
        };
    }

    /**
     * Returns the initial JSON that adds all ongoing folio operations, so a newly created viewer
     * starts with the operations that already exist.
     */
    @Override
    protected JSONObject getInitJson() {
        // Stays null if any JSON put fails, so the caller receives null instead of a partial
        // snapshot.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", getName());

            final JSONObject update = new JSONObject();

            final JSONArray transactionsJSON = new JSONArray();
            // Copies the values into a list so the loop iterates over a snapshot of the manager's
            // current operations.
            final List<Operation<?>> operations = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
            for (Operation<?> operation : operations) {
                final OperationOwner ownerObj = operation.getOwner();
                // Only operations owned by a Folio are reported; any other owner, or no owner at
                // all, is skipped and not registered.
                if (ownerObj != null && ownerObj instanceof Folio) {
                    Folio folio = (Folio) ownerObj;
                    JSONObject operationJSON = getOperationPropsJSON(operation);
                    operationJSON.put("id", operation.getId());
                    operationJSON.put("folio", folio.getId());
                    operationJSON.put("type", getOperationType(operation));
                    transactionsJSON.put(operationJSON);
                    // Registering here lets later signals from already running operations reach
                    // JS, and lets call find them by id.
                    registerSignalHandler(operation.getId(), operation);
                }
            }
            // The resulting message has the form {path: "transactionManager", update:
            // {_allTransactions: [ {...props, id, folio, type}, ... ]}}.
            update.put("_allTransactions", transactionsJSON);
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    /**
     * Transactions added from JavaScript come here to be resolved,
     * i.e. the matching operation is created and registered.
     */
    @Override
    protected void add(JsApiAction action) {
        try {
            Operation<?> operation = null;
            // type and id are required, so getString throws if either is missing; the catch below
            // then only logs, and no remove is sent. folio is optional: optString yields an empty
            // string, which leaves folio null.
            String type = action.data.getString("type");
            String messageId = action.data.getString("id");
            String folioId = action.data.optString("folio");
            JSONObject data = action.data;
            Folio folio = null;
            if (!Strings.isNullOrEmpty(folioId)) {
                folio = _libraryModel.getFolios().get(folioId);
            }
            if (type.equals("LibraryUpdateTransaction")) {
                // Library-wide transactions are created only while no state-changing operation is
                // current in the library model; otherwise operation stays null and the transaction
                // is removed.
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createUpdate(messageId, _libraryModel);
                }
            } else if (type.equals("PreviewImageTransaction")) {
                if (folio != null) {
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");
                    // A missing isPortrait means landscape, and a missing width or height becomes
                    // 0.
                    operation = _libraryOperationFactory.createLoadPreview(messageId, folio, (isPortrait) ? Orientation.PORTRAIT
                            : Orientation.LANDSCAPE, width, height);
                }
            } else if (type.equals("DownloadTransaction")) {
                // Download, update, archive and purchase all require a known folio that currently
                // accepts a new state-changing operation.
                if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioDownload(messageId, folio);
                }
            } else if (type.equals("ViewTransaction")) {
                if (folio != null) {
                    operation = _libraryOperationFactory.createViewFolio(messageId, folio);
                }
            } else if (type.equals("UpdateTransaction")) {
                if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioUpdate(messageId, folio);
                }
            } else if (type.equals("ArchiveTransaction")) {
                if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    operation = _libraryOperationFactory.createFolioArchive(messageId, folio);
                }
            } else if (type.equals("PurchaseTransaction")) {
                if (folio != null && folio.isNewStateChangingOperationAllowed()) {
                    final Activity context = MainApplication.getCurrentActivity();
                    // A purchase needs the foreground activity to be a LibraryActivity; with any
                    // other activity, or none, no operation is created.
                    final LibraryActivity activity = (context instanceof LibraryActivity) ? (LibraryActivity) context : null;
                    operation = activity != null ? _libraryOperationFactory.createFolioPurchase(messageId, folio, activity)
                            : null;
                }
            } else if (type.equals("UserSigninTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    final String username = action.data.optString("username");
                    final String password = action.data.optString("password");
                    // The value of the "token" field is passed to the factory as the provider id.
                    final String providerId = action.data.optString("token");
                    operation = _libraryOperationFactory.createSignIn(messageId, username, password, providerId);
                }
            } else if (type.equals("UserSignoutTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createSignOut(messageId);
                }
            } else if (type.equals("FolioInfoTransaction")) {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    final String productId = action.data.optString("productId");
                    operation = _libraryOperationFactory.createGetFolioInfo(messageId, productId, _libraryModel);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
            }
            // Any refused or unrecognized transaction gets a remove message for its id, so JS
            // drops the entry it created. Accepted ones are registered, the add is relayed to
            // other mediators, and then the initial properties are sent.
            if (operation != null) {
                registerOperation(messageId, operation, data);
                sendOperationProperties(operation);
            } else {
                sendRemoveSignal(messageId);
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Extracts the id from a path such as transactionManager._allTransactions['abc'] by
            // cutting the fixed prefix and the trailing "']", which gives "abc". substring throws
            // for a path shorter than the prefix and suffix combined, and that exception is not
            // caught here.
            int start = "transactionManager._allTransactions['".length();
            int end = action.path.length() - "']".length();
            String operationId = action.path.substring(start, end);
            Operation<?> operation = _allOperations.get(operationId);
            String method = action.data.getString("method");
            // An id that is not in _allOperations, for example one already completed and removed,
            // is logged and ignored.
            if (operation == null || method == null) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
                return;
            }
            if (method.equals("start")) {
                final Operation<?> liveOperation = operation;
                try {
                    // The operation runs on the injected background executor, so start returns
                    // immediately. A second start is only logged.
                    liveOperation.start(_executor);
                } catch (Operation.DoubleStartException ex) {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Unexpected double start");
                }
            } else if (method.equals("pause")) {
                // A false result from pause, resume, cancel or suspend is only logged; the JS
                // model learns of real state changes through the state-change signals.
                if (!operation.pause()) {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationId);
                }
            } else if (method.equals("resume")) {
                if (!operation.resume()) {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationId);
                }
            } else if (method.equals("cancel")) {
                if (!operation.cancel()) {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationId);
                }
            } else if (method.equals("suspend")) {
                if (!operation.suspend()) {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationId);
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    protected void registerSignalHandler(String opID, Operation<?> operation) {
        _allOperations.put(opID, operation);
        // Download operations also get the progress handler; every other operation gets only the
        // removed and state-change handlers. The raw casts are there because those two handlers
        // are typed for Operation<Void>.
        if (operation instanceof BaseFolioDownload) {
            BaseFolioDownload downloadOp = (BaseFolioDownload) operation;
            downloadOp.getRemovedSignal().add(_downloadCompleteHandler);
            downloadOp.getStateChangeSignal().add(_downloadStateChangeHandler);
            downloadOp.getProgressSignal().add(_downloadProgressHandler);
        } else {
            // operationComplete later removes the map entry by operation.getId(), so the opID
            // passed in must equal that id for the entry to be dropped.
            operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
        }
    }

    protected void registerOperation(String opID, Operation<?> operation, JSONObject data) throws JSONException {
            registerSignalHandler(opID, operation);
            // With null data the operation is tracked, but no add is relayed to the other
            // mediators.
            if (data != null) { 
                sendTransactionAdd(data); 
            }
    }

    private void sendOperationProperties(Operation<?> operation) {
        try {
            final JSONObject operationProps = getOperationPropsJSON(operation);
            sendTransactionUpdate(operationProps, operation);
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
    }

    private JSONObject getOperationPropsJSON(Operation<?> operation) {
        // A null operation yields an empty object. A JSON failure is logged, and the fields put so
        // far are still returned.
        final JSONObject result = new JSONObject();
        try {
            if (operation != null) {
                result.put("isCancelable", operation.isCancelable());
                result.put("isPausable", operation.isPausable());
                result.put("isDeterminate", operation.isDeterminate());
                result.put("state", getOperationState(operation));
                if (operation instanceof BaseFolioDownload) {
                    result.put("step", getDownloadStep((BaseFolioDownload) operation));
                    // The cast assumes every BaseFolioDownload reports FolioDownloadProgress.
                    result.put("progress", normalizeProgress((FolioDownloadProgress) operation.getProgress()));
                }
            }
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
        return result;
    }

    /**
     * Manage the completion of the specified Operation
     */
    private void operationComplete(Operation<?> operation) {
        // The entry is dropped before anything is sent, so a call that arrives after completion no
        // longer finds the operation.
        _allOperations.remove(operation.getId());
        try {
            final Throwable throwable = operation.getThrowable();
            // On failure, an error code is sent as an update before the remove, so JS can read the
            // error before the transaction disappears. Success sends only the remove.
            if (throwable != null) {
                final JSONObject failure = new JSONObject();
                if (throwable instanceof ViewerException) {
                    ViewerException ex = (ViewerException)throwable;
                    failure.put("code", getErrorCode(ex));
                }
                else {
                    failure.put("code", getGenericErrorCode(throwable));
                }

                final JSONObject json = new JSONObject();
                json.put("error", failure);
                sendTransactionUpdate(json, operation);
            }

            sendRemoveSignal(operation.getId());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void sendRemoveSignal(String id) {
        try {
            JSONObject data = new JSONObject();
            // Sends {"remove": id} for the _allTransactions collection. It is used both for
            // finished operations and for transactions that add refused.
            data.put("remove", id);
            sendUpdate(data, "_allTransactions");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onOperationStateChange(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
        try {
            JSONObject stateData = new JSONObject();
            stateData.put("state", getOperationState(operation));
            // Only one extra field is added per update: the preview image path for LoadPreview,
            // the step for downloads, or, for a completed GetFolioInfo that found a folio, its id
            // in "folios".
            if (operation instanceof LoadPreview) {
                LoadPreview p = (LoadPreview) operation;
                stateData.put("previewImageURL", p.getPreviewImagePath());
            } else if (operation instanceof BaseFolioDownload) {
                stateData.put("step", getDownloadStep((BaseFolioDownload) operation));
            } else if (operation instanceof GetFolioInfo && operation.getState().equals(OperationState.COMPLETED)
                    && ((GetFolioInfo) operation).getFolio() != null) {
                // adds a "folios" array containing the ID of the folio that was retrieved.
                JSONArray ids = new JSONArray();
                ids.put(((GetFolioInfo)operation).getFolio().getId());
                stateData.put("folios", ids);
            }
            sendTransactionUpdate(stateData, operation);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onOperationRemove(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());

        // Whether or not the handlers are detached, operationComplete runs afterwards. A
        // non-terminal failure therefore still removes the map entry and sends a remove message,
        // while its handlers stay attached for a later retry.
        if (operation instanceof BaseFolioDownload) {
            // a download that failed without a terminal failure keeps its signal handlers,
            // only the other cases remove them.
            if (operation.getState() == OperationState.FAILED && ! operation.isFailureTerminal()) {
               // do nothing here, failed downloads are recovered.
            } else { 
                operation.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
                operation.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
                operation.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);
            }
        } else {
            if (operation.getState() == OperationState.FAILED && ! operation.isFailureTerminal()) {
                // do nothing here, failed operation may be recovered.
            } else {
                // Detaching needs the same handler instances that were added, which holds as long
                // as init has not replaced them in the meantime.
                operation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
                operation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
            }
        }
        operationComplete(operation);
    }

    private void sendTransactionUpdate(JSONObject data, Operation<?> operation) throws JSONException {
        JSONObject updateObj = new JSONObject();
        updateObj.put("update", data);
        // Targets one transaction, for example the path _allTransactions['abc'] for id "abc".
        sendUpdate(updateObj, "_allTransactions['" + operation.getId() + "']");
    }

    private void sendTransactionAdd(JSONObject data) throws JSONException {
        // Nothing is relayed while the API is inactive.
        if (_active) {
            String mediatorId = data.getString("id");
            String opMediatorId = null;
            // The mediator is taken as the text before the first "-": "m7-42" gives "m7", and an
            // id with no dash uses the whole id. Ids that start with "Native-" get no mediator, so
            // every mediator receives them.
            if (!mediatorId.startsWith("Native-")) {
                String[] parts = mediatorId.split("-");
                // split always returns at least one element, so parts[0] always exists here.
                if (parts != null && parts.length > 0) {
                    opMediatorId = parts[0];
                }
            }
            for (JsApiMediator r : _mediators) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s",
                        (opMediatorId != null) ? opMediatorId : "null", r.getId());
                // The mediator the transaction came from is skipped, since it already holds the
                // entry; each other mediator gets {"add": [data]}.
                if (opMediatorId != null && opMediatorId.equals(r.getId()))
                    continue;
                JSONArray transactions = new JSONArray();
                transactions.put(data);
                JSONObject addJson = new JSONObject();
                addJson.put("add", transactions);
                r.sendJsonUpdate(addJson, getName() + "._allTransactions");
            }
        }
    }

    private float normalizeProgress(FolioDownloadProgress progress) {
        double totalBytes = progress.getTotalBytes();
        // Gives a percentage from 0 to 100. For example, 2,500 of 10,000 bytes gives 0.25, which
        // becomes 25.0. A total of 0 bytes gives NaN or Infinity.
        double ratio = progress.getBytesDownloaded() / totalBytes;
        return (float) (ratio * 100);
    }

    private int getOperationState(Operation<?> operation) {
        OperationState state = operation.getState();
        // Maps states to JS codes: INITIALIZED 0, PAUSED 100, ACTIVE 200, COMPLETED 400, FAILED
        // -100, CANCELLED and SUSPENDED -1. A state that matches none of these stays 0.
        int opState = 0;
        if (state == OperationState.INITIALIZED) {
            opState = 0;
        } else if (state == OperationState.PAUSED) {
            opState = 100;
        } else if (state == OperationState.ACTIVE) {
            opState = 200;
        } else if (state == OperationState.COMPLETED) {
            opState = 400;
        } else if (state == OperationState.FAILED) {
            if (operation instanceof BaseFolioDownload) {
                // for folio download operations, a failure is reported as paused
                // because another attempt at recovery will be made
                opState = 100;
            } else {
                opState = -100;
            }
        } else if (state == OperationState.CANCELLED) {
            opState = -1;
        } else if (state == OperationState.SUSPENDED) {
            opState = -1;
        }
        return opState;
    }

    private int getDownloadStep(Operation<FolioDownloadProgress> operation) {
        FolioDownloadProgress progress = operation.getProgress();
        FolioDownloadProgress.State state = progress.getState();
        // Compares enum ordinals, so the result depends on declaration order: states declared
        // before DOWNLOADING give 0, DOWNLOADING gives 1, and later states give 2.
        return (state.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) ? 0 :
                (state.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) ?
                        2 : 1;
    }

    private String getOperationType(Operation<?> operation) {
        // The first matching instanceof decides the type. Operations matching none, such as
        // sign-in or sign-out, get an empty string; only getInitJson uses this.
        String type = "";
        if (operation instanceof FolioDownload) {
            type = "DownloadTransaction";
        } else if (operation instanceof FolioUpdate) {
            type = "UpdateTransaction";
        } else if (operation instanceof LoadPreview) {
            type = "PreviewImageTransaction";
        } else if (operation instanceof LibraryUpdate) {
            type = "LibraryUpdateTransaction";
        } else if (operation instanceof ViewFolio) {
            type = "ViewTransaction";
        } else if (operation instanceof FolioArchive) {
            type = "ArchiveTransaction";
        } else if (operation instanceof FolioPurchase) {
            type = "PurchaseTransaction";
        } else if (operation instanceof GetFolioInfo) {
            type = "FolioInfoTransaction";
        }
        return type;
    }

    // map Throwable -> error code. this version is generic for all transactions.
    private int getGenericErrorCode(Throwable throwable) {
        // An UnknownHostException maps to -100, the same code used for missing network in
        // getErrorCode. Anything else maps to -900.
        if (throwable instanceof UnknownHostException) {
            return -100;
        }
        return -900;
    }

    // map Viewer Exceptions to error codes.
    private int getErrorCode(ViewerException throwable) {
        // Starts at -900 so that an exception class not matched below keeps the generic code. The
        // checks run in order, and the first matching class decides.
        int code = -900;
        if (throwable instanceof DistributionException) {
            // For example, a DistributionException with BAD_RESPONSE maps to -510, INVALID_TICKET
            // maps to -150, and any other code maps to -110.
            switch (throwable.getErrorCode()) {
                case INVALID_TICKET:
                    code = -150;
                    break;
                case BAD_RESPONSE:
                case UNEXPECTED_CONTENT_TYPE:
                    code = -510;
                    break;
                default:
                    code = -110;
            }

        } else if (throwable instanceof FolioDownloadException) {
            // Version problems give -400, storage problems -500, a rejected completion -100,
            // failed download verification -300, and failed entitlement verification -150.
            switch (throwable.getErrorCode()) {
                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    code = -400;
                    break;
                case EXTERNAL_STORAGE_ERROR:
                case SD_FILESYSTEM_ERROR:
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                    code = -500;
                    break;
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    code = -100;
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    code = -300;
                    break;
                case ENTITLEMENT_VERIFICATION_FAILED:
                    code = -150;
                    break;
                default:
                    code = -900;
                    break;
            }
        } else if (throwable instanceof EntitlementException) {
            // Only INVALID_CREDENTIALS gets a specific code (-150), the same value used for an
            // invalid ticket and for failed entitlement verification.
            switch (throwable.getErrorCode()) {
                case INVALID_CREDENTIALS:
                    code = -150;
                    break;
                default:
                    code = -900;
            }
        } else if (throwable instanceof ManifestRetrievalFailedException) {
            // Manifest, metadata, section and part retrieval failures all share -510 with the
            // distribution response errors.
            code = -510;
        } else if (throwable instanceof MetadataRetrievalFailedException) {
            code = -510;
        } else if (throwable instanceof NetworkUnavailableException) {
            code = -100;
        } else if (throwable instanceof OperationException) {
            code = -900;
        } else if (throwable instanceof PurchasingException) {
            code = -210;
        } else if (throwable instanceof SectionDownloadException) {
            code = -510;
        } else if (throwable instanceof PartDownloadException) {
            code = -510;
        }
        return code;
    }
}
