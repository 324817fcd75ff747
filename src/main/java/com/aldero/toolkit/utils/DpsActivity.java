/*
 * Base for the app's activities that logs each lifecycle callback under the ACTIVITY category and
 * keeps MainApplication's current-activity pointer in step. The pointer is set after onResume and
 * cleared in onPause and onDestroy, but only while it still points at this instance.
 */
package com.aldero.toolkit.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;

import static com.aldero.toolkit.debug.log.DpsLogCategory.ACTIVITY;

/**
 * A common class for all the classes extending Activity. Logs the lifecycle events under the ACTIVITY category.
 */
public abstract class DpsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Each line is tagged with the class's simple name and hash code in hex, e.g.
        // SomeActivity@1b2c3d, so separate instances of the same activity can be told apart.
        DpsLog.d(ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        // Registered only after super.onResume returns, so the pointer refers to an activity that
        // has actually resumed.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());
        // Cleared before super.onPause, so the application stops treating a pausing activity as
        // current.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // isChangingConfigurations shows whether the stop is part of a restart such as a rotation.
        DpsLog.d(ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()),
                isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
                getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clears the application's reference to this activity so that the activity can be garbage collected.
     */
    private void clearReferences()
    {
        // Clear out any references to the activity (if we have any)
        if (equals(MainApplication.getCurrentActivity()))
        {
            // The equality check matters on the way back: when this activity finishes, the
            // previous one resumes before this onDestroy runs, and that activity's registration
            // must not be wiped.
            MainApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DpsLog.d(ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(),
                Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
    }
}
