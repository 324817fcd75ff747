/*
 * Shows the library's folio covers in a grid, keeps the library model synced with the server, and
 * runs sign-in, sign-out, subscription, settings and about actions from the options menu. The
 * instance is retained and injects its own services in the constructor. onCreate subscribes four
 * handlers to the library, network and authentication signals and onDestroy removes them, while
 * onStart and onStop attach and detach a preview caching strategy on the grid. The handlers do not
 * assume they run on the UI thread, so each view change they cause is posted through
 * runOnUiThread. Syncs requested by this class go through updateLibrary, which holds back the
 * first sync on a metered network behind a prompt; finished-operation handlers call it again after
 * a sign-in or subscription completes.
 */
package com.aldero.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.aldero.toolkit.analytics.TrackerServiceUtils;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.auth.ISignInHandler;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.library.CoverAdapter;
import com.aldero.toolkit.library.CoverGridView;
import com.aldero.toolkit.library.LibraryInfoView;
import com.aldero.toolkit.library.PreviewCachingStrategy;
import com.aldero.toolkit.library.PreviewCachingStrategyFactory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.model.LibraryViewModel;
import com.aldero.toolkit.library.operation.LibraryUpdate;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationState;
import com.aldero.toolkit.library.operation.SignIn;
import com.aldero.toolkit.library.operation.SignOut;
import com.aldero.toolkit.library.operation.Subscribe;
import com.aldero.toolkit.library.operation.exceptions.DistributionException;
import com.aldero.toolkit.library.operation.exceptions.PurchasingException;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.library.settings.SettingsActivity;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.placeholder.SdcardBrowserActivity;
import com.aldero.toolkit.purchasing.PurchasingService;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.AlertUtils;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.PdfUtils;
import com.aldero.toolkit.utils.PreferencesService;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class NativeLibraryFragment extends Fragment implements ISignInHandler
{
    private CoverGridView _gridView;
    private ProgressBar _progressBar;
    private LibraryInfoView _libraryInfoView;
    /**
     * Non-null only between onStart and onStop. It serves as both the adapter's data-set observer
     * and the grid's scroll listener.
     */
    private PreviewCachingStrategy _cachingStrategy = null;
    /**
     * Reset to true on every onStart and cleared only when a LibraryUpdate finishes in the
     * COMPLETED state. While it is true, the network handler retries a sync each time the
     * connection comes back.
     */
    private boolean _libraryUpdateNeeded = true;

    /**
     * Final and assigned false in the constructor. It decides whether onCreateOptionsMenu keeps
     * the search item and wires up its SearchView.
     */
    private final boolean _folioFilterOn;
    /**
     * Stays false until the menu has been inflated once, so workaroundMenuPrerendering never
     * invalidates a menu that does not exist yet.
     */
    private boolean _optionsMenuCreated = false;
    private MenuItem _searchItem;
    private SearchView _searchView;
    /**
     * Holds the metered-network prompt while it is on screen, so repeated updateLibrary calls do
     * not stack a second prompt. Each of the dialog's three buttons sets it back to null.
     */
    private AlertDialog _meteredAlertDialog = null;

    /**
     * Set by the application graph during construction. The fields are package-private so the
     * inject adapter in this package can assign them directly.
     */
    @Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
    @Inject LibraryModel _libraryModel;
    @Inject LibraryViewModel _libraryViewModel;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject FolioPreviewProvider _previewProvider;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject TrackerServiceUtils _trackerServiceUtils;
    @Inject AlertUtils _alertUtils;

    /**
     * Injection happens in the constructor, so every service is available before onCreate
     * subscribes to its signals. setRetainInstance(true) keeps this instance across activity
     * recreation: onCreate and onDestroy run once per instance, while onCreateView and onStart run
     * again for each new activity.
     */
    public NativeLibraryFragment()
    {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);
        _folioFilterOn = false;
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);

        // Both _libraryChangeHandler and _subscribedChangeHandler listen to the same library
        // signal, and both react to an isCurrentlySubscribed change, so one such change can
        // request two menu refreshes.
        _libraryModel.getChangedSignal().add(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);
    }

    /**
     * Removes the same handler objects that onCreate added. The handlers are final or long-lived
     * fields, so the identical instances are available here for removal.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated again for each new activity, while the retained fields keep their
        // services. The grid and progress bar references are therefore replaced on each call.
        View view = inflater.inflate(R.layout.libraryview, container, false);
        _progressBar = (ProgressBar) view.findViewById(R.id.progressBarSpinner);
        // The spinner has no progress value. The signal handlers only switch its visibility while
        // an operation runs.
        _progressBar.setIndeterminate(true);

        _gridView = (CoverGridView) view.findViewById(R.id.libraryGrid);

        // In Content Viewer, inflate the marketplace navigation view into the grid container;
        // its visibility is set later.
        if (_settingsService.isAdobeContentViewer() == true)
        {
            FrameLayout gridContainer = (FrameLayout) view.findViewById(R.id.libraryGridContainer);
            inflater.inflate(R.layout.library_marketplace_navigation, gridContainer);
            // _libraryInfoView is assigned only in content-viewer mode. setupLibraryInfoView only
            // touches it under that same check, so it can stay null in other modes.
            _libraryInfoView = (LibraryInfoView) view.findViewById(R.id.libraryInfoView);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
            setupLibraryInfoView();
        }

        // The adapter starts from the list the view model holds right now. A background refresh of
        // that list is started only after the adapter has been built.
        CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
        _libraryViewModel.updateDisplayableFoliosAsync();

        _gridView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Marks the library as out of date on each start, so a reconnect after the fragment
        // returns to the foreground triggers a sync until one completes.
        _libraryUpdateNeeded = true;

        // A new strategy is created on every start because onCreateView may have replaced the grid
        // since the last one. It both observes adapter changes and receives scroll events.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If usage tracking hasn't been decided yet, show the opt-in prompt
        // when the settings ask for it:
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // The prompt appears only when the setting is present and true and the tracking preference
        // has never been stored, since null means the user has not decided yet. For example,
        // setting true with preference null shows the prompt, while setting true with preference
        // false does not.
        if (showOptInDialog != null && showOptInDialog.booleanValue() == true && _preferencesService.getBoolean(R.string.preferences_key_usage_tracker_enabled) == null)
        {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }

        // Every resume asks for a sync, so a library left open in the background is refreshed when
        // it comes back.
        updateLibrary();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Undoes onStart in reverse: the observer is unregistered while _cachingStrategy still
        // refers to it, and only then is the field cleared.
        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);
        _cachingStrategy = null;

        // Stops preview caching and frees cached preview and bitmap memory while the fragment is
        // not visible. onStart sets up a new strategy next time.
        _previewProvider.stopCachingAndClearMemoryCache();
        _bitmapFactory.releaseResources(false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.library, menu);
        // The sign-in item is dropped only when IntegratorId is empty and AccountId is set. For
        // example, IntegratorId "" with AccountId "abc" removes it; both empty keeps it; a
        // non-empty IntegratorId always keeps it.
        if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) && !Strings.isNullOrEmpty(_settingsService.getString("AccountId")))
        {
            menu.removeItem(R.id.menu_signin);
        }

        // Without a default-subscription product id there is nothing to buy, so the subscribe item
        // is removed.
        if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription")))
        {
            menu.removeItem(R.id.menu_subscribe);
        }

        final String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
        // The privacy item is kept only when isUriValid accepts the URL and isFileUriValid rejects
        // it. onOptionsItemSelected relies on this check and parses the URL without checking it
        // again.
        if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl))
        {
            menu.removeItem(R.id.menu_privacy_policy);
        }

        // The debug items are removed on every menu creation, even though onOptionsItemSelected
        // still has branches for them.
        menu.removeItem(R.id.menu_debug_sideload);
        menu.removeItem(R.id.menu_debug_update_library);
        menu.removeItem(R.id.menu_debug_archive_alt_rendering);
        menu.removeItem(R.id.menu_debug_enable_mupdf);

        if (_folioFilterOn)
        {
            _searchItem = menu.findItem(R.id.menu_item_search);
            setupSearchView();
        }
        else
        {
            // remove the search menu item
            menu.removeItem(R.id.menu_item_search);
        }
        // From now on, signal handlers may call invalidateOptionsMenu to re-run
        // onPrepareOptionsMenu.
        _optionsMenuCreated = true;
    }

    /**
     * Runs each time the menu is shown or invalidated, so titles and visibility follow the current
     * model state. The null checks matter because onCreateOptionsMenu may have removed either
     * item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem signInItem = menu.findItem(R.id.menu_signin);
        if (null != signInItem)
        {
            if (_libraryModel.isSignedIn())
            {
                signInItem.setTitle(this.getResources().getString(R.string.menu_sign_out_title));
            }
            else
            {
                signInItem.setTitle(this.getResources().getString(R.string.menu_sign_in_title));
            }
        }

        // The subscribe item is hidden while a subscription is active. The isCurrentlySubscribed
        // handlers invalidate the menu so this check runs again when that state changes.
        MenuItem subscribeItem = menu.findItem(R.id.menu_subscribe);
        if (null != subscribeItem)
        {
            if (_libraryModel.isCurrentlySubscribed())
            {
                subscribeItem.setVisible(false);
            }
            else
            {
                subscribeItem.setVisible(true);
            }
        }
    }

    /**
     * Every branch falls through to the superclass result, so none of them returns true directly.
     * The sign-in item acts as a toggle based on the model's current signed-in state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_signin)
        {
            if (_libraryModel.isSignedIn())
            {
                // Sign-out goes straight to the model. The resulting SignOut operation shows the
                // spinner through _libraryChangeHandler.
                _libraryModel.signOut();
            }
            else
            {
                showAuthentication();
            }
        }
        else if (item.getItemId() == R.id.menu_subscribe)
        {
            showSubscription();
        }
        else if (item.getItemId() == R.id.menu_privacy_policy)
        {
            Uri link = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));

            // The item exists only when the URL passed the checks in onCreateOptionsMenu, so it is
            // parsed here without another check.
            _externalIntentHandler.handleUriWithAnalytics(link, null, OverlayType.APPLICATION);
        }
        else if (item.getItemId() == R.id.menu_about)
        {
            showAboutDialog();
        }
        else if (item.getItemId() == R.id.menu_debug_sideload)
        {
            startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);
        }
        else if (item.getItemId() == R.id.menu_debug_update_library)
        {
            updateLibrary();
        }
        else if (item.getItemId() == R.id.menu_debug_archive_alt_rendering)
        {
            // Both debug toggles flip static flags on PdfUtils, so they affect every PDF render in
            // the process, not just this fragment.
            PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
        }
        else if (item.getItemId() == R.id.menu_debug_enable_mupdf)
        {
            PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
        }
        else if (item.getItemId() == R.id.menu_settings)
        {
            Intent settings = new Intent(getActivity(), SettingsActivity.class);
            // REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking a
            // new copy on top.
            settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(settings, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    public void showAuthentication()
    {
        // Does nothing when the host is not a LibraryActivity, for example while the fragment is
        // detached and getActivity returns null.
        if (getActivity() instanceof LibraryActivity)
        {
            ((LibraryActivity) getActivity()).showAuthentication();
        }
    }

    public void showSubscription()
    {
        // The host activity is read on the calling thread before the background task starts. The
        // cast expects the host to be a LibraryActivity.
        final LibraryActivity activity = (LibraryActivity) getActivity();
        // purchase returns its response directly, so the whole purchase runs on the background
        // executor rather than on the UI thread.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
                    PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");
                    // An ERROR response is only logged. Any other response value is passed on to
                    // subscribe along with the product id.
                    if (response.response == PurchasingService.Response.ERROR)
                    {
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    }
                    else
                    {
                        subscribe(productId, response);
                    }
                }
                catch (Exception e)
                {
                    DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            }
        });
    }

    /**
     * Builds the message as the about body, a blank line, the optional marketing version, then the
     * client version in parentheses. For example, marketing "2.1" with an empty client version
     * gives body, "\n\n2.1", then "\n(v" plus the compact viewer version and ")". In
     * content-viewer mode the alternate body follows after another blank line.
     */
    private void showAboutDialog()
    {
        String msg = getResources().getString(R.string.about_message_body) + "\n\n";

        String marketingVersion = _deviceUtils.getMarketingVersion();
        if (!Strings.isNullOrEmpty(marketingVersion))
        {
            msg += marketingVersion;
        }

        String clientVersion = _deviceUtils.getClientVersion();
        if (!clientVersion.isEmpty())
        {
            msg += "\n(" + clientVersion + ")";
        }
        else
        {
            msg += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
        }

        if (_settingsService.isAdobeContentViewer() == true)
        {
            msg += "\n\n";
            msg += getResources().getString(R.string.about_message_alternate_body);
        }

        // The dialog is attached to the application's current activity rather than getActivity().
        // When there is none, the dialog is skipped and an error is logged.
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null)
        {
            new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(R.string.menu_ok_title, null).show();
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    private void alert(final int messageId)
    {
        // The activity is read before posting, so the dialog uses the host as it was when alert
        // was called.
        final Activity activity = getActivity();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A message id of 0 means there is no text to show, so the posted runnable then
                // does nothing.
                if (messageId != 0)
                {
                    new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.menu_ok_title, null).show();
                }
            }
        });
    }

    /**
     * Watches the library model's property changes. When the current state-changing operation
     * becomes a LibraryUpdate, SignOut or Subscribe, it shows the spinner and registers the done
     * handler once to hide it. A SignIn does not start the spinner here, and a null operation
     * fails every instanceof check, so it is ignored.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
                                                                                                   {
                                                                                                       @Override
                                                                                                       public void onDispatch(List<PropertyChange<LibraryModel>> propertyNames)
                                                                                                       {
                                                                                                           for (PropertyChange<LibraryModel> propertyChange : propertyNames)
                                                                                                           {
                                                                                                               if (propertyChange.getPropertyName().equals("currentStateChangingOperation"))
                                                                                                               {
                                                                                                                   Operation operation = _libraryModel.getCurrentStateChangingOperation();
                                                                                                                   if (operation instanceof LibraryUpdate || operation instanceof SignOut || operation instanceof Subscribe)
                                                                                                                   {
                                                                                                                       // addOnce means the done handler fires only for this
                                                                                                                       // one operation, so each new operation needs its own
                                                                                                                       // registration here.
                                                                                                                       operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
                                                                                                                       runOnUiThread(new Runnable()
                                                                                                                       {
                                                                                                                           public void run()
                                                                                                                           {
                                                                                                                               _progressBar.setVisibility(View.VISIBLE);
                                                                                                                           }
                                                                                                                       });
                                                                                                                   }
                                                                                                                   // A Subscribe gets a second one-shot handler on the
                                                                                                                   // same work-done signal, so purchase failures are
                                                                                                                   // reported in addition to the spinner being hidden.
                                                                                                                   if (operation instanceof Subscribe)
                                                                                                                   {
                                                                                                                       ((Subscribe) operation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
                                                                                                                   }
                                                                                                               }
                                                                                                               // A subscription change affects whether the
                                                                                                               // subscribe item is visible, so the menu is rebuilt.
                                                                                                               if (propertyChange.getPropertyName().equals("isCurrentlySubscribed"))
                                                                                                               {
                                                                                                                   workaroundMenuPrerendering();
                                                                                                               }
                                                                                                           }
                                                                                                       }
                                                                                                   };

    /**
     * Raw handler type: the dispatched argument is cast back to the operation whose work just
     * finished. Only a PurchasingException leads to an alert, using its own message id; any other
     * outcome is ignored here.
     */
    @SuppressWarnings("rawtypes")
    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler()
                                                                                   {
                                                                                       @Override
                                                                                       public void onDispatch(Object arg)
                                                                                       {
                                                                                           Operation<Void> operation = (Operation<Void>) arg;
                                                                                           Throwable throwable = operation.getThrowable();
                                                                                           if (throwable instanceof PurchasingException)
                                                                                           {
                                                                                               alert(((PurchasingException) throwable).getAlertMessageId());
                                                                                           }
                                                                                       }
                                                                                   };

    /**
     * Sync is retried only when four conditions all hold: no update has completed since onStart,
     * the new network info is non-null, the network is connected, and no other state-changing
     * operation is running. For example, a reconnect during a sign-out does nothing.
     */
    private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
                                                                         {
                                                                             @Override
                                                                             public void onDispatch(NetworkInfo arg)
                                                                             {
                                                                                 // Only update once connected and when no other state changing operation is running
                                                                                 if (_libraryUpdateNeeded && arg != null && arg.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null)
                                                                                 {
                                                                                     updateLibrary();
                                                                                 }
                                                                             }
                                                                         };

    /**
     * Runs once per operation it was registered for. Only a LibraryUpdate changes state here:
     * COMPLETED clears _libraryUpdateNeeded, and a DistributionException with INVALID_TICKET signs
     * the user out. For every operation, the spinner is then hidden and the info view
     * re-evaluated.
     */
    @SuppressWarnings("rawtypes")
    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler()
                                                                                   {
                                                                                       @Override
                                                                                       public void onDispatch(Object arg)
                                                                                       {
                                                                                           Operation<?> operation = (Operation<?>) arg;
                                                                                           if (operation instanceof LibraryUpdate)
                                                                                           {
                                                                                               if (operation.getState() == OperationState.COMPLETED)
                                                                                               {
                                                                                                   _libraryUpdateNeeded = false;
                                                                                               }
                                                                                               else if (operation.getThrowable() instanceof DistributionException)
                                                                                               {
                                                                                                   DistributionException exception = (DistributionException) operation.getThrowable();
                                                                                                   if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
                                                                                                   {
                                                                                                       // Signing out starts a SignOut operation, which
                                                                                                       // _libraryChangeHandler sees and shows the spinner
                                                                                                       // for again.
                                                                                                       _libraryModel.signOut();
                                                                                                   }
                                                                                               }
                                                                                           }
                                                                                           runOnUiThread(new Runnable()
                                                                                           {
                                                                                               public void run()
                                                                                               {
                                                                                                   _progressBar.setVisibility(View.INVISIBLE);
                                                                                                   setupLibraryInfoView();
                                                                                               }
                                                                                           });
                                                                                       }
                                                                                   };

    /**
     * Ignores the signed-in value it receives. It refreshes the menu, so the sign-in title follows
     * the new state, and re-evaluates the info view, which depends on authentication.
     */
    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
                                                           {
                                                               @Override
                                                               public void onDispatch(Boolean isSignedIn)
                                                               {
                                                                   workaroundMenuPrerendering();
                                                                   runOnUiThread(new Runnable()
                                                                   {
                                                                       public void run()
                                                                       {
                                                                           setupLibraryInfoView();
                                                                       }
                                                                   });
                                                               }
                                                           };

    /* Invalidates the options menu, once it has been created, so that it gets prepared again. */
    private void workaroundMenuPrerendering()
    {
        // Invalidation is posted to the UI thread. It is skipped until onCreateOptionsMenu has run
        // at least once.
        if (_optionsMenuCreated)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The runnable runs later, when the fragment may no longer be attached, so the
                    // activity is checked again at that point.
                    if (getActivity() != null)
                    {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Also reacts to isCurrentlySubscribed on the same library signal as _libraryChangeHandler.
     * Either handler alone is enough to get the menu refreshed.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
                                                                                             {
                                                                                                 @Override
                                                                                                 public void onDispatch(List<PropertyChange<LibraryModel>> propertyNames)
                                                                                                 {
                                                                                                     for (PropertyChange<LibraryModel> propertyChange : propertyNames)
                                                                                                     {
                                                                                                         if (propertyChange.getPropertyName().equals("isCurrentlySubscribed"))
                                                                                                         {
                                                                                                             workaroundMenuPrerendering();
                                                                                                         }
                                                                                                     }
                                                                                                 }
                                                                                             };

    /**
     * Must run on the UI thread, and in content-viewer mode only after onCreateView has assigned
     * _libraryInfoView. For example, an unauthenticated user with zero folios sees the view;
     * signing in or having any folio hides it. INVISIBLE keeps the view's layout space reserved.
     */
    private void setupLibraryInfoView()
    {
        // In Content Viewer, only show this view if the user is unauthenticated
        // and there are no folios to display.
        if (_settingsService.isAdobeContentViewer() == true)
        {
            if (_authenticationProvider.isAuthenticated() == false && _libraryModel.getFolios().isEmpty())
            {
                _libraryInfoView.setVisibility(View.VISIBLE);
            }
            else
            {
                _libraryInfoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every UI-thread post in this class goes through ThreadUtils, so handlers behave the same
     * whatever thread they are called on.
     */
    private void runOnUiThread(Runnable runnable)
    {
        _threadUtils.runOnUiThread(runnable);
    }

    private void updateLibrary()
    {
        // A preference that was never stored reads as null and counts as not allowed.
        Boolean allowMetered = _preferencesService.getBoolean(R.string.preferences_key_allow_sync_on_metered_network);
        boolean allowMeteredBool = allowMetered != null ? allowMetered.booleanValue() : false;
        // Prompts only when the library is empty, the network is metered and metered sync is not
        // allowed. For example, a library with folios on a metered network updates without asking,
        // and an empty library on an unmetered network also updates right away.
        if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && allowMeteredBool == false)
        {
            // While a prompt is showing, further calls do nothing instead of updating or stacking
            // a second dialog.
            if (_meteredAlertDialog == null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.sync_metered_network_alert_title);
                        dialog.setMessage(R.string.sync_metered_network_alert_message);
                        // Not cancelable, so the dialog can only close through a button, and every
                        // button resets _meteredAlertDialog. Dismissing it any other way would
                        // leave the field set and block all later prompts.
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.menu_yes_title, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // "Yes" syncs this once without saving anything, so the next
                                // empty-library sync on a metered network asks again.
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        dialog.setNeutralButton(R.string.menu_always_title, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // "Always" stores the preference first, so later updateLibrary
                                // calls skip the prompt and update directly.
                                _preferencesService.setBoolean(R.string.preferences_key_allow_sync_on_metered_network, true);
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(R.string.menu_no_title, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // "No" skips the sync. _libraryUpdateNeeded stays true, so a later
                                // reconnect or resume can ask again.
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        // show() returns the dialog it displays, and storing it marks a prompt as
                        // on screen.
                        _meteredAlertDialog = dialog.show();
                    }
                });
            }
        }
        else
        {
            _libraryModel.update();
        }
    }

    private void setupSearchView()
    {
        // The action view comes from the menu item and can be null, in which case no search
        // listeners are installed.
        _searchView = (SearchView) _searchItem.getActionView();
        if (null != _searchView)
        {
            _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // if user has closed the searchView then collapse it.
                    if (!hasFocus)
                    {
                        // if the user really wants to close the searchView then query will be empty or null
                        if (_searchView.getQuery() == null || _searchView.getQuery().length() == 0)
                        {
                            _searchItem.collapseActionView();
                            // false clears the text without submitting it as a query.
                            _searchView.setQuery("", false);
                        }
                    }
                }
            });

            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // text is changing
                    informAdapterToProcessFilter(newText);
                    // Returning true marks the change as handled, so the SearchView takes no
                    // default action of its own.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // new text is available. do a search here
                    informAdapterToProcessFilter(query);
                    ((InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
                    return true;
                }
            });
        }
    }

    private void informAdapterToProcessFilter(String newText)
    {
        // The view model receives the constraint even when the grid adapter is not a CoverAdapter.
        _libraryViewModel.setFilterConstraint(newText);

        ListAdapter adapter = _gridView.getAdapter();
        // When the grid has a header, its adapter is wrapped in a HeaderViewListAdapter, so the
        // CoverAdapter has to be taken out before it can be filtered.
        if (adapter instanceof HeaderViewListAdapter)
        {
            /*
             * If there is a header added to the grid view, unwrap the adapter.
             */
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        if (adapter instanceof CoverAdapter)
        {
            ((CoverAdapter) adapter).getFilter().filter(newText);
        }
    }

    // ================================================================ //
    // == marketplace implementation ================================== //
    // ================================================================ //

    private final Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>()
                                                                             {
                                                                                 // Attached to a sign-in operation's removed signal.
                                                                                 // A sync follows only when that operation ended
                                                                                 // COMPLETED; a failed or cancelled sign-in leaves
                                                                                 // the library unchanged.
                                                                                 @Override
                                                                                 public void onDispatch(Operation<Void> arg)
                                                                                 {
                                                                                     if (OperationState.COMPLETED.equals(arg.getState()))
                                                                                     {
                                                                                         updateLibrary();
                                                                                     }
                                                                                 }
                                                                             };

    private final Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>()
                                                                                {
                                                                                    // Same rule for subscriptions: only a COMPLETED
                                                                                    // Subscribe leads to a library sync once the
                                                                                    // operation has been removed.
                                                                                    @Override
                                                                                    public void onDispatch(Operation<Void> arg)
                                                                                    {
                                                                                        if (OperationState.COMPLETED.equals(arg.getState()))
                                                                                        {
                                                                                            updateLibrary();
                                                                                        }
                                                                                    }
                                                                                };

    @Override
    public SignIn signIn(String username, String password)
    {
        // The model can return null, and that null goes back to the caller unchanged with no
        // handler attached.
        SignIn signInOperation = _libraryModel.signIn(username, password);
        if (signInOperation != null)
        {
            // Hooks the removed signal rather than the work-done signal, so the follow-up sync
            // starts only after the sign-in is no longer the current operation.
            signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
        }
        return signInOperation;
    }

    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
                                                                         {
                                                                             @Override
                                                                             public void onClick(String uri)
                                                                             {
                                                                                 // The string "acv:signIn" opens authentication. Any
                                                                                 // other string is parsed as a URI and handed to
                                                                                 // whatever activity handles ACTION_VIEW for it.
                                                                                 if (uri.equals("acv:signIn"))
                                                                                 {
                                                                                     showAuthentication();
                                                                                 }
                                                                                 else
                                                                                 {
                                                                                     Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                                                     intent.setData(Uri.parse(uri));
                                                                                     startActivity(intent);
                                                                                 }
                                                                             }
                                                                         };

    // ================================================================ //
    // == subscription management ===================================== //
    // ================================================================ //

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response)
    {
        // The model returns null when another state-changing operation is already running. In that
        // case this method waits for that operation's removed signal and calls itself again with
        // the same product id and purchase response, and it can repeat if yet another operation
        // has started by then.
        Subscribe subscribeOperation = _libraryModel.subscribe(productId, response);
        if (subscribeOperation != null)
        {
            // Once a subscription starts, its removal triggers a library sync through
            // _subscribeFinishedHandler when it completes.
            subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
        }
        else
        {
            // The subscribeOperation is null because there is another operation currently running.
            // Need to wait on that operation being finished.
            Operation<?> theOperation = _libraryModel.getCurrentStateChangingOperation();
            theOperation.getRemovedSignal().addOnce(new Signal.Handler()
                                                    {

                                                        @Override
                                                        public void onDispatch(Object arg)
                                                        {
                                                            subscribe(productId, response);
                                                        }

                                                    });
        }
        // Returns null when the subscription was deferred. The caller in showSubscription ignores
        // the returned value.
        return subscribeOperation;
    }

}
