package com.aldero.toolkit.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.analytics.AnalyticsFolioController;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.MemoryManager;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.folioview.toc.TocListView;
import com.aldero.toolkit.folioview.view.FolioDrawerLayout;
import com.aldero.toolkit.folioview.view.FolioView;
import com.aldero.toolkit.folioview.view.ScrollView2D;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.collection.SignalingArrayList;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.CollectionUtils;
import com.aldero.toolkit.utils.DpsIterator;
import com.aldero.toolkit.utils.concurrent.CalledFromWrongThreadException;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;
import com.aldero.toolkit.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Manages a {@link FolioView} and all of its article controllers
 */
public class FolioViewController implements ScrollView2D.ScrollListener
{
    /**
     * Sizes the location-to-controller table, with one slot per WindowLocation ordinal.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    // Injected ////////////////////////////////////////////////////////////////////////////////////
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject SettingsService _settingsService;
    @Inject NavigationController _navController;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject MediaPlaybackManager _mediaManager;

    // Private /////////////////////////////////////////////////////////////////////////////////////
    private Folio _folio = null;
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    private Context _context = null;
    private ScrollView2D _scrollView = null;
    private float _folioScale = 1f;
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _activityPaused = false;
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;
    /**
     * This table holds the locations still unclaimed during one memory pass. It is reset at the
     * start of each pass.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

    /**
     * Handles updating {@link WindowSize}s and the visibility state of {@link ArticleViewController}s
     * when the active area on the folio is changed.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> scrollChangeWrapper)
        {
            handleScrollPositionChange(scrollChangeWrapper);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity && _folio != null)
            {
                _activityPaused = true;
            }
        }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity && _folio != null)
            {
                _activityPaused = false;
                if (_scrollChangeWhilePaused != null)
                {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
            {
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        }
    };
    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void aVoid)
        {
            // This uses _folio without a null check, and onDestroy sets _folio to null. It relies
            // on the destroyed handler having removed this handler before that happens.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    //region Views

    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;
    private final FolioView _folioView;

    //endregion

    //region Folio calculations

    /**
     * Read from the settings service at object initialization.
     * Determines if the folio should scale html articles by the view dimensions.
     */
    private final boolean _scaleHtmlArticlesToFill;

    /**
     * Determined when the parent view changes size.
     * Dimensions to fill the parent view when _scaleHtmlArticlesToFill is true.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    //endregion

    //region Article Controller Tracking

    /**
     * A map of all loaded {@link com.aldero.toolkit.folioview.articleview.ArticleView} controllers.
     * Keys represent the index of the articles in the folio.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;

    /**
     * A map of disabled article controllers that can be enabled again.
     * Keys represent the index of the articles in the folio.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;

    //endregion

    /**
     * Creates the controller for the given folio.
     *
     * @param folio         The folio model
     * @param activityContext   The context that this FolioView will be displayed in
     * @throws IllegalArgumentException thrown if context or folio is null
     */
    FolioViewController(Folio folio, Context activityContext)
    {
        if (folio == null)
        {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        if (activityContext == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = activityContext;
        _folio = folio;

        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();
        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.toc_list_view);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.folio_view);

        // Must initialize views when we know the value of _folioView's dimensions
        // as they are needed when adding article views
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener()
        {
            @Override
            public void onSizeChanged(final int newWidth, final int newHeight)
            {
                initializeViews(newWidth, newHeight);
            }
        });

