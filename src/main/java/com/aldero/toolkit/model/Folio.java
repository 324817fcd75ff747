/*
 * Holds one issue as an ORM-Lite row. updateWith fills its fields from descriptors: it copies
 * non-null fields under the write lock, applies the manifest's sections and parts after releasing
 * it, and then dispatches one list of changes. Sections and articles are loaded from the database
 * on first access, except for a folio built from a descriptor, whose empty collections already
 * count as loaded. The public mutators updateWith, setViewable, setDownloadEntitlementType and
 * reset require a ModificationKey that the folio or the library accepts. persist and unpersist
 * carry on to the sections and their parts.
 */
package com.aldero.toolkit.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.BaseFolioDownload;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.model.vo.SectionDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.signal.collection.SignalingArrayList;
import com.aldero.toolkit.signal.collection.SignalingHashMap;
import com.aldero.toolkit.signal.collection.SignalingMap;
import com.aldero.toolkit.utils.ModificationKey;
import com.aldero.toolkit.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * An issue (folio) of the library: its store and entitlement data from the distribution server,
 * its sections and parts from the folio manifest, and its installation and reading state.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {

    /**
     * Static so that getDao can build the DAO without an instance; filled by static injection.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * One DAO shared by all folios, built on the first getDao call.
     */
    static Dao<Folio, String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses it afterwards; _persistenceManager must be
     * injected before then.
     */
    public static Dao<Folio, String> getDao() throws SQLException {
        if (null == _dao) {
            _dao = _persistenceManager.createDao(Folio.class);
        }
        return _dao;
    }

    /**
     * Orders articles by index; for a right-bound folio the order is reversed, so the list runs in
     * the direction the pages are laid out.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article> {
        /**
         * Read once at construction, so a comparator built before the binding changes keeps the
         * old direction.
         */
        private final boolean _isRightBinding;

        public ArticleComparatorByIndex(final boolean isRightBinding) {
            _isRightBinding = isRightBinding;
        }

        @Override
        public int compare(final Article lhs, final Article rhs) {
            // Integer.compare cannot overflow the way subtraction could. For example, indices 0, 1
            // and 2 sort as 0, 1, 2 for left binding and as 2, 1, 0 for right binding.
            final int result = Integer.compare(lhs.getIndex(), rhs.getIndex());
            return _isRightBinding ? -result : result;
        }
    }

    /**
     * Operations of the library (update, sign out, folio info) change folios with the library's
     * key.
     */
    @Inject
    LibraryModel _libraryModel;

    /**
     * Builds sections and parts from the folio manifest.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Set by the descriptor constructor. updateWith rejects a descriptor whose non-null id differs
     * from this one.
     */
    @DatabaseField(columnName = "id")
    private String _id;
    @DatabaseField(columnName = "productId")
    private String _productId;
    @DatabaseField(columnName = "issueId")
    private String _issueId;
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle;
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription;
    @DatabaseField(columnName = "date")
    private Date _date;
    @DatabaseField(columnName = "filter")
    private String _filter;
    /**
     * A non-empty value makes isStage return true.
     */
    @DatabaseField(columnName = "subpath")
    private String _subpath;
    @DatabaseField(columnName = "price")
    private String _price;
    /**
     * Kept as the string received; no arithmetic is done on it here.
     */
    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros;
    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode;
    /**
     * Decides canDownload and canPurchase together with entitlementType.
     */
    @DatabaseField(columnName = "isFree")
    private boolean _isFree = false;
    /**
     * Any non-empty value counts as entitled.
     */
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType;
    /**
     * Changed only through setDownloadEntitlementType; applyDescriptor does not touch it.
     */
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType;
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "orientation")
    private SupportedOrientations _orientation;
    /**
     * Reverses the article order that ArticleComparatorByIndex produces.
     */
    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding = false;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    /**
     * Starts at -1 until a descriptor supplies a preview version.
     */
    @DatabaseField(columnName = "landscapePreviewVersion")
    private int _landscapePreviewVersion = -1;
    @DatabaseField(columnName = "portraitPreviewVersion")
    private int _portraitPreviewVersion = -1;
    @DatabaseField(columnName = "distributionState")
    private DistributionState _distributionState;
    /**
     * -1 while the server has not told the size.
     */
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize = -1;
    /**
     * Viewable as soon as the articles needed to start reading are installed, before the whole
     * folio is. The column is the one UpgradeHelper adds in database version 3.
     */
    @DatabaseField(columnName = "isInstantViewable")
    private boolean _isViewable = false;
    /**
     * The reading position within the folio. reset sets it back to BEGINNING, and
     * getScrollPosition reports a null value read back as BEGINNING.
     */
    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Sections keyed by name, loaded from the database on first access.
     */
    private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
    /**
     * Writes in addSection and the snapshot in persist lock on the map itself.
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();

    /**
     * The articles of all sections, kept in {@link ArticleComparatorByIndex} order.
     */
    private final AtomicBoolean _haveLoadedArticles = new AtomicBoolean(false);
    /**
     * addArticle, removeArticle and sortArticles lock on the list itself; getArticles fills it
     * once.
     */
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

    /**
     * Kept in memory only, with no database column.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * Created in postConstruct, so it is null before that.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    // Constructor for ORM-Lite
    Folio() {
        // Leaves both loaded flags false, so sections and articles are queried from the database
        // on first access.
        super();
    }

    /**
     * A folio new to the library; its sections and parts come with the manifest, through
     * {@link #updateWith(ModificationKey, FolioDescriptor)}.
     */
    Folio(final FolioDescriptor descriptor, final FolioFactory folioFactory) {
        super(NEW_INSTANCE);
        _folioFactory = folioFactory;
        // A new folio has nothing stored yet, so its empty collections count as loaded and no
        // query runs.
        _haveLoadedSections.set(true);
        _haveLoadedArticles.set(true);
        _id = descriptor.id;
        // The changes go to a list that is thrown away, so nothing is dispatched for a folio still
        // being built.
        applyDescriptor(descriptor, new ArrayList<PropertyChange<Folio>>());
    }

    @Override
    public void postConstruct() {
        // Registers the instance in the cache before the base class does its own post-construction
        // work; _signalFactory must be set before the scroll signal is created.
        addToCache(Folio.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    // --------------------------------------------------------------------------------------------
    // Updates

    /**
     * Updates this folio with a descriptor from the distribution server, the store, the
     * entitlement service or the folio manifest. Null fields are left as they are. Sections and
     * parts of a manifest are created or updated; parts the manifest no longer has get server
     * version -1, for the next update to remove.
     *
     * @return true if anything was changed
     */
    public boolean updateWith(final ModificationKey key, final FolioDescriptor descriptor) {
        // The key is checked before any lock is taken, so a rejected key throws before anything
        // changes.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        // Captures calculated values such as canPurchase before the update, so
        // getCalculatedChanges can compare them after both the fields and the parts have changed.
        final Queue<Object> oldValues = getCalculatedPropertyValues();
        try {
            // A null descriptor id is accepted and leaves _id alone; only a different non-null id
            // is rejected.
            if (descriptor.id != null && !descriptor.id.equals(_id)) {
                throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");
            }
            applyDescriptor(descriptor, changes);
            if (!changes.isEmpty()) {
                // Only marks the folio unsaved; it is written later by persist.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        final List<Section> newSections = new ArrayList<Section>();
        // Runs after the write lock is released.
        final boolean partsChanged = updateSectionsAndParts(key, descriptor, newSections);

        if (!changes.isEmpty() || partsChanged) {
            // Calculated properties are compared only when fields or parts changed. For example, a
            // new entitlementType on a paid folio that is not installed turns canPurchase from
            // true to false, and that change is added here.
            changes.addAll(getCalculatedChanges(oldValues));
        }
        if (!changes.isEmpty()) {
            // A single dispatch carries the field changes and the calculated changes together,
            // after the lock is released.
            _changedSignal.dispatch(changes);
        }

        // A running download learns of sections that the manifest brought in.
        if (!newSections.isEmpty()) {
            // Only a download in progress is given the new sections; other operations are left as
            // they are.
            final Operation<?> operation = getCurrentStateChangingOperation();
            if (operation instanceof BaseFolioDownload) {
                for (Section section : newSections) {
                    ((BaseFolioDownload<?>) operation).addSection(section);
                }
            }
        }
        // A change to parts alone still returns true, even when no PropertyChange of the folio
        // describes it.
        return !changes.isEmpty() || partsChanged;
    }

    /**
     * Copies the non-null fields of the descriptor; called under the write lock (or from the
     * constructor).
     */
    private void applyDescriptor(final FolioDescriptor d, final List<PropertyChange<Folio>> changes) {
        // Each field goes through change on its own; the order only sets the order of the recorded
        // changes.
        _productId = change(changes, "productId", _productId, d.productId);
        _issueId = change(changes, "issueId", _issueId, d.issueId);
        _magazineTitle = change(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
        _folioNumber = change(changes, "folioNumber", _folioNumber, d.folioNumber);
        _description = change(changes, "description", _description, d.description);
        _storeDescription = change(changes, "storeDescription", _storeDescription, d.storeDescription);
        _date = change(changes, "date", _date, d.date);
        _filter = change(changes, "filter", _filter, d.filter);
        _subpath = change(changes, "subpath", _subpath, d.subpath);
        _price = change(changes, "price", _price, d.price);
        _priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
        _priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
        _isFree = change(changes, "isFree", _isFree, d.isFree);
        _entitlementType = change(changes, "entitlementType", _entitlementType, d.entitlementType);
        _subscriberId = change(changes, "subscriberId", _subscriberId, d.subscriberId);
        _subscriberType = change(changes, "subscriberType", _subscriberType, d.subscriberType);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _orientation = change(changes, "orientation", _orientation, d.orientation);
        _isRightBinding = change(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
        _portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
        _distributionState = change(changes, "distributionState", _distributionState, d.distributionState);
        _downloadSize = change(changes, "downloadSize", _downloadSize, d.downloadSize);
        // The descriptor's serverVersion becomes the folio's current server version.
        _currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
        // A descriptor can set the root but cannot clear it; reset clears it directly.
        _root = change(changes, "root", _root, d.root);
    }

    private <V> V change(final List<PropertyChange<Folio>> changes, final String name, final V oldValue, final V newValue) {
        // Null means the field was not sent, and equal values record nothing. For example, a
        // downloadSize of 100 with a new 120 records a change from 100 to 120, while a new null
        // keeps 100.
        if (newValue == null || newValue.equals(oldValue)) {
            return oldValue;
        }
        changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
        return newValue;
    }

    /**
     * Applies the sections and parts of a manifest. New sections are added to newSections.
     *
     * @return true if a section or part was created or changed
     */
    private boolean updateSectionsAndParts(final ModificationKey key, final FolioDescriptor descriptor, final List<Section> newSections) {
        // Null lists are treated as empty, and a descriptor that has neither list leaves the
        // sections and parts untouched.
        final List<SectionDescriptor> sectionDescriptors = descriptor.sectionDescriptors != null
                ? descriptor.sectionDescriptors : Collections.<SectionDescriptor>emptyList();
        final List<ArticleDescriptor> articleDescriptors = descriptor.articleDescriptors != null
                ? descriptor.articleDescriptors : Collections.<ArticleDescriptor>emptyList();
        if (sectionDescriptors.isEmpty() && articleDescriptors.isEmpty()) {
            return false;
        }
        boolean changed = false;
        // Loads the sections from the database first if they are not loaded yet.
        final SignalingHashMap<String, Section> sections = _getSections();

        // Holds the names the manifest lists, plus sections created below for parts; the last pass
        // uses it to find sections to mark for deletion.
        final Set<String> sectionNames = new HashSet<String>();
        for (SectionDescriptor sectionDescriptor : sectionDescriptors) {
            sectionNames.add(sectionDescriptor.name);
            final Section existing = sections.get(sectionDescriptor.name);
            if (existing != null) {
                // The update call comes first in the expression, so an earlier true value cannot
                // short-circuit past it.
                changed = existing.updateWith(key, sectionDescriptor) || changed;
            } else {
                final Section section = _folioFactory.createSection(sectionDescriptor, this);
                addSection(section);
                newSections.add(section);
                changed = true;
            }
        }

        if (!articleDescriptors.isEmpty()) {
            // Every existing part of every section, keyed by id. Each match is removed, so
            // whatever is left at the end is gone from the manifest.
            final Map<String, FolioPart<?>> existingParts = new HashMap<String, FolioPart<?>>();
            for (Section section : sections.values()) {
                for (FolioPart<?> part : section.getPartsMap().values()) {
                    existingParts.put(part.getId(), part);
                }
            }

            boolean articlesAdded = false;
            for (ArticleDescriptor articleDescriptor : articleDescriptors) {
                // Because each match is removed, a second descriptor with the same id finds
                // nothing and creates a new part.
                final FolioPart<?> existing = existingParts.remove(articleDescriptor.id);
                if (existing != null) {
                    // An existing part is updated in place whatever its type; a newly given index
                    // does not turn it into an article.
                    changed = existing.updateWith(key, articleDescriptor) || changed;
                    continue;
                }

                // A part without a section name goes into the section named by the empty string.
                final String sectionName = Strings.nullToEmpty(articleDescriptor.section);
                Section section = sections.get(sectionName);
                if (section == null) {
                    // A part naming a section the manifest does not list gets that section.
                    final SectionDescriptor sectionDescriptor = new SectionDescriptor();
                    sectionDescriptor.name = sectionName;
                    // The new section takes the manifest's server version, or the folio's current
                    // one when the manifest has none.
                    sectionDescriptor.serverVersion = descriptor.serverVersion != null ? descriptor.serverVersion : getCurrentServerVersion();
                    section = _folioFactory.createSection(sectionDescriptor, this);
                    addSection(section);
                    newSections.add(section);
                    // Recorded as listed, so the removal pass below keeps this section.
                    sectionNames.add(sectionName);
                }

                // Parts with a place in the reading order are articles; the others are shared
                // resources.
                final FolioPart<?> part = articleDescriptor.index != null
                        ? _folioFactory.createArticle(articleDescriptor, this)
                        : _folioFactory.createOtherFolioPart(articleDescriptor, this);
                // Links the new part to its section first, then to this folio.
                part.associateSection(section, true);
                part.associateFolio(this);
                // Only articles need sorting; other parts have no place in the reading order.
                articlesAdded = articlesAdded || part instanceof Article;
                changed = true;
            }

            // Parts that are gone from the manifest are marked for the next update to remove.
            for (FolioPart<?> removed : existingParts.values()) {
                // Parts already at server version -1 were marked by an earlier update, so they are
                // not marked or counted again. For example, with parts A and B existing and a
                // manifest listing B and C, B is updated, C is created and A is marked.
                if (removed.getCurrentServerVersion() != -1) {
                    removed.markForDeletion(key);
                    changed = true;
                }
            }

            if (articlesAdded) {
                // One sort after the loop puts the new articles in index order.
                sortArticles();
            }
        }

        // Sections are marked only when the manifest lists sections, so a descriptor that carries
        // only articles keeps the sections it does not name.
        if (!sectionDescriptors.isEmpty()) {
            // Iterates over a copy, so the map may change while sections are marked.
            for (Section section : new ArrayList<Section>(sections.values())) {
                if (!sectionNames.contains(section.getName()) && section.getCurrentServerVersion() != -1) {
                    section.markForDeletion(key);
                    changed = true;
                }
            }
        }

        if (changed) {
            // Only marks the folio unsaved; persist later writes it together with its loaded
            // sections.
            _persisted.set(false);
        }
        return changed;
    }

    private void addSection(final Section section) {
        // Locks on the map itself, the same monitor persist uses for its snapshot.
        synchronized (_sections) {
            _sections.put(section.getName(), section);
        }
    }

    /**
     * Adds an article that joined this folio, keeping the list in order.
     */
    void addArticle(final Article article) {
        final SignalingArrayList<Article> articles = getArticles();
        synchronized (articles) {
            // The contains check keeps an article from being listed twice, and sorting after each
            // add keeps the order.
            if (!articles.contains(article)) {
                articles.add(article);
                sortArticles();
            }
        }
    }

    void removeArticle(final Article article) {
        final SignalingArrayList<Article> articles = getArticles();
        synchronized (articles) {
            // Removing an item keeps the order of the rest, so no sort is needed.
            articles.remove(article);
        }
    }

    private void sortArticles() {
        final SignalingArrayList<Article> articles = getArticles();
        synchronized (articles) {
            // Reads the current binding on each call, so a binding change takes effect at the next
            // sort.
            Collections.sort(articles, new ArticleComparatorByIndex(isRightBinding()));
        }
    }

    public void setViewable(final ModificationKey key, final boolean isViewable) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        final Queue<Object> oldValues = getCalculatedPropertyValues();
        try {
            // Calculated values are compared only when the flag actually changes.
            if (_isViewable != isViewable) {
                changes.add(new PropertyChange<Folio>(this, "isViewable", _isViewable, isViewable));
                _isViewable = isViewable;
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            // The dispatch runs in finally after unlocking, so listeners see the new value without
            // the lock being held.
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setDownloadEntitlementType(final ModificationKey key, final String downloadEntitlementType) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            // Objects.equal handles null on either side, so this setter can clear the value to
            // null, which descriptor fields cannot.
            if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType)) {
                changes.add(new PropertyChange<Folio>(this, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType));
                _downloadEntitlementType = downloadEntitlementType;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Takes the folio back to not installed, as after an archive or a cancelled download: the
     * files of the folio and its parts are deleted and the installation state of the folio, its
     * sections and parts is cleared. The store and entitlement data stay.
     */
    public void reset(final ModificationKey key) {
        // A rejected key throws before any file is deleted.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Parts are gathered from all sections first, and the sections are loaded from the
        // database if needed.
        final List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
        final List<Section> sections = new ArrayList<Section>(_getSections().values());
        for (Section section : sections) {
            parts.addAll(section.getPartsMap().values());
        }

        // Files first: the part folders (those kept outside the folio's folder too), then the
        // folio's folder.
        for (FolioPart<?> part : parts) {
            deleteFiles(part.getRoot());
            // Each part's installation state is cleared after its files are deleted.
            part.resetInstallation();
        }
        for (Section section : sections) {
            // An installed version of -1 means none is installed, matching the folio's own value
            // below.
            section.setInstalled(key, false);
            section.setInstalledVersion(key, -1);
        }
        deleteFiles(getRoot());

        final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        final Queue<Object> oldValues = getCalculatedPropertyValues();
        try {
            // Each installation flag is reported only if it was set.
            if (_isInstalled) {
                changes.add(new PropertyChange<Folio>(this, "isInstalled", true, false));
                _isInstalled = false;
            }
            if (_installedVersion != -1) {
                changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1));
                _installedVersion = -1;
            }
            if (_isViewable) {
                changes.add(new PropertyChange<Folio>(this, "isViewable", true, false));
                _isViewable = false;
            }
            // The root, volume and temp file are cleared without change records, and the scroll
            // position goes back to BEGINNING.
            _root = null;
            _volumeId = null;
            _tempFile = null;
            _scrollPosition = ScrollPosition.BEGINNING;
            // Set whether or not anything was reported, since the root and scroll position may
            // change even when no reported property does.
            _persisted.set(false);
            changes.addAll(getCalculatedChanges(oldValues));
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }

        // Saved at once, unlike after the other mutators. A database failure is logged and the
        // in-memory reset stays in place.
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s] after reset", this);
        }
    }

    private void deleteFiles(final File root) {
        // A null or missing root is skipped. A partial delete is logged as a warning, and reset
        // carries on.
        if (root != null && root.exists()) {
            if (!_fileUtils.recursiveDelete(root, null)) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete all files under [%s]", root.getAbsolutePath());
            }
        }
    }

    public void setScaleHtmlArticlesToFillDimension(final Dimension dimension) {
        _writeLock.lock();
        try {
            // Kept in memory only and not part of any change signal.
            _scaleHtmlArticlesToFillDimension = dimension;
        } finally {
            _writeLock.unlock();
        }
    }

    public Dimension getScaleHtmlArticlesToFillDimension() {
        _readLock.lock();
        try {
            return _scaleHtmlArticlesToFillDimension;
        } finally {
            _readLock.unlock();
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            // A null stored position is reported as BEGINNING.
            return _scrollPosition != null ? _scrollPosition : ScrollPosition.BEGINNING;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        // Null until postConstruct has run.
        return _scrollPositionChangedSignal;
    }

    /**
     * Moves the reading position within the folio (the focus index is the article's place in
     * {@link #getArticles()}). The sender comes back in the change message; with
     * dispatchIfUnchanged, listeners hear of the position even when it equals the current one.
     */
    public void setScrollPosition(final ScrollPosition scrollPosition, final Object sender, final boolean dispatchIfUnchanged) {
        final ScrollPosition oldValue;
        _writeLock.lock();
        try {
            // A null current position counts as BEGINNING. An equal position returns early unless
            // dispatchIfUnchanged is set, and finally still releases the lock.
            oldValue = getScrollPosition();
            if (oldValue.equals(scrollPosition) && !dispatchIfUnchanged) {
                return;
            }
            _scrollPosition = scrollPosition;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Dispatched after unlocking, with the old position, the new one and the sender.
        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldValue, scrollPosition, sender));
    }

    // --------------------------------------------------------------------------------------------
    // Sections and articles

    public SignalingMap<String, Section> getSections() {
        // Returns the live map, loaded from the database on the first call.
        return _getSections();
    }

    private SignalingHashMap<String, Section> _getSections() {
        // The flag object also serves as the lock, so two threads cannot both load the sections.
        synchronized (_haveLoadedSections) {
            // The flag is set before the query runs, so a failed query is logged and not retried;
            // the map keeps any sections already added.
            if (!_haveLoadedSections.getAndSet(true)) {
                try {
                    for (Section section : Section.getDao().queryForEq("folioId", this)) {
                        // Each loaded section is linked to this instance before it joins the map.
                        section.associateFolio(this);
                        addSection(section);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem loading the sections of [%s]", this);
                }
            }
        }
        return _sections;
    }

    /**
     * The articles of all sections, ordered by index (reversed for right binding).
     */
    public SignalingArrayList<Article> getArticles() {
        synchronized (_haveLoadedArticles) {
            // Built once from the parts of all sections; later additions go through addArticle.
            // For example, articles with indices 2, 0 and 1 load as 0, 1, 2, or as 2, 1, 0 for
            // right binding.
            if (!_haveLoadedArticles.getAndSet(true)) {
                final List<Article> loaded = new ArrayList<Article>();
                for (Section section : _getSections().values()) {
                    for (FolioPart<?> part : section.getPartsMap().values()) {
                        if (part instanceof Article) {
                            loaded.add((Article) part);
                        }
                    }
                }
                Collections.sort(loaded, new ArticleComparatorByIndex(isRightBinding()));
                _articles.addAll(loaded);
            }
        }
        return _articles;
    }

    // --------------------------------------------------------------------------------------------
    // Getters

    public String getId() {
        // Each getter below holds the read lock only for the field read.
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getIssueId() {
        _readLock.lock();
        try {
            return _issueId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMagazineTitle() {
        _readLock.lock();
        try {
            return _magazineTitle;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFolioNumber() {
        _readLock.lock();
        try {
            return _folioNumber;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDescription() {
        _readLock.lock();
        try {
            return _description;
        } finally {
            _readLock.unlock();
        }
    }

    public String getStoreDescription() {
        _readLock.lock();
        try {
            return _storeDescription;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getDate() {
        _readLock.lock();
        try {
            return _date;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFilter() {
        _readLock.lock();
        try {
            return _filter;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A stage is a part of a parent issue, delivered under a sub path.
     */
    public boolean isStage() {
        _readLock.lock();
        try {
            // A null and an empty subpath both mean the folio is not a stage.
            return !Strings.isNullOrEmpty(_subpath);
        } finally {
            _readLock.unlock();
        }
    }

    public String getPrice() {
        _readLock.lock();
        try {
            return _price;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceAmountMicros() {
        _readLock.lock();
        try {
            return _priceAmountMicros;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceCurrencyCode() {
        _readLock.lock();
        try {
            return _priceCurrencyCode;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFree() {
        _readLock.lock();
        try {
            return _isFree;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntitlementType() {
        _readLock.lock();
        try {
            return _entitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDownloadEntitlementType() {
        _readLock.lock();
        try {
            return _downloadEntitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getFormatVersion() {
        _readLock.lock();
        try {
            return _formatVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion() {
        _readLock.lock();
        try {
            return _targetViewerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Compatible unless the folio was made for a newer viewer than this one.
     */
    public boolean isCompatible() {
        final Version target = getTargetViewerVersion();
        // A null target counts as compatible. For example, a folio made for the same viewer
        // version compares as 0 and is compatible, while one made for a newer viewer compares
        // above 0 and is not.
        return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    public SupportedOrientations getSupportedOrientations() {
        _readLock.lock();
        try {
            return _orientation;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isRightBinding() {
        _readLock.lock();
        try {
            return _isRightBinding;
        } finally {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions() {
        _readLock.lock();
        try {
            return _targetDimensions;
        } finally {
            _readLock.unlock();
        }
    }

    public int getPortraitPreviewVersion() {
        _readLock.lock();
        try {
            return _portraitPreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePreviewVersion() {
        _readLock.lock();
        try {
            return _landscapePreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isViewable() {
        _readLock.lock();
        try {
            return _isViewable;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isDownloading() {
        // Reads the current operation rather than a stored field, so it turns false once the
        // download is no longer the current operation.
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * The size the server gives; before it does, the sum of the sections.
     */
    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            // A size of 0 from the server is returned as it is; only negative values fall back to
            // the sum.
            if (_downloadSize >= 0) {
                return _downloadSize;
            }
        } finally {
            _readLock.unlock();
        }
        // The lock is released before summing, so section sizes are read without holding this
        // folio's lock. For example, with -1 stored and sections of 10 and 20, the result is 30.
        long result = 0;
        for (Section section : _getSections().values()) {
            result += section.getDownloadSize();
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------
    // Entitlement

    /**
     * Entitled through a registered receipt, a subscription, the integrator or a promotion, or
     * through a purchase whose receipt registration is retried later ("UNSYNCED").
     */
    public boolean isEntitled() {
        // Any non-empty entitlement type counts, whatever its value.
        return !Strings.isNullOrEmpty(getEntitlementType());
    }

    /**
     * A paid folio can be downloaded only with an entitlement.
     */
    @Override
    public boolean canDownload() {
        // The base check runs first; for example, a free folio still cannot be downloaded when the
        // base check fails.
        if (!super.canDownload()) {
            return false;
        }
        return isFree() || isEntitled();
    }

    /**
     * A paid folio with a product in the store can be bought until the user holds it.
     */
    public boolean canPurchase() {
        // Checked before taking the read lock; an operation that blocks new state-changing
        // operations also blocks purchase.
        if (!isNewStateChangingOperationAllowed()) {
            return false;
        }
        _readLock.lock();
        try {
            // For example, a paid folio that is not installed, has a product id and has no
            // entitlement can be bought; installing it or gaining an entitlement makes this false.
            return !_isFree
                    && !_isInstalled
                    && !Strings.isNullOrEmpty(_productId)
                    && Strings.isNullOrEmpty(_entitlementType);
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        final Queue<Object> result = super.getCalculatedPropertyValues();
        // Appended after the base class's values, so getCalculatedChanges must read it only after
        // the base class has taken its own.
        result.add(canPurchase());
        return result;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(final Queue<Object> oldValues) {
        final List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
        // An exhausted queue means oldValues did not come from this class's
        // getCalculatedPropertyValues.
        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        final Object oldValue = oldValues.remove();
        // Unboxes the stored Boolean to compare it with the current value.
        if (((Boolean) oldValue) != canPurchase()) {
            changes.add(new PropertyChange<Folio>(this, "canPurchase", oldValue, canPurchase()));
        }
        return changes;
    }

    /**
     * Besides the folio's own key, the library's key (held by library operations) is accepted.
     */
    @Override
    public boolean validateKey(final ModificationKey key) {
        if (super.validateKey(key)) {
            return true;
        }
        // A null library model means only the folio's own key is accepted.
        return _libraryModel != null && _libraryModel.validateKey(key);
    }

    // --------------------------------------------------------------------------------------------
    // Persistence

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        // Lets the base class reach the shared static DAO.
        return getDao();
    }

    /**
     * Saves the folio, then its loaded sections with their parts.
     */
    @Override
    public void persist() throws SQLException {
        // The folio row is written first, then each loaded section.
        super.persist();
        // Sections that were never loaded have nothing in memory to save.
        if (_haveLoadedSections.get()) {
            final List<Section> sections;
            synchronized (_sections) {
                // Copied under the map's monitor, so the sections are saved without holding it.
                sections = new ArrayList<Section>(_sections.values());
            }
            for (Section section : sections) {
                section.persist();
            }
        }
    }

    /**
     * Deletes the folio with its sections and parts.
     */
    @Override
    public void unpersist() throws SQLException {
        // Loads the sections first if needed, so stored sections are deleted even if they were
        // never read.
        final List<Section> sections = new ArrayList<Section>(_getSections().values());
        for (Section section : sections) {
            // Parts are deleted before their section, and sections before the folio. Copies are
            // iterated, so the maps may change during deletion.
            for (FolioPart<?> part : new ArrayList<FolioPart<?>>(section.getPartsMap().values())) {
                part.unpersist();
            }
            section.unpersist();
        }
        super.unpersist();
    }

    @Override
    public String toString() {
        // Uses getId, which takes the read lock.
        return "[Folio " + getId() + "]";
    }
}
