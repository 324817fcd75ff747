/*
 * Builds ORMLite DAOs for model classes. Each call takes the connection source from the injected
 * open helper, creates the table if it is missing, creates the DAO, and attaches the single shared
 * ModelObjectCache, so all DAOs created here use that one cache.
 */
package com.aldero.toolkit.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates ORMLite DAOs, creating their tables if needed and attaching the shared model object cache.
 */
@Singleton
public class PersistenceManager
{
  @Inject ApplicationOpenHelper _helper;
  @Inject ModelObjectCache      _modelObjectCache;

  @Inject public PersistenceManager()
  {
  }

  public <T, ID> Dao<T, ID> createDao(Class<T> daoClass, Class<ID> idClass) throws SQLException
  {
    ConnectionSource connectionSource = _helper.getConnectionSource();
    // The table check runs on every call, before the DAO is built.
    TableUtils.createTableIfNotExists(connectionSource, daoClass);
    Dao<T, ID> dao = DaoManager.createDao(connectionSource, daoClass);
    dao.setObjectCache(_modelObjectCache);
    return dao;
  }
  
  /**
   * This overload is for tables keyed by String IDs.
   */
  public <T> Dao<T, String> createDao(Class<T> daoClass) throws SQLException
  {
    return createDao(daoClass, String.class);
  }
}
