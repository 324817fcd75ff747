/*
 * Checks the interactive overlays of one article page end to end: before each test a new folio
 * folder whose page carries the overlays in OVERLAYS is written and opened in FolioActivity under
 * Robolectric. Overlay views are found by id by walking the window's view tree, touched with tap,
 * which feeds raw MotionEvents to the activity and advances the main looper, and observed with
 * waitUntil, which keeps the looper's clock moving until a condition holds. Started activities and
 * services are read from Robolectric's records and, where their own behavior is checked, built by
 * hand from the recorded intents. _folioDir and _controller are the state the tests share, set
 * fresh before each test.
 */
package com.aldero.toolkit.content.overlays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.content.overlays.web.WebOverlayView;
import com.aldero.toolkit.folioview.FolioActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The interactive overlays of an article, opened in the reading screen (a folio folder read from
 * storage) and touched through the activity, which hands the touches to the central gesture
 * detector. The screen is as large as the page, so the page is shown unscaled.
 */
@Config(qualifiers = "w768dp-h1100dp")
public class InteractiveOverlaysTest extends AppTestCase {

    /**
     * The same URL is the link overlay's target and the intent a browser is registered for, so the
     * two must stay equal.
     */
    private static final String ABOUT = "http://localhost:18723/pages/about.html";

    /**
     * Bounds are in page points, shown unscaled. Apart from 'ms' and the two images it switches
     * between, which share one box, no two boxes overlap, so a tap 5 points inside a box's
     * top-left corner lands on that overlay alone. 'btn' switches 'ms' to s2; 'ss' advances every
     * 0.1 s; 'loop' shows three slides 0.5 s each for two loops and stops on the last; 'show'
     * advances on a tap or jumps to slide three through its button.
     */
    public static final String OVERLAYS =
            "<overlay id='ms' type='container' defaultState='s1'><portraitBounds x='20' y='20' width='200' height='150'/>"
            + "<overlay id='a' type='image'><portraitBounds x='20' y='20' width='200' height='150'/><asset source='page.png' width='200' height='150'/></overlay>"
            + "<overlay id='b' type='image'><portraitBounds x='20' y='20' width='200' height='150'/><asset source='page.png' width='200' height='150'/></overlay>"
            + "<state id='s1' overlays='a'/><state id='s2' overlays='b'/></overlay>"
            + "<overlay id='btn' type='button'><portraitBounds x='20' y='200' width='200' height='60'/>"
            + "<onEvent type='click'><action type='changeState' target='ms' state='s2'/></onEvent></overlay>"
            + "<overlay id='link' type='hyperlink' url='" + ABOUT + "'><portraitBounds x='20' y='300' width='200' height='60'/></overlay>"
            + "<overlay id='inapp' type='hyperlink' url='http://localhost:18723/pages/help.html' openInApplication='true'><portraitBounds x='20' y='400' width='200' height='60'/></overlay>"
            + "<overlay id='ss' type='slideshow' autoStart='true' autoTransitionDuration='0.1' loopCount='1' autoPlayStopAtLast='true'><portraitBounds x='300' y='20' width='200' height='150'/>"
            + "<asset source='page.png' id='one' width='200' height='150'/><asset source='page.png' id='two' width='200' height='150'/></overlay>"
            + "<overlay id='show' type='slideshow' tapEnabled='true'><portraitBounds x='450' y='520' width='200' height='150'/>"
            + "<asset source='page.png' id='one' width='200' height='150'/><asset source='page.png' id='two' width='200' height='150'/>"
            + "<asset source='page.png' id='three' width='200' height='150'/><button target='three' default='one' x='450' y='700' width='100' height='60'/></overlay>"
            + "<overlay id='aud' type='audio' url='sound.mp3' continuePlayingInBackground='true'><portraitBounds x='300' y='200' width='100' height='60'/>"
            + "<asset source='page.png' tag='play' width='100' height='60'/><asset source='page.png' tag='pause' width='100' height='60'/></overlay>"
            + "<overlay id='vid' type='video' url='movie.mp4' playInContext='false'><portraitBounds x='300' y='300' width='320' height='180'/></overlay>"
            + "<overlay id='web' type='webview' url='page.html' autoStart='true'><portraitBounds x='20' y='600' width='400' height='300'/></overlay>"
            + "<overlay id='nourl' type='hyperlink'><portraitBounds x='630' y='400' width='120' height='60'/></overlay>"
            + "<overlay id='loop' type='slideshow' autoStart='true' autoTransitionDuration='0.5' crossFadeImages='false' loopCount='2' autoPlayStopAtLast='true'><portraitBounds x='550' y='20' width='200' height='150'/>"
            + "<asset source='page.png' id='one' width='200' height='150'/><asset source='page.png' id='two' width='200' height='150'/>"
            + "<asset source='page.png' id='three' width='200' height='150'/></overlay>";

