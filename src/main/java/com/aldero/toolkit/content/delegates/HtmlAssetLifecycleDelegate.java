/*
 * Loads and unloads an HTML asset view's content as the content moves between ranges. Near or in
 * view loads it, and outside or exit-far unloads it. Losing focus either marks the view for a
 * reload or unloads it. Each load or unload is posted to the view rather than run inline, and any
 * pending request of either kind is cancelled first, so only the most recent one runs.
 */
package com.aldero.toolkit.content.delegates;

import com.aldero.toolkit.content.HtmlAssetView;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {

	private final Object _loadContentLock = new Object();
	/**
	 * Kept as fields so that removeCallbacks can cancel the exact instances that were posted.
	 */
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_htmlAssetView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_htmlAssetView.unloadContent();
		}
	};
	private final HtmlAssetView _htmlAssetView;
	
	
	HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType,
								SignalFactory signalFactory) {
		super(htmlAssetView, contentType, signalFactory);
		_htmlAssetView = htmlAssetView;
	}
	
	@Override
	public void onInView() {
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		loadContent();
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation location) {
		super.onNear(subPriority, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		loadContent();
	}
	
	@Override
	public void onOutside() {
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		unloadContent();
	}
	
	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		// Ordinals above OUTSIDE are FAR, NEAR and IN_VIEW; in OUTSIDE or EXIT_FAR the content is
		// unloaded instead.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			// Still within the window range: keep the content, but reload it on the next load
			_htmlAssetView.forceNextReload();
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
			// Removal and posting happen under one lock, so after onNear and then onOutside in
			// quick succession only the unload stays queued.
			removeSupercededCallbacks();
			_htmlAssetView.post(runnable);
		}
	}

	private void removeSupercededCallbacks() {
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
