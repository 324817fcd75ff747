/*
 * Tracks one foreground playable and one background audio playable, pausing and releasing the
 * outgoing one whenever another takes over. The background playable is static, so every instance
 * of this class shares it. A play-state listener on the background playable keeps the background
 * audio service notification and the remote control client in step. As a broadcast receiver, it
 * pauses audio when output becomes noisy and turns media-button key releases into action strings
 * for the background audio service. Folio archive or download cancellation, and pauses of a
 * FolioActivity, also stop or release playables.
 */
package com.aldero.toolkit.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.content.overlays.AudioPlayable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.AudioOverlay;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the foreground and background playables of the app.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
  /**
   * Static, so a newly constructed manager still sees background audio set through another
   * instance.
   */
  private static AudioPlayable _backgroundAudioPlayable = null;
  private IPlayableContent _foregroundPlayable = null;

  /**
   * Registered while background audio is set and unregistered and nulled when it is cleared.
   */
  private RemoteControlClient _backgroundAudioRemoteControlClient = null;

  @Inject
  MediaUtils _mediaUtils;

  @Inject
  ActivityLifecycleService _activityLifecycleService;

  @Inject
  public MediaPlaybackManager() {
    // Without an application, nothing is injected here and the pause handler below is not
    // registered; the fields then stay null until an injector assigns them.
    if (MainApplication.getApplication() != null) {
      MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
      _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    }
  }

  /**
   * Sets the new playable for the app. This will cause other playables to pause.
   */
  public void setFocusContent(IPlayableContent newPlayable) {
    // Passing the current playable again does nothing, so it is not paused.
    if (_foregroundPlayable != newPlayable) {
      // Stops the foreground in every case. It stops background audio only when a real playable
      // takes focus; for example, setFocusContent(null) leaves background audio playing.
      stopPlayables(newPlayable != null, true);
      _foregroundPlayable = newPlayable;
    }
  }

  /**
   * Sets the new background audio playable for the app. This will cause other playables to pause.
   */
  public void setBackgroundAudioPlayable(AudioPlayable newPlayable) {
    if (_backgroundAudioPlayable != newPlayable) {
      // The outgoing background audio is always paused and released. The foreground is stopped
      // only when new background audio is being set, not when it is being cleared.
      stopPlayables(true, newPlayable != null);
      if (_backgroundAudioPlayable != null) {
        // Detaches the outgoing playable so its later state changes no longer drive the
        // notification or the remote client.
        _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
      }

      _backgroundAudioPlayable = newPlayable;

      if (_backgroundAudioPlayable != null) {
        _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
        // Fires the listener once with the current state so the notification is refreshed
        // immediately rather than on the next state change.
        _backgroundAudioPlayStateListener.onPlayStateChange(
            _backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
      }
    }

    // Runs even when the playable was unchanged, so repeating a call with the same playable
    // re-registers the client and refreshes its metadata.
    if (_backgroundAudioPlayable != null) {
      _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

      // Update the remote controls
      String displayText = _backgroundAudioPlayable.getDisplaySubtext();
      // Passing true to editMetadata starts over, so metadata from earlier audio is dropped. The
      // subtext fills the author, artist and album keys alike.
      _backgroundAudioRemoteControlClient.editMetadata(true)
          .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
          .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displayText)
          .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displayText)
          .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displayText)
          .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
          .apply();

      _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    } else {
      if (_backgroundAudioRemoteControlClient != null) {
        _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
        _backgroundAudioRemoteControlClient = null;
      }
    }
  }

  /**
   * Stops playables based on their types.
   */
  private void stopPlayables(boolean background, boolean foreground) {
    // Background audio is paused and released but the field is kept, because the caller replaces
    // it. The foreground field is nulled here.
    if (_backgroundAudioPlayable != null && background) {
      _backgroundAudioPlayable.getPlayDelegate().pause();
      _backgroundAudioPlayable.getPlayDelegate().release();
    }
    if (_foregroundPlayable != null && foreground) {
      _foregroundPlayable.getPlayDelegate().pause();
      _foregroundPlayable.getPlayDelegate().release();
      _foregroundPlayable = null;
    }
  }

  public IPlayableContent getFocusContent() {
    return _foregroundPlayable;
  }

  public AudioPlayable getBackgroundAudioPlayable() {
    return _backgroundAudioPlayable;
  }

  public void onFocusArticleChanged() {
    // Unload the media object.
    if (_foregroundPlayable != null) {
      // Uses reset rather than pause before releasing, and clears focus so nothing foreground
      // remains.
      _foregroundPlayable.getPlayDelegate().reset();
      _foregroundPlayable.getPlayDelegate().release();
      _foregroundPlayable = null;
    }
  }

  /**
   * Receives-listens to some events. This is used for media button event and audio noisy event.
   * Media button events are processed only if there's a background audio playable.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Can be null for a noisy-audio intent; it is read only in the media-button branch.
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    String newAction = null;
    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
      // Only foreground audio is paused; other foreground playable types keep running.
      if (_foregroundPlayable instanceof AudioPlayable) {
        IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
        AudioOverlay audio = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
        DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event." +
            " Audio output may have changed. Pausing foreground audio. %s", audio.id);
        playDelegate.pause();
      }

      if (_backgroundAudioPlayable != null) {
        DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event." +
            " Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
        _backgroundAudioPlayable.getPlayDelegate().pause();
      }
    } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
      // Only key releases are handled, so one press yields one action and key-down events are
      // ignored.
      if (_backgroundAudioPlayable != null && event.getAction() == KeyEvent.ACTION_UP) {
        switch (event.getKeyCode()) {
          case KeyEvent.KEYCODE_HEADSETHOOK:
          case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // Headset hook and play/pause both map to the same toggle action.
            newAction = "TOGGLE_BACKGROUND_AUDIO";
            break;
          case KeyEvent.KEYCODE_MEDIA_STOP:
            newAction = "STOP_BACKGROUND_AUDIO";
            break;
          case KeyEvent.KEYCODE_MEDIA_PAUSE:
            newAction = "PAUSE_BACKGROUND_AUDIO";
            break;
          case KeyEvent.KEYCODE_MEDIA_PLAY:
            newAction = "PLAY_BACKGROUND_AUDIO";
            break;
          default:
            // Do nothing.
            break;
        }

        // Unlisted key codes leave newAction null, so nothing is sent to the service.
        if (newAction != null) {
          _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, newAction);
        }
      }
    }
  }

  /**
   * Informs the MediaPlaybackManager that a folio is going to be archived.
   * This stops the background audio if it belongs to that folio.
   */
  public void informOfArchive(final Folio folio) {
    stopBackgroundAudio(folio);
  }

  /**
   * Informs the MediaPlaybackManager that a folio download has been cancelled.
   * This stops the background audio if it belongs to that folio.
   */
  public void informOfDownloadCancellation(final Folio folio) {
    stopBackgroundAudio(folio);
  }

  private void stopBackgroundAudio(Folio folio) {
    // The folio is matched by reference, not by equality.
    if (_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio) {
      _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
    }
  }

  /**
   * Listened by background audio, just to ensure that the notification bar and remote client related items are updated.
   */
  private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener =
      new IPlayable.OnPlayStateChangedListener() {
    @Override
    public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState state) {
      // Ignores callbacks from a playable that is no longer the current background audio.
      if (_backgroundAudioPlayable == content) {
        _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
        if (_backgroundAudioRemoteControlClient != null) {
          // Every state other than PLAYING is reported to the remote client as paused.
          _backgroundAudioRemoteControlClient.setPlaybackState(
              state == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING :
                  RemoteControlClient.PLAYSTATE_PAUSED);
        }
      }
    }
  };

  private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
    @Override
    public void onDispatch(Activity object) {
      // On each pause, the foreground is paused and released. It is kept as focus unless the
      // activity is finishing, so a resumed activity still finds it.
      if (object instanceof FolioActivity) {
        if (_foregroundPlayable != null) {
          _foregroundPlayable.getPlayDelegate().pause();
          _foregroundPlayable.getPlayDelegate().release();
          if (object.isFinishing()) {
            _foregroundPlayable = null;
          }
        }
      }
    }
  };
}
