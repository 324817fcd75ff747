package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.ContentReadyHandler;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.IPlayableContent;
import com.aldero.toolkit.content.IScalableContent;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.MultiStateOverlay;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A StateView is a container view that displays the required child content per
 * MultiStateOverlay.State.  It can contain zero or more child overlays.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent
{
    /**
     * Enumeration that provides some information about whether a transition occurred.
     */
    enum ActiveStateChange
    {
        /**
         * BECOME_ACTIVE focuses this view; BECOME_INACTIVE only pauses playable children; NONE
         * unfocuses it.
         */
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE;
    }
    
    // <editor-fold desc="Private Members">
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    private final Article _article;

    private float _anchorScalingFactor = 1.f;
    private float _scalingFactor = 1.f;
    private Rect _childViewport = null;

    // The list of all children.
    private final List<IContent> _children;
    
    // A flag of whether the child views had been created.
    private boolean _isLoaded = false;

    // The content ready handler for all of the children.
    private ContentReadyHandler _partialReadyHandler = null;
    /**
     * Both handlers are created only when there is at least one child; they stay null otherwise.
     */
    private ContentReadyHandler _fullReadyHandler = null;
    
    OverlayFactory _overlayFactory;
    
    FolioViewUtils _folioViewUtils;

    ThreadUtils _threadUtils;

    // The generic lifecycle delegate that controls the lifecycle of this class.
    private final ContentLifecycleDelegate _lifecycleDelegate;

    // The parent's overlay tracker.
    private final OverlayTracker _parentTracker;
    // </editor-fold>

    StateView(Context context, Article article, MultiStateOverlay.State overlay,
              final IOverlayDataStore overlayData, Orientation orientation,
              OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils,
              OverlayTracker tracker, SignalFactory signalFactory)
    {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = tracker;

        // Filled once by initializeChildOverlays and never cleared, so every lifecycle push below
        // reaches the same children.
        _children = new ArrayList<IContent>();

        // Use a ContentLifecycleDelegate to manage the behavior of this class.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY,
                signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onInView() article:%s, state:%s",
                        _article.getId(),
                        _overlay.id);

                // Children are created lazily on the first lifecycle event of any kind; later
                // calls do nothing because of _isLoaded. The creation must come before the loop so
                // that the new children receive this event too.
                initializeChildOverlays(overlayData);

                // Push this change down to the children
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int pageDistanceFromVisiblePageInt,
                               WindowLocation pageDistanceFromVisiblePage)
            {
                super.onNear(pageDistanceFromVisiblePageInt, pageDistanceFromVisiblePage);
                
                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onNear(%d) article:%s, state:%s",
                        pageDistanceFromVisiblePageInt,
                        _article.getId(),
                        _overlay.id);

                initializeChildOverlays(overlayData);
                                
                // Push this change down to the children
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onNear(pageDistanceFromVisiblePageInt,
                            pageDistanceFromVisiblePage);
                }
            }

            @Override
            public void onFar(int pageDistanceFromVisiblePageInt,
                              WindowLocation pageDistanceFromVisiblePage)
            {
                super.onFar(pageDistanceFromVisiblePageInt, pageDistanceFromVisiblePage);
                
                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onFar(%d) article:%s, state:%s",
                        pageDistanceFromVisiblePageInt,
                        _article.getId(),
                        _overlay.id);

                initializeChildOverlays(overlayData);
                                
                // Push this change down to the children
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onFar(pageDistanceFromVisiblePageInt,
                            pageDistanceFromVisiblePage);
                }
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                
                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onOutside() article:%s, state:%s",
                        _article.getId(),
                        _overlay.id);

                initializeChildOverlays(overlayData);

                // Push this change down to the children
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                
                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onExitFar() article:%s, state:%s",
                        _article.getId(),
                        _overlay.id);

                // No initialization here: exiting far should not create children that were never
                // loaded.
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                
                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onFocus() article:%s, state:%s",
                        _article.getId(),
                        _overlay.id);

                // Push this change down to the children
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                
                DpsLog.v(DpsLogCategory.MSO,
                        "StateView onUnfocus() article:%s, state:%s",
                        _article.getId(),
                        _overlay.id);

                // Push this change down to the children
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            /**
             * Intercept the setContentVisibility method to act on all children as well as the parent.
             *
             * @param tag A tag describing the person or thing requesting the change.
             * @param visibilityInt One of the View.VISIBLE, View.INVISIBLE, View.GONE static integers.
             */
            @Override
            protected void setContentVisibility(Object tag, int visibilityInt)
            {
                // Only VISIBLE and INVISIBLE are supported; View.GONE or any other value throws
                // before the parent state changes.
                switch (visibilityInt)
                {
                    case View.VISIBLE:
                        for (IContent child : _children)
                        {
                            // The blocker is keyed by this StateView, separate from the
                            // _children-keyed readiness blocker, so each is lifted independently.
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        for (IContent child : _children)
                        {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibilityInt);
                }

                super.setContentVisibility(tag, visibilityInt);
            }
        };
    }
    
    public String getName()
    {
        return _overlay.id;
    }
    
    /**
     * Create and add all of the children overlays.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore overlayData)
    {
        // Synchronized with _isLoaded so concurrent lifecycle calls create the children only once.
        if (!_isLoaded)
        {
            _isLoaded = true;

            boolean isPortrait = _orientation == Orientation.PORTRAIT;
            // Only the list for the orientation fixed at construction is used; a null list yields
            // no children.
            List<Overlay> childList = isPortrait ? _overlay.portraitChildren
                    : _overlay.landscapeChildren;
            if (childList != null)
            {
                for (Overlay childOverlay : childList)
                {
                    IOverlayView child = _overlayFactory.contentForOverlay(
                            getContext(), _article, childOverlay, overlayData, _orientation);
                    // Overlays the factory cannot build are skipped, so _children may be shorter
                    // than childList.
                    if (child != null)
                    {
                        _children.add(child);

                        // Add it to the view hierarchy
                        View childView = child.getView();

                        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(childOverlay,
                                _orientation);
                        // Layout params hold the unscaled bounds; onMeasure and onLayout multiply
                        // them by _scalingFactor at use time.
                        RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(
                                bounds.width(), bounds.height());
                        childLayoutParams.leftMargin = bounds.left;
                        childLayoutParams.topMargin = bounds.top;

                        addView(childView, childLayoutParams);

                        // Route the overlay metrics.
                        if (childView instanceof ITrackableOverlay)
                        {
                            ((ITrackableOverlay)childView).getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // If there are no children, set the ready state to FULL.  We need to keep our lifecycle
            // controlled by our children.
            if (_children.isEmpty())
            {
                // With no children nothing would ever report readiness, so this view declares
                // itself FULL at once.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            else
            {
                // Block the visibility of every child, keyed by the child list, until all of the
                // children are fully ready.
                for (IContent content : _children)
                {
                    // Keyed by the _children list object so the full-ready handler can remove
                    // exactly this blocker.
                    content.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // When the children are partially ready, mark this view as fully ready; otherwise
                // mark it as not ready.
                _partialReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener()
                        {
                            @Override
                            public void onShowContent(Object tag)
                            {
                                // This view counts as fully ready once its children reach PARTIAL,
                                // so the parent can proceed before every child has finished
                                // loading.
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                            }

                            @Override
                            public void onHideContent(Object tag)
                            {
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                            }
                        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
                
                // When the children are fully ready, lift the visibility blocker from all of them;
                // otherwise put it back.
                _fullReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener()
                        {
                            @Override
                            public void onShowContent(Object tag)
                            {
                                for (IContent child : _children)
                                {
                                    child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                                }
                            }

                            @Override
                            public void onHideContent(Object tag)
                            {
                                for (IContent child : _children)
                                {
                                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                                }
                            }
                        }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    /**
     * Register all children with the OverlayBindingActionService.
     * @param bindingService The service to register the children with.
     */
    void registerChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (IContent child : _children)
        {
            // The cast assumes every child came from the overlay factory, which is the only source
            // of _children.
            IOverlayView childOverlay = (IOverlayView) child;
            bindingService.registerOverlay(childOverlay.getArticle(), childOverlay.getData(),
                    childOverlay.getView());
        }
    }

    /**
     * Unregister all children from the OverlayBindingActionService.
     * @param bindingService The service to unregister the children from.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (IContent child : _children)
        {
            IOverlayView childOverlay = (IOverlayView) child;
            bindingService.unregisterOverlay(childOverlay.getArticle(), childOverlay.getData());
        }
    }

    /**
     * Performs behavior changes on this StateView when a stateChangeEvent indicates that the active
     * state of this StateView's parent has changed.
     *
     * @param activeStateChangeType The type of change in active state.
     */
    void onStateTransitionBegin(ActiveStateChange activeStateChangeType)
    {
        switch (activeStateChangeType)
        {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                for (IContent content : _children)
                {
                    if (content instanceof IPlayableContent)
                    {
                        IPlayableContent playableContent = (IPlayableContent)content;
                        playableContent.getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
            default:
                // Nothing else to do here...
                break;
        }
    }
    
    // <editor-fold desc="IContent Implementation">
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }
    
    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        boolean result = false;
        for (IContent content : _children)
        {
            // True if at least one child accepted the layer type; the StateView's own layer is
            // never changed here. With no children the result is false.
            result |= ((IOverlayView)content).setLayerType(layerType);
        }

        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        int memoryEstimateInKB = 0;

        for (IContent child : _children)
        {
            memoryEstimateInKB += child.getMemoryEstimate(state);
        }

        return memoryEstimateInKB;
    }
    // </editor-fold>

    // <editor-fold desc="IScalableContent Implementation">
    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor,
                                 final Rect childViewport, final boolean isSynchronous)
    {
        // An unchanged factor is skipped unless the call is synchronous, which forces the push to
        // children and a new layout.
        if (isSynchronous || scalingFactor != _scalingFactor)
        {
            // Track the scaling factor and push this change into all of the children that can scale.
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = childViewport;
            _scalingFactor = scalingFactor;

            // Iterates the view children, not _children; both hold the same views since children
            // are added only by initializeChildOverlays.
            for (int currChildIndex = 0, n = getChildCount(); currChildIndex < n; ++currChildIndex)
            {
                View currChild = getChildAt(currChildIndex);
                if (currChild instanceof IScalableContent)
                {
                    IScalableContent scalable = (IScalableContent)currChild;

                    scalable.setScalingFactor(anchorScalingFactor, scalingFactor, childViewport,
                            isSynchronous);
                }
            }
            
            // Force a measure and layout pass to take into account these changes.
            requestLayout();
        }
    }
    
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isSynchronous)
    {
        // Track the viewport and push this change into all of the children that can scale.
        _childViewport = viewport;

        for (int currChildIndex = 0, n = getChildCount(); currChildIndex < n; ++currChildIndex)
        {
            View currChild = getChildAt(currChildIndex);
            if (currChild instanceof IScalableContent)
            {
                IScalableContent scalable = (IScalableContent)currChild;

                scalable.setViewportWhenScaled(_childViewport, isSynchronous);
            }
        }

        // Force a measure and layout pass to take into account these changes.
        requestLayout();
    }
    // </editor-fold>

    // <editor-fold desc="ViewGroup Implementation">
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Push the current scaling factor and viewport into the child in case the scaling factor
        // is set before a child is added.
        if (child instanceof IScalableContent)
        {
            ((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor,
                    _childViewport, true);
        }

        // The child is primed with the current scale before it is attached, so one added after a
        // scale change does not lay out at 1.0 first.
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        for (IContent content : _children)
        {
            View child = content.getView();
            ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();

            // Measure each of the children using the raw child layout param dimensions and the
            // scaling factor.
            int childWidth = Math.round(childLayoutParams.width * _scalingFactor);
            // Example: a 200 by 100 child at a factor of 1.5 is measured as exactly 300 by 150.
            int childHeight = Math.round(childLayoutParams.height * _scalingFactor);

            int childWidthMeasure = MeasureSpec.makeMeasureSpec(childWidth,
                    MeasureSpec.EXACTLY);
            int childHeightMeasure = MeasureSpec.makeMeasureSpec(childHeight,
                    MeasureSpec.EXACTLY);

            child.measure(childWidthMeasure, childHeightMeasure);
        }

        // Take the bounds of the MultiStateOverlay as the ultimate container for this StateView.
        Rect mainBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        // This view's size comes from the parent overlay's bounds, not from the children, so all
        // states of one overlay share the same area.
        setMeasuredDimension(Math.round(mainBounds.width() * _scalingFactor),
                Math.round(mainBounds.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b)
    {
        for (IContent content : _children)
        {
            View child = content.getView();
            if (child.getVisibility() != View.GONE)
            {
                LayoutParams layoutParams = child.getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams)
                {
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)
                            layoutParams;

                    // Calculate the proper scaling.
                    int childLeft = Math.round(relativeLayoutParams.leftMargin * _scalingFactor);
                    int childTop = Math.round(relativeLayoutParams.topMargin * _scalingFactor);
                    // Right and bottom are scaled from the unscaled edge sums rather than from
                    // left plus scaled width, so edges of adjacent children round to the same
                    // pixel. Example: margin 10, width 25, factor 1.5 gives left 15 and right 53.
                    int childRight = Math.round((relativeLayoutParams.leftMargin + relativeLayoutParams.width) * _scalingFactor);
                    int childBottom = Math.round((relativeLayoutParams.topMargin + relativeLayoutParams.height) * _scalingFactor);

                    child.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }
    // </editor-fold>

    /**
     * Ensure that this StateView pushes its alpha back to an initial state.
     */
    void resetToInitialState()
    {
        // Undoes the alpha left by a cross-dissolve; a faded-out view would otherwise stay at
        // alpha 0.
        setAlpha(1.0f);
    }
}
