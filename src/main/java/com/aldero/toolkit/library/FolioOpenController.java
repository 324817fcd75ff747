/*
 * A singleton that decides whether a downloaded folio opens on its own and starts FolioActivity
 * from the current activity. The folio is identified either by its id or by a directory URI. The
 * auto-open setting is read from SettingsService on first use and then cached.
 */
package com.aldero.toolkit.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController 
{
    @Inject
    SettingsService _settingsService;
    /**
     * Null means the setting has not been read yet; after the first check it is always true or
     * false.
     */
    private Boolean _autoOpenConfig = null;
    
	@Inject
	public FolioOpenController() {}
	
	public boolean canAutoOpenFolio(Folio folio)
	{
	    // Read the setting once and cache it in memory
	    // Will default to false if not specified
	    if (_autoOpenConfig == null) {
	        _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload"); 
	        if (_autoOpenConfig == null) {
	            _autoOpenConfig = false;
	        }
	    }
	    
		// Both conditions must hold: auto-open is enabled and the folio reports itself viewable.
		return _autoOpenConfig && folio.isViewable();
	}
	
	public void openFolio(Folio folio)
	{
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null)
        {
    		Intent i = new Intent(currentActivity, FolioActivity.class);
    		i.putExtra("folioId", folio.getId());
    		// REORDER_TO_FRONT brings an existing FolioActivity task entry forward instead of
    		// stacking a new one.
    		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		currentActivity.startActivity(i);
        }
        else
        {
        	// With no current activity, nothing opens and the caller gets no error.
        	DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
	}
	
    public void openFolio(File folioDirectory)
    {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null)
        {
            Intent i = new Intent(currentActivity, FolioActivity.class);
            Uri folioUri = Uri.fromFile(folioDirectory);
            // The key "folio_dir" differs from the id overload's "folioId", so the receiver can
            // tell which form it was given.
            i.putExtra("folio_dir", folioUri);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(i);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
