package com.aldero.toolkit.foliomodel;

import android.net.Uri;

/**
 * An {@link Overlay} that contains video
 *
 */
public class VideoOverlay extends Overlay {

  /**
   * The {@link Uri} of the resource.
   */
  public Uri uri;

  /**
   * <code>true</code> to play the video in context, <code>false</code>
   * to play the video in a separate view.
   */
  public boolean playInContext = true;

  /**
   * <code>true</code> to show playback controls by default
   */
  public boolean showControlsByDefault = false;

  /**
   * <code>true</code> if the video should start automatically
   */
  public boolean autoStart = false;

  /**
   * Delay before the video begins playing
   */
  public int autoStartDelay = 0;

  /**
   * <code>true</code> to hide the video before it starts and
   * when it finishes.
   */
  public boolean hideWhenFinishedPlaying = true;

  /**
   * <code>true</code> if pausing videos is allowed.
   */
  public boolean allowPause = true;

  /**
   * Construct a new {@link VideoOverlay}
   * @param uid - the overlay uid
   */
  public VideoOverlay(String uid) {
    // Playback flags keep their field defaults: plays in context, autostart off with zero delay,
    // pausing allowed, hidden before and after play.
    super(uid);
  }

}
