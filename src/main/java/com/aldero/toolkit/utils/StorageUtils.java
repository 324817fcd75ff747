/*
 * Tracks the storage volume the user selected and the list of storage locations the app can use.
 * The selected id and capacity are cached in fields and persisted in the "StoragePrefs"
 * preferences, and a change to the stored id fires the storage-changed signal. refreshLocations
 * builds the location list from the app's external files directory, from directories derived from
 * storage environment variables, and from a placeholder for the selection. Handlers added to the
 * activity lifecycle signals register a media broadcast receiver when an activity resumes and
 * remove it on pause. While registered, each media broadcast rebuilds the list.
 */
package com.aldero.toolkit.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per object graph, so the cached selection and location list are shared by every
 * injection site.
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{

   /**
    * Preference keys; only a change to the id key dispatches the storage-changed signal.
    */
   private static final String PROPERTY_STORAGE_ID = "selectedStorageId";
   private static final String PROPERTY_STORAGE_CAPACITY = "selectedStorageCapacity";

   @Inject
   DeviceUtils _deviceUtils;

   @Inject
   FileUtils _fileUtils;

   @Inject
   StorageLocationFactory _storageLocationFactory;

   /**
    * Null until the first getLocations or refreshLocations call; after that the same list object
    * is cleared and refilled in place.
    */
   private List< StorageLocation > _locations = null;
   Context _context = MainApplication.getAppContext( );
   /**
    * Null means the value has not yet been read from preferences; the getters load it lazily.
    */
   private String _selectedId = null;
   private Long _selectedCapacity = null;
   private SharedPreferences _sharedPreferences = null;

   @Inject
   public StorageUtils( SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor,
                        SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService )
   {
      // The handler fields are instance initializers, which run before this constructor body, so
      // they are already non-null here.
      activityLifecycleService.getActivityResumedSignal( ).add( _activityResumedHandler );
      activityLifecycleService.getActivityPausedSignal( ).add( _activityPausedHandler );

      // A private preferences file named "StoragePrefs" holds both selection keys.
      _sharedPreferences = sharedPreferencesFactory.getSharedPreferences( "StoragePrefs", Context.MODE_PRIVATE );
      _sharedPreferences.registerOnSharedPreferenceChangeListener( this );

      _storageChangedSignal = signalFactory.createSignal( );
   }

   @Override
   public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
   {
      // Writes made by setSelectedLocationVolumeId arrive here, so changing the selection fires
      // the signal; capacity changes do not.
      if ( key.equals( PROPERTY_STORAGE_ID ) )
      {
         _storageChangedSignal.dispatch( null );
      }
   }

   /**
    * Held as SignalImpl so this class can dispatch, but exposed through the getter only as Signal.
    */
   private final SignalFactory.SignalImpl< Void > _storageChangedSignal;

   public Signal< Void > getStorageChangedSignal( )
   {
      return _storageChangedSignal;
   }

   public void setSelectedLocationVolumeId( String volumeId )
   {
      // Writes only on a change: with "internal" cached, setting "internal" again does nothing. A
      // null cache always writes, even when the stored value already matches.
      if ( _selectedId == null || ! _selectedId.equals( volumeId ) )
      {
         _selectedId = volumeId;
         SharedPreferences.Editor editor = _sharedPreferences.edit( );
         if ( volumeId != null )
         {
            editor.putString( PROPERTY_STORAGE_ID, volumeId );
         }
         else
         {
            // After set(null) the cache is null and the key is gone, so the next
            // getSelectedLocationVolumeId returns the default "internal".
            editor.remove( PROPERTY_STORAGE_ID );
         }
         editor.apply();
      }
   }

   public String getSelectedLocationVolumeId( )
   {
      if ( _selectedId == null )
      {
         // Falls back to "internal" when no id is stored.
         _selectedId = _sharedPreferences.getString( PROPERTY_STORAGE_ID, "internal" );
      }
      return _selectedId;
   }

   public void setSelectedLocationCapacity( Long selectedCapacity )
   {
      // Same change-only write rule as the volume id, compared with Long.equals.
      if ( _selectedCapacity == null || ! _selectedCapacity.equals( selectedCapacity ) )
      {
         _selectedCapacity = selectedCapacity;
         SharedPreferences.Editor editor = _sharedPreferences.edit( );
         if ( selectedCapacity != null )
         {
            editor.putLong( PROPERTY_STORAGE_CAPACITY, selectedCapacity );
         }
         else
         {
            editor.remove( PROPERTY_STORAGE_CAPACITY );
         }
         editor.apply();
      }
   }

   public long getSelectedLocationCapacity( )
   {
      if ( _selectedCapacity == null )
      {
         // Defaults to 0 when nothing is stored, so the cache is non-null after this line.
         _selectedCapacity = _sharedPreferences.getLong( PROPERTY_STORAGE_CAPACITY, 0L );
      }
      return _selectedCapacity;
   }

   /**
    * Synchronized with refreshLocations; returns the live internal list rather than a copy, so
    * callers see later refreshes.
    */
   public synchronized List< StorageLocation > getLocations( )
   {
      if ( _locations == null )
      {
         refreshLocations( );
      }
      return _locations;
   }

   /**
    * Linear search; Objects.equal also matches a location whose id is null when volumeId is null.
    */
   public synchronized StorageLocation getLocation( String volumeId )
   {
      for ( StorageLocation location : getLocations( ) )
      {
         if ( Objects.equal( location.getVolumeId( ), volumeId ) )
         {
            return location;
         }
      }
      return null;
   }

   public List< File > getExternalStorageDirs( )
   {
      List< File > externalDirs = new ArrayList< >( );
      List< String > externalPaths = new ArrayList< >( );

      // SECONDARY_STORAGE may list several paths joined by File.pathSeparator, e.g. "/a:/b" yields
      // two entries.
      String secondaryStorage = _deviceUtils.getEnv( "SECONDARY_STORAGE" );
      if ( ! Strings.isNullOrEmpty( secondaryStorage ) )
      {
         externalPaths.addAll( Arrays.asList( secondaryStorage.split( File.pathSeparator ) ) );
      }

      String externalStorage2 = _deviceUtils.getEnv( "EXTERNAL_STORAGE2" );
      if ( ! Strings.isNullOrEmpty( externalStorage2 ) )
      {
         externalPaths.add( externalStorage2 );
      }

      // The result has exactly one entry per collected path, in order. Duplicates are kept, and
      // unusable paths become nulls.
      for ( String externalPath : externalPaths )
      {
         File parentDir = _fileUtils.createFile( externalPath );
         // Builds <path>/Android/data/<applicationId>/files.
         File externalDir = _fileUtils.buildPath( parentDir, "Android", "data", _deviceUtils.getApplicationId( ), "files" );
         File dataDir = _fileUtils.ensureDirExists( externalDir );

         // Only a writable directory of the primary user is usable; otherwise a null placeholder is added.
         if ( _deviceUtils.isPrimaryUser( ) && _fileUtils.canWriteCompat( dataDir ) )
         {
            externalDirs.add( dataDir );
         }
         else
         {
            externalDirs.add( null );
         }
      }

      return externalDirs;
   }

   private void monitorStorage( )
   {
      IntentFilter filter = new IntentFilter( );
      filter.addAction( Intent.ACTION_MEDIA_MOUNTED );
      filter.addAction( Intent.ACTION_MEDIA_REMOVED );
      filter.addAction( Intent.ACTION_MEDIA_BAD_REMOVAL );
      filter.addAction( Intent.ACTION_MEDIA_SHARED );
      // Media intents carry a file: data URI, and an IntentFilter with no data scheme matches only
      // intents without data, so this scheme is what lets the actions match.
      filter.addDataScheme( "file" );
      _context.registerReceiver( _storageReceiver, filter );

      // Refreshing at registration picks up any media changes that happened while no receiver was
      // registered.
      refreshLocations( );
   }

   private void stopMonitoringStorage( )
   {
      try
      {
         // Throws IllegalArgumentException if the receiver is not registered, e.g. a pause with no
         // earlier resume.
         _context.unregisterReceiver( _storageReceiver );
      }
      catch ( IllegalArgumentException ex )
      {
         // Ignore the unregisterReceiver exception, there's nothing we can do about it anyways.
      }
   }

   private BroadcastReceiver _storageReceiver = new BroadcastReceiver( )
   {

      @Override
      public void onReceive( Context context, Intent intent )
      {
         DpsLog.d( DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction( ), intent.getData( ) );
         // Rebuilds the whole list, which also dispatches the storage-changed signal.
         refreshLocations( );
      }
   };

   private final Signal.Handler< Activity > _activityResumedHandler = new Signal.Handler< Activity >( )
   {
      @Override
      public void onDispatch( Activity param )
      {
         // Every activity resume registers the receiver and refreshes the locations.
         monitorStorage( );
      }
   };
   private final Signal.Handler< Activity > _activityPausedHandler = new Signal.Handler< Activity >( )
   {
      @Override
      public void onDispatch( Activity param )
      {
         // Every activity pause unregisters the receiver.
         stopMonitoringStorage( );
      }
   };

   /**
    * _locations must be non-null before getLocation runs below; otherwise getLocations would call
    * back into this method. The monitor is reentrant, so the nested synchronized calls don't
    * block.
    */
   private synchronized void refreshLocations( )
   {
      if ( _locations == null )
      {
         _locations = new ArrayList< StorageLocation >( );
      }
      // Clearing in place means a list returned earlier by getLocations changes under its holder.
      _locations.clear( );

      // PrivateStorage
      File privateStorage = MainApplication.getAppContext( ).getExternalFilesDir( null );
      if ( privateStorage != null )
      {
         // Unlike the legacy directories below, a null result from the factory is not filtered
         // here.
         _locations.add( _storageLocationFactory.createStorageLocation( privateStorage ) );
      }


      // Legacy External Storage
      for ( File externalStorage : getExternalStorageDirs( ) )
      {
         // Skips the null placeholders that getExternalStorageDirs adds for unusable paths.
         if ( externalStorage != null )
         {
            StorageLocation location = _storageLocationFactory.createStorageLocation( externalStorage );
            if ( location != null )
            {
               _locations.add( location );
            }
         }
      }

      String selectedId = getSelectedLocationVolumeId( );
      // Example: if the stored id is "internal" and no built location has that id, a placeholder
      // is created from the id and the stored capacity (0 if none).
      StorageLocation selectedLocation = getLocation( selectedId );
      if ( selectedLocation == null )
      {
         _locations.add( _storageLocationFactory.createStorageLocation( selectedId, getSelectedLocationCapacity( ) ) );
      }

      // Dispatch that the locations changed
      _storageChangedSignal.dispatch( null );
   }
}
