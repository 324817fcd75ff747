/*
 * Models one named section of a folio, unique per name and folio, and keeps a map of the articles
 * and other parts filed under it. The parts map and the owning folio load lazily from the database
 * on first access, each guarded by its own AtomicBoolean monitor. Other state is read and written
 * under the read and write locks inherited from ContentImpl. Server descriptors update the version
 * through updateWith, which sends changes on the changed signal after unlocking. persist writes
 * the section and then each part, and compareTo orders sections by lowest article index.
 */
package com.aldero.toolkit.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.BaseSectionDownload;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.model.vo.SectionDescriptor;
import com.aldero.toolkit.model.vo.SectionInstallationDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.signal.collection.SignalingHashMap;
import com.aldero.toolkit.signal.collection.SignalingMap;
import com.aldero.toolkit.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents a section in a folio and holds the parts (articles and other
 * folio parts) that exist within the section.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {
    
    /**
     * Set by the static injection; getDao needs it before its first call.
     */
    @Inject 
    static PersistenceManager _persistenceManager;
    
    static Dao<Section,String> _dao = null;
    /**
     * Creates the DAO on the first call and reuses it afterwards.
     */
    public static Dao<Section,String> getDao() throws SQLException{
    	if (null == _dao) {
    		_dao = _persistenceManager.createDao(Section.class);
    	}
    	return _dao;
    }
     
    /**
     * False for rows loaded from the database until _getPartsMap runs its queries; the descriptor
     * constructor sets it true because a new section has no stored parts.
     */
    private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    private final SignalingHashMap<String,FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
    /**
     * Smallest Article index among the parts, with -1 meaning no article has been seen; compareTo
     * orders sections by it.
     */
    private int _lowestArticleIndex = -1;
    /**
     * Together with folioId this forms a unique combination, so a name can repeat only across
     * different folios.
     */
    @DatabaseField(columnName = "name", uniqueCombo = true)
    private String _name = null;
    @DatabaseField(columnName = "landscapePreview")
    private String _landscapePreview = null;
    @DatabaseField(columnName = "portraitPreview")
    private String _portraitPreview = null;
    /**
     * Guards the one-time reload of _folio in _getFolio.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    @DatabaseField(foreign = true, columnName = "folioId", uniqueCombo = true)
    private Folio _folio = null;
    
    // Constructors for ORM-Lite
    Section() {
        super();
    }

    /**
     * Both load flags start true, so a section built from a descriptor never queries for parts or
     * reloads its folio.
     */
    Section(SectionDescriptor sectionDescriptor, Folio folio) {
        super(NEW_INSTANCE);
        _folio = folio;
        _name = sectionDescriptor.name;
        _currentServerVersion = sectionDescriptor.serverVersion;
        _haveLoadedParts.set(true);
        _haveLoadedFolio.set(true);
    }
    
    @Override
    public void postConstruct() {
    	addToCache(Section.class);
    	super.postConstruct();
    }
    
    /**
     * Replaces any part with the same id; calling _getPartsMap first means stored parts are loaded
     * before the new one is added.
     */
    void addPart(FolioPart<?> part) {
    	_writeLock.lock();
    	try {
    		_getPartsMap().put(part.getId(), part);
    		if (part instanceof Article) {
    			int articleIndex = ((Article)part).getIndex();
    			// For example, with a current lowest of 4, adding article 2 sets it to 2, while
    			// adding article 7 leaves 4.
    			if (_lowestArticleIndex == -1 || articleIndex < _lowestArticleIndex) {
    				_lowestArticleIndex = articleIndex;
    			}
    		}
    	} finally {
    		_writeLock.unlock();
    	}
    }
    
    /**
     * Returns true only when a part with that id was in the map; the lowest article index is not
     * recomputed.
     */
    boolean removePart(FolioPart<?> part) {
    	_writeLock.lock();
    	try {
    		FolioPart<?> removedPart = _getPartsMap().remove(part.getId());
    		return removedPart != null;
    	} finally {
    		_writeLock.unlock();
    	}
    }
    
    /**
     * Updates this Section with the data in the given descriptor.
     * 
     * @param modificationKey Key to allow modification of this object
     * @param descriptor A descriptor representing the Section
     * @return true if this Section was changed
     */
    public boolean updateWith(ModificationKey modificationKey, SectionDescriptor descriptor) {
        boolean hasUpdatedPartsOnThisSectionDown = false;
        
        if (!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        _writeLock.lock();
        
        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        
        // Calculated property values are captured before any field changes so getCalculatedChanges
        // can compare against them afterwards.
        Queue<Object> calcedValues = getCalculatedPropertyValues();
        try {
            // A descriptor with a different name is rejected while the lock is held; the finally
            // block still releases it.
            if (!_name.equals(descriptor.name)){
                throw new IllegalArgumentException("A Section cannot be updated with an " +
                		"SectionDescriptor that has a different name");
            }
            
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
                changes.add(new PropertyChange<Section>(this,"currentServerVersion",
                        _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }
            
            // Nothing changed, so the finally block unlocks without dispatching and false is
            // returned.
            if (changes.isEmpty()) { // Quick return
                return hasUpdatedPartsOnThisSectionDown;
            }
            
        	// Marking the section unpersisted lets a later persist write the new server version.
        	_persisted.set(false);
        	hasUpdatedPartsOnThisSectionDown = true;
        	changes.addAll(getCalculatedChanges(calcedValues));
        } finally {
            // The signal is dispatched only after unlocking, so listeners do not run under this
            // section's write lock.
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
        return hasUpdatedPartsOnThisSectionDown;
    }
    
    /**
     * Applies name and server version through updateWith, then copies installed version, storage
     * id and installed flag when they are non-null and differ, marking the section unpersisted for
     * each. Only the updateWith step dispatches a change signal; the result is true if either step
     * changed something.
     */
    public boolean updateInstallationWith(ModificationKey modificationKey, SectionInstallationDescriptor installationDescriptor) {
        if (!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        if (installationDescriptor == null){
            throw new IllegalArgumentException("Input parameter can not be null");
        }
        // updateWith checks the key again and takes and releases the write lock on its own; the
        // installation fields below are set under a separate lock hold.
        boolean hasChanged = updateWith(modificationKey, installationDescriptor);
        _writeLock.lock();
        try {
            if (installationDescriptor.installedVersion != null && _installedVersion != installationDescriptor.installedVersion){
            	_installedVersion = installationDescriptor.installedVersion;
            	_persisted.set(false);
            	hasChanged = true;
            }
            
            if (installationDescriptor.localStorageId != null && _localStorageId != installationDescriptor.localStorageId) {
                _localStorageId = installationDescriptor.localStorageId;
            	_persisted.set(false);
            	hasChanged = true;
            }
            
            if (installationDescriptor.isInstalled != null && _isInstalled != installationDescriptor.isInstalled) {
            	_isInstalled = installationDescriptor.isInstalled;
            	_persisted.set(false);
            	hasChanged = true;
            }
            
        } finally {
            _writeLock.unlock();
        }
        return hasChanged;
    }

    /**
     * Snapshots name, versions, installed flag and storage id under the read lock; a section
     * without a name is refused with an exception.
     */
    public SectionInstallationDescriptor createSectionInstallationDescriptor() {
        SectionInstallationDescriptor sectionInstallationDescriptor;
        _readLock.lock();
        try {
            if (_name == null) {
                throw new IllegalArgumentException("Invalid section becasue it's name is null");
            }
            sectionInstallationDescriptor = new SectionInstallationDescriptor();
            sectionInstallationDescriptor.name = _name;
            sectionInstallationDescriptor.serverVersion = _currentServerVersion;
            sectionInstallationDescriptor.installedVersion = _installedVersion;
            sectionInstallationDescriptor.isInstalled = _isInstalled;
            sectionInstallationDescriptor.localStorageId = _localStorageId;
        } finally {
            _readLock.unlock();
        }
        return sectionInstallationDescriptor;
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalingMap<String, FolioPart<?>> getPartsMap() {
    	return _getPartsMap();
    }
    
    /**
     * Loads stored parts only on the first call: getAndSet inside the monitor lets one caller run
     * the queries while others wait, and because the flag is set before querying, a failed query
     * is not repeated.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        synchronized(_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    // Articles and other parts are both matched by this section and its folio; the
                    // folio comes from _getFolio, which may load it first.
                    List<Article> articles = Article.getDao().queryBuilder().where()
                            .eq("section", this).and().eq("folioId", _getFolio()).query();
                    for (Article article : articles) {
                        _partsMap.put(article.getId(), article);
                        if (_lowestArticleIndex == -1 || article.getIndex() < _lowestArticleIndex) {
                            _lowestArticleIndex = article.getIndex();
                        }
                    }
                    List<OtherFolioPart> otherParts = OtherFolioPart.getDao().queryBuilder().where()
                            .eq("section", this).and().eq("folioId", _getFolio()).query();
                    for (OtherFolioPart part : otherParts) {
                        _partsMap.put(part.getId(), part);
                    }
                    
                } catch (SQLException e) {
                    // On a database error the failure is logged and the map keeps whatever was
                    // added before it.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
    	_readLock.lock();
    	try {
    		// The live map itself is returned, so callers see later additions and removals.
    		return _partsMap;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    /**
     * Sums each part's download size; with no parts the result is 0, and parts of 100 and 250 give
     * 350.
     */
    @Override
    public long getDownloadSize() {
        long downloadSize = 0;
        Collection<FolioPart<?>> parts = _getPartsMap().values();
    	_readLock.lock();
        try {
            for (FolioPart<?> part :parts) {
            	downloadSize += part.getDownloadSize();
            }
        } finally {
            _readLock.unlock();
        }
        return downloadSize;
    }

    
    public Folio getFolio() {
        return _getFolio();
    }
    
    // Loads the folio from the database on first access
    protected Folio _getFolio() {
        // Reloads _folio by its local storage id once; on failure the error is logged, the
        // existing reference stays, and the flag remains set so no retry happens.
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) { 
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId() );
                }
            }
        }
        _readLock.lock();
        try {
            return _folio;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Assigns directly, without the lock and without changing _haveLoadedFolio.
     */
    public void associateFolio(Folio folio) {
        _folio = folio;
    }
    
    @Override
	public boolean canUpdate() {
    	_readLock.lock();
		try {
		    // True as soon as one part can update, and only when a new state-changing operation is
		    // allowed for the section itself.
		    if (isNewStateChangingOperationAllowed()) {
		        for (FolioPart<?> part : _getPartsMap().values()) {
		            if (part.canUpdate()) {
		                return true;
		            }
		        }
			}
			return false;
		} finally {
			_readLock.unlock();
		}
	}
    
    /**
     * Compare Sections by lowest article index.  Section without any articles are
     * considered greater than sections with articles.
     */
    @Override
    public int compareTo(Section other) {
        // For example, lowest indexes 2 and 5 give -1, 5 and 2 give 1, 2 and none give -1, and
        // none on both sides give 0. The indexes are read without the lock.
        if (_lowestArticleIndex > -1 && other._lowestArticleIndex > -1) { // Both have lowest index
            if (_lowestArticleIndex < other._lowestArticleIndex) {
                return -1;
            } else if (_lowestArticleIndex > other._lowestArticleIndex) {
                return 1;
            } else { // Both have same lowest index
                return 0;
            }
        } else if (_lowestArticleIndex > -1 && other._lowestArticleIndex == -1) { // We have index, other does not
            return -1;
        } else if (_lowestArticleIndex == -1 && other._lowestArticleIndex > -1) { // We do not have index, other does
            return 1;
        } else { // Both do not have index
            return 0;
        }
    }
    
    /**
     * Only section downloads and updates change a section's state.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Operation<BaseSectionDownload.Progress> getCurrentStateChangingOperation() {
        // Narrows the inherited operation to section download progress; the cast is unchecked.
        return (Operation<BaseSectionDownload.Progress>) super.getCurrentStateChangingOperation();
    }

    @Override
    public boolean validateKey(ModificationKey modificationKey) {
    	// Accepts either this section's own key or its folio's key; checking the folio may load it
    	// first.
    	_readLock.lock();
    	try {
    		if (super.validateKey(modificationKey)) {
    			return true;
    		}
    		if (_getFolio().validateKey(modificationKey)) {
    			return true;
    		}
    		return false;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
	@SuppressWarnings("unchecked")
	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void persist() throws SQLException {
	    ArrayList <FolioPart>parts;
	    
	    // Writes this section and copies the part list under the read lock, then persists each
	    // part after unlocking, so part writes happen outside this section's lock.
	    _readLock.lock();
		try {
			super.persist();
			parts = new ArrayList<FolioPart>(_getPartsMap().size());
			parts.addAll(_getPartsMap().values());
		} finally {
			_readLock.unlock();
		}
		for (FolioPart part : parts) {
			part.persist();
		}
	}
	
	@Override
	public String toString() {
		// Goes through getName, so the name is read under the read lock.
		return "[Section "+getName()+"]";
	}
}
