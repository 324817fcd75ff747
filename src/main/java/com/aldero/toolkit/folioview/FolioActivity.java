package com.aldero.toolkit.folioview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.FolioXmlReader;
import com.aldero.toolkit.folioview.controller.FolioViewController;
import com.aldero.toolkit.folioview.controller.HudViewController;
import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.folioview.controller.ViewControllerFactory;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureListener;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.FolioParse;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.DpsActivity;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * The reading screen. It opens the folio named by the "folioId" extra (a library folio) or the
 * "folio_dir" extra (a folio directory read from storage), starts the parse of its articles, makes
 * it the current folio of the shared reading-screen services, shows it through a
 * {@link FolioViewController} with a HUD, and hands touches to the central gesture detector.
 */
public class FolioActivity extends DpsActivity
{
    public static final String EXTRA_FOLIO_ID = "folioId";
    public static final String EXTRA_FOLIO_DIR = "folio_dir";
    public static final String EXTRA_IS_RESET_ACTIVITY = "isResetActivity";

    private static final int MENU_ITEM_PREVIOUS_POSITION = 1;
    private static final int MENU_ITEM_TABLE_OF_CONTENTS = 2;

    /**
     * The reading activity that owns the shared reading state. A reset opens a new activity before
     * the old one is destroyed; only the owner tears the shared state down.
     */
    private static FolioActivity _liveInstance = null;
    /** The article parse of the folio being read; it outlives a reset of the activity */
    private static FolioParse _folioParse = null;

    @Inject LibraryModel _libraryModel;
    @Inject FolioFactory _folioFactory;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _folioViewModel;
    @Inject OverlayBindingActionService _bindingService;
    @Inject NavigationController _navController;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;
    @Inject DeviceUtils _deviceUtils;

    private Folio _folio = null;
    private HudViewController _hud = null;
    private FolioViewController _folioViewController = null;
    /** True while a web view owns the current pointer and forwards its events itself */
    private boolean _webViewOwnsPointer = false;

