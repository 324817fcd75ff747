/*
 * Buys one-time in-app items through the Google Play billing service and reads the user's
 * purchases and the product details from it. The purchase method asks the store for a buy intent
 * and starts it on the activity's UI thread. It then blocks the calling thread on a latch until an
 * outcome arrives: handleActivityResult, a failed launch, the activity going away, or an
 * interrupt. The latch, the product id and the response of the waiting flow are shared between
 * those threads under _resultLock, and completePendingPurchase keeps only the first outcome.
 * getReceipts and getProducts query the store synchronously and turn its JSON strings into Receipt
 * and Product objects, skipping entries that cannot be read.
 */
package com.aldero.toolkit.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.logging.LoggingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Purchasing through the Google Play billing service. Purchases are single issues; the purchase
 * screen is started from the PurchasingActivity and its result comes back through
 * handleActivityResult.
 */
public class GooglePurchasingService extends PurchasingService {

    /**
     * The billing API version passed to every store call; the isBillingSupported check uses the
     * same number.
     */
    private static final int API_VERSION = 3;
    /**
     * The purchase screen is started with this request code, and handleActivityResult claims only
     * results that carry it.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * May be null, in which case logFailure writes only to the debug log and no client event is
     * sent.
     */
    private final LoggingService _loggingService;

    /**
     * Bound lazily by getBillingService and then reused; while binding fails it stays null, so
     * each later call tries to bind again.
     */
    private InAppBillingService _billingService;

    // One purchase flow at a time
    private final Object _purchaseLock = new Object();
    // Guarded by _resultLock: the flow waiting for the purchase screen's result
    private final Object _resultLock = new Object();
    /**
     * Non-null only while a purchase flow waits; it is counted down once, by the first
     * completePendingPurchase call.
     */
    private CountDownLatch _pendingPurchase;
    /**
     * handleActivityResult treats null here as "no flow waiting" and drops the result.
     */
    private String _pendingProductId;
    /**
     * Null until the first outcome is recorded; completePendingPurchase uses that null to ignore
     * every later outcome.
     */
    private PurchaseResponse _pendingResponse;

    public GooglePurchasingService(LoggingService loggingService) {
        _loggingService = loggingService;
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity activity, String productId, String developerPayload) {
        // The availability check runs before _purchaseLock is taken, so a missing service fails
        // fast even while another purchase is waiting.
        InAppBillingService service = getBillingService();
        if (service == null || service.isBillingSupported(API_VERSION, getPackageName(), InAppBillingService.ITEM_TYPE_INAPP) != InAppBillingService.RESULT_OK) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Billing unavailable, cannot purchase %s", productId);
            logFailure(LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE, productId);
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }

