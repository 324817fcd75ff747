package com.aldero.toolkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.ArticleInstallationDescriptor;
import com.aldero.toolkit.model.vo.DownloadPriority;
import com.aldero.toolkit.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A downloadable part of a folio (an article or another folio part), held by one section. The
 * part's files live in a folder named after its local storage id inside the folio's folder.
 */
public abstract class FolioPart<T> extends ContentImpl<T> {

    /**
     * The part id from the folio manifest, unique within a folio.
     */
    @DatabaseField(columnName = "id")
    protected String _id;

    /**
     * Set once the folio has been looked up, or a full folio was given. The lookup then runs at
     * most once per instance, even when it fails.
     */
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio;

    /**
     * Same rule for the section: at most one database lookup per instance.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /**
     * Null once the part has been orphaned, so the section no longer loads it.
     */
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section;

    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = 0;
    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize = 0;
    @DatabaseField(columnName = "md5")
    protected String _md5;
    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority;

    /**
     * Constructor used by ORMLite
     */
    FolioPart() {
        super();
    }

    /**
     * A new part from the folio manifest. The installation fields of an
     * {@link ArticleInstallationDescriptor} are taken over where given.
     */
    FolioPart(final ArticleDescriptor descriptor, final Folio folio) {
        // The given folio is a full object and a new part has no stored section, so neither getter
        // needs a database lookup later.
        super(NEW_INSTANCE);
        _folio = folio;
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
        _id = descriptor.id;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        // Sizes the manifest leaves out count as 0.
        _downloadSize = descriptor.downloadSize != null ? descriptor.downloadSize : 0;
        _uncompressedSize = descriptor.uncompressedSize != null ? descriptor.uncompressedSize : 0;
        _md5 = descriptor.md5;
        _downloadPriority = descriptor.downloadPriority;
        // Installation fields that are unset keep the values the base constructor gave.
        if (descriptor instanceof ArticleInstallationDescriptor) {
            final ArticleInstallationDescriptor installation = (ArticleInstallationDescriptor) descriptor;
            if (installation.localStorageId != null) {
                _localStorageId = installation.localStorageId;
            }
            if (installation.installedVersion != null) {
                _installedVersion = installation.installedVersion;
            }
            if (installation.isInstalled != null) {
                _isInstalled = installation.isInstalled;
            }
        }
    }

