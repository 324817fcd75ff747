/*
 * Gives typed access to the default shared preferences, with keys taken from string resources. The
 * preferences object is fetched once from the injected factory on first use and reused after that.
 */
package com.aldero.toolkit.utils;

import android.content.SharedPreferences;

import com.aldero.toolkit.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService
{
	private SharedPreferencesFactory _sharedPreferencesFactory;
	private SharedPreferences _sharedPreferences = null;
	
	public SharedPreferences getSharedPreferences()
	{
		if (_sharedPreferences == null)
		{
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
		
		return _sharedPreferences;
	}
	
	@Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}	 

	/**
	 * The resource id is resolved to its string key each time, and apply() writes the change
	 * without waiting for it to reach disk.
	 */
	public void setBoolean(int resourceId, boolean value)
	{
		String key = MainApplication.getAppContext().getString(resourceId);
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}
	
	/**
	 * Returns null when the key was never stored, so callers can tell "unset" apart from false;
	 * the false default is never used.
	 */
	public Boolean getBoolean(int resourceId)
	{
		Boolean result = null;
		
		String key = MainApplication.getAppContext().getString(resourceId);
		
		if (getSharedPreferences().contains(key))
		{
			result = getSharedPreferences().getBoolean(key, false); 
		}
		
		return result;
	}
	
	public boolean getBoolean(int resourceId, boolean defaultValue)
	{
		String key = MainApplication.getAppContext().getString(resourceId);
		return getSharedPreferences().getBoolean(key, defaultValue);
	}
	
	/**
	 * The listener is added to the cached preferences object.
	 */
	public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
}
