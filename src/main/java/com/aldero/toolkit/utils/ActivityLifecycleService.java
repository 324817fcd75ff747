/*
 * Turns Android activity lifecycle callbacks into signals. The constructor registers a listener on
 * the application and creates one signal per event. Each callback dispatches the activity, except
 * created and save-state, which dispatch the activity paired with its Bundle. Public getters exist
 * only for the resumed, post-resumed, paused and destroyed signals.
 */
package com.aldero.toolkit.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService
{
	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
	
	
	
	/*
	 * Constructor
	 */
	@Inject
	public ActivityLifecycleService(MainApplication application, SignalFactory signalFactory)
	{	
		super();
		// The listener is a non-static inner class, so each callback reaches this instance's
		// signal fields.
		application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());	
		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}
	
	/*
	 * Classes
	 */
	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) 
		{
			// savedInstanceState is null when there is no saved state to restore; it is passed
			// through unchanged.
			_activityCreatedSignal.dispatch(new ActivityBundle(activity,savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity) 
		{
			_activityStartedSignal.dispatch(activity);
		}
		
		@Override
		public void onActivityResumed(Activity activity) 
		{
			_activityResumedSignal.dispatch(activity);
			// Post-resumed is dispatched only after the resumed dispatch call returns. Listeners
			// that must act after the resumed handlers can subscribe to it.
			_activityPostResumedSignal.dispatch(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) 
		{
			_activityPausedSignal.dispatch(activity);			
		}

		@Override
		public void onActivityStopped(Activity activity) 
		{
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) 
		{
			// outState is the Bundle Android will save, so listeners can write into it through
			// ActivityBundle.bundle.
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));			
		}

		@Override
		public void onActivityDestroyed(Activity activity) 
		{
			_activityDestroyedSignal.dispatch(activity);			
		}		
	}
	
	/**
	 * Pair of activity and bundle, used as the payload for the created and save-state events.
	 */
	public static class ActivityBundle
	{
		public final Activity activity;	
		public final Bundle bundle;
		public ActivityBundle(final Activity activity, final Bundle bundle)
		{
			this.activity = activity;
			this.bundle = bundle;
		}	
	}
	
	public Signal<Activity> getActivityResumedSignal()
    {
    	return _activityResumedSignal;
    }
	public Signal<Activity> getActivityPostResumedSignal()
    {
    	return _activityPostResumedSignal;
    }
	public Signal<Activity> getActivityPausedSignal()
	{
		return _activityPausedSignal;
	}
	public Signal<Activity> getActivityDestroyedSignal()
	{
		return _activityDestroyedSignal;
	}
}
