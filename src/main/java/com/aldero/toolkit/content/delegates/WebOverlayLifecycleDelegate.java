/*
 * Extends the overlay lifecycle to load and unload a web overlay view's content according to its
 * auto-start setting and delay. With auto-start and zero delay, the content loads as soon as it is
 * near or in view. With auto-start and a delay, loading waits for onAutoStart, which also records
 * an auto-started start with the view's tracker. Without auto-start, this delegate never posts a
 * load. Leaving the window unloads the content and resets the auto-start, and each load or unload
 * is posted to the view after any pending one is cancelled.
 */
package com.aldero.toolkit.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.aldero.toolkit.content.overlays.OverlayLifecycleDelegate;
import com.aldero.toolkit.content.overlays.web.WebOverlayView;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

	private final WebOverlayView _webOverlayView;
	private final Object _loadContentLock = new Object();
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
		}
	};

	private final int _autoStartDelay;
	private final boolean _shouldAutoStart;

	WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart,
									int autoStartDelay, Executor executor, ActivityLifecycleService lifecycleService,
									SignalFactory signalFactory) {
		super(webOverlayView, shouldAutoStart, autoStartDelay, executor, lifecycleService, signalFactory);
		_webOverlayView = webOverlayView;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
	}

	@Override
	public void onAutoStart() {
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
		if(_shouldAutoStart) {
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}
	
	@Override
	protected boolean canAutoStart() {
		// Auto-start is also allowed when the only blocker is the overlay view itself: blockers
		// {view} pass, but {view, other} do not.
		return _state == LifecycleState.IN_VIEW && _isFocused &&
				(_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
	}
	
	@Override
	public void onInView() {
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		// Without immediate auto-start, the content is marked FULL so that ready handlers are
		// notified at once, although this call posts no load.
		if(_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		}
		else {
			setReadyState(ReadyState.FULL);
		}
	}

	@Override
	public void onNear(int subPriority, WindowLocation location) {
		LifecycleState prevState = _state;
		super.onNear(subPriority, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		// Only a move from IN_VIEW down to NEAR passes this check, which hides the soft keyboard
		// and clears focus from the overlay view.
		if(prevState.ordinal() > LifecycleState.NEAR.ordinal()) {
			InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			_webOverlayView.clearFocus();
		}

		// Load early only when auto-starting without delay; otherwise loading waits for onAutoStart
		if(_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		}
	}

	@Override
	public void onOutside() {
		LifecycleState prevState = _state;
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		// Unloads only when the content was in FAR, NEAR or IN_VIEW before this call, so a
		// repeated onOutside or a move from EXIT_FAR posts nothing.
		if(prevState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			unloadContent();
		}
		
		resetAutoStart();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		// The view is kept and marked for reload only when it is still in range and set to
		// auto-start without delay; in every other case it is unloaded.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
			// Still within the window range: keep the content, but reload it on the next load
			_webOverlayView.forceNextReload();
		} else {
			unloadContent();
		}
	}

	private void loadContent() {
		postExclusively(_loadRunnable);
	}

	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}

	private void postExclusively(Runnable runnable) {
		// Clears out conflicting callbacks so only the latest one runs
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_webOverlayView.post(runnable);
		}
	}

	private void removeSupercededCallbacks() {
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