    /**
     * Looks a part up by local storage id, first among the articles, then the other parts.
     */
    public static FolioPart<?> queryForId(final String localStorageId) throws SQLException {
        // Articles and other parts have separate DAOs keyed by local storage id. The result is
        // null when neither holds the id.
        FolioPart<?> result = Article.getDao().queryForId(localStorageId);
        if (result == null) {
            result = OtherFolioPart.getDao().queryForId(localStorageId);
        }
        return result;
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Parts without a priority in the manifest download at medium priority.
     */
    public DownloadPriority getDownloadPriority() {
        _readLock.lock();
        try {
            // A null priority is never stored in place of the manifest's value. It is only mapped
            // to MEDIUM when read.
            return _downloadPriority != null ? _downloadPriority : DownloadPriority.MEDIUM;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMd5() {
        _readLock.lock();
        try {
            return _md5;
        } finally {
            _readLock.unlock();
        }
    }

    public long getUncompressedSize() {
        _readLock.lock();
        try {
            return _uncompressedSize;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    public Folio getFolio() {
        synchronized (_haveLoadedFolio) {
            // A part read by ORMLite holds only the folio's id; the stored folio replaces it once.
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
                try {
                    final Folio folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                    // If the folio row is missing or the query fails, the id-only folio stays. The
                    // flag is already set, so it is not looked up again.
                    if (folio != null) {
                        _folio = folio;
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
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

    public Section getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    final Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                    // If the section row is missing or the query fails, the id-only section stays
                    // for the life of this instance.
                    if (section != null) {
                        _section = section;
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        _readLock.lock();
        try {
            return _section;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Makes this part a part of the section; with addToSection the section's parts map takes it
     * in too.
     */
    public void associateSection(final Section section, final boolean addToSection) {
        synchronized (_haveLoadedSection) {
            // Marking the section as loaded stops a later getSection from replacing the given
            // object with a database copy.
            _haveLoadedSection.set(true);
            _writeLock.lock();
            try {
                // Only a real change marks the part as unsaved.
                if (_section != section) {
                    _section = section;
                    _persisted.set(false);
                }
            } finally {
                _writeLock.unlock();
            }
        }
        // The section's map is updated after this part's monitor and write lock are released.
        if (addToSection && section != null) {
            section.addPart(this);
        }
    }

    /**
     * Makes this part a part of the folio; an article joins the folio's article list.
     */
    public void associateFolio(final Folio folio) {
        synchronized (_haveLoadedFolio) {
            _haveLoadedFolio.set(true);
            _writeLock.lock();
            try {
                if (_folio != folio) {
                    _folio = folio;
                    _persisted.set(false);
                }
            } finally {
                _writeLock.unlock();
            }
        }
        // Only articles join the folio's article list.
        if (folio != null && this instanceof Article) {
            folio.addArticle((Article) this);
        }
    }

    /**
     * Detaches this part from its section and folio lists, for a part that an update replaces or
     * removes. The part keeps its folio reference and files until it is deleted.
     */
    public void orphan() {
        // The getters load the stored section and folio first, so this part is removed from those
        // loaded objects.
        final Section section = getSection();
        if (section != null) {
            section.removePart(this);
        }
        final Folio folio = getFolio();
        if (folio != null && this instanceof Article) {
            folio.removeArticle((Article) this);
        }
        _writeLock.lock();
        try {
            // Only the section is cleared. The folio reference stays, so getRoot can still find
            // the files under the folio's folder.
            _section = null;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Describes this part; with includeInstallation the installation state and local storage id
     * are carried over, without it the descriptor makes a new, uninstalled part.
     */
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(final boolean includeInstallation) {
        final ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
        _readLock.lock();
        try {
            fillDescriptor(descriptor);
            if (includeInstallation) {
                descriptor.isInstalled = _isInstalled;
                descriptor.installedVersion = _installedVersion;
                descriptor.localStorageId = _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
        return descriptor;
    }

    /**
     * Writes the manifest fields of this part into the descriptor; called under the read lock.
     */
    protected void fillDescriptor(final ArticleDescriptor descriptor) {
        descriptor.id = _id;
        descriptor.serverVersion = _currentServerVersion;
        descriptor.downloadSize = _downloadSize;
        descriptor.uncompressedSize = _uncompressedSize;
        descriptor.md5 = _md5;
        descriptor.downloadPriority = _downloadPriority;
        // This reads the field directly, with no database lookup while the read lock is held.
        final Section section = _section;
        descriptor.section = section != null ? section.getName() : null;
    }

    /**
     * Updates the manifest fields of this part; null fields are left as they are.
     *
     * @return true if this part was changed
     */
    public boolean updateWith(final ModificationKey key, final ArticleDescriptor descriptor) {
        // Besides this part's own key, the key of its section or folio is accepted.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        // Calculated values are captured before any field changes, so getCalculatedChanges can
        // compare against them.
        final Queue<Object> oldValues = getCalculatedPropertyValues();
        try {
            // A null id on either side skips this check. A descriptor with a different id is never
            // applied.
            if (descriptor.id != null && _id != null && !_id.equals(descriptor.id)) {
                throw new IllegalArgumentException("A FolioPart cannot be updated with a descriptor that has a different id");
            }
            applyDescriptor(descriptor, changes);
            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            // Listeners run only after the write lock is released, and only when something
            // changed.
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
        return !changes.isEmpty();
    }

    /**
     * Applies the non-null descriptor fields and records a change for each one that differs;
     * called under the write lock.
     */
    protected void applyDescriptor(final ArticleDescriptor descriptor, final List<PropertyChange<T>> changes) {
        // Null fields mean "not given", so a descriptor can never clear a field. Each recorded
        // change holds the old value, then the new one.
        if (descriptor.serverVersion != null && descriptor.serverVersion != _currentServerVersion) {
            changes.add(new PropertyChange<T>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
            _currentServerVersion = descriptor.serverVersion;
        }
        if (descriptor.downloadSize != null && descriptor.downloadSize != _downloadSize) {
            changes.add(new PropertyChange<T>(this, "downloadSize", _downloadSize, descriptor.downloadSize));
            _downloadSize = descriptor.downloadSize;
        }
        if (descriptor.uncompressedSize != null && descriptor.uncompressedSize != _uncompressedSize) {
            changes.add(new PropertyChange<T>(this, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize));
            _uncompressedSize = descriptor.uncompressedSize;
        }
        if (descriptor.md5 != null && !descriptor.md5.equals(_md5)) {
            changes.add(new PropertyChange<T>(this, "md5", _md5, descriptor.md5));
            _md5 = descriptor.md5;
        }
        if (descriptor.downloadPriority != null && descriptor.downloadPriority != _downloadPriority) {
            changes.add(new PropertyChange<T>(this, "downloadPriority", _downloadPriority, descriptor.downloadPriority));
            _downloadPriority = descriptor.downloadPriority;
        }
    }

    /**
     * The part's folder: set explicitly, or the folder named after the local storage id inside
     * the folio's folder. It is kept once the folio has a volume.
     */
    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            if (_root != null) {
                return _root;
            }
        } finally {
            _readLock.unlock();
        }
        final Folio folio = getFolio();
        final File folioRoot = folio != null ? folio.getRoot() : null;
        // Without a folio folder, the base class decides the folder.
        if (folioRoot == null) {
            return super.getRoot();
        }
        // For example, folio folder F and local storage id "a1" give F/a1.
        final File root = _fileUtils.createFile(folioRoot, getLocalStorageId());
        // Without a volume, nothing is cached. The path is worked out again on each call, so it
        // follows the folio's folder.
        if (folio.getVolumeId() != null) {
            _writeLock.lock();
            try {
                _root = root;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
        return root;
    }

    /**
     * Back to not installed, as after an archive; the files are deleted by the folio.
     */
    void resetInstallation() {
        final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        // Captured before the reset for the same reason as in updateWith.
        final Queue<Object> oldValues = getCalculatedPropertyValues();
        try {
            resetInstallationFields(changes);
            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty() && _changedSignal != null) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Called under the write lock.
     */
    protected void resetInstallationFields(final List<PropertyChange<T>> changes) {
        // An installed version of -1 marks "nothing installed".
        if (_isInstalled) {
            changes.add(new PropertyChange<T>(this, "isInstalled", true, false));
            _isInstalled = false;
        }
        if (_installedVersion != -1) {
            changes.add(new PropertyChange<T>(this, "installedVersion", _installedVersion, -1));
            _installedVersion = -1;
        }
        // Folder, volume and temp file are cleared without a change record. They are saved, but
        // not reported to listeners.
        if (_root != null || _volumeId != null || _tempFile != null) {
            _root = null;
            _volumeId = null;
            _tempFile = null;
            _persisted.set(false);
        }
    }

    /**
     * Besides its own key, a part accepts the key of its section (and so of its folio).
     */
    @Override
    public boolean validateKey(final ModificationKey key) {
        // Checks go from the part upwards, so the section and then the folio may be loaded from
        // the database here.
        if (super.validateKey(key)) {
            return true;
        }
        final Section section = getSection();
        if (section != null && section.validateKey(key)) {
            return true;
        }
        final Folio folio = getFolio();
        return folio != null && folio.validateKey(key);
    }
}
