/*
 * Refreshes one folio in the library model for a product id. doWork loads any stored folio for
 * that id and fetches descriptors from the distribution service, which checkResponse validates. It
 * takes the first descriptor that passes rendition filtering, then reconciles purchase receipts:
 * single-issue receipts register an entitlement for this product, and subscription receipts add,
 * update or prune subscriptions. It then reads the current entitlement, fills the price and store
 * description from the purchasing store, and updates, replaces or adds the folio before persisting
 * the model. checkForInterruption runs between phases, so a cancel stops the work between remote
 * calls.
 */
package com.aldero.toolkit.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.entitlement.Entitlement;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.exceptions.DistributionException;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.model.Subscription;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.purchasing.Product;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.purchasing.Receipt;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Runs as a cancelable Operation owned by the library model; getFolio exposes the folio that
 * doWork settles on.
 */
public class GetFolioInfo extends Operation<Void> {

    @Inject
    DistributionService _distributionService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;

    /**
     * Fixed at construction; used for the database lookup, the distribution request, the
     * entitlement query and the product query.
     */
    private final String _productId;
    private LibraryModel _libraryModel;
    /**
     * When non-null before doWork, the database lookup is skipped. After doWork it holds the
     * updated, replacing or new folio, or the old one if it was removed for lacking a descriptor
     * or kept because it is installed or downloading.
     */
    protected Folio _existingFolio = null;

