/*
 * Wraps the system AudioManager for media-button and remote-control registration, and starts the
 * background audio service. The AudioManager is fetched once from the application context in the
 * constructor and shared by every method, so the application context must exist before this
 * singleton is created. registerRemoteControlClient builds on registerMediaButtonEventReceiver,
 * and the client it returns is what unregisterRemoteControlClient expects later.
 */
package com.aldero.toolkit.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.overlays.AudioPlayable;
import com.aldero.toolkit.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
        // Only the receiver's class within this app's package is registered, not the instance
        // passed in; the system addresses it by this component name.
        ComponentName eventReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
                                receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(eventReceiver);
    }

    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        // make sure we are also registered as a MediaButtonEventReceiver
        registerMediaButtonEventReceiver(receiver);

        ComponentName eventReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
                                receiver.getClass().getName());

        // Media button presses from the remote control arrive as broadcasts to that same receiver
        // component.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(eventReceiver);

        // Uses request code 0 and flags 0, so an existing PendingIntent for an equal intent is
        // reused.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0,
                                                                      mediaButtonIntent, 0);

        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);

        _audioManager.registerRemoteControlClient(remoteControlClient);
        // Flags are set after registration and advertise only play, pause and stop.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP
        );

        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Returns a new, unprepared MediaPlayer on each call; the caller owns it.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable audioPlayable, String intentAction) {
        Intent intent = new Intent(intentAction);
        // The overlay's URI is passed as a string, and String.valueOf turns a null URI into "null"
        // rather than failing.
        intent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
        // Targets the service by explicit package and class name, with the given action as its
        // command.
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }
}
