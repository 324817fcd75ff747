/*
 * Buys a single folio through the store purchasing service, then registers the receipt with the
 * entitlement service and records the folio as entitled in the database. doWork tracks a start
 * event and requests the purchase. An OK or ITEM_ALREADY_OWNED response leads to receipt
 * registration, and any other response throws PurchasingException. For ITEM_ALREADY_OWNED, the
 * matching receipt is first looked up among the store's receipts. setEntitled saves the result,
 * and alert shows error dialogs only while a LibraryActivity that allows native alerts is in
 * front.
 */
package com.aldero.toolkit.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.analytics.PurchaseType;
import com.aldero.toolkit.analytics.TrackEventType;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.library.operation.exceptions.PurchasingException;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.purchasing.PurchasingActivity;
import com.aldero.toolkit.purchasing.PurchasingService;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * The Void type parameter means this operation reports no progress value.
 */
public class FolioPurchase extends Operation<Void> {

	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	TrackerService _trackerService;

	private Folio _folio;

	/**
	 * Used both to start the store purchase flow and to post alert dialogs onto the UI thread.
	 */
	private PurchasingActivity _activity;

	protected FolioPurchase(Folio folio, PurchasingActivity activity) {
		super(true);

		_folio = folio;
		_activity = activity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();

		// The owner is set here, after the base post-construction step, rather than in the
		// constructor.
		setOwner(_folio);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doWork() throws Throwable {
		// The same product id drives the purchase, both tracking events and the receipt match
		// below.
		String productId = _folio.getProductId();

		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId,
				_folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(),
				_folio.getPriceCurrencyCode());
		// A missing service fails before any store call; the service is fetched again for the
		// purchase and for getReceipts.
		if (_purchasingServiceFactory.getPurchasingService() == null) {
			throw new PurchasingException(null);
		}
		PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(_activity,
				productId, "");

		if (purchaseResponse == null) {
			throw new PurchasingException(null);
		}

		if ((purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
				|| (purchaseResponse.response == PurchasingService.Response.OK)) {

			// A completion event is tracked only for a fresh purchase, not for an item that is
			// already owned.
			if (purchaseResponse.response == PurchasingService.Response.OK) {
				_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE,
						productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(),
						_folio.getPriceCurrencyCode());

			} else if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
				DpsLog.w(DpsLogCategory.PURCHASING,
						"Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");

				// If the lookup is interrupted, receipts stays null, so the code falls through to
				// the no-receipt alert and failure.
				List<Receipt> receipts = null;
				try {
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting "
							+ "to retrieve receipts from purchasing store.");
				}

				if (receipts != null) {
					for (Receipt receipt : receipts) {
						// The first receipt with a matching product id wins; for example, with
						// receipts for products A and B and productId B, B's receipt is attached.
						if (productId.equals(receipt.productId)) {
							purchaseResponse.receipt = receipt;
							DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED "
									+ "response", productId);
							break;
						}
					}
				}

				if (purchaseResponse.receipt == null) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
					alert(MainApplication.getResourceString(R.string.purchase_failed_refresh_cmd_do));
					throw new PurchasingException("Response: " + purchaseResponse.response);
				}
			}

			// The folio is marked "receipt" only after registerReceipt returns without throwing.
			try {
				_entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);

				setEntitled("receipt");
			} catch (Exception e) {
				// INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND abort with an alert
				// and leave the folio unentitled; any other error code breaks out to the fallback
				// below.
				if (e instanceof ViewerException) {
					ViewerException viewerException = (ViewerException) e;
					switch (viewerException.getErrorCode()) {
						case INVALID_PURCHASE:
						case PUBLICATION_CONFIGURATION:
							DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
									"Receipt validation reported %s. Folio not entitled.",
									viewerException.getErrorCode());
							alert(viewerException.getUserFacingErrorMessage());
							throw new PurchasingException(null);
						case NOT_FOUND:
							DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
									"Receipt validation reported %s. Folio not entitled.",
									viewerException.getErrorCode());
							alert(MainApplication.getResourceString(R.string.receipt_not_validated));
							throw new PurchasingException(null);
						default:
							break;
					}
				}

				// Any other failure: the folio is still marked entitled, but as unsynced.
				setEntitled("UNSYNCED");
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
			}
		} else {
			// Only BILLING_UNAVAILABLE shows a dialog; every other non-success response just
			// throws with the response named in the message.
			if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
				alert(MainApplication.getResourceString(R.string.purchase_failed_billing_unavailable));
			}
			throw new PurchasingException("Response: " + purchaseResponse.response);
		}
	}

	/**
	 * Updates the folio's Entitlement field and saves it into the database
	 */
	private void setEntitled(String entitlementType) {
		// Only id and entitlementType are set on the descriptor.
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		descriptor.entitlementType = entitlementType;

		_folio.updateWith(_key, descriptor);
		try {
			// A database failure is logged and swallowed, so the in-memory update stands and
			// doWork carries on as if it had succeeded.
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}

	/**
	 * Displays a simple alert with the supplied message in an AlertDialog.
	 * 
	 * @param message
	 *            The message to display in the alert dialog.
	 */
	private void alert(final String message) {
		Activity currentActivity = MainApplication.getCurrentActivity();
		// A null message shows nothing. The current activity decides whether to alert, but the
		// dialog is built on the purchasing activity.
		if (message != null && currentActivity instanceof LibraryActivity) {
			if (!((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				// Android dialogs must be shown from the UI thread, so showing the dialog is
				// posted there.
				_activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null click listener means the single button simply dismisses the
						// dialog.
						new AlertDialog.Builder(_activity).setMessage(message)
								.setPositiveButton(R.string.dialog_image_error_button, null).show();
					}
				});

			}
		}
	}
}
