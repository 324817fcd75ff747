package com.aldero.toolkit.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.aldero.toolkit.R;
import com.aldero.toolkit.persistence.datatypes.FolioPartType;
import com.aldero.toolkit.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class subclasses OrmLiteSqliteOpenHelper to plug in application upgrade logic on top of ORMLite. It serves as a glue
 * between ORMLite and the central application graph via Dagger.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
  private static final String DATABASE_NAME      = "com.aldero.toolkit.db";
  /**
   * Raising this makes onUpgrade run with the stored version as from and this value as to.
   */
  private static final int DATABASE_VERSION = 7;
  private static final AtomicInteger _instanceCount = new AtomicInteger(0);
  
  @Inject UpgradeHelper         _upgradeHelper;

  /**
   * Only a single instance may exist; any further construction throws.
   */
  @Inject public ApplicationOpenHelper(Context context)
  {
    // R.raw.ormliteconfig is the ORMLite table configuration resource handed to the helper.
    super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormliteconfig);
    // The counter is rolled back before throwing, so the first instance stays the only one
    // counted.
    if (_instanceCount.incrementAndGet() != 1)
    {
      _instanceCount.decrementAndGet();
      throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
    }
    // This runs only after the instance check, so a rejected instance registers nothing. It must
    // happen before any DAO maps fields of these types.
    DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
    DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
  }

  /**
   * Called when the database doesn't exist yet; nothing is created here.
   */
  @Override public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
  {
  }

  @Override public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int from, int to)
  {
    // onUpgrade runs only when the database is first opened after construction. By then the
    // adapter has injected _upgradeHelper.
    _upgradeHelper.upgradeDatabase(db, from, to);
  }
}
