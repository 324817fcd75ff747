package com.aldero.toolkit.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A folio part that is not an article (shared resources that articles use), downloaded with its
 * section.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

    /**
     * Must be injected before the first getDao call, or creating the DAO fails.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<OtherFolioPart, String> _dao = null;

    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        // The DAO is created on first use and reused from then on.
        if (null == _dao) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    // Constructor for ORM-Lite
    OtherFolioPart() {
        super();
    }

    OtherFolioPart(final ArticleDescriptor descriptor, final Folio folio) {
        super(descriptor, folio);
    }

    @Override
    public void postConstruct() {
        // Registers this part in the cache under its own class before the shared set-up runs.
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    /**
     * Points this part at another folder, as when its old folder is moved aside during an update.
     */
    public void setRoot(final ModificationKey key, final File root) {
        // The part's own key, or its section's or folio's key, is accepted.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // The change marks the part unsaved, but no change signal is dispatched.
            _root = root;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    public String toString() {
        return "[OtherFolioPart " + getId() + "]";
    }
}