        // The lock is held through the whole wait, so a second purchase call blocks until the
        // first flow has taken its outcome; this keeps the one set of pending fields from being
        // shared by two flows.
        synchronized (_purchaseLock) {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, getPackageName(), productId,
                    InAppBillingService.ITEM_TYPE_INAPP, developerPayload);
            Response response = toResponse(getResponseCode(buyIntentBundle));
            if (response != Response.OK) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Purchase of %s refused by the store: %s", productId, response);
                // Already owned is returned to the caller but is not logged as a failure event.
                if (response != Response.ITEM_ALREADY_OWNED) {
                    logFailure(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED, productId);
                }
                return new PurchaseResponse(response, null);
            }

            // The response can be OK and still carry no intent to launch; that case becomes ERROR.
            final PendingIntent buyIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
            if (buyIntent == null) {
                logFailure(LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG, productId);
                return new PurchaseResponse(Response.ERROR, null);
            }

            // The pending fields are set before the screen is launched, so even an immediate
            // result finds a flow waiting for it.
            CountDownLatch pending = new CountDownLatch(1);
            synchronized (_resultLock) {
                _pendingPurchase = pending;
                _pendingProductId = productId;
                _pendingResponse = null;
            }

            // The screen must be started on the UI thread, while this thread keeps waiting; its
            // result comes back through PurchasingActivity.onActivityResult.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to open the purchase screen");
                        // The launch failure is logged with the waiting flow's product id and then
                        // completes the flow with ERROR, which ends the wait below.
                        logFailure(LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG, _pendingProductId);
                        completePendingPurchase(new PurchaseResponse(Response.ERROR, null));
                    }
                }
            });

            try {
                // The purchase screen may stay open as long as the user likes; give up only when
                // the activity that would get its result is gone.
                while (!pending.await(1, TimeUnit.SECONDS)) {
                    // Checked after each second without an outcome. A finishing or destroyed
                    // activity will never deliver a result, so the flow is completed with ERROR
                    // and the next await returns true.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        DpsLog.w(DpsLogCategory.PURCHASING, "Purchase activity went away before the purchase of %s ended", productId);
                        completePendingPurchase(new PurchaseResponse(Response.ERROR, null));
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller. If an outcome was already recorded,
                // completePendingPurchase keeps that one instead of ERROR.
                Thread.currentThread().interrupt();
                completePendingPurchase(new PurchaseResponse(Response.ERROR, null));
            }

            // Takes the outcome and clears all three fields in one locked step. A result that
            // arrives later finds no product id and is dropped with a warning.
            synchronized (_resultLock) {
                PurchaseResponse result = _pendingResponse;
                _pendingPurchase = null;
                _pendingProductId = null;
                _pendingResponse = null;
                return result;
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left to the activity.
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        String productId;
        synchronized (_resultLock) {
            productId = _pendingProductId;
        }
        // Returns true because the request code is ours, even though no flow is waiting for the
        // result.
        if (productId == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Purchase result arrived with no purchase waiting for it");
            return true;
        }

        PurchaseResponse result;
        // No Intent counts as an error. A missing code in the extras counts as OK, as
        // getResponseCode defines.
        int responseCode = data != null ? getResponseCode(data.getExtras()) : InAppBillingService.RESULT_ERROR;
        // A receipt is read only when both the activity result and the store code are OK.
        if (resultCode == Activity.RESULT_OK && responseCode == InAppBillingService.RESULT_OK) {
            String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
            // Starts as ERROR and is replaced only by a parsed receipt for the expected product.
            result = new PurchaseResponse(Response.ERROR, null);
            if (purchaseData == null || signature == null) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Purchase of %s returned no purchase data", productId);
                logFailure(LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO, productId);
            } else {
                try {
                    Receipt receipt = new Receipt(purchaseData, signature);
                    // A receipt for any other product than the one this flow asked for gives
                    // ERROR.
                    if (productId.equals(receipt.productId)) {
                        result = new PurchaseResponse(Response.OK, receipt);
                    } else {
                        DpsLog.e(DpsLogCategory.PURCHASING, "Purchase of %s returned a receipt for %s", productId, receipt.productId);
                        logFailure(LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, productId);
                    }
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data for %s", productId);
                    logFailure(LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, productId);
                } catch (IllegalArgumentException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data for %s", productId);
                    logFailure(LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, productId);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity succeeded but the store refused, so the code is mapped; for example,
            // the already-owned code gives ITEM_ALREADY_OWNED.
            result = new PurchaseResponse(toResponse(responseCode), null);
        } else {
            // Canceled by the user, or the screen failed
            DpsLog.i(DpsLogCategory.PURCHASING, "Purchase of %s canceled (result %d, response %d)", productId, resultCode, responseCode);
            result = new PurchaseResponse(Response.ERROR, null);
        }
        // Wakes the thread blocked in purchase, unless an outcome was already recorded.
        completePendingPurchase(result);
        return true;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        // Checks and clears the interrupt flag before the blocking store call, throwing if it was
        // set.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        InAppBillingService service = getBillingService();
        if (service == null) {
            // Null, not an empty list, tells callers the store could not be asked.
            return null;
        }
        Bundle purchases = service.getPurchases(API_VERSION, getPackageName(), InAppBillingService.ITEM_TYPE_INAPP);
        int responseCode = getResponseCode(purchases);
        if (responseCode != InAppBillingService.RESULT_OK) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Could not get the purchases from the store: %d", responseCode);
            // No product id is sent, because this event concerns all purchases.
            logFailure(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE, null);
            return null;
        }
        List<String> purchaseData = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        List<String> signatures = purchases.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        List<Receipt> receipts = new ArrayList<Receipt>();
        // Missing lists give an empty list rather than null.
        if (purchaseData == null || signatures == null) {
            return receipts;
        }
        // Purchases and signatures are paired by index and the loop stops at the shorter list; for
        // example, 3 purchases and 2 signatures yield at most 2 receipts.
        for (int i = 0; i < purchaseData.size() && i < signatures.size(); i++) {
            try {
                receipts.add(new Receipt(purchaseData.get(i), signatures.get(i)));
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping an unreadable purchase");
                logFailure(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, null);
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping an unreadable purchase");
                logFailure(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, null);
            }
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        InAppBillingService service = getBillingService();
        if (service == null || productIds == null) {
            return null;
        }
        Bundle query = new Bundle();
        // The bundle needs an ArrayList, so the ids are copied into one.
        query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, new ArrayList<String>(productIds));
        Bundle details = service.getSkuDetails(API_VERSION, getPackageName(), InAppBillingService.ITEM_TYPE_INAPP, query);
        int responseCode = getResponseCode(details);
        if (responseCode != InAppBillingService.RESULT_OK) {
            // Unlike getReceipts, this failure sends no client event.
            DpsLog.w(DpsLogCategory.PURCHASING, "Could not get the product details from the store: %d", responseCode);
            return null;
        }
        List<Product> products = new ArrayList<Product>();
        List<String> detailsList = details.getStringArrayList(InAppBillingService.DETAILS_LIST);
        if (detailsList != null) {
            for (String json : detailsList) {
                try {
                    products.add(new Product(json));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping unreadable product details %s", json);
                }
            }
        }
        return products;
    }

    /**
     * Synchronized so that concurrent callers share one bind.
     */
    private synchronized InAppBillingService getBillingService() {
        if (_billingService == null) {
            // With no application context the service stays unbound and the caller gets null.
            Context context = MainApplication.getApplication();
            if (context != null) {
                _billingService = InAppBillingService.bind(context);
            }
            if (_billingService == null) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Could not bind to the billing service");
            }
        }
        return _billingService;
    }

    private String getPackageName() {
        return MainApplication.getApplication().getPackageName();
    }

    private void completePendingPurchase(PurchaseResponse response) {
        synchronized (_resultLock) {
            // Only the first outcome per flow counts. For example, if an interrupt completes the
            // flow with ERROR and a purchase result arrives before the waiter clears the fields,
            // the result is ignored.
            if (_pendingPurchase != null && _pendingResponse == null) {
                _pendingResponse = response;
                _pendingPurchase.countDown();
            }
        }
    }

    /**
     * The response code of a store answer. A missing code means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle, such as an Intent without extras, is treated as an error.
        if (bundle == null) {
            return InAppBillingService.RESULT_ERROR;
        }
        // Any Number type is accepted; a code of any other type is treated as an error.
        Object code = bundle.get(InAppBillingService.RESPONSE_CODE);
        if (code == null) {
            return InAppBillingService.RESULT_OK;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return InAppBillingService.RESULT_ERROR;
    }

    /**
     * Cancels, developer errors and every other failure are ERROR to the callers.
     */
    private static Response toResponse(int responseCode) {
        // Any code not listed, such as a user cancel or a developer error, becomes ERROR.
        switch (responseCode) {
            case InAppBillingService.RESULT_OK:
                return Response.OK;
            case InAppBillingService.RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            case InAppBillingService.RESULT_ITEM_UNAVAILABLE:
                return Response.ITEM_UNAVAILABLE;
            case InAppBillingService.RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            default:
                return Response.ERROR;
        }
    }

    private void logFailure(LoggingService.ClientEventUnderlyingReason reason, String productId) {
        // Purchase failures are always reported under the folio purchase error event.
        logFailure(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, reason, productId);
    }

    private void logFailure(LoggingService.ClientEvent event, LoggingService.ClientEventUnderlyingReason reason, String productId) {
        if (_loggingService != null) {
            _loggingService.createLogBuilder()
                    .setClientEvent(event)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                    .setClientEventUnderlyingReason(reason)
                    .send(productId);
        }
    }
}
