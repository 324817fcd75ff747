package com.aldero.toolkit.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.android.vending.billing.InAppBillingService;
import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.content.overlays.InteractiveOverlaysTest;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.jsapi.LibraryApiMediator;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.FolioPurchase;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Usage tracking as the app joins it (TrackerService driving the measurement library stand-in):
 * library start and close, downloads, purchases, reading, overlays, the JS analytics service and
 * the user's opt-in.
 */
public class TrackerServiceTest extends ServerTestCase {

    /**
     * Hits build up across every activity a test opens, so tests clear this list before the step
     * whose hits they check.
     */
    private ADMS_Measurement measurement;

    @Before
    public void setUpTracking() throws Exception {
        InAppBillingService.reset();
        // Downloads go to external storage: mounted, with room.
        ShadowEnvironment.setExternalStorageState(app().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // Gives the external files directory 100000 blocks, all of them free and available, so a
        // download's space check has room.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 100000, 100000, 100000);
        measurement = ADMS_Measurement.sharedInstance(app());
        // Clearing here keeps hits from an earlier test from shifting the indices the assertions
        // read.
        measurement.clearSentHits();
    }

    @Test
    public void openingLibraryAndDownloadingFreeFolioRecordEventsWhenOptedIn() throws Exception {
        // The preference is written before the library starts, so this test never answers a
        // prompt.
        setOptIn(true);
        LibraryActivity activity = openLibrary().get();
        // pageNames lists each hit's appState in the order sent, so the startup hit is at index 0
        // and the installation hit at index 1.
        assertEquals("[App Startup, App Installation]", pageNames().toString());
        assertEquals("event1", measurement.getSentHits().get(0).events);
        assertEquals("event3", measurement.getSentHits().get(1).events);

        // Only the download's own hits are counted from here on.
        measurement.clearSentHits();
        download(activity);
        assertEquals("[Issue Download Started | free-issue, Issue Download Completed | free-issue]",
                pageNames().toString());
        ADMS_Measurement.Hit started = measurement.getSentHits().get(0);
        ADMS_Measurement.Hit done = measurement.getSentHits().get(1);
        assertEquals("event8", started.events);
        // value reads variable 28 from the hit's eVars, or from its props when it is not an eVar.
        assertEquals("user started", value(started, 28));
        assertEquals("event9", done.events);
        assertEquals("Issue Download Completed", value(done, 1));
        assertEquals("free-issue", value(done, 11));
        assertEquals("free-issue", value(done, 18));
        assertEquals("free", value(done, 23));
        assertEquals("completed", value(done, 28));
        assertEquals("DldComplet | free-issue", value(done, 29));
    }

    @Test
    public void promptAtLibraryStartDeclinedRecordsNothingAndDoesNotComeBack() throws Exception {
        // No opt-in is stored here, so the library's start is expected to show the prompt.
        ActivityController<LibraryActivity> library = openLibrary();
        AlertDialog prompt = answerPrompt(DialogInterface.BUTTON_NEGATIVE);
        download(library.get());
        library.pause().stop();
        library.start().resume();
        // The latest dialog is still the one answered, so the stop and start did not ask again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // Declining must leave every later hit unsent: the download and the restart included.
        assertEquals("[]", pageNames().toString());
    }

    @Test
    public void appCloseWhenLastActivityStopsAndStartAgainAfterIt() throws Exception {
        setOptIn(true);
        ActivityController<LibraryActivity> library = openLibrary();
        // A rotation stops and starts the activity again without closing the app.
        library.configurationChange(new Configuration(app().getResources().getConfiguration()));
        assertEquals("[App Startup, App Installation]", pageNames().toString());

        measurement.clearSentHits();
        // Stopping the only activity counts as closing the app, and starting it again counts as a
        // new startup, so the two hits come in that order.
        library.pause().stop();
        library.start().resume();
        // The installation is counted once only.
        assertEquals("[App Close, App Startup]", pageNames().toString());
        assertEquals("event5", measurement.getSentHits().get(0).events);
    }

    @Test
    public void promptAtLibraryStartAllowedTracksDownloadAndViewOfTheFolio() throws Exception {
        // The enabled signal of this TrackerService is watched to see what the prompt's answer
        // dispatches.
        TrackerService trackerService = graph().get(TrackerService.class);
        final List<Boolean> dispatched = new ArrayList<Boolean>();
        // Signals keep their handlers weakly: this one is held until the end of the test.
        Signal.Handler<Boolean> handler = dispatched::add;
        trackerService.getTrackerEnabledSignal().add(handler);
        ActivityController<LibraryActivity> library = openLibrary();
        // Nothing is sent before the user has chosen.
        assertEquals("[]", pageNames().toString());
        AlertDialog prompt = answerPrompt(DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt dispatches true exactly once.
        assertEquals("[true]", dispatched.toString());
        // Removed once checked, so later dispatches do not reach the list.
        trackerService.getTrackerEnabledSignal().remove(handler);

        download(library.get());
        assertEquals("[Issue Download Started | free-issue, Issue Download Completed | free-issue]",
                pageNames().toString());
        library.pause().stop();
        library.start().resume();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // The view operation comes from the library's own factory and executor, as it would when
        // the user opens the folio.
        LibraryModel model = field(library.get(), "_libraryModel");
        OperationFactory factory = field(model, "_operationFactory");
        runToEnd(factory.createViewFolio("view", model.getFolios().get("free-issue")), model);
        // Viewing only records the intent; building an activity from that captured intent is what
        // sends the content-view hit awaited below.
        Intent reading = shadowOf(app()).getNextStartedActivity();
        assertEquals("free-issue", reading.getStringExtra("folioId"));
        Robolectric.buildActivity(FolioActivity.class, reading).setup();
        waitFor(() -> pageNames().contains("Content View | free-issue | Cover"), 10000);
    }

    @Test
    public void purchaseStartTrackedAndNoCompletionWhenStoreRefuses() throws Exception {
        setOptIn(true);
        LibraryActivity activity = openLibrary().get();
        measurement.clearSentHits();
        LibraryModel model = field(activity, "_libraryModel");
        OperationFactory factory = field(model, "_operationFactory");
        // The purchase is built from the library's own factory with the activity as its host, as
        // the library would build it.
        FolioPurchase purchase = factory.createFolioPurchase(model.getFolios().get("paid-issue"), activity);
        runToEnd(purchase, model);
        // runToEnd waited until the purchase had ended, yet only the start hit was sent, so no
        // completion was recorded.
        assertEquals("[Issue Purchase Started | paid-issue]", pageNames().toString());
        ADMS_Measurement.Hit hit = measurement.getSentHits().get(0);
        assertEquals("event6,purchase", hit.events);
        // products holds the entitlement category, then the product id with .androidStore
        // appended, separated by a semicolon.
        assertEquals("single;com.aldero.sample.issue2.androidStore", hit.products);
    }

    @Test
    public void storePriceOfAPurchaseIsReportedWithADecimalPointWhateverTheDeviceLocale() throws Exception {
        // Gives the paid product a euro-style price text and 2990000 as its micro amount; 2990000
        // / 1000000 is the 2.99 expected below.
        InAppBillingService.putProduct("com.aldero.sample.issue2", "2,99 €", 2990000, "EUR", "Issue 2", "The second issue");
        setOptIn(true);
        LibraryActivity activity = openLibrary().get();
        measurement.clearSentHits();
        LibraryModel model = field(activity, "_libraryModel");
        OperationFactory factory = field(model, "_operationFactory");
        Locale deviceLocale = Locale.getDefault();
        // Under Locale.GERMANY a locale-formatted number would read 2,99, which the assertion
        // rules out.
        Locale.setDefault(Locale.GERMANY);
        try {
            runToEnd(factory.createFolioPurchase(model.getFolios().get("paid-issue"), activity), model);
        } finally {
            // Put back in finally, so a failed purchase does not leave later tests running under
            // the German locale.
            Locale.setDefault(deviceLocale);
        }
        assertEquals("[Issue Purchase Started | paid-issue]", pageNames().toString());
        assertEquals("2.99", value(measurement.getSentHits().get(0), 38));
    }

    @Test
    public void readingFolioTracksContentViewOfItsArticle() throws Exception {
        setOptIn(true);
        // openFolio returns once any Content View hit has been recorded.
        openFolio(new File(folios, "free-issue"));
        List<ADMS_Measurement.Hit> hits = measurement.getSentHits();
        assertEquals("Content View | free-issue | Cover", hits.get(2).appState);
        assertEquals("track", hits.get(2).kind);
        assertEquals("event2", hits.get(2).events);
        // Variables 14 and 15 are read through value, so it does not matter whether they are sent
        // as eVars or props.
        assertEquals("0", value(hits.get(2), 14));
        assertEquals("article", value(hits.get(2), 15));
    }

    @Test
    public void overlayStartedInFolioIsStoppedWhenTheFolioCloses() throws Exception {
        setOptIn(true);
        // The folio is written to disk: its Folio.xml names one content stack, art. That stack
        // holds one page image and a webview overlay set to start on its own.
        File dir = Files.createTempDirectory("overlayfolio").toFile();
        File art = new File(dir, "art");
        art.mkdirs();
        write(new File(dir, "Folio.xml"), "<folio id='ov' version='1' productId='' issueId='ov' isFree='true'"
                + " formatVersion='2.0.0' targetViewerVersion='20.0' orientation='portrait' bindingRight='false'"
                + " targetDimensions='1024x768' state='production'><magazineTitle>Ov</magazineTitle>"
                + "<contentStacks><contentStack id='art' section=''/></contentStacks></folio>");
        write(new File(art, "Folio.xml"), "<contentStack id='art' version='2.0.0' targetViewerVersion='20.0'"
                + " orientation='portrait' targetDimensions='1024x768' layout='vertical' smoothScrolling='never'>"
                + "<metadata><title>Story</title></metadata><assets orientation='portrait'><asset>"
                + "<content source='page.png' type='raster' width='768' height='1024'/></asset></assets><overlays>"
                + "<overlay id='web' type='webview' url='page.html' autoStart='true'>"
                + "<portraitBounds x='20' y='600' width='400' height='300'/></overlay></overlays></contentStack>");
        write(new File(art, "page.html"), "<html><body>web</body></html>");
        // The page image is copied from the sample free issue so that the raster asset named in
        // the stack exists.
        Files.copy(new File(folios, "free-issue/cover/page1.png").toPath(), new File(art, "page.png").toPath());

        ActivityController<FolioActivity> reading = openFolio(dir);
        waitFor(() -> pageNames().contains("Overlay Started | ov | Story"), 10000);
        // The hit is found by its name, because other hits come before it in the list.
        ADMS_Measurement.Hit start = measurement.getSentHits().get(pageNames().indexOf("Overlay Started | ov | Story"));
        assertEquals("web", value(start, 17));
        assertEquals("webview", value(start, 19));
        assertEquals("auto-start", value(start, 20));

        measurement.clearSentHits();
        // The activity is marked finishing before it is stopped and destroyed, as when the user
        // leaves it. The test expects the overlay-stop hit and then App Close.
        reading.get().finish();
        reading.pause().stop().destroy();
        assertEquals("[Overlay Stopped | ov | Story, App Close]", pageNames().toString());
        assertEquals("event16", measurement.getSentHits().get(0).events);
    }

    @Test
    public void autoStartingVideoAndAudioInAContainerAreTrackedAsOneAutomaticStartEach() throws Exception {
        setOptIn(true);
        // The container's only state, s1, shows both media overlays, and each one has autoStart
        // set.
        File dir = InteractiveOverlaysTest.writeFolio(
                "<overlay id='ms' type='container' defaultState='s1'><portraitBounds x='0' y='0' width='768' height='1024'/>"
                + "<overlay id='vid' type='video' url='movie.mp4' autoStart='true' playInContext='true'><portraitBounds x='300' y='300' width='320' height='180'/></overlay>"
                + "<overlay id='aud' type='audio' url='sound.mp3' autoStart='true'><portraitBounds x='300' y='200' width='100' height='60'/>"
                + "<asset source='page.png' tag='play' width='100' height='60'/><asset source='page.png' tag='pause' width='100' height='60'/></overlay>"
                + "<state id='s1' overlays='vid aud'/></overlay>");
        for (String media : new String[] {"sound.mp3", "movie.mp4"}) {
            // Robolectric's media player needs media info for each data source before it can
            // prepare. Here each file is 5000 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(new File(dir, "art/" + media))),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        openFolio(dir);
        waitFor(() -> overlayStarts().contains("aud auto-start") && overlayStarts().contains("vid auto-start"), 10000);
        // each starts once, automatically: no further user start, which would also start their container
        List<String> starts = overlayStarts();
        // Sorted because the two overlays may start in either order.
        Collections.sort(starts);
        assertEquals("[aud auto-start, vid auto-start]", starts.toString());
    }

    @Test
    public void javascriptAnalyticsCallsRecordCustomAndPurchaseEvents() throws Exception {
        setOptIn(true);
        LibraryActivity activity = openLibrary().get();
        measurement.clearSentHits();
        LibraryApiMediator mediator = new LibraryApiMediator(new WebView(activity));
        // A single LibraryAPIActions event carries four analyticsService calls. The JSON uses
        // single quotes, which org.json's parser accepts.
        mediator.out("{'event':{'type':'LibraryAPIActions','actions':["
                + jsCall("trackCustomEvent", "customEvent3", "'customVariable1':'blue','stackId':'4'") + ","
                + jsCall("trackCustomEvent", "customEvent11", "") + ","
                + jsCall("trackPurchaseComplete", null,
                        "'productId':'com.example.paid','entitlementCategory':'single','purchasePrice':'$2.99'") + ","
                + jsCall("trackSomethingElse", null, "") + "]}}");

        List<ADMS_Measurement.Hit> hits = measurement.getSentHits();
        // Only two hits are expected: customEvent11 and trackSomethingElse send nothing.
        assertEquals("[Custom Event 3, Issue Purchase Completed]", pageNames().toString());
        assertEquals("event48", hits.get(0).events);
        assertEquals("blue", value(hits.get(0), 51));
        assertEquals("4", value(hits.get(0), 12));
        assertEquals("event7,purchase", hits.get(1).events);
        // The price text $2.99 comes out as 2.99, placed after the quantity 1.
        assertEquals("single;com.example.paid.androidStore;1;2.99", hits.get(1).products);
    }

    // --- helpers ---

    /** The opt-in prompt that the library's start showed, answered with this button. */
    private AlertDialog answerPrompt(int button) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked so that a different dialog is never clicked in the prompt's place.
        assertEquals(app().getString(R.string.usage_tracking_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(button).performClick();
        // Idling the main looper lets the click's handlers and posted work finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    private void setOptIn(boolean enabled) {
        // Writes the same preference key the prompt's answer governs, enabled or not.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_key_analytics_tracking_enable), enabled).commit();
    }

    private List<String> pageNames() {
        List<String> names = new ArrayList<String>();
        for (ADMS_Measurement.Hit hit : measurement.getSentHits()) {
            names.add(hit.appState);
        }
        return names;
    }

    /** The overlays of the "Overlay Started" hits, each with its engagement. */
    private List<String> overlayStarts() {
        List<String> starts = new ArrayList<String>();
        for (ADMS_Measurement.Hit hit : measurement.getSentHits()) {
            if (hit.appState.startsWith("Overlay Started")) {
                starts.add(value(hit, 17) + " " + value(hit, 20));
            }
        }
        return starts;
    }

    /** A variable of a hit, whether sent as eVar or prop. */
    private static String value(ADMS_Measurement.Hit hit, int number) {
        // A variable found in neither map gives null.
        return hit.evars.containsKey(number) ? hit.evars.get(number) : hit.props.get(number);
    }

    private static String jsCall(String method, String analyticsEvent, String variables) {
        // Builds one single-quoted action. A null analyticsEvent leaves that key out, and
        // variables is pasted in raw, so it must be valid JSON members or empty. For example,
        // jsCall("trackCustomEvent", "customEvent11", "") gives
        // {'action':'call','path':'analyticsService','data':{'method':'trackCustomEvent','event':{'analyticsEvent':'customEvent11','variables':{}}}}.
        return "{'action':'call','path':'analyticsService','data':{'method':'" + method + "','event':{"
                + (analyticsEvent != null ? "'analyticsEvent':'" + analyticsEvent + "'," : "")
                + "'variables':{" + variables + "}}}}";
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private ActivityController<LibraryActivity> openLibrary() throws Exception {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        final LibraryModel model = field(controller.get(), "_libraryModel");
        // Waits up to 20 s until the first update has filled the folios and no state-changing
        // operation is running.
        waitFor(() -> !model.getFolios().isEmpty() && model.getCurrentStateChangingOperation() == null, 20000);
        return controller;
    }

    private ActivityController<FolioActivity> openFolio(File dir) throws Exception {
        Intent intent = new Intent(app(), FolioActivity.class).putExtra(FolioActivity.EXTRA_FOLIO_DIR, Uri.fromFile(dir));
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        // Matches any Content View hit, whichever folio or article sent it.
        waitFor(() -> pageNames().toString().contains("Content View"), 10000);
        return controller;
    }

    private void download(LibraryActivity activity) throws Exception {
        LibraryModel model = field(activity, "_libraryModel");
        OperationFactory factory = field(model, "_operationFactory");
        Folio folio = model.getFolios().get("free-issue");
        assertNotNull(folio);
        runToEnd(factory.createFolioDownload(folio), model);
        // isViewable checks that the download produced a readable folio, not just that the
        // operation ended.
        assertTrue(folio.isViewable());
    }

    private void runToEnd(final Operation<?> operation, LibraryModel model) throws Exception {
        // The operation runs on the model's own executor, read by reflection, as the app would run
        // it.
        operation.start((BackgroundExecutor) field(model, "_executor"));
        waitFor(() -> operation.isDone(), 20000);
    }

    /** Reads an object the app injected (a package-private @Inject field). */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so fields a superclass
        // declares are found; the first match wins, so a subclass field hides a same-named one
        // above it.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast to T is unchecked; a wrong type fails with a ClassCastException where
                // the caller assigns the result.
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
