/*
 * Runs one cancelable library refresh: doWork fetches folio descriptors from the distribution
 * service, reconciles them with the model's folios, enriches paid descriptors with receipts,
 * entitlements and store prices, applies them and persists the model. Two fields carry state
 * between the helpers. _pendingRemovals starts as a copy of the library's folios and loses each
 * one the server still lists. _pendingFolioUpdates collects descriptors by product ID until store
 * data is merged in. Both are cleared at the end of doWork, and checkForInterruption is called
 * between stages.
 */
package com.aldero.toolkit.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.distribution.DistributionService.GetFoliosResponse;
import com.aldero.toolkit.entitlement.Entitlement;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.entitlement.exceptions.EntitlementException;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * This {@link Operation} implements the long-running task of retrieving library
 * asset data from the distribution server as well as from the purchasing and
 * entitlement services, and applying that data to the viewer's library asset model.
 */

public class LibraryUpdate extends Operation<Void> {
	
	/**
	 * Written directly by the generated injection adapter; null until injection has run.
	 */
	@Inject PersistenceManager _persistenceManager;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject EntitlementService _entitlementService;
	@Inject RenditionUtils _renditionUtils;
	@Inject DistributionService _distributionService;
	@Inject SettingsService _settingsService;
	@Inject FolioFactory _folioFactory;

	private LibraryModel _libraryModel;
	/**
	 * Working copy of the folio map for one run. Entries the server still lists are removed, so
	 * what remains are folios the server no longer returns.
	 */
	Map<String, Folio> _pendingRemovals = null;
	/**
	 * Descriptors waiting for store data, keyed by product ID; a multimap, so one product ID can
	 * hold several descriptors.
	 */
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;
	
