/*
 * Stacks up to three content views in one ViewGroup: the background at the bottom, the foreground
 * over it and an optional viewport on top, each laid out to fill the whole bounds. The composite
 * lifecycle delegate forwards lifecycle events and visibility blockers to the children, and the
 * composite ready state is derived from the foreground's, falling back to the background's. When
 * the foreground's visibility blocker is lifted, the foreground fades in with an alpha animation,
 * after which the background is blocked. Off the UI thread that fade is posted, or deferred until
 * the view is attached to a window. Scaling calls go to each child, with the viewport child given
 * a rect adjusted to this view's position.
 */
package com.aldero.toolkit.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.UiUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Acts as two foreground/background layers where one appears over the other.  Used for content views
 * that have a background view, over which the foreground fades in as it becomes ready to show.
 * An optional viewport view is layered on top of the foreground.
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;

    /**
     * Injected from the application graph at the start of the constructor, before any handler that
     * uses it is created.
     */
    @Inject
    ThreadUtils _threadUtils;
    
    protected final IContent _viewportView;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    
    /**
     * Fade length passed to setDuration; 0 or below skips the animation, and a negative value also
     * keeps a deferred fade from starting in onAttachedToWindow.
     */
    private final int _crossfadeDuration;
    /**
     * Set only when a background view exists.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    /**
     * Null when there is no background, since it only manages the background's blockers.
     */
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
    /**
     * True while a fade requested off the UI thread waits for the view to be attached; the object
     * is also the lock that orders the getHandler check against onAttachedToWindow and the cancel
     * path.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * Set when a fade is requested and cleared when it ends, is skipped or is cancelled; while
     * set, the foreground turning visible leaves the background unblocked, so it stays visible
     * behind the fading foreground.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    /**
     * Last scale applied, starting at 1; setScalingFactor compares against it to skip repeated
     * calls.
     */
    private float _viewportViewScale = 1f;
    /**
     * Scratch rects reused on each scaling call: this view's bounds in its parent, and the
     * viewport rect computed from them for the viewport child.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    
    /**
     * One runnable reused for every posted fade.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };
    
    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView,
            IContent foregroundView, IContent viewportView, final SignalFactory signalFactory, int crossfadeDuration) {
        super(context);
        
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        
        // The foreground is required because every forwarded call and the ready state use it; the
        // viewport is checked here because the scaling methods cast it to IScalableContent.
        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }
        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }
        
        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;
        
        // Each lifecycle event goes to the background, the foreground and the viewport, in that
        // order, before super runs the composite's own handling.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }
            
            @Override
            public void onNear(int screensFromView, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(screensFromView, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(screensFromView, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(screensFromView, windowLocation);
                }
                super.onNear(screensFromView, windowLocation);
            }
            
            @Override
            public void onFar(int screensFromView, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(screensFromView, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(screensFromView, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(screensFromView, windowLocation);
                }
                // Recomputes the composite ready state after the children have handled the far
                // event.
                CrossfadeView.this.updateReadyState();
                super.onFar(screensFromView, windowLocation);
            }
            
            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Leaving the window resets the composite to NONE, whatever the children report.
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onOutside();
            }
            
            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onExitFar();
            }
            
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // The viewport gets the same blocker, but only the foreground's result is
                // returned.
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }
            
            @Override
            public boolean removeVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }
                boolean wasVisible = false;
                // Only a true result from the foreground's removal starts the fade-in; a false
                // result animates nothing.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
                    wasVisible = true;
                    CrossfadeView.this.postCrossfadeToForegroundView();
                }
                
                return wasVisible;
            }
        };
        // Below FULL, it cancels any fade and adds this view as a blocker, which the overridden
        // add passes to the foreground and viewport. At FULL, it removes that blocker, which may
        // start the fade. Either way the composite state is then recomputed.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {

            @Override
            public void onDispatch(IContent content) {
                if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
        
        if (_backgroundView != null) { // add the background view first
            // addView with index -1 appends, so children are ordered and drawn background,
            // foreground, viewport, with the last on top.
            addView(_backgroundView.getView(), -1);
            final Signal.Handler<IContent> readyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent content) {
                    updateReadyState();
                }
            };
            _backgroundReadyHandler = readyHandler;
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(readyHandler);
            
            // While the foreground is invisible, the background is unblocked so it shows. When the
            // foreground turns visible, the background is blocked at once unless a fade is
            // running; then onAnimationEnd blocks it after the fade. Other values such as GONE
            // change nothing.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {

                @Override
                public void onDispatch(Integer visibility) {
                    switch (visibility) {
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        } else {
            _foregroundChangingVisibilityHandler = null;
        }
        addView(_foregroundView.getView(), -1);
        if (_viewportView != null) {
            addView(_viewportView.getView(), -1);
        }
    }
    
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }
    
    @Override
    public void onImmediateScreenEnter() {
        
        // only pass this on to the background while the foreground isn't fully ready
        if (_backgroundView instanceof OnImmediateScreenChangeListener &&
                (_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)) {
            ((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {}

    /**
     * Maps the foreground state to the composite: FULL gives FULL, PARTIAL gives PARTIAL, and NONE
     * gives PARTIAL only if a background exists and is not NONE, otherwise NONE. For example,
     * foreground NONE with background PARTIAL yields PARTIAL. Any other state leaves the composite
     * unchanged.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }
    
    /**
     * The flag is set before branching so the fade finds it set, whether it runs directly, posted,
     * or on attach; on the UI thread the fade runs at once.
     */
    private void postCrossfadeToForegroundView() {
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    // if the view hasn't been attached to a window yet, it will not process
                    // the runnable. hold onto it until the view is attached.
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }
    
    /**
     * Throws off the UI thread, and does nothing if the flag was cleared, for example by a cancel
     * between posting and running. A positive duration fades the foreground from alpha 0 to 1,
     * keeping the end value through setFillAfter. When the animation ends, the background is
     * blocked and the flag cleared. A duration of 0 or below only clears the flag.
     */
    private void crossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        if (_crossfadeToForegroundInitiated.get()) {
            if (_crossfadeDuration > 0) {
                AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
                alpha.setDuration(_crossfadeDuration);
                alpha.setFillAfter(true);
                
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (_backgroundView != null) {
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });
                
                // Timing the fade from the current animation time starts it now.
                alpha.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                _foregroundView.getView().setAnimation(alpha);
            } else {
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    /**
     * Like postCrossfadeToForegroundView: on the UI thread it cancels at once, when attached it
     * posts the cancel through the view, and otherwise it drops the pending deferred fade.
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    // if the view hasn't been attached to a window yet, it will not process
                    // the runnable. cancel the needed attach crossfade
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    post(new Runnable() {

                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });                    
                }
            }
        }
    }
    
    /**
     * Clears the flag atomically and removes the foreground animation only if a fade was in
     * progress, so a repeated cancel does nothing.
     */
    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }
    
    /**
     * Consumes a fade deferred from another thread. This callback runs on the UI thread, so
     * postCrossfadeToForegroundView runs the fade directly, and taking the same lock again there
     * is allowed because Java monitors are reentrant.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (_needsCrossfadeOnAttach) {
            if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0) {
                postCrossfadeToForegroundView();
            }
        }
    }
    
    /**
     * Applies only if force is set or the scale differs from the stored one, and only for a scale
     * above 0; for example, stored 1 and a call with 1.5 updates all children, while a second 1.5
     * without force does nothing, and a scale of 0 is ignored and not stored. Background and
     * foreground are cast to IScalableContent and get a null viewport; the viewport child gets
     * this view's bounds mapped against the physical viewport.
     */
    @Override
    public void setScalingFactor(float scalePivotXRelativeToLeft, float scale, Rect physicalViewportRect, boolean force) {
        // if the background image is displayed, work to ensure that its scale is updated in sync with the viewport view
        synchronized (this) {
            if (force || scale != _viewportViewScale) {
                if (scale > 0f) {
                    _viewportViewScale = scale;
                    if (_backgroundView != null) {
                        ((IScalableContent)_backgroundView).setScalingFactor(scalePivotXRelativeToLeft, scale, null, force);
                    }
                    ((IScalableContent)_foregroundView).setScalingFactor(scalePivotXRelativeToLeft, scale, null, force);
                    if (_viewportView != null) {
                        // set the position of the viewport and send it down
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, physicalViewportRect, _viewportRect);
                        ((IScalableContent)_viewportView).setScalingFactor(scalePivotXRelativeToLeft, scale, _viewportRect, force);
                    }
                    
                    // Requests a new measure and layout pass after the children's scale changes.
                    requestLayout();
                }
            }
        }
    }
    
    /**
     * Only the viewport child receives the viewport, mapped through this view's current bounds;
     * with no viewport child, nothing happens.
     */
    @Override
    public void setViewportWhenScaled(Rect physicalViewportRect, boolean force) {
        synchronized (this) {
            if (_viewportView != null) {
                // set the position of the viewport and send it down
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, physicalViewportRect, _viewportRect);
                
                ((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, force);
            }
        }
    }
    
    @Override
    public View getView() {
        return this;
    }
    
    /**
     * Always returns false and leaves the layer type unchanged.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Sums the children's estimates for the new state; for example, foreground 400 and background
     * 100 with no viewport give 500.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState newState) {
        int memoryEstimate = _foregroundView.getMemoryEstimate(newState);
        if (_backgroundView != null) {
            memoryEstimate += _backgroundView.getMemoryEstimate(newState);
        }
        if (_viewportView != null) {
            memoryEstimate += _viewportView.getMemoryEstimate(newState);
        }
        
        return memoryEstimate;
    }

    /**
     * Takes the spec sizes whatever their mode, and lets each child be at most that size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        
        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }
    
    /**
     * Each child that isn't GONE gets the full bounds, so the layers overlap exactly; GONE
     * children are not laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int height = getHeight();
        for (int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }
}
