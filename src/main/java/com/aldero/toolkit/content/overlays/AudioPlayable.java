/*
 * Plays an audio overlay's media through a `MediaPlayer` that is created only when needed, driven
 * by a `ContentPlayDelegate` subclass whose play, pause, reset, release and changeVolume overrides
 * do the player work. play() registers this playable with the playback manager, builds the player
 * and prepares it asynchronously. onPrepared then seeks to the saved position, applies the
 * delegate's volume and starts only if the delegate is still PLAYING, asking for audio focus
 * first. Completion, stop actions and permanent focus loss reset and release the player, while
 * transient losses pause or duck it. A self-reposting runnable reports position and duration to an
 * optional listener.
 */
package com.aldero.toolkit.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.IPlayableContent;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.delegates.ContentPlayDelegate;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.content.overlays.binding.IOverlayActionTarget;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.AudioOverlay;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OverlayAction;
import com.aldero.toolkit.foliomodel.PauseOverlayAction;
import com.aldero.toolkit.foliomodel.StartOverlayAction;
import com.aldero.toolkit.foliomodel.StopOverlayAction;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.utils.MediaUtils;
import com.aldero.toolkit.utils.concurrent.CalledFromWrongThreadException;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

/**
 * Plays an audio overlay on demand
 *
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener,
                                      MediaPlayer.OnCompletionListener,
                                      MediaPlayer.OnErrorListener,
                                      MediaPlayer.OnPreparedListener,
                                      IPlayableContent,
                                      IOverlayActionTarget
{
   /**
    * Receives whether the player is running, plus position and duration in the milliseconds
    * `MediaPlayer` reports.
    */
   public interface ProgressListener {
      public void onProgress(boolean isPlaying, int progress, int duration);
   }

   /**
    * Created in play() and set back to null by reset and release; the `MediaPlayer` callbacks
    * compare against it and ignore any other player.
    */
   private MediaPlayer _mediaPlayer = null;
   /**
    * Last known position in ms: zeroed by reset, saved by release, refreshed by the progress
    * runnable, and used as the seek target when a new player is prepared.
    */
   private int _seekProgress = 0;
   /**
    * Read from the player in onPrepared; it is 0 until then and keeps its last value after
    * release.
    */
   private int _duration = 0;
   /**
    * True only between a granted focus request and abandonFocus, so focus is abandoned at most
    * once per grant.
    */
   private boolean _hasDeviceAudioFocus = false;
   /**
    * Guards calls the player only accepts after preparation: setVolume, progress polling, and
    * restarting on a repeated play().
    */
   private boolean _isMediaPlayerPrepared = false;
   /** Set by the overlay's auto-start around its play(), so that start is tracked once, as automatic. */
   boolean _autoStarting = false;
   private ProgressListener _progressListener = null;
   /**
    * Delay in ms between progress polls while playing; onPrepared may lower it.
    */
   private int _progressUpdateInterval = 314;  // Default progress update interval

   /**
    * Divides the duration in onPrepared to compute the progress interval; zero or less keeps the
    * default.
    */
   private final int _pauseAssetCount;
   private final OverlayTracker _tracker;
   private final ThreadUtils _threadUtils;
   private final MediaUtils _mediaUtils;
   private final AudioManager _audioManager;
   private final MediaPlaybackManager _mediaPlaybackManager;

   private final Article _article;
   private final AudioOverlay _audioOverlay;
   private final IPlayable _playDelegate;

   public AudioPlayable(Article article,
                        AudioOverlay audioOverlay,
                        int pauseAssetCount,
                        OverlayTracker tracker,
                        ThreadUtils threadUtils,
                        MediaUtils mediaUtils,
                        MediaPlaybackManager mediaPlaybackManager)
   {
      _pauseAssetCount = pauseAssetCount;
      _tracker = tracker;
      _threadUtils = threadUtils;
      _mediaUtils = mediaUtils;
      _audioManager = _mediaUtils.getAudioManager();
      _mediaPlaybackManager = mediaPlaybackManager;

      _article = article;
      _audioOverlay = audioOverlay;

      _playDelegate = new ContentPlayDelegate(this) {
         @Override
         public boolean play() {
            // Each override except changeVolume throws when called off the main thread, which
            // keeps player access and these fields on one thread.
            if (!_threadUtils.isMainThread()) {
               throw new CalledFromWrongThreadException("Must call play() on main thread");
            }
            // Acts only when the base delegate accepts the play request, and tracks a start on
            // each accepted call, automatic if `_autoStarting` is set.
            if (super.play()) {
               _tracker.trackStart(_autoStarting);
               if (_mediaPlayer == null) {
                  try {
                     DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. " +
                              "continuePlayingInBackground=%b, id=%s",
                           _audioOverlay.continuePlayingInBackground,
                           _audioOverlay.id);
                     // Registration happens before the player exists: as the background audio
                     // playable when the overlay keeps playing in the background, otherwise as
                     // focus content.
                     if (_audioOverlay.continuePlayingInBackground) {
                        _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                     } else {
                        _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                     }
                     _mediaPlayer = _mediaUtils.getMediaPlayer();
                     _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                     _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                     _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                     _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                     _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                     // Returns at once; playback starts in onPrepared, which checks the play state
                     // again because a pause or reset may come first.
                     _mediaPlayer.prepareAsync();
                  } catch (Exception e) {
                     DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                     reset();
                     release();
                  }
               } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                  gainFocusAndStartPlaying();
               }
               return true;
            }
            return false;
         }

         @Override
         public boolean pause() {
            if (!_threadUtils.isMainThread()) {
               throw new CalledFromWrongThreadException("Must call pause() on main thread");
            }
            if (super.pause()) {
               // With no player or one still preparing, only the delegate state and tracker
               // change; onPrepared starts playback only in the PLAYING state.
               if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                  DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                  _mediaPlayer.pause();
               }
               _tracker.trackStop();
               return true;
            }
            return false;
         }

         @Override
         public void release() {
            if (!_threadUtils.isMainThread()) {
               throw new CalledFromWrongThreadException("Must call release() on main thread");
            }

            super.release();
            if (_mediaPlayer != null) {
               DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
               // The listener is told playback stopped, with the position last polled before this
               // release.
               if (_progressListener != null) {
                  _progressListener.onProgress(false, _seekProgress, _duration);
               }

               // Save the seek position so playback can resume from it after the player is recreated
               _seekProgress = _mediaPlayer.getCurrentPosition();
               _mediaPlayer.release();
               _mediaPlayer = null;
               _isMediaPlayerPrepared = false;
               abandonFocus();
            }
         }

         @Override
         public boolean reset() {
            if (!_threadUtils.isMainThread()) {
               throw new CalledFromWrongThreadException("Must call reset() on main thread");
            }
            // The position is zeroed and reported even when the base reset declines.
            _seekProgress = 0;
            if (_progressListener != null) {
               _progressListener.onProgress(false, _seekProgress, _duration);
            }
            // Unlike release, reset frees the player without saving its current position.
            if (super.reset()) {
               DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
               if (_mediaPlayer != null) {
                  _mediaPlayer.release();
                  _mediaPlayer = null;
                  _isMediaPlayerPrepared = false;
                  abandonFocus();
               }
               return true;
            }
            return false;
         }

         @Override
         public boolean changeVolume(float volume) {
            if (super.changeVolume(volume)) {
               // Before preparation the volume only lives in the delegate; onPrepared applies
               // getVolume() to the new player.
               if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                  _mediaPlayer.setVolume(volume, volume);
               }
               return true;
            }
            return false;
         }
      };
   }

   /**
    * Posting the runnable at once gives the new listener an immediate update; clearing it to null
    * stops reposting, since the runnable checks the listener each run.
    */
   public void setProgressListener(ProgressListener progressListener) {
      _progressListener = progressListener;
      if (_progressListener != null) {
         _threadUtils.postOnUiThread(_progressRunnable, 0, true);
      }
   }

   public AudioOverlay getAudioOverlay() {
      return _audioOverlay;
   }

   public Article getArticle() {
      return _article;
   }

   /**
    * Needs a non-null prepared player. If focus is granted, it starts playback and restarts the
    * progress loop. If focus is denied, it pauses through the delegate, so state and tracking
    * match a normal pause.
    */
   private void gainFocusAndStartPlaying() {
      DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

      // Request permanent audio focus on the music stream.
      if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
      {
         _hasDeviceAudioFocus = true;
         _mediaPlayer.start();
         if (_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
         }
      }
      else {
         // We failed to gain focus, so pause instead of playing.
         _playDelegate.pause();
      }
   }

   private void abandonFocus() {
      if (_hasDeviceAudioFocus) {
         _hasDeviceAudioFocus = false;
         _audioManager.abandonAudioFocus(this);
      }
   }

   public OverlayTracker getTracker() {
      return _tracker;
   }

   /**
    * Falls back to the overlay id when the article title is null or blank, then trims; for
    * example, a title of only spaces yields the id.
    */
   public String getDisplayTitle() {
      String title = _article.getTitle();
      if (title == null || title.trim().isEmpty()) {
         title = _audioOverlay.id;
      }
      return title.trim();
   }

   /**
    * Prefers the folio number, then the magazine title when the number is null or blank; with no
    * folio or no title it returns an empty string.
    */
   public String getDisplaySubtext() {
      String subtext = null;
      Folio folio = _article.getFolio();
      if (folio != null) {
         subtext = folio.getFolioNumber();
         if (subtext == null || subtext.trim().isEmpty()) {
            subtext = folio.getMagazineTitle();
         }
      }
      if (subtext == null) {
         subtext = "";
      }
      return subtext.trim();
   }

   public int getDuration() {
      return _duration;
   }

   public int getProgress() {
      return _seekProgress;
   }


   @Override
   public IPlayable getPlayDelegate() {
      return _playDelegate;
   }

   @Override
   public void executeAction(OverlayAction action,
                             IOverlayActionTarget.ExecutionDelegate executionDelegate,
                             OnEventOverlayBinding.Type eventType)
   {
      // Start, pause and stop map to the delegate; stop resets (position to 0) and then releases.
      // Other action types, the execution delegate and the event type are ignored.
      if (action instanceof StartOverlayAction) {
         _playDelegate.play();
      } else if (action instanceof PauseOverlayAction) {
         _playDelegate.pause();
      } else if (action instanceof StopOverlayAction) {
         _playDelegate.reset();
         _playDelegate.release();
      }
   }



   ///////////////////////////////////////////////////////////////////////////
   // MediaPlayer Callbacks
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public void onPrepared(MediaPlayer player) {
      // Ensure that the player preparing is the current one for this overlay
      if (player != null && _mediaPlayer == player) {
         // Runs only for the current player; a callback from a player already released or replaced
         // is ignored.
         DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
         _isMediaPlayerPrepared = true;
         _duration = _mediaPlayer.getDuration();
         if (_duration > 0 && _pauseAssetCount > 0) {
            // Example: a 60000 ms track with 10 pause assets gives min(314, 6000/2) = 314, while a
            // 2000 ms track gives min(314, 100) = 100.
            _progressUpdateInterval = Math.min(314, (_duration/_pauseAssetCount)/2);
         }
         // A player recreated after release resumes where the old one stopped; after reset the
         // target is 0.
         _mediaPlayer.seekTo(_seekProgress);
         _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

         // Only play if the play call was not overriden by a pause/reset call
         // before the media player was prepared
         switch (_playDelegate.getPlayState()) {
            // Any other state, meaning a pause or reset arrived during preparation, leaves the
            // prepared player idle.
            case PLAYING:
               gainFocusAndStartPlaying();
               break;
         }
      }
   }

   @Override
   public void onCompletion(MediaPlayer player) {
      // Ensure that the player completed is the current one for this overlay
      if (player != null && _mediaPlayer == player) {
         DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
         // Reset zeroes the position and frees the player, so the following release finds no
         // player and the saved position stays 0.
         _tracker.trackStop();
         _playDelegate.reset();
         _playDelegate.release();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      DpsLog.e(DpsLogCategory.AUDIO,
            "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
            what, extra, _audioOverlay.id);
      // Returning false tells `MediaPlayer` the error was not handled, so it then calls
      // onCompletion, which resets and releases this overlay.
      return false;
   }




   ///////////////////////////////////////////////////////////////////////////
   // AudioManager Callbacks
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Handle audio focus changes: duck, pause or release on loss, restore volume on gain.
    */
   @Override
   public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
         case AudioManager.AUDIOFOCUS_GAIN:
            DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s",
                  _audioOverlay.id);
            // Restores full volume after ducking; the player only gets it if it is prepared.
            _playDelegate.changeVolume(1.0f);
            break;
         case AudioManager.AUDIOFOCUS_LOSS:
            DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s",
                  _audioOverlay.id);
            // Permanent loss: pause updates state and tracking, then release saves the position
            // and frees the player, so a later play() builds a new one.
            _playDelegate.pause();
            _playDelegate.release();
            break;
         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. " +
                  "Decreasing the audio volume until focus is restored. %s",
                  _audioOverlay.id);
            // Ducks to 0.2 of full volume while keeping playback going.
            _playDelegate.changeVolume(0.2f);
            break;
         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s",
                  _audioOverlay.id);
            // Transient loss keeps the player, so a later play() restarts it directly from where
            // it paused.
            _playDelegate.pause();
            break;
         default:
            DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s",
                  focusChange, _audioOverlay.id);
      }
   }

   /**
    * Runs on the UI thread and reposts itself every `_progressUpdateInterval` ms only while the
    * player reports playing; otherwise it reports once and stops until setProgressListener or a
    * new start posts it again.
    */
   private final Runnable _progressRunnable = new Runnable() {
      @Override
      public void run() {
         boolean isPlaying = false;
         if (_progressListener != null) {
            if (_mediaPlayer != null && _isMediaPlayerPrepared) {
               try {
                  isPlaying = _mediaPlayer.isPlaying();
                  _seekProgress = _mediaPlayer.getCurrentPosition();
               } catch (IllegalStateException e) {
                  // Ignore. The last known progress is reported instead.
               }
               _progressListener.onProgress(isPlaying, _seekProgress, _duration);
               if (isPlaying) {
                  _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
               }
            } else {
               _progressListener.onProgress(false, _seekProgress, _duration);
            }
         }
         // Runs even with no listener, so each run while nothing is playing reports a stop to the
         // tracker.
         if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
            _tracker.trackStop();
         }
      }
   };
}