    /**
     * The folio folder of the running test, needed to name its media files for the shadow media
     * player.
     */
    private File _folioDir;
    /**
     * Controls the reading screen opened before each test; the video tests pause, stop and restart
     * it by hand.
     */
    private ActivityController<FolioActivity> _controller;

    @Before
    public void openFolio() throws Exception {
        _folioDir = writeFolio(OVERLAYS);
        // Each media file is registered with the shadow player by its file Uri as 5000 ms long and
        // ready with no preparation delay, so playback works from the 16 zero bytes written for
        // it.
        for (String media : new String[] {"sound.mp3", "movie.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(new File(_folioDir, "art/" + media))),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        _controller = openFolio(_folioDir);
    }

    @Test
    public void buttonTapChangesTheStateOfAMultiStateOverlay() throws Exception {
        MultiStateOverlayView multiState = (MultiStateOverlayView) overlay("ms");
        assertEquals("s1", multiState.getCurrentStateName());
        // A drag of 0 makes a plain tap; the new state is polled for rather than read at once.
        tap(_controller.get(), overlay("btn").getView(), 0);
        waitUntil(() -> "s2".equals(multiState.getCurrentStateName()), 3000);
    }

    @Test
    public void dragStartingOnAButtonIsNoClick() throws Exception {
        MultiStateOverlayView multiState = (MultiStateOverlayView) overlay("ms");
        // The finger moves 40 pixels before lifting; tap already idles past the tap timeout, so
        // reading the state at once is enough to show that no click fired.
        tap(_controller.get(), overlay("btn").getView(), 40);
        assertEquals("s1", multiState.getCurrentStateName());
    }

    @Test
    public void hyperlinkTapOpensItsTargetInABrowserOrInTheInAppBrowser() throws Exception {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Registers an activity for a VIEW intent on ABOUT so a browser resolves for the link.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ABOUT)), browser);

        tap(_controller.get(), overlay("link").getView(), 0);
        // nextStartedActivity takes intents off Robolectric's record in start order, so the second
        // call below sees the in-app browser intent, not this one again.
        Intent external = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(ABOUT, String.valueOf(external.getData()));

