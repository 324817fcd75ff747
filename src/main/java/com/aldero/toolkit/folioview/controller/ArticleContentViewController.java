/*
 * Builds one scroll container per article that holds the view of each tile's content and each
 * overlay, placed by absolute margins. It keeps three lists side by side, one entry per page:
 * contents, last lifecycle state and window location. In a memory pass the article controller
 * first calls updateWindowSize, which fills _pageAtLocation. addMemoryEstimate and
 * setContentLifecycle then look pages up there, so updateWindowSize must come first in each pass.
 * Scroll positions move both ways: onScrollChanged writes them to the article with this controller
 * as sender, and the signal handler applies only positions from other senders. Page focus is
 * recomputed by updateFocus whenever distance, visibility, focus page or an IN_VIEW state changes.
 */
package com.aldero.toolkit.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.AnalyticsFolioController;
import com.aldero.toolkit.content.ContentFactory;
import com.aldero.toolkit.content.HtmlAssetView;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.IScalableContent;
import com.aldero.toolkit.content.MemoryManager;
import com.aldero.toolkit.content.OnImmediateScreenChangeListener;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.overlays.IOverlayDataStore;
import com.aldero.toolkit.content.overlays.IOverlayView;
import com.aldero.toolkit.content.overlays.OverlayFactory;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.folioview.view.ScrollView2D;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;
import com.aldero.toolkit.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows the content of one article: its pages (tiles) and their overlays, in a scroll container
 * that pages along the article's layout axis. It maps the article's pages to the window locations
 * its article controller hands it, reports their memory and moves them through their lifecycle,
 * follows the article's scroll position both ways, gives focus to the page in view and reports
 * it to analytics.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore
{
    /**
     * Filled by the application graph in the constructor; they are null before that call, which is
     * why only the argument check comes before the injection.
     */
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ViewFactory _viewFactory;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final Context _context;
    /**
     * Applied as both x and y scale to every tile content that is IScalableContent.
     */
    private final float _scale;
    /**
     * When non-null, replaces the folio dimension as the viewport size. For HTML articles it also
     * sizes every tile view to itself.
     */
    private final Dimension _scaleToFillDimension;
    private final ScrollView2D _scrollView;

    /**
     * Only 0 lets updateFocus give a page focus.
     */
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;
    /**
     * False between removeContentAndDisableController and enableController. Most entry points and
     * the posted runnables return early while it is false.
     */
    private boolean _enabled = true;

    /**
     * Kept by reference: updateContent compares it by identity with what FolioViewUtils returns
     * now to detect reloaded pages. It is null when the orientation has no pages or after
     * removeContent.
     */
    private List<Tile> _tiles = null;
    private boolean _horizontal = false;
    /** The content of each page, tile content first, then its overlays */
    private final List<List<IContent>> _pageContents = new ArrayList<List<IContent>>();
    /** The lifecycle state last applied to each page, null if none */
    private final List<IContentLifecycle.LifecycleState> _pageStates = new ArrayList<IContentLifecycle.LifecycleState>();
    /**
     * The window location given with each page's last state, or null when the state came without
     * one, as OUTSIDE does from updateWindowSize.
     */
    private final List<WindowLocation> _pageLocations = new ArrayList<WindowLocation>();
    /** The page each window location shows in the current memory pass */
    private final Map<WindowLocation, Integer> _pageAtLocation = new EnumMap<WindowLocation, Integer>(WindowLocation.class);
    /**
     * -1 when no page has focus, otherwise the page whose contents last got onFocus.
     */
    private int _focusedPage = -1;
    /**
     * Not cleared by removeContent, so data an overlay stores survives a content rebuild.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    /**
     * Follows scroll positions set from elsewhere (navigation, back stack) into the scroll view.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _articlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message)
        {
            // Positions this controller set itself in onScrollChanged carry it as sender. Skipping
            // them stops the view from being scrolled back to where it already is.
            if (message.getSender() != ArticleContentViewController.this)
            {
                // Scroll view calls are made on the UI thread, so the work is posted through
                // ThreadUtils instead of running on the dispatching thread.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        applyArticlePosition(message.getOldValue(), message.getNewValue());
                    }
                });
            }
        }
    };

    /**
     * A named anchor set on the article while its content is shown is passed on to its HTML page.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            // Any article change, whatever the property, triggers the anchor check. A navigation
            // happens only if the article yields a pending anchor.
            _threadUtils.runOnUiThread(_namedAnchorRunnable);
        }
    };

    /**
     * One Runnable instance is reused for every dispatch.
     */
    private final Runnable _namedAnchorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            navigateToNamedAnchor();
        }
    };

    /**
     * Builds the scroll view and all page content at once, from the article's tiles for the
     * current orientation. Null article or context is refused before any injected member is used.
     */
    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser,
            float scale, Dimension scaleToFillDimension)
    {
        if (article == null || context == null)
        {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Must precede createContent, which uses _viewFactory, _folioViewUtils and the content and
        // overlay factories.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _scale = scale;
        _scaleToFillDimension = scaleToFillDimension;

        _scrollView = _viewFactory.createScrollView(context);
        // The container only scrolls and pages; zooming and double tap are switched off.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // The article id is set as the content description of the container.
        _scrollView.setContentDescription(article.getId());
        _scrollView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

        // Content is created before the scroll listener is added, so the scroll to the stored
        // offset at the end of createContent happens before this controller listens for scroll
        // events.
        createContent();
        addSignalHandlers();
        _scrollView.addScrollListener(this);
    }

    //region Content

    /**
     * Builds the views of the article's pages and overlays for the current orientation and lays
     * them out in the scroll container.
     */
    private void createContent()
    {
        // When there are no tiles, the early return leaves the page lists empty. Then
        // getCurrentPage gives -1, onScrollChanged returns at once and updateWindowSize claims
        // nothing.
        _tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        _horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        if (_tiles == null)
        {
            DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "Article %s has no pages for the current orientation", _article.getId());
            return;
        }

        final Orientation orientation = _folioViewUtils.getArticleOrientation(_article);
        final Dimension articleDimension = getArticleDimension();
        // With a fill dimension and an HTML article, every tile view is placed at the origin at
        // the full fill size instead of its own bounds.
        final boolean fillWithHtml = _scaleToFillDimension != null && _folioViewUtils.isCurrentArticleHTML(_article);

        // Content size starts at the viewport, so the ratios passed below are never below 1.
        int contentWidth = articleDimension.width;
        int contentHeight = articleDimension.height;
        for (Tile tile : _tiles)
        {
            final List<IContent> contents = new ArrayList<IContent>();
            final IContent tileContent = _contentFactory.contentForTile(_article, tile, _context);
            if (tileContent != null)
            {
                final Rect bounds = fillWithHtml ? new Rect(0, 0, articleDimension.width, articleDimension.height) : tile.bounds;
                // A tile with null bounds, and no fill, is not added to the view, but its content
                // is still kept for lifecycle calls.
                addToScrollView(tileContent.getView(), bounds);
                if (tileContent instanceof IScalableContent)
                {
                    ((IScalableContent) tileContent).setScalingFactor(_scale, _scale, null, true);
                }
                contents.add(tileContent);
                if (bounds != null)
                {
                    contentWidth = Math.max(contentWidth, bounds.right);
                    contentHeight = Math.max(contentHeight, bounds.bottom);
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "No content for page %d of article %s", tile.index, _article.getId());
            }

            // An overlay with no bounds for this orientation is neither shown nor tracked.
            for (Overlay overlay : tile.overlays)
            {
                final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
                if (overlayBounds == null)
                {
                    continue;
                }
                // This controller is passed in as the overlay's IOverlayDataStore.
                final IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
                if (overlayView != null)
                {
                    addToScrollView(overlayView.getView(), overlayBounds);
                    contents.add(overlayView);
                }
            }

            // The three lists grow together with one entry per tile, even when it has no content.
            // A tile's index is therefore the page index in all of them.
            _pageContents.add(contents);
            _pageStates.add(null);
            _pageLocations.add(null);
        }

        // Horizontal articles snap page by page sideways. Vertical ones snap vertically unless the
        // article scrolls smoothly.
        final ScrollView2D.SnappingType snapping;
        if (_horizontal)
        {
            snapping = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
        }
        else if (_folioViewUtils.isCurrentArticleSmoothscrolling(_article))
        {
            snapping = ScrollView2D.SnappingType.NONE;
        }
        else
        {
            snapping = ScrollView2D.SnappingType.VERTICAL_ONLY;
        }
        // Sizes are given as the viewport plus content-to-viewport ratios. For example, a
        // 1024-high viewport with the lowest tile bottom at 3072 gives a vertical ratio of 3.0.
        _scrollView.setDimensionsOfScrollableContent(snapping,
                articleDimension.width, (float) contentWidth / articleDimension.width,
                articleDimension.height, (float) contentHeight / articleDimension.height);

        // Restores the article's stored offset, with negative offsets clamped to 0.
        scrollToOffset(getCurrentOffset());
    }

    /**
     * Places the view by left and top margins in the content view, which removeContent treats as a
     * RelativeLayout. A null bounds rect means the view is not added.
     */
    private void addToScrollView(View view, Rect bounds)
    {
        if (bounds == null)
        {
            return;
        }
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(view, params);
    }

    /**
     * Ends every page's lifecycle and takes its views out of the scroll container.
     */
    private void removeContent()
    {
        for (int page = 0; page < _pageContents.size(); page++)
        {
            // The focused page is unfocused before it exits, so its contents get onUnfocus ahead
            // of onExitFar.
            if (page == _focusedPage)
            {
                for (IContent content : _pageContents.get(page))
                {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }
            // Pages already at EXIT_FAR are not exited twice. Pages that never got a state (null)
            // still receive onExitFar.
            if (_pageStates.get(page) != IContentLifecycle.LifecycleState.EXIT_FAR)
            {
                for (IContent content : _pageContents.get(page))
                {
                    content.getLifecycleDelegate().onExitFar();
                }
            }
        }
        ((RelativeLayout) _scrollView.getContentView()).removeAllViews();
        // _focusedPage is reset directly rather than through updateFocus, because onUnfocus was
        // already sent above.
        _pageContents.clear();
        _pageStates.clear();
        _pageLocations.clear();
        _pageAtLocation.clear();
        _focusedPage = -1;
        _tiles = null;
    }

    private Dimension getArticleDimension()
    {
        // The fill dimension wins over the folio's current dimensions.
        return _scaleToFillDimension != null ? _scaleToFillDimension
                : _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
    }

    //endregion

    //region Article controller interface

    /**
     * Called when the article manifest was loaded again: rebuilds the pages if they changed.
     */
    void updateContent()
    {
        // Identity check: a new tile list object triggers a rebuild even if its content is equal.
        // After the rebuild the memory manager is told the windows are invalid, so a new pass
        // assigns the fresh pages.
        if (_enabled && _tiles != _folioViewUtils.getCurrentArticleTiles(_article))
        {
            removeContent();
            createContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    View getView()
    {
        return _scrollView;
    }

    void removeContentAndDisableController()
    {
        // Handlers are removed before content. A runnable already posted may still run, which is
        // why applyArticlePosition and navigateToNamedAnchor check _enabled.
        if (_enabled)
        {
            _enabled = false;
            removeSignalHandlers();
            removeContent();
        }
    }

    void enableController()
    {
        if (!_enabled)
        {
            // Windows are not invalidated here, so the new pages stay without a lifecycle state
            // until the next memory pass assigns them.
            _enabled = true;
            createContent();
            addSignalHandlers();
        }
    }

    /**
     * A change of distance or visibility can give or take focus from the current page.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser)
    {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        updateFocus();
    }

    void setImmediateVisibility(boolean visibleToUser)
    {
        _visibleToUser = visibleToUser;
        // Only contents of the current page that implement OnImmediateScreenChangeListener get the
        // immediate enter or exit call.
        final int page = getCurrentPage();
        if (page >= 0 && page < _pageContents.size())
        {
            for (IContent content : _pageContents.get(page))
            {
                if (content instanceof OnImmediateScreenChangeListener)
                {
                    if (visibleToUser)
                    {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                    }
                    else
                    {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                    }
                }
            }
        }
        updateFocus();
    }

    /**
     * The window walk of a memory pass is done: the window locations updateWindowSize handed out
     * in it stay for the memory estimates and lifecycle states that follow.
     */
    void onLifecycleUpdateStarting()
    {
    }

    /**
     * Keeps the windows of the given size that this article's pages fill: the current page in the
     * article's center window, and, along the article's layout axis, the following pages in the
     * windows beyond it and the preceding pages in the windows before it. Pages left without a
     * window go outside.
     */
    void updateWindowSize(WindowSize windowSize)
    {
        // Cleared so that locations from the previous pass no longer hold pages.
        _pageAtLocation.clear();
        // When there is no center location, nothing is claimed and every page that had a state is
        // sent OUTSIDE below.
        final WindowLocation center = windowSize.getCenterLocation();
        final WindowSize claimed = new WindowSize();
        final int pageCount = _pageContents.size();

        if (center != null && pageCount > 0)
        {
            final int currentPage = getCurrentPage();
            claim(claimed, center, currentPage);

            // Steps walk right for horizontal articles and down for vertical ones; the negated
            // steps walk back.
            final int horizontalStep = _horizontal ? 1 : 0;
            final int verticalStep = _horizontal ? 0 : 1;
            final boolean centerColumn = center.getHorizontalOffset() == 0;
            // Pages after the current one: to the right (horizontal) or below (vertical, only in
            // the middle column, which alone has windows above and below)
            if (_horizontal ? center.getHorizontalOffset() >= 0 : centerColumn)
            {
                // For example, with current page 2 of 5 in a horizontal article at offset 0,
                // walking right claims pages 3 and 4, then breaks. Walking left claims pages 1 and
                // 0.
                int page = currentPage + 1;
                for (WindowLocation location : windowSize.getEnabledLocationsFrom(center, horizontalStep, verticalStep))
                {
                    // Once pages run out, the remaining locations on that side stay unclaimed for
                    // other articles.
                    if (page >= pageCount)
                    {
                        break;
                    }
                    claim(claimed, location, page++);
                }
            }
            // A horizontal article whose center is right of the middle column fills only following
            // pages, one left of it only preceding pages, and one in it both.
            if (_horizontal ? center.getHorizontalOffset() <= 0 : centerColumn)
            {
                int page = currentPage - 1;
                for (WindowLocation location : windowSize.getEnabledLocationsFrom(center, -horizontalStep, -verticalStep))
                {
                    if (page < 0)
                    {
                        break;
                    }
                    claim(claimed, location, page--);
                }
            }
        }

        // Only the locations claimed for this article's pages are copied back into windowSize.
        windowSize.copyEnabledWindowLocations(claimed);
        windowSize.setCenterLocation(center);

        // Pages with no window this pass leave the loading range
        for (int page = 0; page < pageCount; page++)
        {
            // Pages not claimed in this pass are sent OUTSIDE; applyLifecycle ignores those that
            // were never loaded.
            if (!_pageAtLocation.containsValue(page))
            {
                applyLifecycle(page, IContentLifecycle.LifecycleState.OUTSIDE, null);
            }
        }
    }

    private void claim(WindowSize claimed, WindowLocation location, int page)
    {
        claimed.set(location, true);
        _pageAtLocation.put(location, page);
    }

    /**
     * Reserves the memory of the page shown in the window location.
     *
     * @return false if it does not fit
     */
    boolean addMemoryEstimate(WindowLocation location)
    {
        // A location that holds no page of this article counts as fitting.
        final Integer page = _pageAtLocation.get(location);
        if (page == null)
        {
            return true;
        }

        final IContentLifecycle.LifecycleState state = location.getLifecycleState();
        for (IContent content : _pageContents.get(page))
        {
            // At the first content that does not fit, that content is passed to removeContent with
            // the same location and state, and false is returned. Later contents of the page are
            // not tried.
            if (!_memoryManager.addContent(content, location, state))
            {
                _memoryManager.removeContent(content, location, state);
                return false;
            }
        }
        return true;
    }

    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        // Locations without a page of this article are ignored.
        final Integer page = _pageAtLocation.get(location);
        if (page != null)
        {
            applyLifecycle(page, state, location);
        }
    }

    void setContentScaleToDefault()
    {
        _scrollView.setScaleToDefault();
    }

    //endregion

    //region Lifecycle

    private void applyLifecycle(int page, IContentLifecycle.LifecycleState state, WindowLocation location)
    {
        final IContentLifecycle.LifecycleState oldState = _pageStates.get(page);
        // Calls are skipped only when both state and location are unchanged. The same state at a
        // new location is sent again, so NEAR and FAR get the new distance.
        if (oldState == state && _pageLocations.get(page) == location)
        {
            return;
        }
        // A page that was never loaded is left with a null state, so removeContent still sends it
        // onExitFar.
        if (state == IContentLifecycle.LifecycleState.OUTSIDE && oldState == null)
        {
            // Never loaded: nothing to leave
            return;
        }

        // State and location are recorded before the callbacks run.
        _pageStates.set(page, state);
        _pageLocations.set(page, location);
        // Sub-priority is the location's distance, or 0 without a location.
        final int subPriority = location == null ? 0 : location.getDistance();
        for (IContent content : _pageContents.get(page))
        {
            final IContentLifecycle lifecycle = content.getLifecycleDelegate();
            switch (state)
            {
                case IN_VIEW:
                    lifecycle.onInView();
                    break;
                case NEAR:
                    lifecycle.onNear(subPriority, location);
                    break;
                case FAR:
                    lifecycle.onFar(subPriority, location);
                    break;
                case OUTSIDE:
                    lifecycle.onOutside();
                    break;
                case EXIT_FAR:
                    lifecycle.onExitFar();
                    break;
            }
        }
        DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %s page %d: %s at %s", _article.getId(), page, state, location);

        // Focus changes only when a page enters or leaves IN_VIEW.
        if (state == IContentLifecycle.LifecycleState.IN_VIEW || oldState == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            updateFocus();
        }
    }

    /**
     * The page in view of the article in focus has focus; every other page has none.
     */
    private void updateFocus()
    {
        int focusPage = -1;
        final int currentPage = getCurrentPage();
        // For example, with distance 0, visible, and current page 3 IN_VIEW, page 3 gets focus.
        // After a scroll to page 4 that is not yet IN_VIEW, focusPage is -1 and page 3 is
        // unfocused until page 4 reaches IN_VIEW.
        if (_enabled && _distanceFromFocusArticle == 0 && _visibleToUser && currentPage >= 0
                && currentPage < _pageStates.size()
                && _pageStates.get(currentPage) == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            focusPage = currentPage;
        }

        // No change means no callbacks, so repeated calls send nothing twice.
        if (focusPage == _focusedPage)
        {
            return;
        }
        // The range check keeps a stale index from reaching the list.
        if (_focusedPage >= 0 && _focusedPage < _pageContents.size())
        {
            for (IContent content : _pageContents.get(_focusedPage))
            {
                content.getLifecycleDelegate().onUnfocus();
            }
        }
        _focusedPage = focusPage;
        if (focusPage >= 0)
        {
            final List<IContent> contents = _pageContents.get(focusPage);
            // The page is tracked as viewed before its overlays get focus, so an overlay that
            // starts on focus is tracked on this page.
            if (!contents.isEmpty())
            {
                // The first entry is the tile content when one was created; on a page without it,
                // it is the page's first overlay.
                final IContent tileContent = contents.get(0);
                _analyticsFolioController.updateAnalyticsContentInformation(_article,
                        tileContent instanceof HtmlAssetView, tileContent);
            }
            for (IContent content : contents)
            {
                content.getLifecycleDelegate().onFocus();
            }
            // A page gaining focus also receives any pending named anchor.
            navigateToNamedAnchor();
        }
    }

    private void navigateToNamedAnchor()
    {
        if (!_enabled)
        {
            return;
        }
        // Only the first page whose first content is an HtmlAssetView is used. The anchor is read
        // and reset only there, so with no HTML page it stays pending for a later call.
        for (List<IContent> contents : _pageContents)
        {
            if (!contents.isEmpty() && contents.get(0) instanceof HtmlAssetView)
            {
                final String anchor = _article.getAndResetNamedAnchor();
                if (anchor != null)
                {
                    ((HtmlAssetView) contents.get(0)).navToNamedAnchor(anchor);
                }
                return;
            }
        }
    }

    //endregion

    //region Scroll position

    private void addSignalHandlers()
    {
        // Handlers are added in the constructor and enableController, and removed in
        // removeContentAndDisableController, so each is registered at most once at a time.
        _article.getScrollPositionChangedSignal().add(_articlePositionChangedHandler);
        _article.getChangedSignal().add(_articleChangedHandler);
    }

    private void removeSignalHandlers()
    {
        _article.getScrollPositionChangedSignal().remove(_articlePositionChangedHandler);
        _article.getChangedSignal().remove(_articleChangedHandler);
    }

    /**
     * @return the article's focus page, within the pages there are
     */
    private int getCurrentPage()
    {
        // For example, with 5 pages, a focus index of 7 gives 4, a missing position gives 0 and no
        // pages give -1.
        final int pages = _pageContents.size();
        if (pages == 0)
        {
            return -1;
        }
        final ScrollPosition position = _article.getScrollPosition();
        final int focus = position == null ? 0 : position.getFocusIndex();
        return Math.max(0, Math.min(pages - 1, focus));
    }

    private int getCurrentOffset()
    {
        final ScrollPosition position = _article.getScrollPosition();
        // Offsets below 0 are treated as 0.
        return position == null ? 0 : Math.max(0, position.getOffset());
    }

    /**
     * The offset is applied only along the layout axis; the other axis is set to 0.
     */
    private void scrollToOffset(int offset)
    {
        if (_horizontal)
        {
            _scrollView.scrollToScaledPosition(offset, 0);
        }
        else
        {
            _scrollView.scrollToScaledPosition(0, offset);
        }
    }

    private void applyArticlePosition(ScrollPosition oldPosition, ScrollPosition newPosition)
    {
        if (!_enabled || newPosition == null)
        {
            return;
        }
        // A running scroll animation is ended before the jump to the new offset.
        _scrollView.finishAnimation();
        scrollToOffset(Math.max(0, newPosition.getOffset()));

        // The force option resets zoom and invalidates windows even when the focus page is
        // unchanged. Otherwise windows are invalidated only when the focus page changes.
        if (newPosition.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE)
        {
            _scrollView.setScaleToDefault();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
        else if (oldPosition == null || oldPosition.getFocusIndex() != newPosition.getFocusIndex())
        {
            _memoryManager.onLifecycleWindowsInvalidated();
        }
        updateFocus();
    }

    @Override
    public void onScrollChanged(View v, int newX, int newY, int oldX, int oldY)
    {
        // With no pages there is no position to report.
        if (!_enabled || _tiles == null || _tiles.isEmpty())
        {
            return;
        }

        // first and last are the pages under the viewport's leading and trailing edge. For
        // example, with vertical pages starting at 0, 1024 and 2048, a viewport of 1024 and an
        // offset of 1500, first is pageAt(1500) = 1 and last is pageAt(2523) = 2.
        final int offset = _horizontal ? newX : newY;
        final Dimension articleDimension = getArticleDimension();
        final int viewportSize = _horizontal ? articleDimension.width : articleDimension.height;
        final int first = pageAt(offset);
        final int last = pageAt(offset + Math.max(viewportSize - 1, 0));

        final ScrollPosition oldPosition = _article.getScrollPosition();
        // Continuing the example with old focus 1: first 1 and last 2 give focus 1. At offset 2100
        // both are 2, giving focus 2. Going back to offset 900 with focus 2, first is 0 and last
        // is 1, giving focus 1.
        int focus = oldPosition == null ? first : oldPosition.getFocusIndex();
        // As for the folio: a viewport wholly past the old focus page moves the focus to the
        // nearest visible page, and a viewport still spanning it keeps it.
        if (first >= focus && last > focus)
        {
            focus = first;
        }
        else if (first < focus && last <= focus)
        {
            focus = last;
        }

        // This controller is passed as sender, so its own position handler ignores the resulting
        // signal.
        _article.setScrollPosition(new ScrollPosition(offset, first, last, focus), this, false);

        // Windows and focus are updated only when the focus page changes, not on every scroll
        // step.
        if (oldPosition == null || oldPosition.getFocusIndex() != focus)
        {
            _memoryManager.onLifecycleWindowsInvalidated();
            updateFocus();
        }
    }

    /**
     * @return the page whose bounds hold the offset along the layout axis
     */
    private int pageAt(int offset)
    {
        // Tiles are taken in list order, so the result is the highest index whose start is at or
        // before the offset. It is 0 when the offset lies before every start, and tiles with null
        // bounds are skipped.
        int result = 0;
        for (int i = 0; i < _tiles.size(); i++)
        {
            final Rect bounds = _tiles.get(i).bounds;
            if (bounds == null)
            {
                continue;
            }
            final int start = _horizontal ? bounds.left : bounds.top;
            if (offset >= start)
            {
                result = i;
            }
        }
        return result;
    }

    //endregion

    //region IOverlayDataStore

    @Override
    public synchronized Object retrieveDataForOverlay(Overlay overlay)
    {
        // Both accessors synchronize on this controller, so reads and writes of the HashMap from
        // different threads do not interleave.
        return _overlayData.get(overlay);
    }

    @Override
    public synchronized void storeDataForOverlay(Overlay overlay, Object data)
    {
        _overlayData.put(overlay, data);
    }

    //endregion
}