    private final Signal.Handler<Void> _backStackChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void value)
        {
            // Posted to the UI thread, since invalidateOptionsMenu must run there whatever thread
            // dispatches the signal.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    invalidateOptionsMenu();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        Intent intent = getIntent();
        Folio folio = resolveFolio(intent);
        if (folio == null)
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "FolioActivity: no folio for %s", intent);
            Toast.makeText(this, R.string.folio_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        _folio = folio;
        // Ownership is taken only once a folio is found, so a failed open never tears down the
        // shared state in onDestroy.
        _liveInstance = this;
        boolean isReset = intent.getBooleanExtra(EXTRA_IS_RESET_ACTIVITY, false);
        DpsLog.d(DpsLogCategory.ACTIVITY, "FolioActivity opening folio %s%s", folio.getId(), isReset ? " (reset)" : "");

        _deviceUtils.setRequestedOrientation(this, folio.getSupportedOrientations(), false);

        // The shared services must know the folio before any controller navigates in it
        _folioViewModel.setCurrentFolio(folio);
        _bindingService.setCurrentFolio(folio);
        _navController.setCurrentFolio(folio);
        startFolioParse(folio);

        // The HUD requests the action bar feature, so it comes before the content view
        _hud = _controllerFactory.createHudViewController(this);
        _hud.initWithFolio(folio);

        _folioViewController = _controllerFactory.createFolioViewController(folio, this);
        setContentView(_folioViewController.getView());

        _gestureListener.setHudViewController(_hud);
        _navController.getNewPositionSavedSignal().add(_backStackChangedHandler);
        _navController.getNavigatedBackSignal().add(_backStackChangedHandler);

        // A reset keeps reading where the reset put it; a fresh open shows the HUD for a moment
        if (!isReset)
        {
            _hud.showHud();
        }
        else
        {
            _hud.hideHud();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // An instance that found no folio is already finishing and ignores new intents.
        if (_folio == null)
        {
            return;
        }
        String folioId = intent.getStringExtra(EXTRA_FOLIO_ID);
        // Without an id, only an intent that names no directory either counts as the same folio. A
        // directory is always treated as a new folio, and readSideloadedFolio then reuses the
        // current one if the roots match.
        boolean sameFolio = folioId != null ? folioId.equals(_folio.getId()) : intent.getParcelableExtra(EXTRA_FOLIO_DIR) == null;
        if (!sameFolio || intent.getBooleanExtra(EXTRA_IS_RESET_ACTIVITY, false))
        {
            // Another folio (or a reset) is shown by a new instance of the reading screen
            setIntent(intent);
            recreate();
        }
    }

    /**
     * @return the library folio with the id of the intent, or the folio read from the directory of
     *      the intent; null if there is none.
     */
    private Folio resolveFolio(Intent intent)
    {
        String folioId = intent.getStringExtra(EXTRA_FOLIO_ID);
        if (folioId != null)
        {
            // The id extra takes precedence over the directory extra.
            return _libraryModel.getFolios().get(folioId);
        }

        Uri folioDir = intent.getParcelableExtra(EXTRA_FOLIO_DIR);
        if (folioDir != null && folioDir.getPath() != null)
        {
            return readSideloadedFolio(new File(folioDir.getPath()));
        }
        return null;
    }

    /**
     * Builds a folio from a folio directory (with a Folio.xml at its root) that is not part of the
     * library.
     */
    private Folio readSideloadedFolio(File folioDir)
    {
        // A folio read before (for example before a reset) is still the current one
        Folio current = _folioViewModel.getCurrentFolio();
        // Compares the directory with the current folio's root, so a reset or recreate does not
        // read Folio.xml again.
        if (current != null && current.getRoot() != null && folioDir.equals(current.getRoot()))
        {
            return current;
        }

        File folioXml = new File(folioDir, "Folio.xml");
        InputStream stream = null;
        try
        {
            stream = new FileInputStream(folioXml);
            FolioDescriptor descriptor = _folioXmlReader.readFolioXml(stream, folioDir);
            // When the descriptor names no root, the folio directory is used.
            if (descriptor.root == null)
            {
                descriptor.root = folioDir;
            }
            return _folioFactory.createFolio(descriptor);
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, e, "Unable to read the folio in %s", folioDir);
            return null;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (java.io.IOException e)
                {
                    DpsLog.w(DpsLogCategory.ACTIVITY, e, "Unable to close %s", folioXml);
                }
            }
        }
    }

    /**
     * Starts parsing the folio's articles, nearest to the reading position first, unless they are
     * all parsed or a parse of this folio is already running.
     */
    private void startFolioParse(Folio folio)
    {
        // The parse is static so it survives a reset. It is kept only while it is still running
        // for the very same folio object (an identity check). Any other unfinished parse is
        // cancelled.
        if (_folioParse != null)
        {
            if (_folioParse.getOwner() == folio && !_folioParse.isDone())
            {
                return;
            }
            if (!_folioParse.isDone())
            {
                _folioParse.cancel();
            }
            _folioParse = null;
        }

        // A folio with no articles counts as fully parsed and starts no parse.
        boolean allParsed = true;
        for (Article article : folio.getArticles())
        {
            if (!article.isArticleManifestLoaded())
            {
                allParsed = false;
                break;
            }
        }
        if (allParsed)
        {
            return;
        }

        // A negative focus index is clamped, so -1 starts the parse at article 0.
        _folioParse = _operationFactory.createFolioParse(folio, Math.max(0, folio.getScrollPosition().getFocusIndex()));
        try
        {
            _folioParse.start(_executor);
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Unable to start the parse of folio %s", folio.getId());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The detector sees every event only after the view hierarchy, because a web view decides
        // during super's dispatch whether it takes the pointer.
        int action = ev.getActionMasked();
        boolean handled = super.dispatchTouchEvent(ev);

        // A web view that takes the down owns the pointer and forwards what the detector must see
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Read after super on purpose: the answer is only known once the down has reached the
            // views. It then holds for the whole gesture.
            _webViewOwnsPointer = _gestureDetector.isDpsHandlingPointer();
        }
        if (!_webViewOwnsPointer && _folio != null)
        {
            handled = _gestureDetector.onTouchEvent(ev) || handled;
        }
        // Cleared after the detector has had its chance at the up or cancel, so the next gesture
        // starts unowned.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            _webViewOwnsPointer = false;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_ITEM_PREVIOUS_POSITION, Menu.NONE, R.string.folio_previous_position)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ITEM_TABLE_OF_CONTENTS, Menu.NONE, R.string.folio_table_of_contents)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem previous = menu.findItem(MENU_ITEM_PREVIOUS_POSITION);
        if (previous != null)
        {
            // Hidden while there is no folio or no earlier reading position.
            previous.setVisible(_folio != null && _navController.canGoToPreviousReadingPosition());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home button and the menu item both toggle the table-of-contents drawer.
            case android.R.id.home:
            case MENU_ITEM_TABLE_OF_CONTENTS:
                toggleTableOfContents();
                return true;
            case MENU_ITEM_PREVIOUS_POSITION:
                _navController.goToLastSavedPosition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = getDrawer();
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void toggleTableOfContents()
    {
        DrawerLayout drawer = getDrawer();
        if (drawer != null)
        {
            if (drawer.isDrawerOpen(Gravity.START))
            {
                drawer.closeDrawer(Gravity.START);
            }
            else
            {
                drawer.openDrawer(Gravity.START);
            }
        }
    }

    private DrawerLayout getDrawer()
    {
        // Assumes the folio view controller's root view is a DrawerLayout; any other root throws a
        // ClassCastException.
        return _folioViewController == null ? null : (DrawerLayout) _folioViewController.getView();
    }

    @Override
    protected void onDestroy()
    {
        // The handlers were added only after the controller existed, so they are removed under the
        // same check.
        if (_folioViewController != null)
        {
            _navController.getNewPositionSavedSignal().remove(_backStackChangedHandler);
            _navController.getNavigatedBackSignal().remove(_backStackChangedHandler);
            _folioViewController.onDestroy();
            _folioViewController = null;
        }
        if (_hud != null)
        {
            _hud.stopHudTimer();
        }

        // During a reset the new instance's onCreate has already taken ownership, so the old
        // instance skips this and leaves the parse and current folio to its successor. An instance
        // that found no folio never became owner and clears nothing shared.
        if (_liveInstance == this)
        {
            _liveInstance = null;
            _gestureListener.setHudViewController(null);
            // On a configuration change the recreated activity reuses the running parse and finds
            // the sideloaded folio as the current one, so both are kept.
            if (!isChangingConfigurations())
            {
                // Leaving the reading screen: the folio is no longer read
                if (_folioParse != null && !_folioParse.isDone())
                {
                    _folioParse.cancel();
                }
                _folioParse = null;
                _folioViewModel.setCurrentFolio(null);
                _bindingService.setCurrentFolio(null);
            }
        }
        _hud = null;
        _folio = null;
        super.onDestroy();
    }
}
