/*
 * Downloads one folio as a pausable, cancellable Operation and saves its own state to the database
 * so that a later run can pick it up again. doWork first runs preDownload. preDownload checks
 * download allowance, entitlement, format version and free space, and fetches the manifest and
 * metadata as futures on the background executor. doWork then loops: it moves sections from a
 * priority queue into a one-slot active collection, starts or resumes each section's operation,
 * and waits on _workLock until a section finishes or the state changes. Signal handlers fold
 * section byte deltas into folio progress, record section errors in _executionException and wake
 * the loop. The queue and active slot are serialized on persist and read back lazily on first
 * access.
 */
package com.aldero.toolkit.library.operation;

import static com.aldero.toolkit.MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION;
import static com.aldero.toolkit.debug.log.DpsLogCategory.DATABASE;
import static com.aldero.toolkit.debug.log.DpsLogCategory.DOWNLOAD;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.distribution.EntitlementVerificationResponse;
import com.aldero.toolkit.foliomodel.parser.FolioXmlReader;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.library.operation.FolioDownloadProgress.State;
import com.aldero.toolkit.library.operation.exceptions.FolioDownloadException;
import com.aldero.toolkit.library.operation.exceptions.ManifestRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.MetadataRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.NetworkUnavailableException;
import com.aldero.toolkit.library.operation.exceptions.OperationException;
import com.aldero.toolkit.library.operation.exceptions.SectionDownloadException;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.persistence.Persistable;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.persistence.PostConstruct;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.AlertUtils;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.NotificationHelper;
import com.aldero.toolkit.utils.PreferencesService;
import com.aldero.toolkit.utils.StorageLocation;
import com.aldero.toolkit.utils.StorageUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete persisted type; persist and unpersist cast this object to T before handing it
 * to the DAO returned by getInternalDao.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct
{
	// Instance Fields
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;

	/**
	 * Holds the queue and active-section collections as Base64 text, written by persist and
	 * decoded once by loadSerializedPersistenceData; null or empty means there is nothing to
	 * restore.
	 */
	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;

	/**
	 * The injected fields are package-private so the injection adapter in this package can assign
	 * them directly, and they are null until member injection has run.
	 */
	@Inject
	OperationFactory _operationFactory;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    DistributionService _distributionService;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    TrackerService _trackerService;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    LoggingService _loggingService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    PersistenceUtils _persistenceUtils;

	/**
	 * Guards the one-time restore of the two section collections and also serves as the monitor in
	 * loadSerializedPersistenceData.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	/**
	 * Holds the sections waiting to download in Section's natural ordering; processQueue polls the
	 * head first.
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
	/**
	 * Capacity one, so at most one section is active at a time. processQueue adds a section only
	 * while the size is below 1, because add on a full ArrayBlockingQueue throws
	 * IllegalStateException.
	 */
	private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
    /**
     * Becomes true once _folio holds a full Folio. An instance loaded from the database starts
     * false, so its first _getFolio call replaces the foreign Folio, which holds only an id, with
     * the queried row.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Static, so the static injector sets it once for the whole class rather than once per
     * instance.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Stores the last progress snapshot for each section operation; _progressHandler subtracts it
     * from new values to get the bytes added since the previous signal.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress =
	        new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

	/**
	 * Stored as a serialized blob. It is set by a section error or by a switch to a metered
	 * network, and checkForFailure rethrows it to end doWork. A non-null value also tells pause
	 * that the stop was not a manual one.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;

    /**
     * The work loop in doWork waits on this monitor; doMoreWork and cancel set _workPending and
     * notify it.
     */
    private final Object _workLock = new Object();
    /** Set under _workLock when the loop is woken, so a wake-up before the wait is not lost. */
    private boolean _workPending = false;
	/**
	 * Serializes the database write in persist and the delete in unpersist so they never run at
	 * the same time.
	 */
	private final Object _persistenceLock = new Object();

	/**
	 * Once true it never goes back to false. persist becomes a no-op, and a write task already
	 * queued rechecks the flag under _persistenceLock so it cannot re-create a deleted row.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	/**
	 * Set true by preDownloadExtra and reset to false by resume, so the loop runs the full
	 * pre-download checks again after a pause.
	 */
	protected boolean _preDownloadComplete = false;
	/**
	 * Set by preDownload before _preDownloadComplete can become true, so postDownload can always
	 * read its downloadCompleteNonce.
	 */
	protected EntitlementVerificationResponse _er;

	/**
	 * A new lock is created on each doWork run and released in its finally block.
	 */
	private WifiManager.WifiLock _wifiLock = null;

	/**
	 * Guards _executionException while the done handler writes it and checkForFailure reads and
	 * throws it.
	 */
	private final Object _exceptionLock = new Object();

	// Constructors
	public BaseFolioDownload()
	{
		super(true);

		// Operation reads these flags to decide whether cancel and pause are allowed and whether
		// progress is determinate.
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

    /**
     * If the state is already CANCELLED when postConstruct runs, finishes the cancel on the
     * background executor. It resets the folio under this operation's _key, then calls
     * triggerCompletion(true), which deletes the persisted row.
     */
    public void postConstruct()
    {
        super.postConstruct();

        if (getState().equals(OperationState.CANCELLED))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    _getFolio().reset(_key);

                    try
                    {
                        // Passing true for doNotifications makes triggerCompletion unpersist
                        // whatever the failure state.
                        BaseFolioDownload.this.triggerCompletion(true);
                    }
                    catch (OperationException e)
                    {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

	// Instance Methods
	public void setFolio(Folio folio)
	{
		// Marking the folio as loaded stops _getFolio from replacing it with a database copy; the
		// folio also becomes this operation's owner.
		_folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
	}

	@Override
	public FolioDownloadProgress getProgress()
	{
		// A restored download has no progress object yet, so the first call under _progressLock
		// rebuilds it through resetProgress from the active section and the installed sections.
		synchronized(_progressLock)
		{
			if(super.getProgress() == null) resetProgress();
			return super.getProgress();
		}
	}

	@Override
	public void doWork() throws Throwable
	{
	    try
	    {
    	    _downloadManager.monitor(BaseFolioDownload.this);
    
    		synchronized(_isFailureTerminalLock)
    		{
    			// Cleared at the start of every run so a terminal-failure flag left by an earlier
    			// attempt does not carry over.
    			_isFailureTerminal = false;
    		}
    
    	    // The finally block undoes the Wi-Fi lock, the network monitoring and the handler
    	    // registration however doWork exits.
    	    acquireWifiLock();
    	    _networkUtils.monitorNetworkState();
    	    _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    
    	    // Checked after the network handler is registered, so an offline start still passes
    	    // through the finally cleanup.
    	    if(!_networkUtils.isOnline())
    	    	throw new NetworkUnavailableException();
    
    		if(_getFolio() == null)
    		{
    			throw new IllegalStateException("setFolio was never called for FolioDownload");
    		}
    
    		//Verify version of folio & viewer
            if(!_getFolio().isCompatible())
            {
            	// Checked before persist, so an incompatible folio leaves no saved download
            	// behind.
            	throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
            			"Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion()
            			+ ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }
    
            // persist only schedules the write on the executor, so the row may not be saved yet
            // when the next lines run.
            persist();
    
    		/* Ensure that download has not been interrupted */
            checkForInterruption(false);
            // The installed version is set to the server version before any section has been
            // fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());
    
    		// A folio that already has a volume id keeps it, so a resumed download writes to the
    		// same storage location it used before.
    		if(_getFolio().getVolumeId() == null)
    		{
    			_getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
    			DpsLog.d(DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
    		}
    		else
    		{
    			DpsLog.d(DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
    		}
    
    		final long start = System.currentTimeMillis();
    
            // Nothing was restored from a previous run
    		if(_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
    		{
    			// Add downloads based on folio's sections
    			_getSectionQueue().addAll(_getFolio().getSections().values());
    		}
    
    		// Keeps looping until pre-download is done and both the queue and the active slot are
    		// empty. Each pass retries preDownload if needed, starts or resumes section work,
    		// waits on _workLock unless nothing is active, then checks for interruption and
    		// failure, either of which can end the run by throwing.
    		while(!_preDownloadComplete || _getSectionQueue().size()>0 || _getActiveSections().size() > 0)
    		{
    			preDownloadIfNecessary();
    
    			if (_preDownloadComplete)
    			{
        			try
        			{
                        // A pause raised while starting sections is not treated as an error here;
                        // the pass carries on to the wait and the interruption check.
                        processQueue();
        			}
        			catch (PausedException e1)
        			{
        				//Do nothing
        			}
    			}
    
    			// No wait is needed when pre-download is done and no section is active: the queue
    			// is then empty and the loop condition ends the loop.
    			if (_preDownloadComplete && _getActiveSections().isEmpty())
    			{
    				// Do nothing
    			}
    			else
    			{
        			// Waits for doMoreWork, cancel or a section's done handler. While pre-download
        			// is unfinished, for example after a pause, the loop parks here until resume
        			// calls doMoreWork.
        			synchronized (_workLock)
                    {
                        // The while loop guards against spurious wake-ups, and the flag is cleared
                        // so each wake-up is used only once.
                        while (!_workPending)
                            _workLock.wait();
                        _workPending = false;
                    }
    
    			}
    			checkForInterruption();
    			checkForFailure();
    		}
    
    		// Reached only after every queued and active section has finished and pre-download is
    		// complete.
    		postDownload();
    
    		long end = System.currentTimeMillis();
    
    		long totalTime = end - start;
    
            DpsLog.v(DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), totalTime);
	    }
		catch(Throwable t)
		{
			// Shows any user-facing message, then rethrows the original throwable to doWork's
			// caller.
			handleDownloadException(t);
            throw t;
		}
        finally
        {
            releaseWifiLock();
            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
	}

	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException,
            InterruptedException, IOException
    {
	    if (!_preDownloadComplete)
        {
            try
            {
                preDownload();
            }
            catch (PausedException e)
            {
                /* Do nothing. Loop will check for interruption and wait for work. */
            }
        }
    }

	/**
	 * Shows an alert only for a ViewerException that has a user-facing message, and only when the
	 * current activity is a LibraryActivity that has not disabled native alerts. The dialog is
	 * built on the UI thread. Every error in this path is swallowed so that reporting cannot
	 * replace the exception being rethrown.
	 */
	private void handleDownloadException(Throwable t)
	{
		if(t instanceof ViewerException)
		{
			final ViewerException viewerException = (ViewerException)t;

			if(viewerException.getUserFacingErrorMessage() != null)
			{
				try
				{
					final Activity currentActivity = MainApplication.getCurrentActivity();

					if(currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert())
					{
						currentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String message = viewerException.getUserFacingErrorMessage();

								try
								{
									AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
									if(alertBuilder != null)
									{
										alertBuilder.setMessage(message);

										alertBuilder.setNegativeButton(R.string.ok, null);

										AlertDialog alert = alertBuilder.create();

										// Checked again on the UI thread because the current
										// activity may have changed since the Runnable was posted.
										if(MainApplication.getCurrentActivity() instanceof LibraryActivity)
										{
											alert.show();
										}
									}

								}
								catch(Throwable e) {/* Do nothing */}
							}
						});
					}
				}
				catch(Throwable e) { /* Do nothing */ }
			}
		}
	}

	/**
	 * When Operation accepts the cancel, cancels the active section's operation, then sets
	 * _workPending and notifies every waiter so the loop wakes and its interruption check sees the
	 * cancelled state. Returns false and does nothing else when the cancel is refused.
	 */
	@Override
	public boolean cancel()
	{
		boolean success = false;

		if(super.cancel())
		{
			// Cancel downloads of any actively processing sections
		    for(Section section : _getActiveSections())
		    {
		    	Operation<BaseSectionDownload.Progress> activeOperation = section.getCurrentStateChangingOperation();

		    	if(activeOperation != null)
		    		activeOperation.cancel();
		    }

			// forces a check for failure/interruption
			synchronized(_workLock)
			{
				_workPending = true;
				_workLock.notifyAll();
				success = true;
			}
		}

		return success;
	}

	/**
	 * Passes a suspend accepted by Operation on to the active section's operation; this method
	 * neither wakes the work loop nor persists.
	 */
	@Override
	public boolean suspend()
	{
		boolean success = false;

		if(super.suspend())
		{
			for(Section section : _getActiveSections())
			{
		    	Operation<BaseSectionDownload.Progress> activeOperation = section.getCurrentStateChangingOperation();

		    	if(activeOperation != null)
		    		activeOperation.suspend();
		    }

			success = true;
		}

		return success;
	}

	@Override
	public boolean pause()
	{
		boolean success = false;

        if (_executionException == null)
        {
            //executionException being null indicates a manually paused op and not a network error or lack of wifi or something.
            trackPaused();
        }

		// The tracking call above comes before super.pause, so it is made whether or not the pause
		// is accepted.
		if(super.pause())
		{
            DpsLog.d(DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

			for(Section section : _getActiveSections())
			{
		    	Operation<BaseSectionDownload.Progress> activeOperation = section.getCurrentStateChangingOperation();

		    	if(activeOperation != null)
		    		activeOperation.pause();
		    }

			// Saves the queue and the active section so a later resume can restore them; nothing
			// is saved if the operation never started.
			persistIfStarted();

			success = true;
		}

		return success;
	}

	@Override
	public boolean resume()
	{
	    boolean success = false;

	    // Reset parameter used during preDownload to enable pre-download during resume
	    _preDownloadComplete = false;
	    // Preemptively reset execution exception to enable preDownload during resume
        _executionException = null;

	    // The two resets above happen even when super.resume returns false.
	    if(super.resume())
	    {
	        DpsLog.d(DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
	        // Progress returns to QUOTA_PENDING until preDownload moves it to METADATA and then
	        // preDownloadExtra moves it to DOWNLOADING.
	        updateProgress(getProgress().cloneForUpdate(null, null, null, null, null,
	        		FolioDownloadProgress.State.QUOTA_PENDING));

	        persistIfStarted();

	        // Wake up the work loop
	        doMoreWork();

	        success = true;
	    }

	    return success;
	}

	/**
	 * Returns false for a section not in the folio's map or rejected by shouldDownloadSection.
	 * PriorityBlockingQueue.add always returns true, so a section that is already queued is queued
	 * a second time. The requested total grows by the section's size, so 10000 requested plus a
	 * 2500-byte section gives 12500. The loop is not woken here.
	 */
	public boolean addSection(Section section)
    {
        boolean success = false;
        if (_getFolio().getSections().values().contains(section))
        {
        	if(shouldDownloadSection(section))
        	{
        		synchronized (_getSectionQueue())
        		{
        			success = _getSectionQueue().add(section);
        			updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                    persistIfStarted();
        		}
        	}
        }
    	return success;
    }

    /**
     * Does nothing once the download has been unpersisted. Otherwise it schedules a task on the
     * executor that serializes both section collections and then creates or updates the row under
     * _persistenceLock. Errors are only logged on the executor thread and never reach the caller.
     */
    public void persist() throws SQLException
    {
        if (!_unpersisted.get())
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.d(DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);

                    ArrayList<Collection<Section>> collections =
                            new ArrayList<Collection<Section>>(2);
                    // Order matters: loadSerializedPersistenceData reads index 0 back into the
                    // queue and index 1 into the active sections.
                    collections.add(0, _getSectionQueue());
                    collections.add(1, _getActiveSections());

                    try
                    {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                    }
                    catch (IOException e)
                    {
                            DpsLog.e(DOWNLOAD, e,
                            "There was a problem serializing the Section collections for foliodownload [%s]",
                            BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock)
                    {
                        try
                        {
                            // Rechecked under the lock so a write queued before unpersist cannot
                            // re-create the row after the delete has run.
                            if (!_unpersisted.get())
                                getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException
    {
        // getAndSet lets only the first call schedule the delete, and it turns every later persist
        // into a no-op.
        if(!_unpersisted.getAndSet(true))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(_persistenceLock)
                    {
                        try
                        {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

	public Folio getFolio()
    {
        return _getFolio();
    }

    /**
     * On the first call after a load from the database, queries the full Folio by its local
     * storage id and installs it through setFolio, which also sets the owner. If the query fails,
     * the id-only object is kept and the flag stays set, so the query is not retried. A null
     * result makes doWork throw IllegalStateException.
     */
    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException e)
                {
                    DpsLog.e(DOWNLOAD, "Database exception when getting folio, folioId = %s",
                            _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

	/** Obtains a reference to the internal DAO object used by the business object */
	public abstract Dao<T, String> getInternalDao() throws SQLException;

	/**
	 * Saves the current queue state, then resets the folio under this operation's _key.
	 */
	@Override
	protected void cleanUp()
	{
		try
        {
            persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
	}

	@Override
	protected void triggerCompletion(boolean doNotifications) throws OperationException
	{
		super.triggerCompletion(doNotifications);

		if(getState() == OperationState.CANCELLED)
		{
			trackCancel();
		}

		// Keeps the row only for a non-terminal failure without notifications. For example, state
		// FAILED, doNotifications false and not failure-terminal leaves the row in the database,
		// while any other combination deletes it.
		if(doNotifications || getState() != OperationState.FAILED || isFailureTerminal())
		{
			try
	        {
				unpersist();
	        }
	        catch (SQLException e)
	        {
	            DpsLog.e(DATABASE, e, "Failed to remove [%s] from the Database", this);
	        }
		}
	}

    /**
     * processQueue calls this while holding this object's monitor, for an active section that has
     * no current operation.
     */
    protected abstract void downloadSection(Section section);

    /**
     * Every access goes through loadSerializedPersistenceData, so a restored download sees its
     * saved sections before they are first used.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue()
	{
		loadSerializedPersistenceData();

		return _sectionQueue;
	}

    protected Collection<Section> _getActiveSections()
    {
    	loadSerializedPersistenceData();
    	return _activeSections;
    }

	/**
	 * Runs at most once per instance. The flag is set before decoding, so a failed read leaves the
	 * collections empty or partly filled and is never retried. The stream holds the queue first
	 * and the active sections second, matching persist, and each section is looked up by id
	 * through Section's DAO.
	 */
	private void loadSerializedPersistenceData()
	{
		synchronized(_haveLoadedQueues)
		{
			if(!_haveLoadedQueues.getAndSet(true))
			{
				try
		        {
		        	if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
		        	{
		        		// Flag 0 is Base64.DEFAULT.
		        		byte[] data = Base64.decode(_serializedPersistenceData, 0);

		    			ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(data));

		    			Queryable<Section> queryable = new Queryable<Section>()
		    			{
							@Override
							public Section queryForId(String id) throws SQLException
							{
								return Section.getDao().queryForId(id);
							}
		    			};

		    			_persistenceUtils.readPersistedObjectCollection(stream, _sectionQueue, queryable);
		    			_persistenceUtils.readPersistedObjectCollection(stream, _activeSections, queryable);

		    			stream.close();
		        	}
		        }
		        catch (IOException e)
		        {
		            DpsLog.e(DATABASE, e, "Unable to read persisted data for [%s]", this);
		        }
		        catch (SQLException e)
		        {
		            DpsLog.w(DATABASE, e, "Unable to read persisted data for [%s]", this);
		        }
			}
		}
	}

	/**
	 * Applied both when a section is added and when it is polled, so a section that stops
	 * qualifying while it waits in the queue is skipped.
	 */
	protected abstract boolean shouldDownloadSection(Section section);

	/**
	 * Creates a new WIFI_MODE_FULL lock tagged with the DOWNLOAD category name on every call; it
	 * is skipped without error when there is no app context or no Wi-Fi service.
	 */
	private void acquireWifiLock()
	{
		Context appContext = MainApplication.getAppContext();
		if(appContext != null)
		{
		    WifiManager manager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		    if(manager != null)
		    {
				_wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, DOWNLOAD.name());
				if(!_wifiLock.isHeld())
					_wifiLock.acquire();
		    }
		}
	}

	/**
	 * Does nothing when no lock was created or the lock is no longer held.
	 */
	private void releaseWifiLock()
	{
		if(_wifiLock != null && _wifiLock.isHeld())
		{
			_wifiLock.release();
		}
	}

	/**
	 * Starts the allowance, entitlement, manifest and metadata requests together on the executor,
	 * then awaits them in a fixed order with interruption checks in between. The format and
	 * free-space check is submitted only after the entitlement descriptor has been applied, so it
	 * checks the updated folio. On success the folio is persisted and preDownloadExtra marks
	 * pre-download complete. TargetApi covers the long StatFs calls, which the SDK check reaches
	 * only on API 18 and later.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException,
	        InterruptedException, IOException
	{
	    checkForInterruption(true);

	    FutureTask<Boolean> canDownloadFuture = new FutureTask<Boolean>(new Callable<Boolean>()
	    {
            @Override
            public Boolean call() throws Exception
            {
                return _distributionService.verifyDownloadAllowed();
            }
	    });

	    FutureTask<EntitlementVerificationResponse> entitlementVerificationFuture = new FutureTask<EntitlementVerificationResponse>(
	            new Callable<EntitlementVerificationResponse>()
	        {
                @Override
                public EntitlementVerificationResponse call() throws Exception
                {
                    return _distributionService.verifyEntitlement(_getFolio());
                }

	        });

	    FutureTask<FolioDownloadException> preDownloadExceptionFuture = new FutureTask<FolioDownloadException>(
	            new Callable<FolioDownloadException>()
        {
            @Override
            public FolioDownloadException call() throws Exception
            {
                // A too-old format, like a lack of space, is returned rather than thrown, so
                // preDownload can throw it directly without unwrapping an ExecutionException.
                if(_folio.getFormatVersion().compareTo(MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
                {
                    FolioDownloadException fe = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                            "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion()
                             + ") is smaller than the min version(" + MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                    return fe;
                }

                StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
                StatFs statfs;

                if(location != null && location.canWrite())
                {
                    // Free space is measured on the filesystem that holds the parent directory of
                    // the folio root.
                    statfs = _fileUtils.createStatFs(_getFolio().getRoot().getParent());

                    long available;
                    
                    // As of JELLY_BEAN_MR2, these methods have long versions. But they're not available
                    // in lower versions.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        // Both values are widened to long before multiplying so the product cannot
                        // overflow int; for example, 1000000 blocks of 4096 bytes is 4096000000.
                        available = ((long) statfs.getAvailableBlocks())
                                * ((long) statfs.getBlockSize());
                    }
                    else
                    {
                        available = statfs.getAvailableBlocksLong()
                                * statfs.getBlockSizeLong();
                    }

                    // The comparison uses the whole folio download size, not only the sections
                    // still queued.
                    if(available < _getFolio().getDownloadSize())
                    {
                        FolioDownloadException fe = new FolioDownloadException(
                                ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                "There is not enough space to download " + _getFolio());
                        return fe;
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    FolioDownloadException fe = new FolioDownloadException(
                            ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                            "External storage is not present! Cannot download content.");
                    return fe;
                }
            }

	    });

	    final FutureTask<FolioDescriptor> manifestFuture = getManifestFuture();
	    final FutureTask<FolioDescriptor> metadataFuture = getMetadataFuture();

	    _executor.execute(entitlementVerificationFuture);
	    _executor.execute(canDownloadFuture);
	    _executor.execute(manifestFuture);
	    _executor.execute(metadataFuture);

	    try
        {
            // The allowance is awaited first; a false answer stops the method before any other
            // result is used.
            Boolean canDownload = canDownloadFuture.get();
            if(!canDownload)
            {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                        "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);
            _er = entitlementVerificationFuture.get();
            checkForInterruption(true);
            if(_er == null)
            {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                        "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            }
            else
            {
                // The entitlement descriptor updates the folio before the space and format check
                // reads it.
                _getFolio().updateWith(_key, _er.folioDescriptor);
            }

            _executor.execute(preDownloadExceptionFuture);
            checkForInterruption(true);
            FolioDownloadException e = preDownloadExceptionFuture.get();
            if(e != null)
            {
                throw e;
            }

            checkForInterruption(true);

            // Sums the sizes of the queued sections. If progress already has a requested total,
            // from addSection or a restored run, null is passed and the total stays as it is;
            // otherwise the sum is used, so queued sections of 3000 and 5000 bytes give 8000.
            long totalRequestedBytes = 0;
            Iterator<Section> sections = _getSectionQueue().iterator();
            while(sections.hasNext())
            {
                Section s = sections.next();
                totalRequestedBytes += s.getDownloadSize();
            }

            updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
                    getProgress().getTotalRequestedBytes() > 0 ? null : totalRequestedBytes,
                    null, null, null, State.METADATA));

            trackStartResume();

            // The manifest is awaited only after allowance, entitlement and space have passed and
            // the start has been tracked.
            FolioDescriptor manifestDescriptor = manifestFuture.get();
            checkForInterruption(true);
            if(manifestDescriptor == null)
            {
                ManifestRetrievalFailedException mrfe = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(mrfe);
                throw mrfe;
            }
            else
            {
                _getFolio().updateWith(_key, manifestDescriptor);
            }

            checkForInterruption(true);

            FolioDescriptor metadataDescriptor = metadataFuture.get();
            checkForInterruption(true);
            if(metadataDescriptor == null)
            {
                MetadataRetrievalFailedException mrfe = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(mrfe);
                throw mrfe;
            }
            else
            {
                _getFolio().updateWith(_key, metadataDescriptor);
            }
        }
        catch(ExecutionException e)
        {
            // Only three causes are tracked and rethrown. Any other cause from the futures is
            // logged, and the method then carries on to persist the folio and mark pre-download
            // complete.
            Throwable cause = e.getCause();
            if(cause instanceof IllegalArgumentException)
            {
                trackFailure(cause);
                throw (IllegalArgumentException)cause;
            }
            else if(cause instanceof ManifestRetrievalFailedException)
            {
                trackFailure(cause);
                throw (ManifestRetrievalFailedException)cause;
            }
            else if(cause instanceof MetadataRetrievalFailedException)
            {
                trackFailure(cause);
                throw (MetadataRetrievalFailedException)cause;
            }
            else
            {
                DpsLog.e(DOWNLOAD, e, "Caught unexpected pre-download exception");
            }
        }

	    checkForInterruption(true);
	    // The folio is persisted on the executor and not awaited before pre-download is marked
	    // complete.
	    _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    _getFolio().persist();
                }
                catch (SQLException e)
                {
                    DpsLog.e(DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

	    preDownloadExtra();
	}

	/**
	 * An override must set _preDownloadComplete, either through this method or directly; otherwise
	 * the work loop keeps waiting and never starts any sections.
	 */
	protected void preDownloadExtra()
    {
	    updateProgressState(State.DOWNLOADING);
	    _preDownloadComplete = true;
    }

    /**
     * Builds the task without starting it; preDownload submits it to the executor. Failures reach
     * preDownload as an ExecutionException from get.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException
    {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor call() throws Exception
            {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException
    {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
        {
            @Override
            public FolioDescriptor call() throws Exception
            {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

	/**
	 * Sends the download-complete nonce from the entitlement response. If the server does not
	 * accept it, the download fails before it is marked installed or viewable, and progress stays
	 * at NONCE.
	 */
	protected void postDownload() throws FolioDownloadException
	{
		updateProgressState(State.NONCE);

	    if(!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce))
        {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }

		updateProgressState(State.COMPLETED);

		trackComplete();

		_getFolio().setInstalled(_key, true);
	    _getFolio().setViewable(_key, true);
	}

	/**
	 * Under this object's monitor, first reconnects to the active section: it starts the section
	 * if it has no operation, watches and resumes an inactive operation, and only watches a
	 * running one. Then, while the slot is empty, it polls the queue, skips rejected sections, and
	 * starts or resumes the next one. When the queue runs dry the method returns early and skips
	 * the persist at the end.
	 */
	private void processQueue() throws InterruptedException
	{
		checkForInterruption(true);

		synchronized(this)
		{
            if(!_getActiveSections().isEmpty())
            {
                for(Section section : _getActiveSections())
                {
                	Operation<BaseSectionDownload.Progress> activeOperation = section.getCurrentStateChangingOperation();
                	if(activeOperation == null)
                	{
                        downloadSection(section);
                	}
                	else if(!activeOperation.isActive())
                	{
			            // The handlers are attached before resume so no progress or done signal
			            // from the resumed operation is missed.
			            watchOperation(section);
                    	activeOperation.resume();
                    }
                	else
                	{
                		watchOperation(section);
                	}
                }
            }

            while(_getActiveSections().size() < 1)
            {
                Section section;
                synchronized(_getSectionQueue())
                {
                    section = _getSectionQueue().poll();
                }

                if(section == null)
                    return;

                if (!shouldDownloadSection(section))
                	continue;

                // The section is added to the active slot before its operation starts, so the done
                // handler can find and remove it.
                _getActiveSections().add(section);

                Operation<BaseSectionDownload.Progress> activeOperation = section.getCurrentStateChangingOperation();
                if(activeOperation != null)
                {
			        watchOperation(section);
                	activeOperation.resume();
                }
                else
                {
                    downloadSection(section);
                }
            }

		}

        try
        {
            persist();
        }
        catch(SQLException e)
        {
            DpsLog.e(DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
	}

	/**
	 * Only BaseSectionDownload operations get handlers; an operation of any other type never wakes
	 * the loop through _doneHandler.
	 */
	protected void watchOperation(Section section)
	{
		Operation<BaseSectionDownload.Progress> activeOperation = section.getCurrentStateChangingOperation();
		if(activeOperation instanceof BaseSectionDownload)
		{
			BaseSectionDownload sectionDownload = (BaseSectionDownload)activeOperation;
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
		}
	}

	private void doMoreWork()
	{
		synchronized(_workLock)
		{
			_workPending = true;
			// notify wakes only one waiting thread, whereas cancel uses notifyAll.
			_workLock.notify();
		}
	}

	/**
	 * Copies the total, downloaded, extracted and validated byte counts into the folio progress
	 * and leaves the requested total and the state as they are.
	 */
	private void updateDownloadProgress(DownloadProgress dp)
	{
		synchronized(_progressLock)
		{
            updateProgress(getProgress().cloneForUpdate(dp.getTotalBytes(), null,
            		dp.getBytesDownloaded(), dp.getBytesExtracted(), dp.getBytesValidated(), null));
		}
	}

	protected void updateProgressState(State state)
	{
	    synchronized(_progressLock)
        {
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
	}

	protected void updateRequestedBytesProgress(long requestedBytes)
	{
        synchronized(_progressLock)
        {
            updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
	}

	/**
	 * A FAILED state while the loop is still running is reported as an illegal state. A recorded
	 * section error pauses the download, is tracked as recoverable, and is thrown to end doWork;
	 * resume clears it before the next run.
	 */
	private void checkForFailure() throws Throwable
	{
		if(getState() == OperationState.FAILED)
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");

        synchronized(_exceptionLock)
        {
            if(_executionException != null)
            {
                pause();

                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
	}

	/**
	 * Rebuilds progress for a restored download. Bytes downloaded is the active operation's
	 * current count plus the full size of every installed section: two installed sections of 4000
	 * and 6000 bytes plus 1500 bytes into the active one give 11500. Each active operation's
	 * snapshot is stored so that the next progress signal adds only new bytes.
	 */
	private void resetProgress()
	{
		FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

		long totalBytesDownloaded = 0;

		for(Section section : _getActiveSections())
		{
		    section.associateFolio(_getFolio());

		    if(section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
			{
				@SuppressWarnings("unchecked")
				BaseSectionDownload op = (BaseSectionDownload)section.getCurrentStateChangingOperation();
				BaseSectionDownload.Progress p = op.getProgress();
				totalBytesDownloaded += p.getBytesDownloaded();
				_operationProgress.put(op, p);
			}
		}

		for(Section section : _getFolio().getSections().values())
		{
			if(section.isInstalled())
			{
				totalBytesDownloaded += section.getDownloadSize();
			}
		}

		progress.setBytesDownloaded(totalBytesDownloaded);
		setProgress(progress);
	}

	/**
	 * Does not persist until Operation's _started flag is set, so pause, resume and addSection
	 * before the first run write nothing.
	 */
	protected void persistIfStarted()
    {
        if(_started.get())
        {
            try
            {
                persist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Unless the preference allows metered networks (default false), switching to a metered
     * network records an IOException and then pauses. Because the exception is set first, pause
     * skips trackPaused, and checkForFailure later tracks it as recoverable and ends the run.
     */
    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
	{
        @Override
        public void onDispatch(NetworkInfo data)
        {
        	if(!_preferencesService.getBoolean(R.string.preferences_key_allow_sync_on_metered_network, false))
        	{
        		if(_networkUtils.isNetworkMetered())
        		{
        			_executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
        			pause();
        		}
        	}
        }

	};

    /**
     * Turns each section's cumulative counters into deltas against the last snapshot and adds them
     * to the folio totals. For example, a folio at 50000 bytes downloaded with a snapshot of 2000
     * and a new value of 5000 gets a delta of 3000 and a new total of 53000. The new totals are
     * applied only while this download is ACTIVE, and the synchronized modifier serializes
     * concurrent dispatches.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> data)
        {
            BaseSectionDownload.Progress old = _operationProgress.get(data);

            long oldDownloaded = old == null ? 0 : old.getBytesDownloaded();
            long oldExtracted = old == null ? 0 : old.getBytesExtracted();
            long oldValidated = old == null ? 0 : old.getBytesValidated();

            long deltaDownloaded = data.getProgress().getBytesDownloaded() - oldDownloaded;
            long deltaExtracted = data.getProgress().getBytesExtracted() - oldExtracted;
            long deltaValidated = data.getProgress().getBytesValidated() - oldValidated;

            FolioDownloadProgress updatedProgress = getProgress().cloneForUpdate(null, null,
                    getProgress().getBytesDownloaded() + deltaDownloaded,
                    getProgress().getBytesExtracted() + deltaExtracted,
                    getProgress().getBytesValidated() + deltaValidated, null);

            // A clone is stored so that later changes to the live progress object do not alter the
            // snapshot.
            _operationProgress.put(data, data.getProgress().clone());

            if(OperationState.ACTIVE.equals(getState()))
            {
                updateDownloadProgress(updatedProgress);
            }
        }
    };

    /**
     * Records any section error and detaches both handlers. It frees the active slot when no error
     * is recorded or the section's failure is terminal. A recoverable failure leaves the section
     * in the slot, where processQueue resumes its operation on a later run. Always wakes the loop
     * so it can start the next section or reach checkForFailure.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> data)
        {
            synchronized(_exceptionLock)
            {
                if(data.getThrowable() != null)
                {
                    _executionException = data.getThrowable();
                }
            }

            data.getWorkDoneSignal().remove(_doneHandler);
            data.getProgressSignal().remove(_progressHandler);

            if(data.isFailureTerminal() || _executionException == null)
            {
                _getActiveSections().remove(((BaseSectionDownload)data).getSection());
                _operationProgress.remove(data);

                /* If there was an error, put the section back into the queue. */
                if(_executionException != null)
                {
                    // A section that failed terminally while an error is recorded goes back into
                    // the queue, so a later run retries it.
                    _getSectionQueue().add((Section) data.getOwner());
                }
            }

            onSectionDownloadDone(data);

            doMoreWork();
        }
    };

    /**
     * Tracking hooks for subclasses; trackPausedByAnotherDownload is never called from this class.
     */
    protected abstract void trackRecoverableError(Throwable throwable);
    protected abstract void trackPaused();
    protected abstract void trackComplete();
    protected abstract void trackFailure(Throwable error);
    protected abstract void trackCancel();
    protected abstract void trackPausedByAnotherDownload();
    protected abstract void trackStartResume();
    /**
     * Called after the active slot and the queue have been updated and before the loop is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> data);

    public String getFolioName()
    {
        // Joins the magazine title, product id and issue id with ": " between them.
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }
}
