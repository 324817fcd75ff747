/*
 * Finds covers in the native grid by their state label and taps them. The @Before step registers
 * the paid product before each test, so the paid cover's label reads "$1.99". Outcomes are read
 * from cover labels, started activities, alerts and the paid folio's entitlement.
 */
package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.library.CoverView;
import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;

/**
 * Taps on the covers of the native library grid, which the app shows when no HTML library page is
 * supplied. The store sells the paid folio's product, so the grid shows it with its price.
 */
public class NativeLibraryCoversTest extends PurchasingTestCase {

    @Before
    public void sellPaidFolio() {
        InAppBillingService.putProduct(PAID_PRODUCT, "$1.99", 1990000, "USD", "Issue 2", "The second issue");
    }

    @Test
    public void tapOnFreeCoverDownloadsItAndATapOnTheDownloadedCoverOpensIt() throws Exception {
        LibraryActivity activity = startLibrary();
        cover(activity, "Free").performClick();
        // Once installed, the free cover's label changes from "Free" to "Downloaded".
        waitFor(() -> cover(activity, "Downloaded") != null, 20000);
        assertTrue(activity._libraryModel.getFolios().get("free-issue").isInstalled());

        cover(activity, "Downloaded").performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent, because getNextStartedActivity
        // removes it from the queue.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, 5000);
        assertEquals(FolioActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("free-issue", started[0].getStringExtra("folioId"));
    }

    @Test
    public void unpaidTapOnPaidCoverShowsBillingUnavailable() throws Exception {
        LibraryActivity activity = startLibrary();
        cover(activity, "$1.99").performClick();
        String refusal = app().getString(R.string.purchase_failed_billing_unavailable);
        waitFor(() -> refusal.equals(latestAlertMessage()), 10000);
        assertEquals("", paidFolio(activity).getEntitlementType());
    }

    @Test
    public void tapOnPaidCoverBuysItAndTheCoverOffersTheDownload() throws Exception {
        InAppBillingService.setBuyResponse(InAppBillingService.RESULT_OK);
        server.setReceiptsValid(true);
        LibraryActivity activity = startLibrary();
        cover(activity, "$1.99").performClick();
        completeStorePurchase(activity);
        waitFor(() -> "receipt".equals(paidFolio(activity).getEntitlementType()), 10000);
        waitFor(() -> cover(activity, "Download") != null, 5000);
    }

    @Test
    public void purchaseWhoseReceiptCannotBeRegisteredStaysDownloadable() throws Exception {
        InAppBillingService.setBuyResponse(InAppBillingService.RESULT_OK);
        LibraryActivity activity = startLibrary();
        cover(activity, "$1.99").performClick();
        // The server is stopped after the tap and before the purchase completes, so the receipt
        // cannot be registered; the folio is then marked "UNSYNCED" but stays downloadable.
        server.stop();
        completeStorePurchase(activity);
        waitFor(() -> "UNSYNCED".equals(paidFolio(activity).getEntitlementType()), 10000);
        assertTrue(paidFolio(activity).canDownload());
        waitFor(() -> cover(activity, "Download") != null, 5000);
    }

    /** The cover whose state label reads the text, or null. */
    private static CoverView cover(LibraryActivity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /**
     * Depth-first, returning the first match in child order. A CoverView is checked by its
     * cover_state text alone, needing an exact match while shown, and is not searched further; a
     * mismatch returns null so the search moves on to its siblings.
     */
    private static CoverView find(View view, String label) {
        if (view instanceof CoverView) {
            TextView state = (TextView) view.findViewById(R.id.cover_state);
            return view.isShown() && label.contentEquals(state.getText()) ? (CoverView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CoverView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
