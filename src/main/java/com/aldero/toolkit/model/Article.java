/*
 * Holds one article of a folio as an ORM-Lite row, plus page data kept only in memory, with its
 * getters and setters guarded by the inherited read and write locks. Descriptors come in through
 * the constructor or applyDescriptor, where the change helper copies each non-null field and
 * records a PropertyChange for each value that differs; fillDescriptor copies the stored values
 * back out. Tiles, layout policies, the viewed-pages bits and the named anchor have no columns,
 * and resetInstallationFields clears them. The scroll position has its own signal, dispatched
 * after the write lock is released and carrying the sender.
 */
package com.aldero.toolkit.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.Version;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a folio. The manifest fields come with the folio manifest; the pages (tiles) and
 * layout come from the article's own Folio.xml once it has been parsed (ArticleParse).
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

    /**
     * Static so getDao can build the DAO without an instance; it must be injected before the first
     * getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * One DAO shared by all articles, created on the first getDao call and reused afterwards.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Creates the DAO on the first call and returns that same instance on later calls;
     * getInternalDao hands the base class this shared DAO.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (null == _dao) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    /**
     * Stored serialized so the reading position survives restarts. It starts at BEGINNING, and
     * getScrollPosition reports a null value read back from the database as BEGINNING.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _orientations;
    @DatabaseField(columnName = "title")
    private String _title;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;
    @DatabaseField(columnName = "author")
    private String _author;
    @DatabaseField(columnName = "kicker")
    private String _kicker;
    @DatabaseField(columnName = "hasPhoto")
    private boolean _hasPhoto;
    @DatabaseField(columnName = "hasVideo")
    private boolean _hasVideo;
    @DatabaseField(columnName = "hasAudio")
    private boolean _hasAudio;
    @DatabaseField(columnName = "hasSlideshow")
    private boolean _hasSlideshow;
    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement;
    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc;
    /**
     * Starts at -1 and stays -1 while descriptors leave this field null, because change keeps the
     * old value for null.
     */
    @DatabaseField(columnName = "portraitPages")
    private int _portraitPages = -1;
    @DatabaseField(columnName = "landscapePages")
    private int _landscapePages = -1;
    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _isPortraitSmoothscrolling;
    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _isLandscapeSmoothscrolling;
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;
    @DatabaseField(columnName = "portraitThumbnail")
    private String _portraitThumbnail;
    @DatabaseField(columnName = "landscapeThumbnail")
    private String _landscapeThumbnail;
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail;
    @DatabaseField(columnName = "lastUpdated", dataType = DataType.DATE_STRING)
    private Date _lastUpdated;
    /**
     * Starts as true, so overlays show unless a descriptor sets this to false.
     */
    @DatabaseField(columnName = "alwaysDisplayOverlays")
    private boolean _alwaysDisplayOverlays = true;
    @DatabaseField(columnName = "enableZooming")
    private boolean _enableZooming;
    /**
     * Starts at -1 until a descriptor gives an index. The folio orders its articles by this value,
     * so with left binding an article at -1 sorts before one at 0.
     */
    @DatabaseField(columnName = "index")
    private int _index = -1;
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent;

    /*
     * Not stored: read from the article's Folio.xml by ArticleParse each time the folio is opened.
     */
    private List<Tile> _portraitTiles;
    private List<Tile> _landscapeTiles;
    private LayoutType _portraitLayoutPolicy;
    private LayoutType _landscapeLayoutPolicy;
    /**
     * Becomes true when a descriptor with tiles is applied and false again in
     * resetInstallationFields; each switch is recorded as a change.
     */
    private boolean _isArticleManifestLoaded = false;

    /**
     * Set by setNamedAnchor and handed out once by getAndResetNamedAnchor.
     */
    private String _namedAnchor;
    /**
     * Created on demand by getPagesViewed and dropped whenever the tiles are replaced or the
     * installation is reset.
     */
    private BitSet _pagesViewed;

    /**
     * Created in postConstruct, so it is null until that runs.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    // Constructor for ORM-Lite
    Article() {
        // Leaves every field at its default; ORM-Lite fills the columns after construction.
        super();
    }

    Article(final ArticleDescriptor descriptor, final Folio folio) {
        super(descriptor, folio);
        // The changes go to a list that is thrown away, so nothing is dispatched for an article
        // still being built.
        applyMetadata(descriptor, new ArrayList<PropertyChange<Article>>());
        // A null index keeps the default -1.
        if (descriptor.index != null) {
            _index = descriptor.index;
        }
    }

    @Override
    public void postConstruct() {
        // Registers the instance in the cache before the base class does its own post-construction
        // work. The scroll signal is created last, and _signalFactory must already be set when
        // this runs.
        addToCache(Article.class);
        super.postConstruct();
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    /**
     * Besides the part fields: the metadata, and the pages and layout of a parsed Folio.xml. A
     * descriptor with pages (tiles) marks the article manifest as loaded.
     */
    @Override
    protected void applyDescriptor(final ArticleDescriptor descriptor, final List<PropertyChange<Article>> changes) {
        super.applyDescriptor(descriptor, changes);
        applyMetadata(descriptor, changes);
        // The index is recorded only when it is present and different. For example, going from 3
        // to 5 adds one change from 3 to 5, while a null index leaves 3 as it is.
        if (descriptor.index != null && descriptor.index != _index) {
            changes.add(new PropertyChange<Article>(this, "index", _index, descriptor.index));
            _index = descriptor.index;
        }
        // Tiles for either orientation count as a parsed Folio.xml. Both tile lists and both
        // layout policies are then replaced together, so an orientation the descriptor lacks
        // becomes null.
        if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
            _portraitTiles = descriptor.portraitTiles;
            _landscapeTiles = descriptor.landscapeTiles;
            _portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
            _landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
            // The viewed-page bits belong to the replaced tiles, so they are dropped; the next
            // getPagesViewed call starts a new set.
            _pagesViewed = null;
            // Reported only on the first load, so parsing an already loaded article again adds no
            // change for this flag.
            if (!_isArticleManifestLoaded) {
                _isArticleManifestLoaded = true;
                changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
            }
        }
    }

    /**
     * Copies the non-null metadata fields; changes are recorded for the ones that differ.
     */
    private void applyMetadata(final ArticleDescriptor d, final List<PropertyChange<Article>> changes) {
        // Each line keeps the old value when the descriptor field is null, so a partial descriptor
        // overwrites only the fields it carries.
        _orientations = change(changes, "orientations", _orientations, d.orientations);
        _title = change(changes, "title", _title, d.title);
        _description = change(changes, "description", _description, d.description);
        _author = change(changes, "author", _author, d.author);
        _kicker = change(changes, "kicker", _kicker, d.kicker);
        _hasPhoto = change(changes, "hasPhoto", _hasPhoto, d.hasPhoto);
        _hasVideo = change(changes, "hasVideo", _hasVideo, d.hasVideo);
        _hasAudio = change(changes, "hasAudio", _hasAudio, d.hasAudio);
        _hasSlideshow = change(changes, "hasSlideshow", _hasSlideshow, d.hasSlideshow);
        _isAdvertisement = change(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
        _hideFromToc = change(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
        _portraitPages = change(changes, "portraitPages", _portraitPages, d.portraitPages);
        _landscapePages = change(changes, "landscapePages", _landscapePages, d.landscapePages);
        _isPortraitSmoothscrolling = change(changes, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, d.isPortraitSmoothscrolling);
        _isLandscapeSmoothscrolling = change(changes, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, d.isLandscapeSmoothscrolling);
        _targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
        _formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
        _targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
        _portraitThumbnail = change(changes, "portraitThumbnail", _portraitThumbnail, d.portraitThumbnail);
        _landscapeThumbnail = change(changes, "landscapeThumbnail", _landscapeThumbnail, d.landscapeThumbnail);
        _tocThumbnail = change(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
        _lastUpdated = change(changes, "lastUpdated", _lastUpdated, d.lastUpdated);
        _alwaysDisplayOverlays = change(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, d.alwaysDisplayOverlays);
        _enableZooming = change(changes, "enableZooming", _enableZooming, d.enableZooming);
        _isTrustedContent = change(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
    }

    private <V> V change(final List<PropertyChange<Article>> changes, final String name, final V oldValue, final V newValue) {
        // Null means the descriptor did not carry the field, so a value cannot be cleared to null
        // this way, and equal values are skipped. For example, with title A, a new B records a
        // change from A to B and returns B; a new null or A returns A and records nothing.
        if (newValue == null || newValue.equals(oldValue)) {
            return oldValue;
        }
        changes.add(new PropertyChange<Article>(this, name, oldValue, newValue));
        return newValue;
    }

    @Override
    protected void fillDescriptor(final ArticleDescriptor d) {
        // Copies only the stored columns; tiles, layout policies and the scroll position are not
        // written into the descriptor.
        super.fillDescriptor(d);
        d.index = _index;
        d.orientations = _orientations;
        d.title = _title;
        d.description = _description;
        d.author = _author;
        d.kicker = _kicker;
        d.hasPhoto = _hasPhoto;
        d.hasVideo = _hasVideo;
        d.hasAudio = _hasAudio;
        d.hasSlideshow = _hasSlideshow;
        d.isAdvertisement = _isAdvertisement;
        d.hideFromToc = _hideFromToc;
        d.portraitPages = _portraitPages;
        d.landscapePages = _landscapePages;
        d.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
        d.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;
        d.targetDimensions = _targetDimensions;
        d.formatVersion = _formatVersion;
        d.targetViewerVersion = _targetViewerVersion;
        d.portraitThumbnail = _portraitThumbnail;
        d.landscapeThumbnail = _landscapeThumbnail;
        d.tocThumbnail = _tocThumbnail;
        d.lastUpdated = _lastUpdated;
        d.alwaysDisplayOverlays = _alwaysDisplayOverlays;
        d.enableZooming = _enableZooming;
        d.isTrustedContent = _isTrustedContent;
    }

    /**
     * An archived article has to be parsed again once it is downloaded anew.
     */
    @Override
    protected void resetInstallationFields(final List<PropertyChange<Article>> changes) {
        // Clears the parsed page data, so isArticleManifestLoaded stays false until a Folio.xml is
        // applied again.
        super.resetInstallationFields(changes);
        _portraitTiles = null;
        _landscapeTiles = null;
        _portraitLayoutPolicy = null;
        _landscapeLayoutPolicy = null;
        _pagesViewed = null;
        if (_isArticleManifestLoaded) {
            _isArticleManifestLoaded = false;
            changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", true, false));
        }
        // Resetting the scroll position marks the row unsaved but records no change and fires no
        // scroll signal.
        if (!ScrollPosition.BEGINNING.equals(_scrollPosition)) {
            _scrollPosition = ScrollPosition.BEGINNING;
            _persisted.set(false);
        }
    }

    // Getters

    public int getIndex() {
        // Like the other getters, this holds the read lock only for the field read, so it waits
        // while a writer holds the write lock.
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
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

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    public String getKicker() {
        _readLock.lock();
        try {
            return _kicker;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTocThumbnail() {
        _readLock.lock();
        try {
            return _tocThumbnail;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPortraitThumbnail() {
        _readLock.lock();
        try {
            return _portraitThumbnail;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLandscapeThumbnail() {
        _readLock.lock();
        try {
            return _landscapeThumbnail;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isHideFromToc() {
        _readLock.lock();
        try {
            return _hideFromToc;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement() {
        _readLock.lock();
        try {
            return _isAdvertisement;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isTrustedContent() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isArticleManifestLoaded() {
        _readLock.lock();
        try {
            return _isArticleManifestLoaded;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the stored list itself. It is null until a descriptor with tiles is applied, and
     * null again after a reset.
     */
    public List<Tile> getPortraitTiles() {
        _readLock.lock();
        try {
            return _portraitTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public List<Tile> getLandscapeTiles() {
        _readLock.lock();
        try {
            return _landscapeTiles;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * -1 when the page count is unknown.
     */
    public int getPortraitPages() {
        _readLock.lock();
        try {
            return _portraitPages;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePages() {
        _readLock.lock();
        try {
            return _landscapePages;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy() {
        _readLock.lock();
        try {
            return _portraitLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy() {
        _readLock.lock();
        try {
            return _landscapeLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothscrolling() {
        _readLock.lock();
        try {
            return _isPortraitSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothscrolling() {
        _readLock.lock();
        try {
            return _isLandscapeSmoothscrolling;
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

    public SupportedOrientations getOrientations() {
        _readLock.lock();
        try {
            return _orientations;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The pages of this article seen in this reading, one bit per page; the caller sets bits and
     * then calls {@link #pagesViewedWasModified()}.
     */
    public BitSet getPagesViewed() {
        // Takes the write lock rather than the read lock, because the first call creates and
        // stores the set.
        _writeLock.lock();
        try {
            if (_pagesViewed == null) {
                _pagesViewed = new BitSet();
            }
            // The live set is returned, and the caller changes it outside the lock.
            return _pagesViewed;
        } finally {
            _writeLock.unlock();
        }
    }

    public void pagesViewedWasModified() {
        final BitSet pagesViewed;
        _readLock.lock();
        try {
            pagesViewed = _pagesViewed;
        } finally {
            _readLock.unlock();
        }
        // The old value is null because the set is changed in place and no earlier copy exists.
        // The dispatch runs after the read lock is released.
        _changedSignal.dispatch(PropertyChange.<Article>createList(this, "pagesViewed", null, pagesViewed));
    }

    /**
     * The anchor an HTML article should scroll to when it is next shown.
     */
    public void setNamedAnchor(final String namedAnchor) {
        _writeLock.lock();
        try {
            _namedAnchor = namedAnchor;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Hands out the pending anchor once.
     */
    public String getAndResetNamedAnchor() {
        _writeLock.lock();
        try {
            // Reading and clearing under one write lock means two callers cannot both get the same
            // anchor; a second call returns null until setNamedAnchor runs again.
            final String result = _namedAnchor;
            _namedAnchor = null;
            return result;
        } finally {
            _writeLock.unlock();
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            // A null stored position is reported as BEGINNING, so callers get a non-null value.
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
     * Moves the reading position within this article. The sender comes back in the change
     * message; with dispatchIfUnchanged, listeners hear of the position even when it equals the
     * current one (to apply its options again).
     */
    public void setScrollPosition(final ScrollPosition scrollPosition, final Object sender, final boolean dispatchIfUnchanged) {
        final ScrollPosition oldValue;
        _writeLock.lock();
        try {
            // A null current position counts as BEGINNING, so setting BEGINNING on a fresh article
            // does nothing unless dispatchIfUnchanged is true.
            oldValue = getScrollPosition();
            if (oldValue.equals(scrollPosition) && !dispatchIfUnchanged) {
                // Returning inside try still releases the lock through finally.
                return;
            }
            _scrollPosition = scrollPosition;
            // Only marks the row as needing a save; nothing is written to the database here.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Dispatched after unlocking, so listeners that read this article do not run while the
        // write lock is held.
        _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldValue, scrollPosition, sender));
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Lets the base class reach the shared static DAO.
        return getDao();
    }

    @Override
    public String toString() {
        // Takes the read lock through getIndex.
        return "[Article " + getId() + " (" + getIndex() + ")]";
    }
}
