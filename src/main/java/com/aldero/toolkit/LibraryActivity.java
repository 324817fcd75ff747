package com.aldero.toolkit;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.aldero.toolkit.auth.AuthProgressDialogFactory;
import com.aldero.toolkit.auth.AuthenticationFragment;
import com.aldero.toolkit.auth.AuthenticationHandlerFactory;
import com.aldero.toolkit.auth.ISignInHandler;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.SignIn;
import com.aldero.toolkit.purchasing.PurchasingActivity;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.AssetUtils;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * Activity that handles the library gets the appropriate fragment, whether that be the native fragment
 * or the htmllibrary fragment.
 */
public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;
	
	public LibraryActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If we are not the task root and were launched asking for a new task
		if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
			// We were created by another activity asking for a new task, we should just finish without creating
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			// Returning right after finish skips layout and fragment setup for an instance that is
			// being discarded.
			finish();
			return;
		}

		// Lock orientation as per manifest
		_deviceUtils.setOrientationFromManifestLock(this);
		
		// Set the content view
		super.setContentView(R.layout.activity_library);

		// Insert the fragment by replacing any existing fragment
        FragmentTransaction fm = getFragmentManager().beginTransaction();

        Fragment libFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
        // An existing fragment is reused after recreation so the library type chosen earlier is
        // kept, even if HTML availability has changed.
        if (libFragment == null) {
            // If the library file exists
            if (isHTMLLibraryEnabled()) {
                libFragment = new HtmlLibraryFragment();
            } else {
                libFragment = new NativeLibraryFragment();
            }
        }
        // Replacing under a fixed tag keeps exactly one library fragment, which signIn and later
        // lookups find by that tag.
        fm.replace(R.id.library_container, libFragment, "libraryFragmentTag");
        fm.commit();
	}

    public void showAuthentication() {
        // The tag check stops a second dialog from showing while one is already shown or pending.
        if (getFragmentManager().findFragmentByTag("authDialog") == null) {
            AuthenticationFragment dialog = new AuthenticationFragment();
            dialog.show(getFragmentManager(), "authDialog");
            // The pending show runs at once, so an immediate second call finds the tag and does
            // not show a duplicate dialog.
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean shouldDisableNativeAlert() {
        // Native alerts are disabled when using the html library
        return isHTMLLibraryEnabled();
    }
	
	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}
	


	@Override
	public SignIn signIn(final String username, final String password) {
		SignIn res = null;
		Fragment libFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		// A library fragment that handles sign-in itself takes precedence over the model.
		if(libFragment instanceof ISignInHandler){
			res = ((ISignInHandler) libFragment).signIn(username, password);
		}else{
			res = _libraryModel.signIn(username, password);
		}
		// A null result means sign-in could not start now; the same credentials are retried once,
		// through the same dispatch, after the current state-changing operation is removed.
		if(res == null){
			// Retry once the current state-changing operation has been removed
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
				
				@Override
				public void onDispatch(Object o) {
					signIn(username, password);
					
				}
			});
		}
		return res;
	}
    
}
