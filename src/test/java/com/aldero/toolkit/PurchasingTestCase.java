package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.jsapi.LibraryApiMediator;
import com.aldero.toolkit.model.Folio;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the purchasing tests share: the billing stand-ins reset, the launcher started and waited
 * for, a folio bought through the JS library bridge.
 */
abstract class PurchasingTestCase extends ServerTestCase {

    /**
     * Id of the paid folio. The library counts as loaded only once this folio is listed, and
     * paidFolio looks it up by this id.
     */
    static final String PAID = "paid-issue";
    /**
     * Store product id the paid folio is sold under, as the purchase hits report it
     * ("com.aldero.sample.issue2.androidStore").
     */
    static final String PAID_PRODUCT = "com.aldero.sample.issue2";

    @Before
    public void resetStores() {
        // Both billing services are reset before every test, so products and purchases from an
        // earlier test don't carry over.
        InAppBillingService.reset();
        PurchasingManager.reset();
        // The user has answered the usage-tracking prompt before, so the alerts seen are the purchases' own.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_key_analytics_tracking_enable), false).commit();
    }

    /** Starts the launcher and waits until its first library update has ended. */
    static LibraryActivity startLibrary() throws Exception {
        return startLibrary(null);
    }

    /**
     * Starts the launcher with these settings put over application_settings.xml (null: as
     * shipped), before anything has read them.
     */
    @SuppressWarnings("unchecked")
    static LibraryActivity startLibrary(Map<String, String> settings) throws Exception {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class);
        if (settings != null) {
            // The settings map is only reachable by reflection. It is filled on the built but not
            // yet created activity, so onCreate in setup() already reads the overrides. This must
            // come before setup().
            Field map = SettingsService.class.getDeclaredField("_settings");
            map.setAccessible(true);
            ((Map<String, Object>) map.get(controller.get()._settingsService)).putAll(settings);
        }
        // setup() runs the activity through create, start and resume.
        LibraryActivity activity = controller.setup().get();
        waitForIdleLibrary(activity);
        return activity;
    }

    static void waitForIdleLibrary(final LibraryActivity activity) throws Exception {
        // Waits on both conditions, for up to 20 s. The paid folio being listed is not enough,
        // because the update that listed it may still be running.
        waitFor(() -> activity._libraryModel.getFolios().containsKey(PAID)
                && activity._libraryModel.getCurrentStateChangingOperation() == null, 20000);
    }

    static Folio paidFolio(LibraryActivity activity) {
        return activity._libraryModel.getFolios().get(PAID);
    }

    /** Sends the JS library bridge's actions to a library mediator, as the HTML library page does. */
    static void js(LibraryApiMediator mediator, String action, String path, JSONObject data) throws Exception {
        // One action per message: {"event":{"type":"LibraryAPIActions","actions":[{action, path,
        // data}]}}.
        JSONObject event = new JSONObject().put("type", "LibraryAPIActions").put("actions",
                new JSONArray().put(new JSONObject().put("action", action).put("path", path).put("data", data)));
        mediator.out(new JSONObject().put("event", event).toString());
    }

    /** Buys the folio through the JS PurchaseTransaction: add, then start, as the library page does. */
    static void buyFromJs(LibraryActivity activity, String folioId) throws Exception {
        startTransaction(activity, new JSONObject().put("type", "PurchaseTransaction").put("folio", folioId));
    }

    /** Adds a transaction through a JS library bridge, then starts it, as the library page does. */
    static void startTransaction(LibraryActivity activity, JSONObject transaction) throws Exception {
        LibraryApiMediator mediator = new LibraryApiMediator(new WebView(activity));
        // Handshake in the order the page sends it: bridge first, then API ready. Actions are sent
        // only after both.
        mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}");
        mediator.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"lib\"}}");
        // The id is put into the caller's own transaction object. The call below addresses that
        // same 't-1', so each mediator carries one transaction.
        js(mediator, "add", "transactionManager._allTransactions", transaction.put("id", "t-1"));
        js(mediator, "call", "transactionManager._allTransactions['t-1']", new JSONObject().put("method", "start"));
    }

    /** The store's purchase screen answers with the signed purchase its buy intent carries. */
    static void completeStorePurchase(LibraryActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The buy intent is sent on its own thread, so the test waits up to 10 s for it.
        waitFor(() -> shadow.getLastIntentSenderRequest() != null, 10000);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // Sending it starts the store's purchase screen. That intent carries the signed purchase
        // and is handed back as the activity result with RESULT_OK.
        request.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InAppBillingService.ACTION_PURCHASE, screen.getAction());
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, screen);
    }

    static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static boolean shows(View view, String text) {
        // contentEquals accepts any CharSequence, styled text included. A matching view that is
        // hidden gives false, and the caller goes on with its siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
