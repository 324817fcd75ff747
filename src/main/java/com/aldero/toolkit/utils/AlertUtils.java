/*
 * Builds alert dialogs on the current activity and asks before downloading on a metered network.
 * warnUserIfMeteredConnectionBeforeDownload either runs the positive action at once or posts a
 * dialog to the UI thread. The dialog offers continue, continue and remember, or stop.
 * createAlertBuilder is the shared entry point; it logs and returns null when no activity is
 * current.
 */
package com.aldero.toolkit.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils 
{
	@Inject PreferencesService _preferencesService;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;
	
	@Inject
	public AlertUtils()
	{
		
	}
	
	public AlertDialog.Builder createAlertBuilder()
	{
		AlertDialog.Builder builder;
		// It returns null rather than throwing when there is no current activity, so every caller
		// must check the result.
		if(MainApplication.getCurrentActivity() != null)
			builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
			builder = null;
		}
		return builder;
	}
	
	public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable)
	{
		// The prompt is skipped when metered sync has been allowed (the preference defaults to
		// false) or the network is not metered. In that case positiveRunnable runs directly on the
		// calling thread.
		if(!_preferencesService.getBoolean(R.string.preferences_key_allow_sync_on_metered_network, false) && _networkUtils.isNetworkMetered())
		{
			_threadUtils.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder builder = createAlertBuilder();
						// With no current activity the dialog is dropped, and neither runnable
						// runs.
						if(builder == null)
							return;
						builder.setTitle(R.string.attention_network_connection);
						builder.setMessage(R.string.attention_mobile_connection_warning);
						
						// Not cancelable, so back or an outside tap cannot dismiss it; the user
						// must pick one of the three buttons.
						builder.setCancelable(false);						
						builder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() 
						{
	            	   		public void onClick(DialogInterface dialog, int which) 
	            	   		{
	            	   			positiveRunnable.run();
	            	   			dialog.dismiss();
	            	   		}
						});
	           			
						builder.setNeutralButton(R.string.button_continue_and_always, new DialogInterface.OnClickListener() 
						{
	            	   		public void onClick(DialogInterface dialog, int which) 
	            	   		{
	            	   			// The permission is stored before running the action, so later
	            	   			// calls skip the prompt.
	            	   			_preferencesService.setBoolean(R.string.preferences_key_allow_sync_on_metered_network, true);
	            	   			positiveRunnable.run();
	            	   			dialog.dismiss();
	            	   		}
						});
	           			
						builder.setNegativeButton(R.string.button_stop, new DialogInterface.OnClickListener() 
						{
	            	   		public void onClick(DialogInterface dialog, int which) 
	            	   		{
	            	   			// negativeRunnable may be null and is checked, while
	            	   			// positiveRunnable is called without a check.
	            	   			if(negativeRunnable != null)
	            	   				negativeRunnable.run();
	            	   			dialog.dismiss();
	            	   		}
						});
	           			
						builder.show();		  
					}
				});								
		}
		else
			positiveRunnable.run();
	}
}
