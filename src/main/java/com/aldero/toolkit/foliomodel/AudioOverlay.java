/*
 * Audio overlay settings: the audio URI, play and pause assets per orientation, and autostart and
 * background playback flags, all off by default.
 */
package com.aldero.toolkit.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
	public Uri uri;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean continuePlayingInBackground = false;

	public AudioOverlay(String id) {
		super(id);
	}
}
