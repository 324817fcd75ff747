package com.aldero.toolkit.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.aldero.toolkit.utils.DeviceUtils;

import javax.inject.Inject;

/**
 * This view is used for overlaying the custom video controls on fullscreen view for the
 * VideoElement.
 *
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Read once when the instance is created. Later changes to the device setting do not affect
     * this view.
     */
    private final boolean _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();

    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In immersive mode, shows or hides the system UI along with the controls.
     *
     * @param visibility pass in VISIBILITY any of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Visible controls keep only the layout flags, so the system bars show while content stays
        // laid out behind them. Hidden controls also hide the status and navigation bars in
        // immersive mode.
        if (_immersiveModeEnabled) {
            if (_videoView != null) {
                if (visibility == View.VISIBLE) {
                    _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            }
        }
    }
}
