package com.aldero.toolkit.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.persistence.ModelObjectCache;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.persistence.PostConstruct;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.signal.collection.SignalingHashMap;
import com.aldero.toolkit.signal.collection.SignalingMap;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.ModificationKey;
import com.aldero.toolkit.utils.StorageLocation;
import com.aldero.toolkit.utils.StorageUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct { 
	public static final ContentImpl.NewInstanceKey NEW_INSTANCE = new ContentImpl.NewInstanceKey();
	
    @Inject SignalFactory _signalFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

	@Inject BackgroundExecutor _executor;
    
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * Ensures modifications are allowed to this Folio  
     */
    protected ModificationKey modificationKey = new ModificationKey();
    
    /**
     * A lock token to protect the product variables. 
     */
    final protected ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    final protected Lock _readLock = _lock.readLock();
    final protected Lock _writeLock = _lock.writeLock();
    
    /**
     * The Operations currently being executed
     * Key: The Operation's id
     * Value: The Operation currently being executed
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    
    /**
     * The current version of the Folio on the server.
     * -1 means the Folio is not published
     */
    @DatabaseField(columnName = "currentServerVersion") protected int _currentServerVersion = -1;
    
    /**
     * The version of the Folio that has been installed
     * -1 means the Folio is not available, in any form, on the device 
     */
    @DatabaseField(columnName = "installedVersion") protected int _installedVersion = -1;

    /**
     * This is the definitive value regarding whether the Folio is installed
     */
    @DatabaseField(columnName = "isInstalled") protected boolean _isInstalled = false;
    
	@DatabaseField(columnName = "shouldPersist") protected boolean _shouldPersist = true;
	
    /**
     *  Has the current Operation been loaded?
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    
    /**
     * The Operation which is changing the state of the Folio
     */
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true) protected Operation<?> _currentStateChangingOperation = null;

    /**
     * The file to stream into, is temporary until the download has completed
     */
    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE) protected File _tempFile = null;
    
    /**
     * The local storage location
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) protected File _root = null;
    
    /**
     * Is the current state of this content been persisted?
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    
    /**
     * Is the current state of this content been unpersisted?
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    /**
     * The unique ID of this Object, not the same as the server ID
     * This is only used on the Client
     */
    @DatabaseField(columnName = "localStorageId", id = true) protected String _localStorageId;
    
    /**
     * The id of the volume that this content is stored on
     */
    @DatabaseField(columnName = "volumeId") protected String _volumeId;
    
    /**
     * Has the current instance had the postConstruct method invoked?
     */
    private boolean _hasPostConstructed = false;
    
    /**
     * Package level constructor used by ORM Lite
     */
    ContentImpl() {
    	// Objects built by ORMLite were read from the database, so persist() has nothing to write
    	// until a field changes.
    	_persisted.set(true); /* An instantiation by ORMLite, should not be unpersisted */
    }
    
    /**
     * Creation of a new Content (generates a local storage id)
     */
    public ContentImpl(
    		final NewInstanceKey key) {
	   	
     	// A new object gets a random UUID as its primary key; nothing has been stored yet, so the
     	// first persist() creates the row.
     	this._localStorageId = UUID.randomUUID().toString();    	    	
    	// A fresh object has no stored Operation to resolve, so the lazy reload in
    	// _getCurrentStateChangingOperation is skipped.
    	_haveLoadedCurrentStateChangingOperation.set(true);
    	_persisted.set(false);
    }

   	@Override
	public void postConstruct() {
        // Set before the signal is created so shouldPostConstruct reports false on any later call;
        // the change signal is null until this runs.
        _hasPostConstructed = true;
        
        /**
         * Instantiate the changedSignal
         */
        _changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		// Lets the caller run postConstruct at most once per instance.
		return ! _hasPostConstructed;
	}
    
    /**
     * Adds this object to the database cache
     */
    @SuppressWarnings("unchecked")
	protected void addToCache(final Class<T> clazz) {
    	// silentPut assumes the DAO's object cache is a ModelObjectCache; any other cache type
    	// throws ClassCastException.
    	try {
    		((ModelObjectCache) this.getInternalDao().getObjectCache()).silentPut(clazz, this._localStorageId, this.getTyped());
    	} catch (SQLException ex) {
    		DpsLog.e(DpsLogCategory.DATABASE, ex, "The was a problem adding an [%s] to the database cache", this);
    	}
    }
    
    /**
     * Gets the Operations currently being executed against this Folio
     * @return The current Operations, keyed by Operation id
     */
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
    	_readLock.lock();
    	try {
    		// The lock only guards reading the reference; callers get the live map, not a copy.
    		return _currentOperations;
    	} finally {
    		_readLock.unlock();
    	}
    }

	public Operation<?> getCurrentStateChangingOperation() {
    	return _getCurrentStateChangingOperation();
    }
    
    /**
     * Gets the current state changing Operation
     * This method performs any pending actions relating to the operation,
     * allowing subclasses to extend functionality.
     * @return The Operation which is currently changing the state of this Folio, otherwise null
     */
    protected Operation<?> _getCurrentStateChangingOperation() {
    	/**
    	 * Did the deserialize process work properly? Do we need to 'reload' the Operation
    	 */
    	synchronized (_haveLoadedCurrentStateChangingOperation) {
    		// getAndSet makes the reload happen at most once, even if it fails or finds nothing.
    		if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
    			if (_currentStateChangingOperation != null) {
    				/**
    				 * We've been deserialized
    				 * Find the real Operation
    				 */
    				try {
    	    			// A row read by ORMLite holds only the foreign Operation's id, so the full
    	    			// Operation is looked up here. A null result clears the field.
    	    			_currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
    	    			
    	    			if (_currentStateChangingOperation != null) {
    		    			// The reloaded Operation is re-linked to this owner and tracked like a
    		    			// newly registered one.
    		    			_currentStateChangingOperation.setOwner(this);
    	    				_currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);	    				
    	    			}
    				} catch (SQLException ex) {
    					DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to load [%s] from the database", this);
    				}
    			}
    		}
    	}
    	
    	_readLock.lock();
    	try {
    		return _currentStateChangingOperation;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    @Override
	public void registerOperation(final Operation<?> operation) {
		List<PropertyChange<T>> changes = null;
    	
		_writeLock.lock();
		// The calculated values are captured before any change so that getCalculatedChanges can
		// report flips in canDownload, canArchive and canUpdate.
		Queue<Object> oldValues = null;
		try {
			/**
			 * Get the old values
			 */
			oldValues = this.getCalculatedPropertyValues();
			
			if (operation.isStateChanging()) { /* Are we changing the state of the Folio? */
				
				/**
				 * Check if we're over writing an active change state operation
				 */
				final Operation<?> existingStateChangingOperation = this._getCurrentStateChangingOperation();
				// Only a different operation, with a non-null id that differs, is rejected.
				// Registering the same operation again, or one with the same id, is allowed.
				if (existingStateChangingOperation != null
						&& ! existingStateChangingOperation.equals(operation)
						&& existingStateChangingOperation.getId() != null
						&& ! existingStateChangingOperation.getId().equals(operation.getId())) {
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
				}

				if (this._getCurrentStateChangingOperation() != operation) {
	   	    		this._currentStateChangingOperation = operation;
					this._persisted.set(false);
					
					changes = PropertyChange.createList(this, "currentStateChangingOperation", null, this._getCurrentStateChangingOperation());					
				}
				
				// The key is handed over even on a re-register, so the operation can call the
				// key-guarded setters.
				operation.provideKey(this.modificationKey);
				
				/**
				 * A change was made, persist
				 */
				if (changes != null) {
					// Persisting runs on the executor because the write lock is held here.
					this.backgroundPersist();
				}
			}
			
    		this._currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
			

			/**
			 * Calculate and add additional changes
			 */
			if (changes != null) {
				// Calculated changes and the dispatch happen after unlocking, so listeners run
				// without the write lock and may call back into this object.
				changes.addAll(getCalculatedChanges(oldValues));				
				
				/**
				 * Dispatch if we have any changes
				 */
				_changedSignal.dispatch(changes);
			}
		}
    	
    	return;
    }
    
     /**
      * Will run persist in the background
      */
    private void backgroundPersist() {
		final FutureTask<Object> task = new FutureTask<Object>(
    		new Runnable() {
				@Override
				public void run()  {
					try {
						ContentImpl.this.persist();
					} catch (SQLException ex) {
						// Here "this" is the Runnable, not the content, so the log shows the
						// Runnable.
						DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to persist content [%s]", this);
					}
				}
			}, null);
		this._executor.execute(task);
    }
    
	@Override
	public void operationComplete(final Operation<?> operation) {
		List<PropertyChange<T>> changes = null;
    	
		_writeLock.lock();
		Queue<Object> oldValues = null;
		try {
			oldValues = this.getCalculatedPropertyValues();
			
			/**
	    	 * Remove the Operation
	    	 */
    		this._currentOperations.remove(operation.getId());
    		
    		/**
    		 * Also remove the active state changing operation
    		 */
    		if (this._getCurrentStateChangingOperation() == operation) {
    			// The state-changing operation is cleared only when the same instance completes;
    			// other operations are just removed from the map.
    			this._currentStateChangingOperation = null;
    			_persisted.set(false);
    			
    			/**
    			 * Whenever a StateChangingOperation completes, we should create a new modification key 
    			 */
    			this.modificationKey = new ModificationKey();
    			
				changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
    		}
		} finally {
			_writeLock.unlock();
			
			/**
			 * Add any affected values
			 */
			if (changes != null) {
				changes.addAll(getCalculatedChanges(oldValues));				
				
				/**
				 * Dispatch if we have any changes
				 */
				_changedSignal.dispatch(changes);
			}
		}
		
		
		/**
		 * Persist this data, if necessary  
		 */
		try {
			// persist() writes only if a field changed; it runs outside the write lock because
			// persist takes the read lock.
			this.persist();
		} catch (SQLException ex) {
    		DpsLog.e(DpsLogCategory.DATABASE, ex, "Unable to persist content [%s]", this);
		} 
    	return;
	}
    
    public int getCurrentServerVersion() {
    	_readLock.lock();
    	try {
    		return this._currentServerVersion;
    	} finally {
    		_readLock.unlock();
    	}
    }
	
	/**
     * Sets the current server version to -1 which implies it is not published  
     */
	public void markForDeletion(final ModificationKey key) {
    	// Keys are compared by identity, so only the current ModificationKey instance passes.
    	if (! validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    	}
    	
    	int oldValue = -1;
    	_writeLock.lock();
    	Queue<Object> oldValues = null;
    	try {
    		oldValue = this._currentServerVersion;
    		
    		oldValues = getCalculatedPropertyValues();

    		this._currentServerVersion = -1;
        } finally {
			_writeLock.unlock();
			// A change is dispatched even if the version was already -1, for example -1 to -1.
			List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", oldValue, this._currentServerVersion);
			
			/**
			 * Safely add changes to calculated properties
			 */
			changes.addAll(this.getCalculatedChanges(oldValues));
		
			/**
			 * Dispatch the changes
			 */
			_changedSignal.dispatch(changes);
        }
    }
    
	public int getInstalledVersion() {
    	_readLock.lock();
    	try {
    		return this._installedVersion;
    	} finally {
    		_readLock.unlock();
    	}
    }
 
	public boolean isInstalled() {
    	_readLock.lock();
    	try {
    		return this._isInstalled;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
	public boolean shouldPersist() {
    	_readLock.lock();
    	try {
    		return this._shouldPersist;
    	} finally {
    		_readLock.unlock();
    	}
	}
	
	public boolean canDownload() {
    	if (! this.isNewStateChangingOperationAllowed()) {
    		return false;
    	}
    	
    	_readLock.lock();
    	try {
        	/**
        	 * If the Folio isn't installed and its installed version is still -1 (i.e. never installed)
        	 */
    		if (! this._isInstalled
	    			&& this._installedVersion == -1) {
    			return true;
    		}
    		
    		return false;
    	} finally {
    		_readLock.unlock();
    	}    	
    }
	
     /**
      * Checks if this item can be archived
      * An item can be archived if:
      *  1) It's installed
      * 
      * @return True if this Folio can be archived, False if this Folio cannot be archived
      */
	public boolean canArchive() {
    	if (! this.isNewStateChangingOperationAllowed()) {
    		return false;
    	}
    	
    	_readLock.lock();
    	try {
    		/**
    		 * You cannot archive items that are not installed
    		 */
    		if (this._isInstalled) {
    			return true;
    		}
    		
    		return false;
    	} finally {
    		_readLock.unlock();
    	}
    }
	
	public boolean canUpdate() {
    	if (! this.isNewStateChangingOperationAllowed()) {
    		return false;
    	}
    	
    	
    	_readLock.lock();
    	try {
        	/**
        	 * If the Folio is installed and the current installed version isn't equal to the current server version (i.e. the server has a new version)
        	 */
    		if (this._installedVersion > -1
	    			&& this._currentServerVersion != -1
	    			&& this._installedVersion != this._currentServerVersion) {
    			return true;
    		}
    		
    		return false;
    	} finally {
    		_readLock.unlock();
    	}    	
    }


	public void setInstalledVersion(final ModificationKey key, final int version) {
    	if (! validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    	}
    	
    	final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
    	_writeLock.lock();
    	try {
    		if (this._installedVersion != version) {
        		final Queue<Object> oldValues = getCalculatedPropertyValues();
    			changes.add(new PropertyChange<T>(this, "installedVersion", this._installedVersion, version));
    			this._installedVersion = version;
    			_persisted.set(false);

    			changes.addAll(getCalculatedChanges(oldValues));
    		}
    	} finally {
			_writeLock.unlock();
			/**
			 * Dispatch if we actually have changes
			 */
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
    	}
    	
    	return;
    }
    
	public void setInstalled(final ModificationKey key, final boolean isInstalled) {
    	if (! validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    	}
    	
    	// Here the old values and the check are read before the write lock is taken, unlike
    	// setInstalledVersion.
    	if (this._isInstalled != isInstalled) {
        	final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        	final Queue<Object> oldValues = getCalculatedPropertyValues();            	

        	changes.add(new PropertyChange<T>(this, "isInstalled", this._isInstalled, isInstalled));

    		_writeLock.lock();
    		try {
        		this._isInstalled = isInstalled;
        		_persisted.set(false);
    		} finally {
    			_writeLock.unlock();

    			changes.addAll(getCalculatedChanges(oldValues));
    			

    			/**
    			 * Dispatch if we actually have changes
    			 */
    			if (changes.size() > 0) {
    				_changedSignal.dispatch(changes);
    			}
    		}
    	}    	
    }
    
	public void setShouldPersist(final ModificationKey key, final boolean shouldPersist) {
    	if (! validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    	}
    	
    	// Only the persisted flag changes; no change signal is dispatched for shouldPersist.
    	if (this._shouldPersist != shouldPersist) {  
    		_writeLock.lock();
    		try {
        		this._shouldPersist = shouldPersist;
        		_persisted.set(false);
    		} finally {
    			_writeLock.unlock();    		
    		}
    	}    	
	}
    
    /**
     * Gets the tempFile, if it doesn't exist then create it
     * This is the file that we're downloading to before we move the files into their proper locations
     * @throws IOException 
     */
	public File getTempFile(final ModificationKey key) throws IOException {
    	_writeLock.lock();
    	try {
	    	// The key check is done inside the write lock, so a concurrent key swap cannot slip in
	    	// between the check and the file creation.
	    	if (! validateKey(key)) {
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
	    	}
	    	
	    	// The temp file is recreated if it was deleted, for example when the cache directory
	    	// is cleared. The new path marks the object for persisting.
	    	if ((this._tempFile == null)
	    			|| (! this._tempFile.exists())) {
	    		File dir = MainApplication.getAppContext().getCacheDir();
	    		
	    		// The file prefix is the UUID, which is longer than the three characters
	    		// createTempFile requires.
	    		this._tempFile = File.createTempFile(this._localStorageId, "temp_folio", dir);
				_persisted.set(false);
	    	}
	    	
	    	return this._tempFile;
    	} finally {
			_writeLock.unlock();
    	}
    }
    
     /**
      * Gets the location where this Folio is stored locally
      * If no volume has been set, the location on the currently selected volume is returned without being stored
      * @return The root location of the Folio, or null if the storage location is unavailable
      */
	public File getRoot() {
    	_writeLock.lock();
    	try {
            if (this._root == null) {
            	// With no volume set, the path on the selected volume is returned but not stored,
            	// so a later volume choice can still change it.
            	if (this._volumeId == null) {
                	final StorageLocation location = this._storageUtils.getLocation(this._storageUtils.getSelectedLocationVolumeId());
                	if (location != null) {
                		File file = location.getFile();
                		if (file != null) {
	                		return this._fileUtils.createFile(file, getLocalStorageId());
                		}
                	}                
            	} else {
	        		final StorageLocation location = this._storageUtils.getLocation(this._volumeId);
	        		if (location != null) {
	        			File file = location.getFile();
	        			if (file != null) {
	        				// A path built on the chosen volume is cached and persisted; if the
	        				// location is unavailable, null is returned and the next call tries
	        				// again.
	        				this._root = this._fileUtils.createFile(file, getLocalStorageId());
            				this._persisted.set(false);
	        			}
	        		}
            	}
        	}
    	} finally {
			_writeLock.unlock();
    	}
    	
    	return this._root;
    }

    @Override
	public String getLocalStorageId() {
    	_readLock.lock();
    	try {
    		return this._localStorageId;
    	} finally {
    		_readLock.unlock();
    	} 
    }
    
    /**
     * Updates the volume Id
     */
    public void setVolumeId(final ModificationKey key, final String volumeId) {
    	if (! validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    	}
    	
    	_writeLock.lock();
    	try {
    		// Objects.equal handles null on both sides, so clearing the volume id to null counts
    		// as a change only when it was set.
    		if (! Objects.equal(volumeId, this._volumeId)) {
    			this._volumeId = volumeId;
    			this._persisted.set(false);
    		}
    	} finally {
    		_writeLock.unlock();
    	}
    }
    
	public String getVolumeId() {
    	_readLock.lock();
    	try {
    		return this._volumeId;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

    /**
     * Provides a boolean with regards to whether a State Changing Operation can be performed on this Folio
     * If there is already a State Changing Operation  being preformed, then this returns false
     * @return Whether a StateChangingOperation may be performed against this Folio
     */
	public boolean isNewStateChangingOperationAllowed() {
		return this._getCurrentStateChangingOperation() == null;
	}
    
    /**
     * Gets a queue of the current values of calculated properties
     * If we create a calculated property, simply add its current value to this queue
     * 
     * This method is created to manage calculation of certain values before and after changes 
     * 
     * @return The queue of values
     */
    protected Queue<Object> getCalculatedPropertyValues() {
    	final Queue<Object> result = new LinkedList<Object>();

    	// The order here must match the removal order in getCalculatedChanges. Any new calculated
    	// property must be added in both places, in the same position.
    	result.add(this.canDownload());
    	result.add(this.canArchive());
    	result.add(this.canUpdate());
    	
    	return result;
    }
    
    /**
     * Gets the changes of calculated properties, compared to the provided old values
     * @return The list of changes
     */
    protected List<PropertyChange<T>> getCalculatedChanges(final Queue<Object> oldValues) {
        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        
        /**
         * Can Download
         */
        if (oldValues.peek() == null) {
        	throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldValue = oldValues.remove();
        // Unboxing compares the values, so a Boolean compared with boolean is a value check, not
        // an identity check.
        if (((Boolean)oldValue) != this.canDownload()) {
        	changes.add(new PropertyChange<T>(this, "canDownload", oldValue, this.canDownload()));
        }
        
    	/**
    	 * canArchive
    	 */
        if (oldValues.peek() == null) {
        	throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        oldValue = oldValues.remove();
        if (((Boolean)oldValue) != this.canArchive()) {
        	changes.add(new PropertyChange<T>(this, "canArchive", oldValue, this.canArchive()));
        }
        
         /**
         *  canUpdate
         */
        if (oldValues.peek() == null) {
        	throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        oldValue = oldValues.remove();
        if (((Boolean)oldValue) != this.canUpdate()) {
        	changes.add(new PropertyChange<T>(this, "canUpdate", oldValue, this.canUpdate()));
        }
        
        return changes;

    }
 
    /**
     * Gets the value of a Boolean safely
     * 
     * @return False if value is null, or "value"
     */
    protected boolean safeAssign(final Boolean value) {
    	return (value != null) ? value : false;
    }
    
    /**
     * Gets the Integer
     *
     * @return The -1 value if version is null, or "version"
     */
    protected int safeAssign(final Integer version) {
    	return (version != null) ? version : -1;
    }
    
    /**
     * Gets the Long
     *
     * @return The -1 value if version is null, or "version"
     */
    protected long safeAssign(final Long version) {
    	return (version != null) ? version : -1;
    }
    
	public boolean validateKey(final ModificationKey key) {
    	_readLock.lock();
    	try {
    		return key == this.modificationKey;            		
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    @SuppressWarnings("unchecked") 
	private T getTyped() {
    	return (T) this;
    }
    
	public void persist() throws SQLException {
		_readLock.lock();
    	try {
       		// getAndSet marks the object persisted before writing, so concurrent calls write only
       		// once. If the write throws, the change is not retried.
       		if (! this._persisted.getAndSet(true)) {
        		// Once unpersisted, the row is never recreated, even if fields change later.
        		if (! _unpersisted.get()) {
       				this.getInternalDao().createOrUpdate(this.getTyped());            			
        		}
       		}
		} finally {
			_readLock.unlock();
		}
    }
    
	public void unpersist() throws SQLException {
    	_writeLock.lock();
    	try {
    		// Deletes at most once per instance; setting _persisted stops any later persist from
    		// writing.
    		if (! _unpersisted.getAndSet(true)) {
    			this.getInternalDao().delete(this.getTyped());
    			this._persisted.set(true);
    		}
    	} finally {
    		_writeLock.unlock();
    	}
    }

    protected abstract Dao<T, String> getInternalDao() throws SQLException;
    
    /**
     * Token type that makes callers choose the constructor which generates a new id.
     */
    protected static class NewInstanceKey {}
}
