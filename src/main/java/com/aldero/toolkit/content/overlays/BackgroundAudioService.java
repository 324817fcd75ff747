package com.aldero.toolkit.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * This class handles background audio playback.
 *
 */
public class BackgroundAudioService extends Service {
   final public static String PACKAGE_NAME =
         MainApplication.getApplication().getPackageName();
   final public static String CLASS_NAME =
         BackgroundAudioService.class.getCanonicalName();

   @Inject MediaPlaybackManager _mediaPlaybackManager;
   @Inject OverlayFactory _overlayFactory;

   private AudioPlayable _playable = null;
   private RemoteViews _remoteView = null;
   private NotificationCompat.Builder _builder = null;

   @Override
   public void onCreate() {
      // Do dependency injection
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _remoteView = _overlayFactory.getViewForAudioNotification();
      _remoteView.setImageViewResource(R.id.logo, R.drawable.ic_launcher);
      _builder = _overlayFactory.getBuilderForAudioNotification(this);
      _builder.setSmallIcon(R.drawable.ic_play_black_small);
      _builder.setOngoing(true);
      _builder.setContent(_remoteView);

      updatePlayable();
   }

   /**
    * Try to update the audio playable that this service is using to play the audio.
    * Stops the service if there is no background audio playable.
    */
   private void updatePlayable() {
      _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

      // With no background playable there is nothing to show, so the service stops without calling
      // startForeground.
      if (_playable == null) {
         DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for " +
               "notification. Will not display notification.");
         stopSelf();
      } else {
         String displayTitle = _playable.getDisplayTitle();
         _builder.setTicker(displayTitle);
         _remoteView.setTextViewText(R.id.notification_title, displayTitle);
         _remoteView.setTextViewText(R.id.notification_subtitle, _playable.getDisplaySubtext());

         // When toggling, include the URI in case the background audio playable changes
         // before the handler can process the intent
         Intent playIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
         // The URI goes in as an extra so a handler can tell which playable the tap was meant for,
         // even if the playable has since changed.
         playIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
         playIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
         // Both intents use request code 0 but differ in action, so each gets its own
         // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
         _remoteView.setOnClickPendingIntent(R.id.notification_play_pause,
               PendingIntent.getService(MainApplication.getAppContext(), 0, playIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT));

         // When stopping, include the URI in case the background audio playable changes
         // before the handler can process the intent
         Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
         stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
         stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
         _remoteView.setOnClickPendingIntent(R.id.notification_clear,
               PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT));

         // The same notification id 11 is reused so each update replaces the shown notification
         // instead of adding another.
         startForeground(11, _builder.build());
      }
   }

   /**
    * Updates the play state to be reflected in the notification.
    */
   private void updatePlayState() {
      switch (_playable.getPlayDelegate().getPlayState()) {
         case PAUSED:
            _remoteView.setImageViewResource(R.id.notification_play_pause,R.drawable.ic_notification_play_btn);
            break;
         case PLAYING:
            _remoteView.setImageViewResource(R.id.notification_play_pause,R.drawable.ic_notification_pause_btn);
            break;
         case RESET:
            // A reset playable means nothing is playing, so the service stops and the notification
            // is not reposted.
            stopSelf();
            // Nothing is playing, so we don't want to display this notification. Stop this service.
            return;
      }
      startForeground(11, _builder.build());
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A sticky restart delivers a null intent
      String action = intent != null ? intent.getAction() : null;
      IPlayable playDelegate;
      // The playable is refetched on every command because the manager may have switched or
      // cleared it since the last one.
      updatePlayable();

      if(_playable != null){
         playDelegate = _playable.getPlayDelegate();

         if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
            switch (playDelegate.getPlayState()) {
               case PLAYING:
                  playDelegate.pause();
                  break;
               case PAUSED:
                  playDelegate.play();
                  break;
               // A toggle after a reset has nothing to resume, so the service ends instead.
               case RESET:
                  // We should no longer be playing, so just stop this service
                  stopSelf();
                  break;
            }
         } else if("PLAY_BACKGROUND_AUDIO".equals(action)) {
            playDelegate.play();
         } else if("PAUSE_BACKGROUND_AUDIO".equals(action)) {
            playDelegate.pause();
         } else if("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
            updatePlayState();
         } else if("STOP_BACKGROUND_AUDIO".equals(action)) {
            playDelegate.reset();
            // The manager's reference is cleared before stopping, so a sticky restart finds no
            // playable and stops at once.
            _mediaPlaybackManager.setBackgroundAudioPlayable(null);
            stopSelf();
         }
      }

      // START_STICKY may restart the service with a null intent; the null action then only
      // refreshes the notification.
      return Service.START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent){
      return null;
   }
}