	public LibraryUpdate(LibraryModel libraryModel) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
	}

    @Override
    public void postConstruct() {
        super.postConstruct();
        this.setOwner(_libraryModel);
    }
	
	/**
	 * Does the actual work of retrieving asset data and applying it to the
	 * {@link LibraryModel}. The method first retrieves asset descriptors from
	 * the distribution server. It then passes that data to
	 * {@link #processLatestFolioList(GetFoliosResponse)} to add any new
	 * folios and remove folios that have been removed from the server.
	 * The method then updates the pending folios with receipt, entitlement
	 * and pricing information from the in app purchase store. Lastly the
	 * library is persisted.
	 * */
	@Override
	public void doWork() throws Throwable {
		
		boolean reQueryActivity = true;
		boolean dataChanged = false;
		DistributionException exception = null;
		
		// Both working collections are rebuilt at the start of each run, so nothing carries over
		// from an earlier run.
		_pendingRemovals = _libraryModel.getFolios().clone();
		_pendingFolioUpdates = HashMultimap.create();

		
		// Skip the distribution request when running as the content viewer
		// without being authenticated.
		GetFoliosResponse getFolioResponse = null;
		if(!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {	
				
			// Sends back the date stored by processLatestFolioList on the previous run; a 304
			// answer is handled below.
			getFolioResponse = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());
			
			try {
				// A failed check does not stop the run: the error is reported, kept, and rethrown
				// only after the local data has been refreshed.
				checkResponse(getFolioResponse);
			} catch (DistributionException e) {
                handleException(e, getFolioResponse);
			    exception = e;
			}

		}
		
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE,"[After 1A] LibraryUpdate: checkForInterruption()");
		checkForInterruption(); 
		
		// Full reconciliation needs a 2xx response with descriptors. Any other outcome, including
		// a skipped request, a failed check or a 304, falls through to refreshing store data for
		// the folios already in the library.
		if (getFolioResponse != null && getFolioResponse.descriptors != null && HttpUtils.isHttpSuccessful(getFolioResponse.responseCode)) {
			if (processLatestFolioList(getFolioResponse)) {
				dataChanged = true;
			}	
		} else {
			// Only on a 304 are folios pruned without a server list.
			if (getFolioResponse != null && getFolioResponse.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				if (removeUnavailableFolios()) {
					dataChanged = true;
				}
			}
			// Each existing folio with a product ID gets a bare descriptor holding only its ID, so
			// the store steps can fill in price and entitlement fields before it is applied.
			for (Folio folio : _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(folio.getProductId())) {
					FolioDescriptor folioDescriptor = new FolioDescriptor();			
					folioDescriptor.id = folio.getId();
					_pendingFolioUpdates.put(folio.getProductId(), folioDescriptor);
				}

				checkForInterruption();
			}
		}
		
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE,"[After 1B] LibraryUpdate: checkForInterruption()");
		checkForInterruption(); 					

		// Receipts, entitlements and prices are gathered only outside content-viewer mode; in that
		// mode, pending descriptors go straight to the final apply loop.
		if (!_settingsService.isAdobeContentViewer()) {
			// Even without a descriptor change, receipts may have changed the subscriptions,
			// which has to be persisted as well.
			if (updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || dataChanged) {
				dataChanged = true;
			} else {
				dataChanged = false;
			}
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE,"[After 2] LibraryUpdate: checkForInterruption()");		
			checkForInterruption(); 
	
			// All store work is skipped when no descriptor is pending, which leaves dataChanged as
			// computed above.
			if (_pendingFolioUpdates.size() > 0) {
				updatePendingFolioDescriptorsWithEntitlements();
	
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE,"[After 3] LibraryUpdate: checkForInterruption()");
				checkForInterruption();
	
				// A null list means there was no purchasing service or the call was interrupted.
				// The price pass is then skipped and the descriptors stay pending for the final
				// loop.
				List<Product> products = getProducts();
				
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE,"[After 4] LibraryUpdate: checkForInterruption()");
				checkForInterruption();
				
				if (products != null) {
					for (Product product : products) {
						String productId = product.id;
						// Every descriptor for a product the store returned gets its price and
						// description and is applied to its folio.
						for (FolioDescriptor folioDescriptor : _pendingFolioUpdates.get(productId)) {
							updatePrice(folioDescriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);
							updateStoreDescription(folioDescriptor, product.description);
							
							applyDescriptorForFolio(folioDescriptor);
						}
	
						// Dropping this product's entries leaves only descriptors whose product
						// the store did not return, for the next loop.
						_pendingFolioUpdates.removeAll(productId);
					}
	
					Iterator<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.values().iterator();
					while (folioDescriptors.hasNext()) {
						FolioDescriptor folioDescriptor = folioDescriptors.next();
	
						// Those get empty price fields before being applied. Removing each through
						// the iterator empties the multimap, so the final block sees size 0.
						updatePrice(folioDescriptor, null, null, null);
	
						applyDescriptorForFolio(folioDescriptor);
	
						folioDescriptors.remove();
					}
				}
	
				// Set whenever descriptors were pending, even if products was null and nothing was
				// applied here.
				dataChanged = true;
			}
		}
		
		// Descriptors still pending here come from content-viewer mode or a null product list.
		// Only those whose folio exists are removed; reQueryActivity stays true, so the model is
		// persisted either way. Example: 3 pending with 1 folio missing gives 2 removed, 1 left,
		// and persist still runs.
		if (_pendingFolioUpdates.size() > 0) {
			Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
			while (iterator.hasNext()) {
				FolioDescriptor descriptor = iterator.next();
				if (applyDescriptorForFolio(descriptor)) {
					iterator.remove();
				}
			}
		} else {
			// With nothing pending, persisting depends only on whether any step reported a change.
			reQueryActivity = dataChanged;
		}

		if (reQueryActivity) {
			_libraryModel.persist();
		}	
		
		_pendingRemovals = null;
		_pendingFolioUpdates = null;
		
		// Thrown last, so local updates are applied and persisted before the distribution failure
		// reaches the caller.
		if (exception != null) {
		    throw exception;
		}		
	}

	/**
	 * Removes the pending folios from the library that are not viewable and
	 * have no current server version.
	 * 
	 * @see Folio#isViewable()
	 */
	private boolean removeUnavailableFolios() throws SQLException {
		List<Folio> folios = new ArrayList<Folio>();
		for (Folio folio : _pendingRemovals.values()) 
		{
			// Viewable folios are never removed here, whatever their server version.
			if ( !folio.isViewable() && folio.getCurrentServerVersion() == -1 ) 
			{
				folios.add(folio);
			}
		}
		if (folios.size() > 0) 
		{
			// The model is updated first; then each folio's stored record is deleted.
			_libraryModel.removeFolios(_key, folios);
			for (Folio folio : folios) 
			{
				folio.unpersist();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reconciles the server list against _pendingRemovals. Known IDs are updated and struck from
	 * the map, and unknown IDs become new folios. Whatever remains in the map was dropped by the
	 * server. Returns whether any folio was added, removed or changed.
	 */
	protected boolean processLatestFolioList(GetFoliosResponse getFolioResponse) throws SQLException {

		boolean dataChanged = false;
		List<Folio> newFolios = new ArrayList<Folio>();
		List<Folio> removedFolios = new ArrayList<Folio>();
		
		// Descriptors are filtered to the supported renditions first, so a folio whose rendition
		// is filtered out stays in _pendingRemovals and is treated as dropped.
		for (FolioDescriptor folioDescriptor : _renditionUtils.filterFolioByRenditions(getFolioResponse.descriptors)) {
		
			Folio folio = _pendingRemovals.get(folioDescriptor.id);
			if (folio != null) {
				if (!folio.shouldPersist()) {
					// A known folio that was flagged not to persist is switched back on, and that
					// alone counts as a change.
					folio.setShouldPersist(_key, true);
					dataChanged = true;
				}
				// The call sits left of || so it runs for every folio, even after dataChanged is
				// already true.
				dataChanged = processUpdatedFolioDetails(folioDescriptor, folio) || dataChanged;
			}
			else
			{
				folio = _folioFactory.createFolio(folioDescriptor);
				newFolios.add(folio);
				
				if (!Strings.isNullOrEmpty(folioDescriptor.productId)) {
					// New folios with a product ID also wait for store data; those without one
					// keep what the descriptor gave them.
					_pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
				}
			}
		}
		
		for (Folio folio : _pendingRemovals.values()) { 
			// Dropped folios that are still viewable are only marked for deletion and stay in the
			// library; the others are removed and their records deleted.
			if (folio.isViewable()) {
				folio.markForDeletion(_key);
			}
			else
			{
				removedFolios.add(folio);
			}
		}

		if (newFolios.size() > 0) {
			_libraryModel.addFolios(_key, newFolios);
			dataChanged = true;
		}
		
		if (removedFolios.size() > 0) {
			_libraryModel.removeFolios(_key, removedFolios);
			
			for (Folio folio : removedFolios) {
				folio.unpersist();
			}
			
			dataChanged = true;
		}
		
		_libraryModel.setServerLastModifiedDate(_key, getFolioResponse.lastModified);
		
		return dataChanged;
	}
	
	/**
	 * If the folio was paid and the descriptor now says free, the price fields are blanked. The ID
	 * is struck from _pendingRemovals so the folio is not treated as dropped. When either side
	 * lacks a product ID, the descriptor is applied at once and its change flag returned;
	 * otherwise it is queued for store data and this returns false.
	 */
	private boolean processUpdatedFolioDetails(FolioDescriptor folioDescriptor, Folio folio) {
		boolean dataChanged = false;

		if (!folio.isFree() && folioDescriptor.isFree) {
			folioDescriptor.price = "";
			folioDescriptor.priceAmountMicros = "";
			folioDescriptor.priceCurrencyCode = "";
		}

		_pendingRemovals.remove(folioDescriptor.id);

		if (Strings.isNullOrEmpty(folio.getProductId()) || Strings.isNullOrEmpty(folioDescriptor.productId)) {
			if (folio.updateWith(_key, folioDescriptor)){
				dataChanged = true;
			}
		} else {
			_pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
		}

		return dataChanged;
	}
	
	/**
	 * Asks the store only for product IDs that still have pending descriptors; returns null
	 * without a purchasing service or on interruption.
	 */
	private List<Product> getProducts() {
		List<Product> products = null;

		try {
			if(_purchasingServiceFactory.getPurchasingService() != null){
				products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}

		return products;
	}

	private void updatePendingFolioDescriptorsWithEntitlements() {
		// Copy of the pending map; entries matched by an entitlement are removed, leaving the
		// descriptors that have none.
		Multimap<String, FolioDescriptor> nonEntitledFoliosContainer = HashMultimap.create(_pendingFolioUpdates);

		List<Entitlement> entitlements = null;
		try {
			// On failure entitlements stays null, and this method then changes no descriptor.
			entitlements = _entitlementService.getEntitlements();
		} catch (EntitlementException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
		}

		if (entitlements != null) {
			for (Entitlement entitlement : entitlements) {
				Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get(entitlement.productId);
				for (FolioDescriptor folioDescriptor : folioDescriptors) {
					// Null fields from the service are stored as empty strings.
					folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
		
					nonEntitledFoliosContainer.remove(entitlement.productId, folioDescriptor);
				}
				if (folioDescriptors.isEmpty()) {
					DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
				}
			}
		
			for (FolioDescriptor folioDescriptor : nonEntitledFoliosContainer.values()) {
				Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
				// Descriptors without an entitlement lose their entitlement type, unless their
				// folio is currently UNSYNCED.
				if(!"UNSYNCED".equals(folio.getEntitlementType())){
					folioDescriptor.entitlementType = "";
				}
			}
		}
	}

	/**
	 * Registers new purchase receipts and syncs the model's subscriptions. Single-issue receipts
	 * tag the first pending descriptor for their product, while subscription receipts add or
	 * update the matching subscription. Returns true only when a subscription was added or
	 * updated.
	 */
	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {

		boolean dataChanged = false;
		// Copy of the subscriptions. Each one matched by a subscription receipt is removed, and
		// the rest are deleted at the end; with no receipts, every subscription stays in this
		// copy.
		Map<Subscription.SubscriptionHashKey, Subscription> staleSubscriptions = _libraryModel.getSubscriptions().clone();

		List<Receipt> receipts = null;
		try {
			if(_purchasingServiceFactory.getPurchasingService() != null){
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}

		if (receipts != null) {
			
			for (Receipt receipt : receipts) {
				
				if (receipt.type == Product.Type.SINGLE) {
					Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get(receipt.productId);
					
					// Only the first descriptor for a product ID gets the receipt's result.
					FolioDescriptor folioDescriptor = Iterables.getFirst(folioDescriptors, null);
					if (folioDescriptor == null) {
						DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
					}

					else {
						String entitlementType = _libraryModel.getFolios().get(folioDescriptor.id).getEntitlementType();
						// A receipt is registered only when the folio has no entitlement type or
						// is UNSYNCED, so a folio left UNSYNCED by a failed registration is tried
						// again on a later run.
						if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {	
							
							try {
								_entitlementService.registerReceipt(folioDescriptor.id, receipt);
								folioDescriptor.entitlementType = "receipt";
							} catch (Exception e) {
								if(e instanceof ViewerException == true) {
									// These three codes leave the type unchanged; any other
									// failure, ViewerException or not, marks the descriptor
									// UNSYNCED.
									if(((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
											((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
											((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.",folioDescriptor.productId);
									}else {
										folioDescriptor.entitlementType = "UNSYNCED";
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.",folioDescriptor.productId);
									}
								} else {
									folioDescriptor.entitlementType = "UNSYNCED";
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.",folioDescriptor.productId);
								}
							}
						}
					}					
				} else if (receipt.type == Product.Type.SUBSCRIPTION) {

					Subscription subscription = _folioFactory.createSubscription(receipt);
					// Subscriptions match by hash key. An unknown one is added only after its
					// receipt registers; a known one is updated from the receipt, with the call
					// placed left of || so it always runs.
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {					
						try {
							_entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
							dataChanged = true;
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list",receipt.productId);
						}
					} else {
						dataChanged = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || dataChanged;
					}
					
					// Struck from the stale copy even when registration failed, so a failed new
					// subscription is never removed here.
					staleSubscriptions.remove(subscription.getHashKey());					
				}
			
			}
		}

		if (staleSubscriptions.size() > 0) {
			List<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(staleSubscriptions.values());
            _libraryModel.removeSubscriptions(_key, subscriptionsToRemove);
			for (Subscription subscription : subscriptionsToRemove) {
				subscription.unpersist();
			}
		}

		

		return dataChanged;
	}

	/**
	 * Returns false and changes nothing when no folio has the descriptor's ID. The result says
	 * whether the descriptor was applied, not whether the folio changed.
	 */
	private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
		Folio folio = _libraryModel.getFolios().get(descriptor.id);
		if (folio != null) {
			folio.updateWith(_key, descriptor);
			return true;
		} else {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.",descriptor.id);
			return false;
		}
	}
	
	/**
	 * Checked in order: the ticketIsExpired flag first; then a null response, or a 2xx without
	 * descriptors (&& binds tighter than ||); then any non-2xx other than 304. Example: a 200 with
	 * descriptors passes, a 304 passes, and a 500 throws BAD_RESPONSE carrying 500.
	 */
	private void checkResponse(GetFoliosResponse response) throws DistributionException {
		if(response != null && response.ticketIsExpired)
		{
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
		}
		else if(response == null || HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)
		{
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
		}
		else if(!HttpUtils.isHttpSuccessful(response.responseCode) && (response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED))
		{
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
		}
	}
	
	/**
	 * Every failure is logged. A dialog is shown only when the library is empty or the code is
	 * INVALID_TICKET, and only over a LibraryActivity that allows native alerts.
	 */
	private void handleException(final DistributionException e, GetFoliosResponse response) {
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,"Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

		if ((_libraryModel.getFolios().isEmpty() ? true : false) || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {

			final Activity currentActivity = MainApplication.getCurrentActivity();

			// The native dialog is only shown when the library activity does not disable native alerts.
			if (currentActivity != null && currentActivity instanceof LibraryActivity
					&& !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {

				// Android dialogs must be created and shown on the UI thread, so the work is
				// posted there; e and currentActivity are final so the runnable can capture them.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = e.getUserFacingErrorMessage();
						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(message);
						// A null listener makes the OK button just dismiss the dialog.
						builder.setNegativeButton(R.string.ok, (android.content.DialogInterface.OnClickListener) null);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}
	
	/**
	 * Null and empty inputs both become empty strings, so these fields are never null afterwards.
	 * Called with all nulls to clear prices for products the store did not return.
	 */
	private void updatePrice(FolioDescriptor entry, String inAppPrice, String priceAmountMicros, String priceCurrencyCode) {
		if (!Strings.isNullOrEmpty(inAppPrice)) {
			entry.price = inAppPrice;
		} else {
			entry.price = "";
		}
		
		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			entry.priceAmountMicros = priceAmountMicros;
		} else {
			entry.priceAmountMicros = "";
		}
		
		if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
			entry.priceCurrencyCode = priceCurrencyCode;
		} else {
			entry.priceCurrencyCode = "";
		}		
	}
	
	/**
	 * Same rule as updatePrice: a missing description is stored as an empty string.
	 */
	private void updateStoreDescription(FolioDescriptor entry, String description){
		if(!Strings.isNullOrEmpty(description)){
			entry.storeDescription = description;
		}else{
			entry.storeDescription = "";
		}
	}


	
}