        // Listen for scroll position changes on the folio model.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Initializes the folio view.
     */
    private void initializeViews(int newWidth, int newHeight)
    {
        if (_scrollView == null)
        {
            // Initialize folio ScrollView
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            _folioView.addView(_scrollView, 0);

            // initialize layout of the folio scroll view
            layoutFolioScrollView(newWidth, newHeight);

            // scroll to the appropriate position.
            if(_folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
            {
                if (_folio.isRightBinding())
                {
                    final Article lastArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(lastArticle);
                }
                else
                {
                    final Article firstArticle = _folio.getArticles().get(0);
                    _navController.setFolioPosition(firstArticle);
                }
            }
            else
            {
                scrollToCurrentPosition();
            }

            // These signals are subscribed only once the views exist. The destroyed handler
            // removes all four.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

            // Trigger a lifecycle window update for the new layout.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
        else
        {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    /**
     * Handles a change of scroll position on the folio.
     */
    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> scrollChangeWrapper)
    {
        if (_activityPaused)
        {
            _scrollChangeWhilePaused = scrollChangeWrapper;
        }
        else
        {
            ScrollPosition oldScrollPosition = scrollChangeWrapper.getOldValue();
            ScrollPosition newScrollPosition = scrollChangeWrapper.getNewValue();

            // Visibility is only recomputed when the visible range changes. A scroll inside the
            // same article range skips it.
            if (oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex() ||
                oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex())
            {
                handleImmediateVisibilityChange(newScrollPosition);
            }

            if (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex())
            {
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // Only scroll folio to match a change that was not initiated by the scroll view
            if (scrollChangeWrapper.getSender() != this)
            {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Initialize folio ScrollView layout using the dimensions of the folio view.
     */
    private void layoutFolioScrollView(final int folioViewWidth, final int folioViewHeight)
    {
        Dimension folioDimensions;
        if (_scaleHtmlArticlesToFill)
        {
            _scaleHtmlArticlesToFillDimension = new Dimension(folioViewWidth, folioViewHeight);
            folioDimensions = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        }
        else
        {
            folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }
        final int maxFolioBoundingWidth = folioDimensions.width;
        final int maxFolioBoundingHeight = folioDimensions.height;

        final float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
        // For a 1024x768 folio in a 2048x1536 view, both ratios are 2. With a maximum of 1.5 the
        // scale is 1.5, giving a 1536x1152 scroll view centred in the view.
        final float folioMaxWidthDifference = (float) folioViewWidth / folioDimensions.width;
        final float folioMaxHeightDifference = (float) folioViewHeight / folioDimensions.height;

        // Scale the folio up as far as the width and height allow or until the scale
        // factor has gone beyond the allowed folio scaling maximum.
        _folioScale = _scaleHtmlArticlesToFill ?
                      1f :
                      Math.min(Math.min(folioMaxWidthDifference, folioMaxHeightDifference), scaleUpFoliosMaximum);

        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        // Scaled size of the scroll view
        final int rootViewWidth = Math.round(_folioScale * folioDimensions.width);
        final int rootViewHeight = Math.round(_folioScale * folioDimensions.height);

        _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, rootViewWidth, rootViewHeight), true);

        final FrameLayout.LayoutParams rootFolioViewParams = new FrameLayout.LayoutParams(rootViewWidth, rootViewHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(rootFolioViewParams);

        // Configure the scroll view to be paginated in the horizontal only
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, maxFolioBoundingWidth,
                _folio.getArticles().size(), maxFolioBoundingHeight, 1);
    }

    /**
     * Checks if the settings service indicates that html articles should scale into the bounds of the
     * device screen.
     */
    private boolean getScaleHtmlArticlesToFill()
    {
        Boolean scaleHtmlArticlesToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        return scaleHtmlArticlesToFill != null && scaleHtmlArticlesToFill;
    }

    /**
     * Retrieved the maximum scale that the folio should scale up to from the settings service.
     */
    private float getScaleUpFoliosMaximum()
    {
        Float scaleUpMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
        scaleUpMaximum = scaleUpMaximum == null ? 1f : scaleUpMaximum;
        scaleUpMaximum = Math.max(scaleUpMaximum, 1);

        return scaleUpMaximum;
    }

    /**
     * Recomputes which article controller owns each window location and what lifecycle state each
     * gets, walking outward from the focus article. Must run on the main thread, since it adds and
     * removes views and changes controller state. A call that arrives during an active memory pass
     * is not run then; it sets _needsLifecycleWindowUpdate and the pass reruns once the current
     * one ends.
     */
    private void updateContentLifecycleWindows(ScrollPosition scrollPosition)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // A nested request, for example one raised from inside a controller callback during this
        // pass, lands in the else branch instead of starting a second pass over shared state.
        if(!_memoryManager.isMemoryPassActive())
        {

            // Start the memory manager
            _memoryManager.startMemoryPass();

            // _remainingWindowSize starts with every window location enabled, and each article
            // claims locations from it. This reset must come before the walk, or locations claimed
            // in the previous pass would stay unavailable.
            _remainingWindowSize.setLocationsToInitialValues();

            // Reset values
            for (int i = 0; i < _controllerAtWindowLocation.length; i++)
            {
                _controllerAtWindowLocation[i] = null;
            }

            // Collect the disabled set of controllers
            final Set<ArticleViewController> disabledSet = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            final Set<ArticleViewController> enabledSet = new HashSet<ArticleViewController>();

            // Grab the items from the folio
            final SignalingArrayList<Article> articles = _folio.getArticles();

            final int focusArticleIndex = scrollPosition.getFocusIndex();

            // Traverses outward from the focus index, trying the higher neighbour first at each
            // step. For focus 3 the order is 3, 4, 2, 5, 1 and so on, so the right side gets first
            // pick of the window locations at each distance.
            DpsIterator<Article> iterator = new DpsIterator<Article>(articles, focusArticleIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

            // These track how far the walk has reached on each side. They let the stop test tell
            // whether the other side still has articles left to visit.
            int maxTraversedIndex = focusArticleIndex;
            int minTraversedIndex = focusArticleIndex;
            while(iterator.hasNext())
            {
                final int mediaIndex = iterator.getIndexOfNextItem();
                if(mediaIndex > focusArticleIndex)
                {
                    maxTraversedIndex = mediaIndex;
                }
                else if(mediaIndex < focusArticleIndex)
                {
                    minTraversedIndex = mediaIndex;
                }

                final Article article = iterator.next();

                // Skip article entirely if we don't have more windows
                if(mediaIndex > focusArticleIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation())
                {
                    continue;
                }
                else if(mediaIndex < focusArticleIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation())
                {
                    continue;
                }

                int distanceFromFocus;
                // With right binding the article order is reversed, so the distance is measured
                // from the mirrored index. For example, with 10 articles, index 7 and focus 2, the
                // distance is 10-7-1-2 = 0.
                if (_folio.isRightBinding())
                {
                    distanceFromFocus = articles.size() - article.getIndex() - 1 - focusArticleIndex;
                }
                else
                {
                    distanceFromFocus = article.getIndex() - focusArticleIndex;
                }

                // Get the view controller for this article
                final boolean articleIsInView = distanceFromFocus == 0;
                final ArticleViewController articleViewController = getArticleController(article, mediaIndex, distanceFromFocus, articleIsInView);
                // Any controller the walk reaches stays loaded, even if it ends up with no enabled
                // windows below.
                disabledSet.remove(articleViewController);

                // Get our window size
                final WindowSize articleWindowSize = articleViewController.getWindowSize();

                // Determine what windows the article is available in based on our remaining windows
                if(mediaIndex == focusArticleIndex)
                {
                    articleWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                    articleWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                }
                else if(mediaIndex > focusArticleIndex)
                {
                    articleWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                }
                else
                {
                    articleWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                articleViewController.updateWindowSize(articleWindowSize);

                // Clear off the window locations on for the article for the remaining windows
                _remainingWindowSize.disableFrom(articleWindowSize);

                // Lastly, reset the map from window to controller
                for(WindowLocation windowLocation : WindowLocation.values())
                {
                    if(articleWindowSize.get(windowLocation))
                    {
                        final int locationOrdinal = windowLocation.ordinal();
                        // Each window location belongs to at most one controller in a pass,
                        // because disableFrom already removed taken locations. A second claim on
                        // the same location means that rule was broken.
                        if(_controllerAtWindowLocation[locationOrdinal] != null)
                        {
                            throw new IllegalStateException("Article controller was not null at location " + windowLocation);
                        }
                        _controllerAtWindowLocation[locationOrdinal] = articleViewController;

                        // Keep track of these views for now
                        enabledSet.add(articleViewController);
                    }
                }

                // Now see if we should continue
                boolean shouldContinue = true;

                if (mediaIndex == focusArticleIndex)
                {
                    shouldContinue = _remainingWindowSize.containsEnabledWindowLocation();
                }
                else if (mediaIndex > focusArticleIndex)
                {
                    shouldContinue = _remainingWindowSize.containsEnabledRightSideWindowLocation() || (minTraversedIndex > 0 && _remainingWindowSize.containsEnabledLeftSideWindowLocation());
                }
                else
                {
                    shouldContinue = _remainingWindowSize.containsEnabledLeftSideWindowLocation() || (maxTraversedIndex < articles.size() - 1 && _remainingWindowSize.containsEnabledRightSideWindowLocation());
                }

                if(!shouldContinue)
                {
                    break;
                }
            }

            // Disable any outstanding controllers
            for(ArticleViewController articleViewController : disabledSet)
            {
                disableArticleController(articleViewController);
            }

            for(ArticleViewController enabledController : enabledSet)
            {
                enabledController.onLifecycleUpdateStarting();
            }


            // Make sure our flags are good for flattening
            for(ArticleViewController articleViewController : enabledSet)
            {
                final int distanceFromFocus = articleViewController.getIndex() - focusArticleIndex;
                articleViewController.setDistanceFromFocusArticle(distanceFromFocus, distanceFromFocus == 0);

                if(distanceFromFocus != 0)
                {
                    articleViewController.setArticleScaleToDefault();
                }
            }


            // Now walk the window map and tell the memory manager about any memory windows that can be
            // added
            int activeRemainingMemoryIndex = 0;
            for (; activeRemainingMemoryIndex < WINDOW_LOCATION_LENGTH; activeRemainingMemoryIndex++)
            {
                final ArticleViewController articleViewController = _controllerAtWindowLocation[activeRemainingMemoryIndex];
                if (articleViewController == null)
                {
                    // No article at this memory window location
                    continue;
                }

                if (!articleViewController.addMemoryEstimate(WindowLocation.values()[activeRemainingMemoryIndex]))
                {
                    // Not enough available memory
                    DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[activeRemainingMemoryIndex]);
                    break;
                }
            }

            // set everything out of memory range to FAR
            for (int i = activeRemainingMemoryIndex; i < WINDOW_LOCATION_LENGTH; i++)
            {
                ArticleViewController articleViewController = _controllerAtWindowLocation[i];
                if (articleViewController != null)
                {
                    articleViewController.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
                }
            }

            // set the state of anything within the range of our memory estimate
            for (int i = 0; i < activeRemainingMemoryIndex; i++)
            {
                ArticleViewController articleViewController = _controllerAtWindowLocation[i];
                if (articleViewController != null){
                    WindowLocation windowLocation = WindowLocation.values()[i];
                    articleViewController.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
                }
            }

            _memoryManager.endMemoryPass();

            // If there is a pending update to the lifecycle windows, update again
            if (_needsLifecycleWindowUpdate)
            {
                _needsLifecycleWindowUpdate = false;
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");

                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        }
        else
        {
            _needsLifecycleWindowUpdate = true;
        }
    }

    /**
     * Notifies articles that will be visible immediately after the scroll completes (after they already
     * exist on the screen) that they will become visible and should update their visibility delegates.
     */
    private void handleImmediateVisibilityChange(final ScrollPosition scrollPosition)
    {
        Set<Integer> lastVisibleArticles = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        // tell new articles they are visible
        for (int articleIndex = scrollPosition.getFirstIndex(); articleIndex <= scrollPosition.getLastIndex(); articleIndex++)
        {
            final Article article = _folio.getArticles().get(articleIndex);
            // Every article in the visible range is created or loaded here, and is passed isFocus
            // true even when it is not the focus article.
            getArticleController(article,articleIndex,articleIndex - scrollPosition.getFocusIndex(), true).setImmediateVisibility(true);
            lastVisibleArticles.remove(articleIndex);
            _lastVisibleWindowSet.add(articleIndex);
        }

        // tell old articles they are no longer visible
        for (Integer lastVisibleArticleIndex : lastVisibleArticles)
        {
            ArticleViewController controller = _loadedArticleControllers.get(lastVisibleArticleIndex);
            if (controller != null)
            {
                controller.setImmediateVisibility(false);
            }
        }
    }

    @Override
    public void onScrollChanged(View v, int newX, int newY, int oldX, int oldY)
    {
        final int firstViewportIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        final int lastViewportIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        int focusIndex = _folio.getScrollPosition().getFocusIndex();

        // When the viewport lies wholly to the right of the old focus, the focus moves to the
        // first visible index. When it lies wholly to the left, the focus moves to the last
        // visible index. If the viewport still spans the old focus, the focus is kept.
        if (firstViewportIndex >= focusIndex && lastViewportIndex > focusIndex)
        {
            focusIndex = firstViewportIndex;
        }
        else if (firstViewportIndex < focusIndex && lastViewportIndex <= focusIndex)
        {
            focusIndex = lastViewportIndex;
        }

        // Update the folio model with the new position.
        _folio.setScrollPosition(new ScrollPosition(newX, firstViewportIndex, lastViewportIndex, focusIndex),
                                 this, false);
    }

    public View getView()
    {
        return _drawerLayout;
    }

    /**
     * Unload all article models and notify the analytics folio controller
     */
    public void onDestroy()
    {
        if (_folio != null)
        {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        if (_tocView != null)
        {
            _tocView.onDestroy();
        }

        // A clone is used because disableArticleController removes entries from
        // _loadedArticleControllers during the loop.
        SparseArray<ArticleViewController> loadedControllers = _loadedArticleControllers.clone();

        for (int i = 0; i < loadedControllers.size(); i++)
        {
            disableArticleController(loadedControllers.valueAt(i));
        }
        loadedControllers.clear();


        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /**
     * Remove article from the hierarchy and place in the "unloaded controller" map
     */
    private void disableArticleController(final ArticleViewController articleViewController)
    {
        // Tell the article that the controller is being disabled
        articleViewController.removeContentAndDisableController();

        // Move the controller from the loaded to the unloaded set
        final int articleIndex = articleViewController.getIndex();
        if (_loadedArticleControllers.get(articleIndex) == null)
        {
            throw new IllegalStateException("Cannot remove article at index " + articleIndex + ". Controller not found.");
        }
        _loadedArticleControllers.remove(articleIndex);

        if (_unloadedArticleControllers.get(articleIndex) != null)
        {
           throw new IllegalStateException("We already created a controller for article with index " + articleIndex);
        }
        _unloadedArticleControllers.put(articleIndex, articleViewController);
    }

    /**
     * Access the dictionary to retrieve an {@link ArticleViewController}. If a controller doesn't exist
     * in the dictionary then it is created.
     *
     * @param article       the article model
     * @param articleIndex  the index of the article in the scroll view
     * @param distanceFromFocusArticle  the article's distance from the focus article
     * @param isFocus       true if the controller is for the focus article
     *
     * @return an {@link ArticleViewController} for the given info
     */
    private ArticleViewController getArticleController(final Article article, int articleIndex, int distanceFromFocusArticle, boolean isFocus)
    {
        ArticleViewController articleViewController = _loadedArticleControllers.get(articleIndex);

        if (articleViewController == null)
        {
            // Get from unloaded controllers if possible
            articleViewController = _unloadedArticleControllers.get(articleIndex);
            if (articleViewController == null)
            {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", articleIndex, article.getId());

                // Create a new article view controller
                articleViewController = _controllerFactory.createArticleController(article, articleIndex, _context, distanceFromFocusArticle, isFocus, _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

                // Add the article view to the scroll view
                // all articles are full size so position is just (width * index)
                final Dimension articleDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
                RelativeLayout.LayoutParams layoutParams;
                if(_scaleHtmlArticlesToFill)
                {
                    layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
                    layoutParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * articleIndex;
                }
                else
                {
                    layoutParams = new RelativeLayout.LayoutParams(articleDimensions.width, articleDimensions.height);
                    layoutParams.leftMargin = articleDimensions.width * articleIndex;
                }


                // Use the article index as the view id
                articleViewController.getView().setId(articleIndex);
                _scrollView.addView(articleViewController.getView(), layoutParams);

                updateFlattenedArticlePosition(articleViewController, distanceFromFocusArticle);
            }
            else
            {
                // This article has been unloaded. Remove from the unloaded set and put into loaded set
                _unloadedArticleControllers.remove(articleIndex);
                articleViewController.enableController();

                updateFlattenedArticlePosition(articleViewController, distanceFromFocusArticle);
                articleViewController.setDistanceFromFocusArticle(distanceFromFocusArticle, isFocus);
            }

            // Put the new controller into the loaded set
            _loadedArticleControllers.put(articleIndex, articleViewController);
        }
        else
        {
            updateFlattenedArticlePosition(articleViewController, distanceFromFocusArticle);
        }

        return articleViewController;
    }

    /**
     * Update if an article should be flattened and if the controller needs to tell any listeners
     * about the fact that the article changed which layout mode it should be in.
     */
    private void updateFlattenedArticlePosition(ArticleViewController articleViewController, int distanceFromFocusArticle)
    {
        if (distanceFromFocusArticle != 0)
        {
            // determine if the current article should be flattened and update other article models
            final Article article = articleViewController.getArticle();
            final LayoutType articleLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(article);
            if (distanceFromFocusArticle < 0 && articleLayout == LayoutType.HORIZONTAL)
            {
                // should flatten
                _navController.setArticlePosition(article,
                        NavigationController.ArticleBoundary.LAST);
            }
            else if (distanceFromFocusArticle > 0 && articleLayout == LayoutType.HORIZONTAL)
            {
                // should flatten
                _navController.setArticlePosition(article,
                        NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    private void scrollToCurrentPosition()
    {
        // Scroll to the unscaled offset of the focus article
        final int articleWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        _scrollView.scrollToScaledPosition(articleWidth * _folio.getScrollPosition().getFocusIndex(), 0);
    }
}
