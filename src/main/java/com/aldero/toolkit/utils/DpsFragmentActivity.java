/*
 * Applies the same bookkeeping as DpsActivity to support-library FragmentActivity subclasses. It
 * logs resume, pause, destroy and configuration changes. It sets MainApplication's current
 * activity on resume, and clears it on pause or destroy only while it still refers to this
 * instance.
 */
package com.aldero.toolkit.utils;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;

import static com.aldero.toolkit.debug.log.DpsLogCategory.ACTIVITY;

/**
 * A common class for all the classes extending FragmentActivity. Logs the lifecycle events under the ACTIVITY category.
 */
public abstract class DpsFragmentActivity extends FragmentActivity
{
    @Override
    protected void onResume()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        // Set after super.onResume, so only a resumed activity is registered.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    private void clearReferences()
    {
        // Clear out any references to the activity (if we have any)
        if (equals(MainApplication.getCurrentActivity()))
        {
            // Conditional, so an activity that resumed after this one paused keeps its
            // registration when this one is destroyed.
            MainApplication.setCurrentActivity(null);
        }
    }

}
