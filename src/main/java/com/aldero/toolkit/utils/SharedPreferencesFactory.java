package com.aldero.toolkit.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.aldero.toolkit.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Methods for providing shared preference access to JIT class injectors. */
@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {}

    /**
     * @param name - Name of preferences file.
     * @param mode - Mode for file access.
     * @return shared preferences
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Uses the application context, so the preferences don't hold on to any activity.
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    /**
     * @return shared preferences
     */
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        // This is the app's default preferences file, which is not the same as any file named
        // through getSharedPreferences.
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

}
