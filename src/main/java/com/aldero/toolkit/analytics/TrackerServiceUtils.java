/*
 * Shows a dialog asking the user whether to allow usage tracking and stores the answer as a
 * boolean preference. The class is a singleton, so the dialog reference it keeps is shared by
 * every caller.
 */
package com.aldero.toolkit.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.aldero.toolkit.R;
import com.aldero.toolkit.utils.AlertUtils;
import com.aldero.toolkit.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils
{

    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

    private AlertDialog _usagePromptDialog;
    private AlertUtils _alertUtils;
    private PreferencesService _preferenceService;

    @Inject
    public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService)
    {
        _alertUtils = alertUtils;
        _preferenceService = preferenceService;
    }

    public void showEnableUsageTrackerPrompt(Activity context)
    {
        // Builds a new dialog only when none exists or the last one is no longer showing, so
        // repeated calls do not stack prompts.
        if (_usagePromptDialog == null || !_usagePromptDialog.isShowing())
        {
            AlertDialog.Builder alertDialogBuilder = _alertUtils.createAlertBuilder();

            alertDialogBuilder.setTitle(context.getResources().getString(R.string.usage_tracking_title));
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.usage_tracking_summary));
            alertDialogBuilder.setPositiveButton(R.string.usage_tracking_positive, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Stores true under the analytics-tracking preference; the negative button
                    // stores false.
                    _preferenceService.setBoolean(R.string.pref_key_analytics_tracking_enable, true);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.usage_tracking_negative, new DialogInterface.OnClickListener()
            {
                 public void onClick(DialogInterface dialog, int id)
                 {
                     _preferenceService.setBoolean(R.string.pref_key_analytics_tracking_enable, false);
                 }
            });

            this._usagePromptDialog = alertDialogBuilder.show();

            // Applied after show(), this blocks only taps outside the dialog. The back key can
            // still cancel it, and that leaves the preference unchanged.
            this._usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }
}
