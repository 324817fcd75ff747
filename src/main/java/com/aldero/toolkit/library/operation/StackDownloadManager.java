/*
 * Keeps folio downloads in a deque whose head is the download currently allowed to run. It reports
 * that download's progress in a single status notification with id 0, or, for the SAMSUNG
 * marketplace, as progress broadcasts. monitor attaches a state-change handler to each download.
 * When a download becomes active, the manager pauses the current head, pushes the new download to
 * the front and subscribes the done, progress and folio-change handlers to it. When the head
 * finishes, the done handler removes it and starts the next queued download that can start.
 * Activity lifecycle callbacks record the resumed activity; together with _mostRecentlyDownloaded,
 * this decides whether a finished folio is opened automatically.
 */
package com.aldero.toolkit.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.library.FolioOpenController;
import com.aldero.toolkit.library.model.Marketplace;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.NotificationHelper;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * A {@link DownloadManager} is used to control the downloads of {@link Folio}s.
 * This is where the UI is updated with the download progress.
 */
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {

	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	FolioOpenController _folioOpenController;
	@Inject
	FolioPreviewProvider _folioPreviewProvider;
	@Inject
	NotificationHelper _notificationHelper;
	@Inject
	SettingsService _settingsService;

	/**
	 * Shared by all handlers. monitor replaces it with a fresh builder, and the state-change
	 * handler creates it lazily when it is still null.
	 */
	private Notification.Builder _notificationBuilder = null;

	/**
	 * Holds the last progress value passed to sendNotification, in tenths of a percent (0 to
	 * 1000); -1 means nothing has been shown yet, so the first value always gets through.
	 */
	private int _notificationProgress = -1;

	/**
	 * Identifies the folio whose title the notification shows; it is compared by reference, not
	 * equals.
	 */
	private Folio _notificationFolio = null;

	private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

	/**
	 * The head is the running download and the rest wait behind it; access is guarded by locking
	 * on the deque itself.
	 */
	private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();

	/**
	 * Holds the owner of the download most recently pushed to the front, and only a folio equal to
	 * it can be auto-opened.
	 */
	private OperationOwner _mostRecentlyDownloaded = null;

	private Activity _currentActivity = null;
	private Context _context;
	private Resources _resources;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Clearing both on pause means a download that finishes while no activity is resumed will
		// not auto-open its folio.
		synchronized (_downloadDeque) {
			_currentActivity = null;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (_downloadDeque) {
			// Any resume also clears the pending owner, so moving to another activity cancels a
			// pending auto-open.
			_currentActivity = activity;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	/**
	 * Default constructor, set {@link Context}.
	 * @param context the android application {@link Context}
	 */
	@Inject
	public StackDownloadManager(Context context) {
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		// This seeds the activity because the callbacks only report lifecycle events that happen
		// after registration.
		_currentActivity = MainApplication.getCurrentActivity();
		_resources = context.getResources();
		_context = context;
	}

	private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {

		@Override
		public void onDispatch(List<PropertyChange<Folio>> value) {
			for(PropertyChange<Folio> propertyChange : value) {
				// This reacts to any change of isViewable whatever the new value, so tryOpenFolio
				// must do the remaining checks.
				if(propertyChange.getPropertyName().equals("isViewable")) {
					Folio folio = propertyChange.getChangedObject();
					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
					tryOpenFolio(folio);
				}
			}

		}
	};

	private void tryOpenFolio(Folio folio) {
		// All four must hold: the folio is the most recent front download, the resumed activity is
		// a LibraryActivity, the controller allows auto-open, and the operation id starts with
		// "Native-". Clearing the field first makes it open at most once.
		if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity
		    && _folioOpenController.canAutoOpenFolio(folio)
		    && isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
			_mostRecentlyDownloaded = null;
			_folioOpenController.openFolio(folio);
		}
	}

	/**
	 * Returns true if the given operation was started from native.
	 * @param operation the operation.
	 * @return true if the given operation was started from native.
	 */
	private boolean isOperationStartedFromNative(Operation<?> operation) {
		// For example, an id of "Native-7" gives true, while a null operation or a null id gives
		// false.
		return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
	}

	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

		@Override
		@SuppressLint("NewApi")
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			OperationState state = operation.getState();
			Throwable t = operation.getThrowable();
			String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

			// Any other final state, such as cancelled or failed, goes to the else branch and
			// removes the notification.
			if(operation.getState().equals(OperationState.COMPLETED)) {
				Folio folio = (Folio) operation.getOwner();
				if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)){
					Intent intent = new Intent(_context, FolioActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("folioId", folio.getId());

					_notificationBuilder.setSmallIcon(R.drawable.dps_icon_cloud_done);
					_notificationBuilder.setContentText(_resources.getString(R.string.folio_dl_complete));
					_notificationBuilder.setProgress(0, 0, false);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setOngoing(false);
					_notificationBuilder.setTicker(_resources.getString(R.string.folio_dl_complete));

					_notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

					_notificationBuilder.setAutoCancel(true);

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						_notificationHelper.managerNotify(0, _notificationBuilder.build());
					} else {
						_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
					}
				}

				// This sits outside the marketplace check because sendSamsungBroadcast does its
				// own check; 1000 reports 100.0 percent.
				sendSamsungBroadcast((BaseFolioDownload<?>) operation, 1000);

			} else {
				_notificationHelper.managerCancel(0);
				sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
			}

            if (t == null) {
            	DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            } else {
    			DpsLog.d(LOG_CAT, t, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
    		}

    		// Start the next download in the queue
    		synchronized(_downloadDeque) {
	    		// Only the finishing head advances the queue; a download that finishes while
	    		// waiting in the deque is left in it.
	    		if (operation.equals(_downloadDeque.peek())) {
	    			BaseFolioDownload<?> toStop = _downloadDeque.poll();
    				removeSignalHandlers(toStop);
    				// If a start fails, that download is dropped and the next one is tried. When
    				// the deque empties, peek returns null, internalStart(null) returns false, and
    				// poll returns null, which ends the loop.
    				while(internalStart(_downloadDeque.peek()) == false) {
    					if (_downloadDeque.poll() == null)
    						break;
    				}
	    		}
    		}

            // This runs after the queue has advanced, so the next download is already started when
            // the folio opens.
            if (state.equals(OperationState.COMPLETED)) {
                Folio folio = (Folio) operation.getOwner();
                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                tryOpenFolio(folio);
            }
        }
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

		// One handler instance serves every download, so this last value is shared across
		// downloads.
		private int _lastProgress = -1;

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			FolioDownloadProgress p = operation.getProgress();
			int progress = (int) ((1000d * p.getBytesDownloaded()) / p.getTotalBytes());
			if (progress != _lastProgress) {
				_lastProgress = progress;


				Folio folio = (Folio) operation.getOwner();
				// Once the folio is viewable, tapping the notification opens it in FolioActivity
				// while the download continues.
				if (folio != null && folio.isViewable()) {
					Intent intent = new Intent(_context, FolioActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("folioId", folio.getId());
					_notificationBuilder.setTicker(_resources.getString(R.string.folio_dl_running));

					_notificationBuilder.setContentText(_resources.getString(R.string.folio_dl_running));
					_notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				} else {
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText(_resources.getString(R.string.digaPreview));
					_notificationBuilder.setOngoing(true);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setTicker(null);
					_notificationBuilder.setContentIntent(null);
					_notificationBuilder.setSmallIcon(R.drawable.dps_icon_cloud_download);
				}
				_notificationBuilder.setContentInfo((progress / 10) + "%");

				// The notification bar is indeterminate while the progress state comes before
				// DOWNLOADING in the enum order.
				sendNotification((Folio) operation.getOwner(), progress, p.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
			}
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
    		// A finished download detaches this handler from itself, so it sees no further state
    		// changes.
    		if (operation.isDone()) {
    			operation.getStateChangeSignal().remove(_stateChangeHandler);
    			return;
    		}

    		OperationState state = operation.getState();
    		String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

    		// A download that becomes active but is not the head was started explicitly, so it
    		// takes over the front of the queue.
    		if (operation.isActive()) {
	    		synchronized (_downloadDeque) {
	    			BaseFolioDownload<?> top = _downloadDeque.peek();
		    		if (operation.equals(_downloadDeque.peek())) {
		    			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
		    		} else {
		    			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
		    			internalPause(top);
		    			// Removing it first prevents the same download from appearing twice once
		    			// it is pushed to the front.
		    			if (_downloadDeque.contains((BaseFolioDownload<?>) operation)) {
		    				_downloadDeque.remove((BaseFolioDownload<?>) operation);
		    			}
		    			_downloadDeque.addFirst((BaseFolioDownload<?>) operation);
		    			if (_notificationBuilder == null) {
		    				_notificationBuilder = _notificationHelper.getNewBuilder();
		    				_notificationBuilder.setOngoing(true);
		    				_notificationBuilder.setSmallIcon(R.drawable.dps_icon_cloud_download);
		    			}
		    			addSignalHandlers((BaseFolioDownload<?>) operation);
		    			_mostRecentlyDownloaded = operation.getOwner();
		    		}
	    		}
    		} else if (operation.isPaused()) {
    			DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
    			// The notification is cancelled only when it currently shows this download's
    			// folio.
    			if (_notificationFolio == operation.getOwner()) {
    				_notificationHelper.managerCancel(0);
    				sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
    			}
    		}
    	}
	};

	private boolean internalPause(BaseFolioDownload<?> operation) {
		if (operation != null) {
			// The pause reason is recorded before pausing, and the handlers are removed so the
			// paused download stops updating the notification.
			operation.trackPausedByAnotherDownload();
			removeSignalHandlers(operation);
			return operation.pause();
		}
		return false;
	}

	private boolean internalStart(BaseFolioDownload<?> operation) {
		boolean started = false;
		if (operation != null) {
			addSignalHandlers(operation);
			// A paused download is resumed, a cancelled one counts as started, and any other is
			// started on the executor. Because a cancelled download counts as started, the queue
			// loop stops at it.
			if (operation.isPaused()) {
				started = operation.resume();
			} else if (operation.isCancelled()) {
				started = true;
        			} else {
				try {
					operation.start(_executor);
					started = true;
				} catch (Operation.DoubleStartException e) {
					DpsLog.w(LOG_CAT, e, "Unexpected double start");
				}
        			}
			// Handlers are attached before the attempt and detached again if it fails, so only a
			// started download stays subscribed.
			if (!started) {
				removeSignalHandlers(operation);
			}
		}
		return started;
	}

	private void addSignalHandlers(BaseFolioDownload<?> operation) {
		operation.getWorkDoneSignal().add(_doneHandler);
		operation.getProgressSignal().add(_progressHandler);
		((Folio) operation.getOwner()).getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers(BaseFolioDownload<?> operation) {
		operation.getWorkDoneSignal().remove(_doneHandler);
		operation.getProgressSignal().remove(_progressHandler);
		((Folio) operation.getOwner()).getChangedSignal().remove(_changeHandler);
	}

	@Override
    public void monitor(BaseFolioDownload<?> operation) {
		// Finished downloads are ignored; every other download gets the state handler so it can be
		// queued later when it becomes active.
		if (operation.isDone())
			return;

		OperationState state = operation.getState();
		String folioName = operation.getFolioName();

		DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", state, folioName);

		operation.getStateChangeSignal().add(_stateChangeHandler);
        // A download that is already active becomes the head immediately, with a fresh
        // notification builder built for its folio.
        if(operation.isActive()){
        	synchronized (_downloadDeque) {
        		internalPause(_downloadDeque.peek());

        		_notificationProgress = -1;
        		Folio folio = operation.getFolio();
        		_notificationFolio = folio;
        		_notificationBuilder = _notificationHelper.getNewBuilder();

        		_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
        		_notificationBuilder.setContentText(_resources.getString(R.string.digaPreview));
        		_notificationBuilder.setOngoing(true);
        		_notificationBuilder.setContentInfo(null);
        		_notificationBuilder.setTicker(null);
        		_notificationBuilder.setContentIntent(null);
        		_notificationBuilder.setSmallIcon(R.drawable.dps_icon_cloud_download);

                // The first notification uses the same per-mille formula and indeterminate rule as
                // the progress handler.
                sendNotification(folio,
                                 (int) ((1000d * operation.getProgress().getBytesDownloaded()) / operation.getProgress().getTotalBytes()),
                                 operation.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

        		_downloadDeque.addFirst(operation);
                addSignalHandlers(operation);
                _mostRecentlyDownloaded = operation.getOwner();
        	}
        }
    }

	@Override
    public void informOfArchive(Folio folioToIgnore) {
		// Comparing by reference, this cancels the notification only if the archived folio is the
		// one it shows.
		if (folioToIgnore == _notificationFolio) {
			_notificationHelper.managerCancel(0);
	}
    }

	@Override
    public void clearDownloadQueueExceptTop() {
		synchronized(_downloadDeque) {
	    	// The loop stops when one download is left (the first equals the last) or when the
	    	// deque is empty. It removes downloads from the tail and only detaches their handlers;
	    	// it does not pause or cancel them.
	    	while(_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast()) {
	    		BaseFolioDownload<?> toStop = _downloadDeque.removeLast();
				removeSignalHandlers(toStop);
	    	}
		}
	}

	@SuppressLint("NewApi")
	private synchronized void sendNotification(Folio folio, int progress, boolean indeterminate) {
		// A repeated value is skipped; the unclamped value is what gets stored for this
		// comparison.
		if (progress == _notificationProgress) {
			return;
		}
		if (_notificationFolio != folio) {
			_notificationFolio = folio;
			_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
		}

		if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
			_notificationProgress = progress;
			// The value is clamped before display: 1200 becomes 1000 and -5 becomes 0.
			progress = Math.min(1000, Math.max(0, progress));
			_notificationBuilder.setProgress(1000, progress, indeterminate);
			_notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources,
			                R.drawable.dps_cloud_download));

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				_notificationHelper.managerNotify(0, _notificationBuilder.build());
			} else {
				_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
			}
		}

		// The broadcast goes to the shown folio's current operation; sendSamsungBroadcast returns
		// at once outside the SAMSUNG marketplace.
		sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(),
		                     progress);
	}

	private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> operation, int progress) {
		// A null operation or any other marketplace sends nothing.
		if (operation == null || !_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
			return;
		}

		Folio folio = operation.getFolio();
		Intent samsungIntent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
		samsungIntent.putExtra("productId", folio.getProductId());
		samsungIntent.putExtra("state", operation.getState().toString());
		// Per mille is converted to percent with one decimal: 257 becomes 25.7.
		samsungIntent.putExtra("progress", progress / 10d);

		MainApplication.getAppContext().sendBroadcast(samsungIntent);
	}

}
