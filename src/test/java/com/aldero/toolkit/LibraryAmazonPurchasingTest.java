/*
 * Each test sets up PurchasingManager's items, user id and purchase answer, and the server's
 * receipt validity, before startAmazonLibrary, because the library's first update reads them. A
 * purchase starts either through buyFromJs or the subscribe menu item. The outcome is read from
 * the paid folio's entitlement type, the model's subscriptions and the latest alert.
 */
package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.Subscribe;
import com.aldero.toolkit.library.operation.exceptions.PurchasingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Purchasing in the library with the Amazon marketplace selected in the settings, against the
 * app store SDK stand-in and the stub entitlement server.
 */
public class LibraryAmazonPurchasingTest extends PurchasingTestCase {

    /**
     * The product id given as the default subscription in the settings; tests register the same id
     * as a SUBSCRIPTION item.
     */
    static final String SUBSCRIPTION = "com.aldero.sample.subscription";

    /** Settings as application_settings.xml gives them for <Marketplace><Amazon><DefaultSubscription>. */
    static LibraryActivity startAmazonLibrary() throws Exception {
        // Keys are slash paths that mirror nested XML elements, so
        // Marketplace/Amazon/DefaultSubscription names the subscription product.
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("Marketplace", "Amazon");
        settings.put("Marketplace/Amazon/DefaultSubscription", SUBSCRIPTION);
        return startLibrary(settings);
    }

    @Test
    public void updateShowsStorePrice() throws Exception {
        PurchasingManager.putItem(PAID_PRODUCT, Item.ItemType.ENTITLED, "$2.49", "The second issue");
        LibraryActivity activity = startAmazonLibrary();
        // The price is set by the time startLibrary returns, so it is checked at once; the
        // on-screen text is polled.
        assertEquals("$2.49", paidFolio(activity).getPrice());
        waitFor(() -> shows(activity.getWindow().getDecorView(), "$2.49"), 5000);
    }

    @Test
    public void purchaseWithoutStoreAccountShowsBillingUnavailableAndStaysUnentitled() throws Exception {
        PurchasingManager.putItem(PAID_PRODUCT, Item.ItemType.ENTITLED, "$2.49", "The second issue");
        LibraryActivity activity = startAmazonLibrary();
        // No user id is set, so the store refuses with its billing-unavailable alert and the
        // entitlement type stays "".
        buyFromJs(activity, PAID);
        String refusal = app().getString(R.string.purchase_failed_billing_unavailable);
        waitFor(() -> refusal.equals(latestAlertMessage()), 10000);
        assertEquals("", paidFolio(activity).getEntitlementType());
    }

    @Test
    public void boughtFolioRegistersReceiptAndBecomesEntitled() throws Exception {
        // A user id, a SUCCESSFUL purchase answer and valid receipts together let the purchase
        // register as a "receipt" entitlement with no alert.
        PurchasingManager.setUserId("store-user");
        PurchasingManager.putItem(PAID_PRODUCT, Item.ItemType.ENTITLED, "$2.49", "The second issue");
        PurchasingManager.setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        server.setReceiptsValid(true);
        LibraryActivity activity = startAmazonLibrary();
        buyFromJs(activity, PAID);
        waitFor(() -> "receipt".equals(paidFolio(activity).getEntitlementType()), 10000);
        assertNull(latestAlertMessage());
    }

    @Test
    public void updateRegistersOwnedReceipts() throws Exception {
        PurchasingManager.setUserId("store-user");
        // Owned before start, so the initial update alone must register it; it is checked with no
        // wait.
        PurchasingManager.addPurchase(PAID_PRODUCT, Item.ItemType.ENTITLED);
        server.setReceiptsValid(true);
        LibraryActivity activity = startAmazonLibrary();
        assertEquals("receipt", paidFolio(activity).getEntitlementType());
    }

    @Test
    public void subscriptionWhoseReceiptIsRefusedShowsAlertAndRecordsNothing() throws Exception {
        // Receipts are left invalid here, so the server refuses the subscription's receipt and
        // nothing is recorded.
        PurchasingManager.setUserId("store-user");
        PurchasingManager.putItem(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION, "$4.99", "Every issue");
        PurchasingManager.setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        LibraryActivity activity = startAmazonLibrary();
        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        String refusal = app().getString(R.string.receipt_resgistration_failure);
        waitFor(() -> refusal.equals(latestAlertMessage()), 10000);
        assertTrue(activity._libraryModel.getSubscriptions().isEmpty());
        assertEquals("", paidFolio(activity).getEntitlementType());
    }

    @Test
    public void subscribingRegistersReceiptAndEntitlesFolios() throws Exception {
        PurchasingManager.setUserId("store-user");
        PurchasingManager.putItem(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION, "$4.99", "Every issue");
        PurchasingManager.setPurchaseStatus(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        server.setReceiptsValid(true);
        LibraryActivity activity = startAmazonLibrary();
        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        // After the subscription the library updates, and the server entitles it
        waitFor(() -> "subscription".equals(paidFolio(activity).getEntitlementType()), 15000);
        // Exactly one subscription is recorded.
        assertEquals(1, activity._libraryModel.getSubscriptions().size());
        assertNull(latestAlertMessage());
    }

    /** Unpaid, the store answers BILLING_UNAVAILABLE; Subscribe ends failed with no alert of its own. */
    @Test
    public void subscribingWithoutStoreAccountRecordsNothing() throws Exception {
        PurchasingManager.putItem(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION, "$4.99", "Every issue");
        LibraryActivity activity = startAmazonLibrary();
        // The listener records the Subscribe operation when a change arrives while it is current,
        // so it must be added before the menu click. The list may hold the operation more than
        // once; only the first entry is read.
        List<Operation<?>> started = new ArrayList<Operation<?>>();
        activity._libraryModel.getChangedSignal().add(changes -> {
            if (activity._libraryModel.getCurrentStateChangingOperation() instanceof Subscribe) {
                started.add(activity._libraryModel.getCurrentStateChangingOperation());
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        waitFor(() -> !started.isEmpty() && started.get(0).isDone(), 10000);
        // The operation fails with PurchasingException, and unlike a folio purchase no alert is
        // shown.
        assertTrue(started.get(0).getThrowable() instanceof PurchasingException);
        assertTrue(activity._libraryModel.getSubscriptions().isEmpty());
        assertEquals("", paidFolio(activity).getEntitlementType());
        assertNull(latestAlertMessage());
    }
}
