package com.aldero.toolkit.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * An animator class that is used by a slideshow overlay to transition between states through
 * stateTransitionType:CrossDissolve transitions
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
    // <editor-fold desc="Private Members">
    private final MultiStateOverlayView _msoView;
    /**
     * Either view may be null, but the constructor rejects the case where both are null, so at
     * least one animator is always in the set.
     */
    private final StateView _fadeInView;
    private final StateView _fadeOutView;

    @Inject
    AnimatorSetFactory _animatorSetFactory;
    private final AnimatorSet _animatorSet;
    
    private final boolean _needsSoftwareRendering;
    /**
     * Lock shared with the caller; start() and terminate() both hold it, so a start cannot race a
     * cancel or the end callback.
     */
    private final Object _synchronizer;

    // A flag of whether this animation has been canceled.
    private boolean _isCanceled = false;
    
    // A flag of whether this animator has been terminated, either by cancellation or completion.
    private boolean _isTerminated = false;

    /**
     * Set after construction; stays null if never set, in which case a successful finish
     * dispatches nothing.
     */
    private Signal.Handler<StateView> _handler;
    // </editor-fold>

    // <editor-fold desc="Initialization">
    /**
     * Constructor
     *
     * @param fadeInView The view that is transitioning 'in'.
     * @param fadeOutView The view that is transitioning 'out'.
     * @param animationDuration The duration of the overall dissolve transition.
     */
    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView,
                             StateView fadeOutView, int animationDuration, SignalFactory signalFactory,
                             Object synchronizer)
    {
        // Injection must run first because _animatorSetFactory is used below to build the set;
        // calling it later would leave the field null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        if (fadeInView == null && fadeOutView == null)
            throw new InvalidParameterException("Cannot create a crossfade animation without " +
                    "at least one view object.");

        _msoView = msoView;

        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;

        _synchronizer = synchronizer;

        // Both alpha animators share one duration and are played together, so the dissolve ends
        // when the longest one (they are equal) ends.
        _animatorSet = _animatorSetFactory.createAnimatorSet();
        Collection<Animator> animators = new ArrayList<Animator>();

        if (_fadeInView != null)
        {
            ObjectAnimator alphaInAnimator = ObjectAnimator.ofFloat(_fadeInView,
                    "alpha", 0.0f, 1.0f);
            alphaInAnimator.setDuration(animationDuration);

            animators.add(alphaInAnimator);
        }

        if (_fadeOutView != null)
        {
            ObjectAnimator alphaOutAnimator = ObjectAnimator.ofFloat(_fadeOutView,
                    "alpha", 1.0f, 0.0f);
            alphaOutAnimator.setDuration(animationDuration);
            
            animators.add(alphaOutAnimator);
            
        }

        // This object listens to its own set; only onAnimationEnd does work, routing completion
        // into terminate(true).
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);
        
        // True only on API level 15; on that level the views are switched to software layers while
        // animating and back to hardware on cancel.
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }
    // </editor-fold>
    
    /**
     * Set the handler to be called when all animations have been completed.
     *
     * @param handler The handler to be called.
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
    {
        _handler = handler;
    }
    
    /**
     * Start the animation collection.
     */
    public void start()
    {
        // The _isTerminated check and the start happen under the same lock, so a cancel that wins
        // the lock first prevents the set from ever starting.
        synchronized (_synchronizer)
        {
            if (!_isTerminated)
            {
                if (_fadeInView != null)
                {
                    // Use software layers on API 15 while animating.
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    
                    // Lifts this overlay's blocker before the fade so the incoming view can show
                    // while its alpha rises from 0.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                
                if (_fadeOutView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }
                // Once terminated, start() does nothing, so an animator cannot be restarted after
                // cancel or completion.
                _animatorSet.start();
            }
        }
    }
    
    /**
     * Cancels an animator that may be running under normal conditions.
     */
    public void cancel()
    {
        // Treated as a failure: the set is ended, layer types restored on API 15 and the
        // completion handler is not called.
        terminate(false);
    }

    /**
     * @return Whether the animator was canceled.
     */
    public boolean isCanceled() {
        return _isCanceled;
    }
    
    /**
     * Shared logic when terminate the animator as either a failure or a success.
     */
    private void terminate(boolean isSuccessful)
    {
        // Runs at most once per cancel: after a cancel, _isCanceled blocks every later call,
        // including the onAnimationEnd that end() may trigger.
        synchronized (_synchronizer)
        {
            if (!_isCanceled)
            {
                // A successful completion sets only _isTerminated, so a cancel that arrives
                // afterwards still runs the failure branch.
                _isTerminated = true;

                // Only worry about running animations during the transitionable state.
                if (!isSuccessful)
                {
                    _isCanceled = true;
                    if (_animatorSet.isRunning())
                    {
                        // end() rather than cancel() jumps the views to their final alpha; it can
                        // call back into onAnimationEnd, which is ignored because _isCanceled is
                        // already set.
                        _animatorSet.end();
                    }

                    if (_fadeInView != null)
                    {
                        if (_needsSoftwareRendering)
                        {
                            _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                        }
                    }

                    if (_fadeOutView != null)
                    {
                        if (_needsSoftwareRendering)
                        {
                            _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                        }
                    }
                }
                
                // In both outcomes the outgoing view is blocked from visibility by this overlay,
                // so it stays hidden once the fade is over or abandoned.
                if (_fadeOutView != null)
                {
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                // The handler receives the incoming view, which may be null when only a fade-out
                // was built.
                if (isSuccessful && _handler != null)
                {
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    // <editor-fold desc="Animator.AnimatorListener">
    @Override
    public void onAnimationStart(Animator animator)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // Completion path; also reached when cancel() ends a running set, where the _isCanceled
        // guard makes it a no-op.
        terminate(true);
    }
    
    @Override
    public void onAnimationCancel(Animator animator)
    {
    }
    // </editor-fold>
}