        tap(_controller.get(), overlay("inapp").getView(), 0);
        Intent inApp = nextStartedActivity();
        // openInApplication='true' sends the link to the app's own browser with the address in the
        // 'url' extra instead of a VIEW intent.
        assertEquals("com.aldero.toolkit.InAppBrowserActivity", inApp.getComponent().getClassName());
        assertEquals("http://localhost:18723/pages/help.html", inApp.getStringExtra("url"));
    }

    @Test
    public void slideshowAutoPlaysToItsNextSlide() throws Exception {
        MultiStateOverlayView slideshow = (MultiStateOverlayView) overlay("ss");
        // With 0.1 s per slide the second slide is due after about 100 ms of looper time, well
        // inside the wait.
        waitUntil(() -> "two".equals(slideshow.getCurrentStateName()), 3000);
    }

    @Test
    public void slidesShowInTheirSlideshowAndChangeOnATapOrTheSlideshowsButton() throws Exception {
        MultiStateOverlayView slideshow = (MultiStateOverlayView) overlay("show");
        // Slide views appear later than the slideshow; their id is the slideshow id, an underscore
        // and the slide id, as 'show_one' and 'show_button_three' show.
        waitUntil(() -> overlay("show_one") != null, 3000);
        // The first slide sits exactly on its slideshow.
        assertArrayEquals(locationOnScreen(slideshow), locationOnScreen(overlay("show_one").getView()));
        // tapEnabled='true' lets a tap on the slideshow itself advance to the next slide.
        tap(_controller.get(), slideshow, 0);
        waitUntil(() -> "two".equals(slideshow.getCurrentStateName()), 3000);
        // The slideshow's button targets slide 'three' and jumps there directly from 'two'.
        tap(_controller.get(), overlay("show_button_three").getView(), 0);
        waitUntil(() -> "three".equals(slideshow.getCurrentStateName()), 3000);
    }

    @Test
    public void slideshowStoppingAtItsLastSlidePlaysAllItsLoopsFirst() throws Exception {
        MultiStateOverlayView slideshow = (MultiStateOverlayView) overlay("loop");
        // the second loop starts again on the first slide, and the slideshow ends on the last
        for (String slide : new String[] {"three", "one", "three"}) {
            // The loop variable is effectively final for each pass, so the lambda can read it;
            // each wait starts from the state the previous one reached.
            waitUntil(() -> slide.equals(slideshow.getCurrentStateName()), 3000);
        }
    }

    @Test
    public void hyperlinkWithoutUrlOpensNothing() throws Exception {
        // The link without a URL is tapped first, then a link that does open something.
        tap(_controller.get(), overlay("nourl").getView(), 0);
        tap(_controller.get(), overlay("inapp").getView(), 0);
        // the screen lives on, and the next page opened is the other link's
        assertEquals("com.aldero.toolkit.InAppBrowserActivity", nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioTapStartsAndPausesBackgroundAudioWithItsNotification() throws Exception {
        // The video overlay's media manager is where the test reads the background audio playable
        // after the audio overlay is tapped.
        View audio = overlay("aud").getView();
        VideoOverlayView anyMediaView = (VideoOverlayView) overlay("vid");
        tap(_controller.get(), audio, 0);
        // The playable may exist before it plays, so both its presence and the PLAYING state are
        // polled for.
        waitUntil(() -> anyMediaView._mediaManager.getBackgroundAudioPlayable() != null
                && anyMediaView._mediaManager.getBackgroundAudioPlayable().getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING, 3000);
        AudioPlayable playable = anyMediaView._mediaManager.getBackgroundAudioPlayable();

        // Robolectric only records a service start, so the service is built from the recorded
        // intent and its start command run by hand.
        Intent serviceIntent = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), serviceIntent.getComponent().getClassName());
        // startCommand(0, 1) delivers no flags with start id 1.
        BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, serviceIntent).create().startCommand(0, 1).get();
        // The start command must have put the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A second tap on the same overlay must pause the playable captured above.
        tap(_controller.get(), audio, 0);
        waitUntil(() -> playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PAUSED, 3000);
    }

    @Test
    public void videoTapGoesFullscreenAndBack() throws Exception {
        VideoOverlayView video = (VideoOverlayView) overlay("vid");
        // playInContext='false' sends the tap to a separate fullscreen screen.
        tap(_controller.get(), video.getView(), 0);
        Intent fullscreen = nextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The view model already counts the fullscreen overlay as playing before the fullscreen
        // screen is built.
        assertTrue(video._folioViewModel.getFullscreenVideoOverlay().isPlaying());

        // Robolectric does not move the covered activity through its lifecycle, so the reading
        // screen is paused and stopped by hand as when another activity covers it.
        _controller.pause().stop();
        ActivityController<FullscreenVideoActivity> fullscreenController = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
        // The screen hands the video its surface; the video plays once its player is ready
        CustomVideoView videoView = (CustomVideoView) fullscreenController.get().findViewById(R.id.fullscreen_video_view_content);
        TextureView surface = (TextureView) videoView.getChildAt(0);
        // 768x432 is a 16:9 surface across the 768-pixel width.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 768, 432);
        waitUntil(videoView::isPlaying, 3000);
        fullscreenController.get().onBackPressed();
        // Back finishes the fullscreen screen; it is then torn down and the reading screen brought
        // back.
        assertTrue(fullscreenController.get().isFinishing());
        fullscreenController.pause().stop().destroy();
        _controller.restart().resume();
        // After restart and resume the reading screen is again the application's current activity.
        assertSame(_controller.get(), MainApplication.getCurrentActivity());
    }

    @Test
    public void fullscreenVideoThatCannotBeOpenedCloses() throws Exception {
        // The shadow player now throws this IOException when the movie's Uri is set as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.fromFile(new File(_folioDir, "art/movie.mp4"))),
                new IOException("unreadable"));
        tap(_controller.get(), overlay("vid").getView(), 0);
        Intent fullscreen = nextStartedActivity();
        _controller.pause().stop();
        ActivityController<FullscreenVideoActivity> fullscreenController = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
        CustomVideoView videoView = (CustomVideoView) fullscreenController.get().findViewById(R.id.fullscreen_video_view_content);
        TextureView surface = (TextureView) videoView.getChildAt(0);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 768, 432);
        // The open failure shows once the surface exists and playback is tried, and the screen
        // then finishes itself.
        waitUntil(fullscreenController.get()::isFinishing, 3000);
    }

    @Test
    public void webOverlayLoadsItsPageWithTheBridgeScripts() throws Exception {
        // ShadowWebView records loads, JavaScript interfaces and evaluated scripts instead of
        // running them.
        WebOverlayView web = (WebOverlayView) overlay("web");
        ShadowWebView shadow = Shadow.extract(web);
        // The overlay's relative url resolves to the page.html file in the folio's art folder.
        String url = Uri.fromFile(new File(_folioDir, "art/page.html")).toString();
        waitUntil(() -> url.equals(shadow.getLastLoadedUrl()), 3000);
        // The native bridge must be added as a JavaScript interface under this name.
        assertNotNull(shadow.getJavascriptInterface("_adobedps_native_overlay"));

        // The page loads: the web view calls its client as the engine would
        shadow.getWebViewClient().onPageStarted(web, url, null);
        // The install script is evaluated on page start, before the page has finished.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("bridge.install"));
        shadow.getWebViewClient().onPageFinished(web, url);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("openInNewWindow"));
        // A finished load leaves the overlay visible.
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** Writes a folio folder with one portrait article page (768x1024) carrying the overlays. */
    public static File writeFolio(String overlays) throws Exception {
        // Each call makes a new temp folder, so no test sees another's files.
        Path root = Files.createTempDirectory("overlayfolio");
        Path art = Files.createDirectories(root.resolve("art"));
        write(root.resolve("Folio.xml"), "<folio id='overlays' version='1' productId='' issueId='overlays' isFree='true' formatVersion='2.0.0'"
                + " targetViewerVersion='20.0' orientation='portrait' bindingRight='false' targetDimensions='1024x768' state='production'>"
                + "<magazineTitle>Overlays</magazineTitle><folioNumber>One</folioNumber>"
                + "<contentStacks><contentStack id='art' section='' priority='high'/></contentStacks></folio>");
        // The caller's overlay markup goes verbatim into <overlays>, beside a single 768x1024
        // raster page.
        write(art.resolve("Folio.xml"), "<contentStack id='art' version='2.0.0' targetViewerVersion='20.0' orientation='portrait'"
                + " targetDimensions='1024x768' layout='vertical' smoothScrolling='never' alwaysDisplayOverlays='true'>"
                + "<metadata><title>Overlays</title></metadata>"
                + "<assets orientation='portrait'><asset><content source='page.png' type='raster' width='768' height='1024'/></asset></assets>"
                + "<overlays>" + overlays + "</overlays></contentStack>");
        // The page image is copied by a path relative to the working directory, so the tests must
        // run from the module folder.
        Files.copy(Paths.get("src/test/resources/folios/free-issue/cover/page1.png"), art.resolve("page.png"));
        write(art.resolve("page.html"), "<html><body>web</body></html>");
        // The media files hold 16 zero bytes; what the player reports about them comes from the
        // MediaInfo registered before each test.
        Files.write(art.resolve("sound.mp3"), new byte[16]);
        Files.write(art.resolve("movie.mp4"), new byte[16]);
        return root.toFile();
    }

    private static void write(Path path, String text) throws Exception {
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the folio folder in the reading screen and waits for its overlays. */
    public static ActivityController<FolioActivity> openFolio(File folioDir) throws Exception {
        // Uses the application context from MainApplication since this static helper has no test
        // instance.
        Intent intent = new Intent(MainApplication.getAppContext(), FolioActivity.class)
                .putExtra(FolioActivity.EXTRA_FOLIO_DIR, Uri.fromFile(folioDir));
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        // The button overlay's appearance in the view tree is taken as the sign that the overlays
        // are built; up to 5000 ms is allowed.
        waitUntil(() -> find(controller.get().getWindow().getDecorView(), "btn") != null, 5000);
        return controller;
    }

    private static int[] locationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * Searches the current screen on every call, so it returns null until the overlay is built and
     * finds views that appear later.
     */
    private IOverlayView overlay(String id) {
        return find(_controller.get().getWindow().getDecorView(), id);
    }

    private static IOverlayView find(View view, String id) {
        // Matches on the overlay data's id and skips views without data; an overlay that does not
        // match is still searched, so slides nested in a slideshow are found.
        if (view instanceof IOverlayView && ((IOverlayView) view).getData() != null && id.equals(((IOverlayView) view).getData().id)) {
            return (IOverlayView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first: the first match in child order is returned, and null if no child
                // holds one.
                IOverlayView found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Touches the screen just inside the view's top left corner, moves the finger down by dragY
     * and lifts it, as the screen delivers it to the activity; then lets the tap be confirmed.
     */
    public static void tap(Activity activity, View view, int dragY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // 5 pixels in from the top-left corner keeps the touch inside even the smallest box,
        // 100x60.
        float x = location[0] + 5, y = location[1] + 5;
        long down = SystemClock.uptimeMillis();
        // All three events carry the same down time as the start of one gesture, with no meta
        // state.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms of looper time between events lets the main looper handle the work each event
        // posts before the next arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (dragY != 0) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dragY, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The finger lifts where the move left it, dragY below the press.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dragY, 0));
        // past the double tap timeout: a tap is confirmed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Intent nextStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start; the assignment inside the condition keeps the intent that ended the wait.
        waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, 3000);
        return started[0];
    }

    /** Runs the main looper, its clock moving, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The timeout runs on real time while the looper clock moves 50 ms per round; with at
        // least 10 ms of sleep per round, a 3000 ms timeout allows at most about 300 rounds, up to
        // roughly 15 s of looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before any idling, so one that already holds returns at once
        // without moving the clock.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets other threads run between rounds.
            Thread.sleep(10);
        }
    }
}
