/*
 * Drives the HTML library page by handing JSON messages to the JavaScript interface the app
 * registers on the page's web view. It reads the app's answers from the last URL that web view
 * loaded. Before each test an extra asset package is added, and after each test the packages
 * captured beforehand are put back, so every test starts from the same assets. Each test calls
 * startLibrary first, which fills _activity, _page and _bridge, and transaction depends on
 * _bridge. Every bridge call goes through page, which runs it off the main thread and then idles
 * the main looper so the app's posted work has run before the next assertion.
 */
package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;

import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.jsapi.LibraryApiMediator;
import com.aldero.toolkit.library.HtmlLibraryView;
import com.aldero.toolkit.library.settings.SettingsActivity;
import com.aldero.toolkit.model.Folio;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The HTML library: a publisher's assets/library/index.html (not shipped) is supplied here as an
 * extra asset package, and the page's JS calls are sent through the bridge the app registers.
 */
public class HtmlLibraryTest extends ServerTestCase {

    /**
     * Asset packages in use before the page package is added; the teardown restores them so the
     * page does not reach other tests.
     */
    private ApkAssets[] _shippedAssets;
    private LibraryActivity _activity;
    private HtmlLibraryView _page;
    private LibraryApiMediator _bridge;
    /**
     * JUnit 4 builds a fresh instance for each test method, so this counter restarts and each
     * test's first transaction id is "lib-1", which pageIsToldToDropATransactionThatCannotStart
     * relies on.
     */
    private int _ids;

    /** Adds a package holding assets/library/index.html to the app's assets, as a publisher's build would. */
    @Before
    public void supplyLibraryPage() throws Exception {
        File apk = File.createTempFile("library", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/library/index.html"));
            zip.write("<html><body>library</body></html>".getBytes("UTF-8"));
        }
        AssetManager assets = app().getAssets();
        // Captured before addAssetPath, so the saved array holds only the shipped packages.
        _shippedAssets = assets.getApkAssets();
        assets.addAssetPath(apk.getPath());
    }

    @After
    public void removeLibraryPage() {
        app().getAssets().setApkAssets(_shippedAssets, true);
    }

    /** Starts the library; the page loads and announces its bridge and API, as the page's script does. */
    private void startLibrary() throws Exception {
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The fragment tagged "libraryFragmentTag" must have an HtmlLibraryView as its view, or
        // this cast throws.
        _page = (HtmlLibraryView) _activity.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
        assertEquals("file:///android_asset/library/index.html", shadowOf(_page).getLastLoadedUrl());
        // The page's messages reach the app through this object's out method, registered under the
        // name the page script uses.
        _bridge = (LibraryApiMediator) shadowOf(_page).getJavascriptInterface("_adobedps_native_bridge");
        // Sent in this order, as the page does: BridgeInitialized gives where the bridge lives in
        // the page, then LibraryAPIReady. The app answers by loading a URL that must call
        // '_initialize' with both service paths.
        page(() -> _bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}"));
        page(() -> _bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"lib\"}}"));
        String initialize = shadowOf(_page).getLastLoadedUrl();
        assertTrue(initialize.contains("'_initialize'") && initialize.contains("\"path\":\"libraryService\"")
                && initialize.contains("\"path\":\"transactionManager\""));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so JSONException from JSONObject.put
     * passes through to the test.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** Makes a call of the page's script: the web view runs it on its own bridge thread, not the main one. */
    private static void page(Call call) throws Exception {
        // A one-element array lets the lambda hand its exception back, because a lambda can only
        // capture effectively final locals.
        Exception[] failure = new Exception[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        // join waits for the call to finish, so a failure is rethrown in the test instead of being
        // lost on the other thread.
        bridge.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        // Bridge handlers may post work to the main looper; idling runs it before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a transaction and starts it, as the page's transactionManager does. */
    private void transaction(JSONObject transaction) throws Exception {
        // Pre-increment: the first call in a test gives "lib-1", the next "lib-2".
        String id = "lib-" + ++_ids;
        // Two steps: add registers the transaction, which now carries its id, under
        // transactionManager._allTransactions, and call then asks that entry to start.
        page(() -> PurchasingTestCase.js(_bridge, "add", "transactionManager._allTransactions", transaction.put("id", id)));
        page(() -> PurchasingTestCase.js(_bridge, "call", "transactionManager._allTransactions['" + id + "']",
                new JSONObject().put("method", "start")));
    }

    private void updateLibrary() throws Exception {
        transaction(new JSONObject().put("type", "LibraryUpdateTransaction"));
        // The library counts as updated once the model holds two folios and no state-changing
        // operation is running.
        waitFor(() -> _activity._libraryModel.getFolios().size() == 2
                && _activity._libraryModel.getCurrentStateChangingOperation() == null, 20000);
    }

    @Test
    public void pageUpdatesTheLibraryAndDownloadsTheFreeFolio() throws Exception {
        startLibrary();
        assertTrue(_activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof HtmlLibraryFragment);
        updateLibrary();

        // The Folio is fetched right after the download starts; the same object is then polled
        // until it is installed, viewable and idle.
        transaction(new JSONObject().put("type", "DownloadTransaction").put("folio", "free-issue"));
        Folio free = _activity._libraryModel.getFolios().get("free-issue");
        waitFor(() -> free.isInstalled() && free.isViewable() && free.getCurrentStateChangingOperation() == null, 20000);
    }

    @Test
    public void pageIsToldToDropATransactionThatCannotStart() throws Exception {
        startLibrary();
        // Started straight after startLibrary with no updateLibrary; the expected answer removes
        // "lib-1", this test's first id, from transactionManager._allTransactions.
        transaction(new JSONObject().put("type", "DownloadTransaction").put("folio", "free-issue"));
        String answer = shadowOf(_page).getLastLoadedUrl();
        assertTrue(answer, answer.contains("\"remove\":\"lib-1\"") && answer.contains("\"path\":\"transactionManager._allTransactions\""));
    }

    @Test
    public void pageViewsAFolio() throws Exception {
        startLibrary();
        updateLibrary();
        transaction(new JSONObject().put("type", "ViewTransaction").put("folio", "free-issue"));
        // The view transaction is expected to start FolioActivity with the folio's id in the
        // "folioId" extra.
        waitFor(() -> shadowOf(_activity).peekNextStartedActivity() != null, 5000);
        Intent view = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("free-issue", view.getStringExtra("folioId"));
    }

    @Test
    public void pageAsksForSignInAndSignsIn() throws Exception {
        startLibrary();
        // displaySignIn should show the dialog fragment tagged "authDialog"; the sign-in
        // transaction then carries USER and PASSWORD.
        page(() -> PurchasingTestCase.js(_bridge, "call", "authenticationService", new JSONObject().put("method", "displaySignIn")));
        waitFor(() -> _activity.getFragmentManager().findFragmentByTag("authDialog") != null, 5000);

        transaction(new JSONObject().put("type", "UserSigninTransaction").put("username", USER).put("password", PASSWORD));
        waitFor(() -> _activity._libraryModel.isSignedIn(), 10000);
    }

    @Test
    public void pageOpensTheSettings() throws Exception {
        startLibrary();
        page(() -> PurchasingTestCase.js(_bridge, "call", "settingsService", new JSONObject().put("method", "displaySettingsDialog")));
        // No waitFor here: the settings intent must already be queued when page returns, since
        // page idles the main looper.
        Intent settings = shadowOf(_activity).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
