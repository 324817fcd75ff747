/*
 * Shows a tappable image that displays one bitmap when released and another when pressed, choosing
 * landscape or portrait assets once at construction. The lifecycle delegate drives memory use:
 * near and in-view transitions start asynchronous rendering of the state bitmaps, while far,
 * outside and exit-far transitions cancel the renders and release the bitmaps. Exit-far also saves
 * the pressed state into the data store, and the constructor reads it back. Once every required
 * bitmap has arrived, a state-list drawable is built on the UI thread, or on attach if the view is
 * detached, and the ready state becomes FULL. Touches arrive through the exposed gesture listener;
 * a finished tap dispatches a CLICK event, and a "selected" match binding sets the pressed state.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayStartTracker;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.AbstractRenderer;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.RendererFactory;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.overlays.binding.IBindableOverlayView;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.ButtonOverlay;
import com.aldero.toolkit.foliomodel.IOverlayBinding;
import com.aldero.toolkit.foliomodel.MatchOverlayBinding;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.gesture.HasOnDoubleTapListener;
import com.aldero.toolkit.folioview.gesture.HasOnGestureListener;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.BitmapUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton  implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener
{
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;

    // View logic data.
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding. Such buttons are not un-pressed on release,
     * so their pressed look is left to handleMatch.
     */
    private final boolean _hasMatchBinding;
    /**
     * Cleared on each down. It is set once a long press, scroll, scale, double tap or the CLICK
     * dispatch has consumed the gesture, so onUp sends CLICK at most once per gesture and never
     * after those.
     */
    private boolean _gestureHandled;
    /**
     * Mirrors the last value given to setPressed, so onWindowFocusChanged can put it back after
     * the superclass changes the pressed state.
     */
    private boolean _pressed;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    private ContentLifecycleDelegate _lifecycleDelegate;
    private final int _memoryEstimate;
    /**
     * Pressed state at the start of the current gesture. A scroll, scale or double tap restores
     * it, and it also decides whether the gesture is tracked.
     */
    private boolean _isPressedBeforeOnDown = false;

    // Rendering data.
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set when the bitmaps finish while the view has no handler. onAttachedToWindow consumes it
     * with compareAndSet, so the deferred drawable update runs once.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    ButtonOverlayView(Article article,
                      ButtonOverlay buttonOverlay,
                      IOverlayDataStore dataStore,
                      Context context,
                      Orientation orientation,
                      OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory,
                      SignalFactory signalFactory,
                      ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils)
    {
        super(context);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(buttonOverlay, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = buttonOverlay;
        _orientation = orientation;

        // Without an automation description the view keeps whatever content description it already
        // had.
        if(buttonOverlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(buttonOverlay.contentDescriptionForAutomation);
        }

        boolean hasMatchBinding = false;

        // A null bindings list means no match binding. The scan stops at the first match found.
        if(_overlay.bindings != null)
        {
            for(IOverlayBinding binding : _overlay.bindings)
            {
                if(binding instanceof MatchOverlayBinding)
                {
                    hasMatchBinding = true;
                    break;
                }
            }
        }

        _hasMatchBinding = hasMatchBinding;

        // The transparent background, FIT_XY and zero padding make the state bitmap fill the view
        // bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0,0,0,0);

        initializeGestureDetector();

        // Only LANDSCAPE selects the landscape assets; any other orientation value falls back to
        // portrait.
        if(_orientation == Orientation.LANDSCAPE)
        {
            _upStateAsset = buttonOverlay.landscapeNormalAsset;
            _downStateAsset = buttonOverlay.landscapeDownAsset;
        }
        else
        {
            _upStateAsset = buttonOverlay.portraitNormalAsset;
            _downStateAsset = buttonOverlay.portraitDownAsset;
        }

        // A missing asset leaves its renderer null. That state is then skipped when loading and
        // counts as loaded in allBitmapsAreLoaded.
        if(_upStateAsset != null)
        {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if(_downStateAsset != null)
        {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        restoreFromDataStore(dataStore);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int weight, WindowLocation location)
            {
                // Near and in-view both call loadAssets. Repeated calls do not start a second
                // render while a future is still pending.
                super.onNear(weight, location);
                loadAssets();
            }

            @Override
            public void onInView()
            {
                super.onInView();
                loadAssets();
                // trackView runs on every entry into view, after loading has been requested.
                _tracker.trackView();
            }

            @Override
            public void onFar(int weight, WindowLocation location)
            {
                // The bitmaps are released and the ready state is set to NONE before the
                // superclass handles the transition.
                unloadAssets();
                super.onFar(weight, location);
            }

            @Override
            public void onOutside()
            {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar()
            {
                unloadAssets();
                // The pressed state is saved on exit-far so that a later view built from the same
                // data store can restore it in its constructor.
                storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };

        restoreFromDataStore(dataStore);

        // Sums the estimated bitmap size of each present asset, and a missing asset adds 0. With
        // only an up asset of 100x50, the estimate equals getEstimatedBitmapSizeInBytes(100, 50).
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(
                _upStateAsset.size.width, _upStateAsset.size.height)) +
                          (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(
                          _downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector()
    {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onDown(MotionEvent e)
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                        // The button is pressed immediately for visual feedback. Tracking starts
                        // only if it was not already pressed, for example by a match binding, so a
                        // held selection does not restart tracking.
                        _isPressedBeforeOnDown = isPressed();
                        _gestureHandled = false;
                        setPressed(true);

                        if(!_isPressedBeforeOnDown)
                        {
                        	_tracker.trackStart(false);
						}

                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e)
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                        // A long press only marks the gesture handled, so releasing afterwards
                        // dispatches no CLICK.
                        _gestureHandled = true;
                    }

                    @Override
                    public boolean onUp(MotionEvent e)
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                        // Match-bound buttons stay pressed after release; their state comes from
                        // handleMatch.
                        if (!_hasMatchBinding)
                        {
                       		setPressed(false);
                        }

                        if (!_gestureHandled)
                        {
                            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                            _gestureHandled = true;
                        }

                        // Matches the trackStart in onDown under the same condition, so start and
                        // stop stay paired.
                        if(!_isPressedBeforeOnDown)
                        {
                            _tracker.trackStop();
                        }

                        return false;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

                        // Un-presses the button on a single tap using the same rule as onUp, so
                        // match-bound buttons are again left pressed.
                        if (!_hasMatchBinding)
                        {
                        	setPressed(false);
                        }

                        return true;
                    }

                    @Override
                    public void onCancel()
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
                    }

                    @Override
                    public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
                    {
                        // Scrolling turns the touch into a drag rather than a tap. It restores the
                        // pre-gesture pressed state, suppresses CLICK and returns no scroll
                        // descriptor.
                        setPressed(_isPressedBeforeOnDown);
                        _gestureHandled = true;
                        return null;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e)
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                        // A double tap is treated like a scroll: the pre-gesture pressed state
                        // comes back and no CLICK is sent.
                        setPressed(_isPressedBeforeOnDown);
                        _gestureHandled = true;
                        return true;
                    }
                };
    }

    /**
     * One listener object serves both as the gesture listener and as the double-tap listener.
     */
    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // A pinch cancels the tap in the same way as a scroll. Returning false tells
        // ScaleGestureDetector not to continue this scale gesture.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    private void loadAssets()
    {
        // If every bitmap is already present, the ready state is set straight to FULL without
        // rendering again. Otherwise the current load priority is pushed to each renderer on every
        // call, but a render starts only when none is pending.
        if(allBitmapsAreLoaded())
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        else
        {
            if(_upStateRenderer != null)
            {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

                if(_upStateFuture == null)
                {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            if(_downStateRenderer != null)
            {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

                if(_downStateFuture == null)
                {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * The callback may arrive after the view has moved away. It stores the bitmap only while the
     * lifecycle state is at or beyond NEAR.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer)
    {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result)
            {
                final IContentLifecycle.LifecycleState lifecycleState =
                        _lifecycleDelegate.getLifecycleState();

                // A result that arrives after the view dropped below NEAR is released at once, so
                // unloaded views keep no bitmap references.
                if(lifecycleState.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal())
                {
                    result.release();
                }
                else
                {
                    // The renderer is matched by identity to decide which state slot receives the
                    // bitmap.
                    if(renderer == _downStateRenderer)
                    {
                        _downStateBitmap = result;
                    }
                    else if(renderer == _upStateRenderer)
                    {
                        _upStateBitmap = result;
                    }

                    // The drawable is built only when every present asset has its bitmap.
                    // getHandler is null while detached, so the update is deferred to
                    // onAttachedToWindow instead of posted.
                    if(allBitmapsAreLoaded())
                    {
                        if(getHandler() != null)
                        {
                            post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    updateDrawable();
                                }
                            });
                        }
                        else
                        {
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                // Cancellations come from unloadAssets and are expected, so only other failures
                // are logged.
                if(t instanceof CancellationException == false)
                {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();


        if(_updateDrawableOnAttach.compareAndSet(true, false))
        {
            updateDrawable();
        }
    }

    /**
     * An absent asset counts as loaded. With no assets at all this is true at once, and loadAssets
     * goes straight to FULL.
     */
    private boolean allBitmapsAreLoaded()
    {
        return (_downStateAsset == null || _downStateBitmap != null) &&
                (_upStateAsset == null || _upStateBitmap != null);
    }

    private void updateDrawable()
    {
        // The pressed entry is added before the empty state set. StateListDrawable uses the first
        // match, and the empty set matches every state, so the reverse order would never show the
        // pressed bitmap.
        final StateListDrawable stateListDrawable = new StateListDrawable();

        if(_downStateBitmap != null)
        {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }

        if(_upStateBitmap != null)
        {
            stateListDrawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }

        setImageDrawable(stateListDrawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The view consumes nothing through the normal touch path; it receives touch input only
        // through the exposed gesture listener.
        return false;
    }

    private void unloadAssets()
    {
        // The drawable is cleared first so the view never draws a bitmap that is about to be
        // released.
        setImageDrawable(null);

        if(_downStateFuture != null)
        {
            // Cancelling and nulling each future lets a later loadAssets start a fresh render. The
            // bitmap is then released and dropped.
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }

        if(_downStateRenderer != null)
        {
            _downStateRenderer.cancel();
        }

        if(_downStateBitmap != null)
        {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if(_upStateFuture != null)
        {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }

        if(_upStateRenderer != null)
        {
            _upStateRenderer.cancel();
        }

        if(_upStateBitmap != null)
        {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
    public boolean setLayerType(int layerType)
    {
        // Declines every requested layer type by returning false without changing anything.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        // Only IN_VIEW reports the bitmap cost. Every other state, including NEAR where bitmaps
        // may also be loaded, reports 0.
        if(lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            return _memoryEstimate;
        }

        return 0;
    }

    @Override
    public ButtonOverlay getData()
    {
        return _overlay;
    }


    @Override
    public Article getArticle()
    {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore)
    {
        // Stores the pressed state as a Boolean, which is the type restoreFromDataStore accepts.
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore)
    {
        // Null or non-Boolean data is ignored and leaves the pressed state unchanged.
        final Object data = dataStore.retrieveDataForOverlay(getData());

        if(data instanceof Boolean)
        {
            setPressed(((Boolean)data).booleanValue());
        }
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService)
    {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
    {
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean hasAssociatedGesture)
    {
        // Only the "selected" attribute is handled, and the pressed state becomes
        // hasAssociatedGesture. It goes through postSetPressed because this may be called off the
        // main thread.
        if(binding.attributeToSet.equals("selected"))
        {
            postSetPressed(hasAssociatedGesture);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
    {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal()
    {
        return _eventSignal;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type)
    {
        // The event carries this view as its source so listeners can tell which button fired.
        final IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // View's handler clears the pressed state when window focus is lost. The value is captured
        // first and reapplied afterwards, so a selected button keeps its pressed look.
        boolean pressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);

        setPressed(pressed);
    }

    @Override
    public void setPressed(boolean pressed)
    {
        // Every pressed change goes through here so that _pressed stays in step with the view
        // state.
        super.setPressed(pressed);
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed)
    {
        // On the main thread the change is applied at once; otherwise it is posted to the view's
        // message queue.
        if(_threadUtils.isMainThread())
        {
            setPressed(pressed);
        }
        else
        {
            post(new Runnable() {
                @Override
                public void run()
                {
                    setPressed(pressed);
                }
            });
        }
    }
}