    public GetFolioInfo(LibraryModel _libraryModel, final String productId) {
        super(true);
        this._libraryModel = _libraryModel;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Returns null until doWork has found or created a folio.
     */
    public Folio getFolio() {
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {
        // Attempt to load from the database if it isn't already loaded
        if (_existingFolio == null) {
            try {
                // If several rows share the product id, only the first is used. A SQLException is
                // only logged, so work continues as if nothing were stored.
                List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
                if (folios != null && folios.size() > 0) {
                    _existingFolio = folios.get(0);
                }
                else
                    _existingFolio = null;
            }
            catch (SQLException ex) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "Failure reading from Folio table");
            }
        }

        // Fetch the descriptor
        FolioDescriptor folioDescriptor = null;
        boolean modelNeedsPersist = false;
        // The response may be null; checkResponse turns that into an exception before any field is
        // read.
        DistributionService.GetFoliosResponse distResponse = _distributionService.getFolio(_productId);
        try {
            checkResponse(distResponse);
        }
        catch (DistributionException ex) {
            // Logs and possibly alerts the user, then rethrows so the operation fails without
            // touching the model.
            handleException(ex, distResponse);
            throw ex;
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE,  "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // next check if we were successful in downloading the descriptor
        if (distResponse != null && distResponse.descriptors != null && HttpUtils.isHttpSuccessful(distResponse.responseCode)) {
            // Take the first descriptor that matches the supported renditions
            if (distResponse.descriptors.size() > 0) {
                List<FolioDescriptor> array = _renditionUtils.filterFolioByRenditions(distResponse.descriptors);
                folioDescriptor = array.get(0);
            }
            // If no matching descriptor was found, drop the existing folio
            if (folioDescriptor == null) {
                // With no usable descriptor, a stored folio is removed from the model and the
                // database and the method returns normally. With nothing stored, execution falls
                // through to the IllegalArgumentException below.
                if (_existingFolio != null) {
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();
                    return;
                }
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // At this time, if we haven't found a valid folio, we'll consider
        // that a fatal error and not continue with the work
        if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId)) {

            // If the existing folio is paid but the new descriptor is free, clear the price
            if (_existingFolio != null && !_existingFolio.isFree() && folioDescriptor.isFree) {
                // The product store may set the price again below when exactly one product comes
                // back.
                folioDescriptor.price = "";
            }

            // Only this path triggers the final model persist.
            modelNeedsPersist = true;

            String existingEntitlementType = null;

            // Our front-end store holds subscription info, so figure out which ones have been deleted and remove
            // them from our model
            Map<Subscription.SubscriptionHashKey, Subscription> unprocessedSubscriptions = _libraryModel.getSubscriptions().clone();

            // After fetching the folio, update receipts and ensure we're entitled
            List<Receipt> receipts = null;
            try {
                // A missing purchasing service or an interrupted call both leave receipts null,
                // which skips reconciliation entirely.
                receipts = _purchasingServiceFactory.getPurchasingService() != null ? _purchasingServiceFactory.getPurchasingService().getReceipts() : null;
            }
            catch (InterruptedException ie) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ie, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }
            // Subscriptions are pruned only when a receipt list was obtained, so an unavailable
            // store never deletes them.
            if (receipts != null) {
                boolean subscriptionsChanged = false;
                for (Receipt iReceipt : receipts) {
                    if (iReceipt.type == Product.Type.SINGLE) {
                        if (iReceipt.productId.equals(folioDescriptor.productId)) {
                            if (_existingFolio != null) {
                                existingEntitlementType = _existingFolio.getEntitlementType();
                            }

                            // Registration happens only when the stored folio has no entitlement
                            // type or is "UNSYNCED"; a folio already marked, for example
                            // "receipt", is not registered again.
                            if (Strings.isNullOrEmpty(existingEntitlementType) || existingEntitlementType.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(folioDescriptor.id, iReceipt);
                                    // Any non-null list from getEntitlements below overwrites this
                                    // value.
                                    folioDescriptor.entitlementType = "receipt";
                                }
                                catch (Exception e) {
                                    // Known errors that invalidate the receipt leave the folio not entitled.
                                    if (e instanceof ViewerException && (
                                        ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                        || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                        || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                        // These three codes mean the receipt itself is invalid, so
                                        // entitlementType is left as it was.
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.",  folioDescriptor.productId );
                                    }
                                    else {
                                        // Since we didn't get an exception that explicitly invalidates this
                                        // receipt, we mark the receipt as unsynched so that upon the next sync
                                        // we will attempt to verify again.
                                        folioDescriptor.entitlementType = "UNSYNCED";
                                        // "UNSYNCED" makes the check on the next run register this
                                        // receipt again.
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
                                    }
                                }
                            }
                        }
                    }
                    else if (iReceipt.type == Product.Type.SUBSCRIPTION) {
                        // Subscriptions are matched by hash key: an unknown key is registered and
                        // added, and a known one is updated in place.
                        Subscription s = _folioFactory.createSubscription(iReceipt);
                        if (!_libraryModel.getSubscriptions().containsKey(s.getHashKey())) {
                            try {
                                _entitlementService.registerSubscriptionReceipt(iReceipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(s));
                                subscriptionsChanged = true;
                            }
                            catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", iReceipt.productId);
                            }
                        }
                        else {
                            // updateWith comes first in the OR, so it runs for every receipt even
                            // after subscriptionsChanged is already true.
                            subscriptionsChanged = _libraryModel.getSubscriptions().get(s.getHashKey()).updateWith(_key, iReceipt) || subscriptionsChanged;
                        }
                        // Removed from the clone even when registration failed; a key missing from
                        // the model was never in the clone anyway.
                        unprocessedSubscriptions.remove(s.getHashKey());
                    }
                }

                if (unprocessedSubscriptions.size() > 0){
                    // If we have any subscriptions remaining, we need to delete them from our list
                    ArrayList<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(unprocessedSubscriptions.values());
                    // Leftovers are removed from the model first, then deleted from storage one by
                    // one.
                    _libraryModel.removeSubscriptions(_key, subscriptionsToRemove);
                    for (Subscription subscription : subscriptionsToRemove) {
                        subscription.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // Checking for current entitlement status, here is where we might find that the folio didn't get
            // validated and is listed as "not entitled"
            List<Entitlement> newEntitlements = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));
            if (newEntitlements != null) {

                Entitlement newEntitlement = newEntitlements.size() > 0 ? newEntitlements.get(0) : null;
                if (newEntitlement != null) {
                    // nullToEmpty keeps these descriptor fields non-null.
                    folioDescriptor.entitlementType = Strings.nullToEmpty(newEntitlement.type);
                    folioDescriptor.subscriberId = Strings.nullToEmpty(newEntitlement.subscriberId);
                    folioDescriptor.subscriberType = Strings.nullToEmpty(newEntitlement.subscriberType);
                }
                else {
                    folioDescriptor.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // A null result (no service, or interrupted) leaves the price and description as they
            // are.
            List<Product> products = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            // now update the storeDescription if we have a product
            if (products != null) {
                if (products.size() > 1) {
                    // With several products nothing is updated, only logged.
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                }
                // Expected case: a single product description
                else if (products.size() == 1) {
                    Product product = products.get(0);
                    updatePrice(folioDescriptor, product.price);
                    updateStoreDescription(folioDescriptor, product.description);
                }
                else {
                    // The product is not part of the catalog
                    updatePrice(folioDescriptor, null);
                }
            }
        }

        // Reached with null when no usable descriptor came back and no stored folio existed.
        if (folioDescriptor == null)
            throw new IllegalArgumentException("No folio found with the provided productId");

        // If we get a valid folio descriptor, we can now commit it to the
        // library
        if (_existingFolio != null) {
            // Folio ids are compared, not product ids: the same id is updated in place.
            if (_existingFolio.getId().equals(folioDescriptor.id)) {
                // Same folio, update the in-memory one with the new descriptor
                _existingFolio.updateWith(_key, folioDescriptor);
            }
            else {
                // A different folio that is installed or downloading is kept unchanged, and the
                // new descriptor is dropped.
                if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                    // The folioDescriptor isn't the same folio that we have in
                    // memory, so remove the old one and add a new one
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();

                    Folio newFolio = _folioFactory.createFolio(folioDescriptor);
                    _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
                    _existingFolio = newFolio;
                }
            }
        }
        else {
            Folio newFolio = _folioFactory.createFolio(folioDescriptor);
            // Only a folio created when none was stored is marked not to persist; the replacement
            // above keeps its default.
            newFolio.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
            _existingFolio = newFolio;
        }

        if (modelNeedsPersist) {
            // Persists the whole library model, not just this folio.
            _libraryModel.persist();
        }
    }

    /*
     * Looks up the store product info for the given product id.
     */
    private List<Product> getProductInfo(final String productId) {
        List<Product> products = null;
        try {
            products = _purchasingServiceFactory.getPurchasingService() != null ? _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId)) : null;
        }
        catch (InterruptedException ie) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ie, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    /**
     * Checks run in order: expired ticket first, then missing data, then status code.
     */
    private void checkResponse(final DistributionService.GetFoliosResponse response) throws DistributionException {
        if (response != null && response.ticketIsExpired) {
            // bail out, the transaction ticket is invalid or has expired.
            // there's no point in continuing.
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }
        // && binds tighter than ||, so this reads "response is null, or the code is successful but
        // descriptors are null".
        if (response == null || HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null) {
            // this is unexpected, there is no reason we should get
            // here. Something is wrong with distribution.
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }
        // A 500 throws BAD_RESPONSE carrying 500, while a 304 passes with or without descriptors.
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    private void handleException(final DistributionException ex, final DistributionService.GetFoliosResponse response) {

        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,  ex, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        // An alert is considered only when the library has no folios or the ticket is invalid;
        // otherwise the failure is only logged.
        if (_libraryModel.getFolios().isEmpty() || ex.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // The dialog needs a LibraryActivity that hasn't disabled native alerts, and it is
            // built on the UI thread because doWork runs elsewhere.
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // show alert for the distribution failure
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String message = ex.getUserFacingErrorMessage();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.ok, null);
                        builder.create().show();
                    }
                });
            }
            else {
                // Written whenever the activity condition fails, including a non-null activity of
                // another type.
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }
    
    private void updatePrice(FolioDescriptor folioDescriptor, String productPrice)
    {
        // A null or empty price becomes "", so the price is never null after this call.
        if (!Strings.isNullOrEmpty(productPrice)) {
            folioDescriptor.price = productPrice;
        }
        else {
            folioDescriptor.price = "";
        }
    }
    
    private void updateStoreDescription(FolioDescriptor folioDescriptor, String productStoreDescription)
    {
        // Same rule as updatePrice: a null or empty description becomes "".
        if (!Strings.isNullOrEmpty(productStoreDescription)) {
            folioDescriptor.storeDescription = productStoreDescription;
        }
        else {
            folioDescriptor.storeDescription = "";
        }
    }
}
