/*
 * Starts LibraryActivity against the stub server. One test checks where each menu item leads. The
 * other puts a metered mobile network in place before the activity starts, then answers the alert
 * that holds back the first sync.
 */
package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.aldero.toolkit.library.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LibraryActivityTest extends ServerTestCase {

    /**
     * The library syncs on its own at start; it is ready once it holds two folios and no operation
     * is running.
     */
    private LibraryActivity startLibrary() throws Exception {
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitFor(() -> activity._libraryModel.getFolios().size() == 2
                && activity._libraryModel.getCurrentStateChangingOperation() == null, 20000);
        return activity;
    }

    @Test
    public void menuItemsOpenWhatTheyName() throws Exception {
        LibraryActivity activity = startLibrary();

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The About dialog is the latest one shown. Its message is compared by prefix, since more
        // text may follow the body string.
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().startsWith(activity.getString(R.string.about_message_body)));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_signin);
        // Checked with no wait, so the sign-in item must add the "authDialog" fragment
        // synchronously.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("authDialog"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18723/pages/privacy.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        // Registers a handler for the privacy page's VIEW intent so it resolves; the started
        // intent must carry the same action and URI.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(view.getData(), privacy.getData());
    }

    @Test
    public void meteredNetworkAsksBeforeTheFirstSyncAndAlwaysIsRemembered() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected TYPE_MOBILE network, set before the activity is built so its first sync sees
        // it.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The usage-tracking prompt shows too; the metered-network alert is the one that answers the sync.
        String metered = activity.getString(R.string.sync_metered_network_alert_message);
        AlertDialog[] alerts = new AlertDialog[1];
        // Each poll scans every shown dialog and keeps the one whose message matches;
        // contentEquals compares the String with the CharSequence message.
        waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (metered.contentEquals(shadowOf((AlertDialog) shown).getMessage())) {
                    alerts[0] = (AlertDialog) shown;
                }
            }
            return alerts[0] != null;
        }, 5000);
        AlertDialog alert = alerts[0];
        // While the alert is unanswered, nothing has synced.
        assertTrue(activity._libraryModel.getFolios().isEmpty());

        // The neutral button must both let the sync go ahead and store the choice.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> activity._libraryModel.getFolios().size() == 2, 20000);
        // The default preferences file is the package name plus "_preferences"; with false as the
        // fallback, the assert fails if the key was never written.
        assertTrue(app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(app().getString(R.string.preferences_key_allow_sync_on_metered_network), false));
    }
}
