/*
 * Plays an article's audio overlay, then sends media-button and noisy-output broadcasts as Android
 * would, and checks that the play state follows. broadcast resolves the manifest receiver for each
 * intent, builds a new one and calls onReceive. For a play-pause press, the receiver starts the
 * background audio service with a toggle command, which pressPlayPause hands to a service built by
 * Robolectric. Each step idles the main looper so that posted work has run before the play state
 * is read.
 */
package com.aldero.toolkit.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.content.overlays.AudioOverlayView;
import com.aldero.toolkit.content.overlays.BackgroundAudioService;
import com.aldero.toolkit.content.overlays.InteractiveOverlaysTest;
import com.aldero.toolkit.folioview.FolioActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Media buttons and a noisy audio output reach the background audio an article plays, through the
 * receiver the manifest declares.
 */
@Config(qualifiers = "w768dp-h1100dp")
public class MediaButtonsTest extends AppTestCase {

    @Test
    public void playPauseButtonTogglesBackgroundAudioAndNoisyOutputPausesIt() throws Exception {
        File folio = InteractiveOverlaysTest.writeFolio(InteractiveOverlaysTest.OVERLAYS);
        // Robolectric's player needs media info for the audio file before it can prepare: 5000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(new File(folio, "art/sound.mp3"))),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<FolioActivity> controller = InteractiveOverlaysTest.openFolio(folio);
        AudioOverlayView audio = find(controller.get().getWindow().getDecorView());
        IPlayable player = audio.getPlayDelegate();
        // A tap on the audio overlay starts playback; waitUntil polls for up to 3 s until the
        // player reports PLAYING.
        InteractiveOverlaysTest.tap(controller.get(), audio, 0);
        InteractiveOverlaysTest.waitUntil(() -> player.getPlayState() == IPlayable.PlayState.PLAYING, 3000);

        pressPlayPause();
        assertEquals(IPlayable.PlayState.PAUSED, player.getPlayState());
        pressPlayPause();
        assertEquals(IPlayable.PlayState.PLAYING, player.getPlayState());

        // No service step follows this broadcast: handling it in the receiver alone is expected to
        // pause the player.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(IPlayable.PlayState.PAUSED, player.getPlayState());
    }

    /** The button's broadcast; the command it leaves for the background audio service is handed to that service. */
    private void pressPlayPause() throws Exception {
        // Cleared so the checks below see only the services this press starts.
        shadowOf(app()).clearStartedServices();
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNull("a press acts once, on release", shadowOf(app()).getNextStartedService());
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Intent command = shadowOf(app()).getNextStartedService();
        assertEquals("TOGGLE_BACKGROUND_AUDIO", command.getAction());
        assertEquals(BackgroundAudioService.class.getName(), command.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built with
        // the captured command and given it with flags 0 and start id 1.
        Robolectric.buildService(BackgroundAudioService.class, command).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers a broadcast as Android does to a manifest receiver: the receiver the manifest
     * declares for it is made anew, after the application has started, and given the intent.
     * (Robolectric makes its manifest receivers before Application.onCreate, so they miss the
     * app's graph.)
     */
    private void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match, so the intent cannot be handed to the wrong
        // one.
        assertEquals(1, receivers.size());
        // A new receiver for each broadcast, made through its no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioOverlayView find(View view) {
        // Depth-first search returning the first AudioOverlayView under the view, or null when
        // there is none.
        if (view instanceof AudioOverlayView) {
            return (AudioOverlayView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AudioOverlayView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
