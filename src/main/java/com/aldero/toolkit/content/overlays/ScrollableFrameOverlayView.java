/*
 * Builds one scrolling frame that hosts the views of its child overlays. The constructor does all
 * the work, in this order: it injects the factories, sizes the scroll content from the frame and
 * scrollable bounds for the given orientation, and builds and places each child the factory can
 * make. It then creates the lifecycle delegate and the ready handler. The `_children` list is
 * shared state: the lifecycle delegate forwards each stage to it, the ready handler watches it,
 * and the layer-type and memory methods fold their answers over it. Every child is given the same
 * data store, which lives only as long as this frame.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.ContentReadyHandler;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.ScrollableFrameOverlay;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.view.ScrollView2D;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;
import com.aldero.toolkit.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * IOverlayView for the ScrollableFrameOverlay: a frame of the overlay's bounds that scrolls its
 * child overlays, laid out over the scrollable bounds, along the axes the overlay allows.
 */
public class ScrollableFrameOverlayView implements IOverlayView {

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    /**
     * This list is filled only in the constructor, in the overlay's own order and before the
     * delegate and ready handler are created, and it is never changed afterwards.
     */
    private final List<IContent> _children = new ArrayList<IContent>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ContentReadyHandler _readyHandler;

    /** Keeps what the child overlays store while this frame lives. */
    private final IOverlayDataStore _childDataStore = new IOverlayDataStore() {
        // Keyed by overlay id. Two children with the same id share one slot, and the last store
        // wins. Both methods lock the anonymous store instance.
        private final Map<String, Object> _data = new HashMap<String, Object>();

        @Override
        public synchronized Object retrieveDataForOverlay(Overlay overlay) {
            return _data.get(overlay.id);
        }

        @Override
        public synchronized void storeDataForOverlay(Overlay overlay, Object data) {
            _data.put(overlay.id, data);
        }
    };

    @Inject FolioViewUtils _folioViewUtils;
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject ThreadUtils _threadUtils;

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        if ((context == null) || (article == null) || (overlay == null) || (orientation == null)) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Injection first: the factories below build the scroll view and the children.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        // The frame's size sets the viewport. Child positions below are taken relative to the
        // content origin, not to this rectangle.
        Rect frameBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        Rect scrollableBounds = orientation == Orientation.LANDSCAPE ? overlay.landscapeScrollableBounds : overlay.portraitScrollableBounds;
        // When the orientation has no scrollable bounds, the content is exactly the frame size, so
        // both chunk counts come out as 1 and nothing can scroll.
        int contentWidth = scrollableBounds != null ? scrollableBounds.width() : frameBounds.width();
        int contentHeight = scrollableBounds != null ? scrollableBounds.height() : frameBounds.height();
        // An axis that may not scroll keeps the size of the frame.
        float chunksX = overlay.allowHorizontalScroll ? Math.max(1.0f, (float) contentWidth / frameBounds.width()) : 1.0f;
        // Worked example: a frame 500 high with content 1250 high gives 2.5 chunks. Content 300
        // high gives 0.6, which is raised to 1, so the content is never smaller than the frame.
        float chunksY = overlay.allowVerticalScroll ? Math.max(1.0f, (float) contentHeight / frameBounds.height()) : 1.0f;

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        // The content size is given as the frame size times the chunk count. With 400 wide and 2.5
        // chunks, the content is 1000 wide. NONE is passed as the snapping type.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                frameBounds.width(), chunksX, frameBounds.height(), chunksY);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // Scrolling is switched off entirely only when neither axis allows it; a single allowed
        // axis is enough to enable it.
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
        // A bar shows only when indicators are wanted and that axis may scroll. A horizontal-only
        // frame never shows a vertical bar.
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);

        List<Overlay> childOverlays = orientation == Orientation.LANDSCAPE ? overlay.landscapeChildren : overlay.portraitChildren;
        for (Overlay childOverlay : childOverlays) {
            // Each child shares `_childDataStore` and is built for the same orientation as the
            // frame.
            IOverlayView child = _overlayFactory.contentForOverlay(context, article, childOverlay, _childDataStore, orientation);
            // Overlays the factory cannot build are left out.
            if (child != null) {
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(childOverlay, orientation);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                params.leftMargin = bounds.left;
                // Children are placed by margins inside the scroll content. Bounds left 50, top
                // 120, right 250, bottom 220 give a 200×100 view at margins (50, 120).
                params.topMargin = bounds.top;
                _scrollView.addView(child.getView(), params);
                // A child is added to the list only after its view is added, so lifecycle
                // forwarding and readiness see exactly the views that are in the scroll view.
                _children.add(child);
            }
        }

        // Each stage is handed on to the children after the frame's own handling.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // The frame is ready once every child is partly ready (at once without children).
        _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                // Once the children reach the threshold, the frame itself reports FULL, even
                // though each child only needed PARTIAL.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                // When the handler withdraws readiness, the frame drops straight to NONE.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
    }

    @Override
    public View getView() {
        // The scroll view is the single root; every child view lives inside it.
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The result is true if any child accepted the layer type. Because `|=` does not
        // short-circuit, every child is asked even after one returns true.
        boolean result = false;
        for (IContent child : _children) {
            result |= child.setLayerType(layerType);
        }
        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Only the children are counted, so a frame with no children estimates 0 for every state.
        int estimate = 0;
        for (IContent child : _children) {
            estimate += child.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
