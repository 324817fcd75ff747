package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.aldero.toolkit.model.Folio;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * Purchasing in the library on the shipped marketplace (GooglePlay), against the billing
 * stand-in and the stub entitlement server.
 */
public class LibraryPurchasingTest extends PurchasingTestCase {

    @Test
    public void updateShowsStorePrice() throws Exception {
        // 1990000 is $1.99 in micros, 1.99 times 1,000,000; the folio exposes it as the string
        // "1990000".
        InAppBillingService.putProduct(PAID_PRODUCT, "$1.99", 1990000, "USD", "Issue 2", "The second issue");
        LibraryActivity activity = startLibrary();
        Folio folio = paidFolio(activity);
        assertEquals("$1.99", folio.getPrice());
        assertEquals("1990000", folio.getPriceAmountMicros());
        waitFor(() -> shows(activity.getWindow().getDecorView(), "$1.99"), 5000);
    }

    @Test
    public void unpaidPurchaseShowsBillingUnavailableAndStaysUnentitled() throws Exception {
        // No product and no buy answer are set up, so the store refuses with the
        // billing-unavailable alert.
        LibraryActivity activity = startLibrary();
        buyFromJs(activity, PAID);
        String refusal = app().getString(R.string.purchase_failed_billing_unavailable);
        waitFor(() -> refusal.equals(latestAlertMessage()), 10000);
        assertEquals("", paidFolio(activity).getEntitlementType());
    }

    @Test
    public void boughtFolioRegistersReceiptAndBecomesEntitled() throws Exception {
        InAppBillingService.putProduct(PAID_PRODUCT, "$1.99", 1990000, "USD", "Issue 2", "The second issue");
        // RESULT_OK as the buy answer; completeStorePurchase then finishes the store step.
        InAppBillingService.setBuyResponse(InAppBillingService.RESULT_OK);
        server.setReceiptsValid(true);
        LibraryActivity activity = startLibrary();
        buyFromJs(activity, PAID);
        completeStorePurchase(activity);

        Folio folio = paidFolio(activity);
        waitFor(() -> "receipt".equals(folio.getEntitlementType()), 10000);
        assertNull(latestAlertMessage());
    }

    @Test
    public void updateRegistersOwnedReceipts() throws Exception {
        // The owned purchase is keyed by this app's package name and the product id.
        InAppBillingService.addPurchase(app().getPackageName(), PAID_PRODUCT);
        server.setReceiptsValid(true);
        LibraryActivity activity = startLibrary();
        assertEquals("receipt", paidFolio(activity).getEntitlementType());
    }

    @Test
    public void refusedReceiptLeavesFolioUnentitledAndIsLoggedWithTheClientVersion() throws Exception {
        // Receipts are left invalid, so registration is refused. The server's first logged event
        // must carry a clientVersion of "32.5.4.1." followed by one part of word characters.
        InAppBillingService.addPurchase(app().getPackageName(), PAID_PRODUCT);
        LibraryActivity activity = startLibrary();
        assertEquals("", paidFolio(activity).getEntitlementType());
        waitFor(() -> !server.getLoggedEvents().isEmpty(), 5000);
        assertTrue(server.getLoggedEvents().get(0).get("clientVersion").matches("32\\.5\\.4\\.1\\.\\w+"));
    }

    @Test
    public void folioInfoRegistersOwnedReceiptAndPrice() throws Exception {
        // The store is set up only after the library has started, so only the FolioInfoTransaction
        // can pick up the receipt and the price.
        LibraryActivity activity = startLibrary();
        InAppBillingService.putProduct(PAID_PRODUCT, "$1.99", 1990000, "USD", "Issue 2", "The second issue");
        InAppBillingService.addPurchase(app().getPackageName(), PAID_PRODUCT);
        server.setReceiptsValid(true);
        startTransaction(activity, new JSONObject().put("type", "FolioInfoTransaction").put("productId", PAID_PRODUCT));
        // The update sets the entitlement and the price one after the other on its own thread
        waitFor(() -> "receipt".equals(paidFolio(activity).getEntitlementType())
                && "$1.99".equals(paidFolio(activity).getPrice()), 10000);
    }

    @Test
    public void alreadyOwnedFolioIsEntitledWithTheStoresReceipt() throws Exception {
        // The first update runs while receipts are still invalid; receipts become valid only after
        // start, so the purchase made from the page is what registers the store's existing
        // receipt.
        InAppBillingService.addPurchase(app().getPackageName(), PAID_PRODUCT);
        LibraryActivity activity = startLibrary();
        server.setReceiptsValid(true);
        buyFromJs(activity, PAID);
        waitFor(() -> "receipt".equals(paidFolio(activity).getEntitlementType()), 10000);
        assertNull(latestAlertMessage());
    }

    @Test
    public void canceledPurchaseScreenLeavesFolioUnentitled() throws Exception {
        InAppBillingService.putProduct(PAID_PRODUCT, "$1.99", 1990000, "USD", "Issue 2", "The second issue");
        InAppBillingService.setBuyResponse(InAppBillingService.RESULT_OK);
        server.setReceiptsValid(true);
        LibraryActivity activity = startLibrary();
        buyFromJs(activity, PAID);
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the store's IntentSender is launched, then answers its request code with
        // RESULT_CANCELED and no data.
        waitFor(() -> shadow.getLastIntentSenderRequest() != null, 10000);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        // Once the folio's operation ends, it must hold no entitlement and there must be no alert.
        waitFor(() -> paidFolio(activity).getCurrentStateChangingOperation() == null, 10000);
        assertEquals("", paidFolio(activity).getEntitlementType());
        assertNull(latestAlertMessage());
    }
}
