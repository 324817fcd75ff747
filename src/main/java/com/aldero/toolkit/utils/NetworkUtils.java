/*
 * Tracks the device's active network and announces each change to subscribers through a signal.
 * Activity resume and pause callbacks, or direct callers, raise and lower a monitor count. The
 * first monitor registers a connectivity broadcast receiver and reads the current state, and the
 * last one to leave unregisters it. Every refresh goes through one synchronized update that
 * compares the new network info with the cached one, updates the cached values and dispatches only
 * on a real change. Reads of the cached values are as fresh as the last update.
 */
package com.aldero.toolkit.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils
{
	/**
	 * The injected manager; if it is null, the first update fills it from the context.
	 */
	private ConnectivityManager _connectivityManager;
	private boolean _isConnected = false;
	private NetworkInfo _networkInfo = null;
	/**
	 * Number of monitor calls not yet matched by a stop call; the receiver is registered only
	 * while this is above zero.
	 */
	private int _monitorCount = 0;
	
	/**
	 * Runs on each connectivity broadcast, reads the active network from the system and sends it
	 * through the shared change check.
	 */
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        updateNetworkInfo(ni);
	    }
	};
	
	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;
	
	/**
	 * Set when the instance is built, before the constructor body runs, so the application context
	 * must already exist at that point.
	 */
	Context _context  = MainApplication.getAppContext();

	
	@Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app)
	{
		// Resume and pause come in pairs for each activity. If one activity pauses before the next
		// resumes, the count goes 1 to 0 to 1, so the receiver is unregistered and then registered
		// again with a fresh read.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityStopped(Activity activity)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
				monitorNetworkState();
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				stopMonitoringNetworkState();
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}
		});
		
		_connectivityManager = connectivityManager;
		_networkChangedSignal = signalFactory.createSignal();
	}
	
	public synchronized void monitorNetworkState()
	{	
		// Only the first monitor registers. It also reads the state at once so the cache is not
		// stale from the time no receiver was listening.
		if (_monitorCount == 0)
		{
		    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		    _context.registerReceiver(_connectivityReceiver, filter);
		    
		    updateNetworkInfo();
		}
		
		++_monitorCount;
	}
	
	public synchronized void stopMonitoringNetworkState()
	{
		// The check runs before the decrement, so the receiver is removed only when the last
		// monitor leaves.
		if (_monitorCount == 1)
		{
			_context.unregisterReceiver(_connectivityReceiver);
		}
		
		// Extra stop calls at zero do nothing, so the count never goes negative and the receiver
		// is never unregistered twice.
		if (_monitorCount > 0)
			 --_monitorCount;
	}
	
	public void updateNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    updateNetworkInfo(ni);
	}
	
	/**
	 * The connectivity manager is fetched lazily here only if no injected one was stored by the
	 * constructor.
	 */
	synchronized void updateNetworkInfo(NetworkInfo networkInfo)
	{	    
		if (_connectivityManager == null)
			_connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    boolean didValueChange = false;

	    // A different object with equal fields counts as unchanged, so the cache keeps the old
	    // object and nothing is dispatched.
	    if (!areNetworkInfosEqual(_networkInfo, networkInfo))
	    {
	    	_networkInfo = networkInfo;
		    _isConnected = (_networkInfo != null && _networkInfo.isConnected());
	    	didValueChange = true;
	    }
	    else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected)
	    {
	    	_isConnected = _networkInfo.isConnected();
	    	didValueChange = true;
	    }
	    
	    if (didValueChange)
	    {
	    	if (_networkInfo != null)
	    	{
		    	DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
		    			MoreObjects.toStringHelper(_networkInfo)
		    			.add("type", _networkInfo.getTypeName())
		    			.add("subtype", _networkInfo.getSubtypeName())
		    			.add("extra", _networkInfo.getExtraInfo())
		    			.add("state", _networkInfo.getState())
		    			.add("detailedState", _networkInfo.getDetailedState())
		    			.add("isAvailable", _networkInfo.isAvailable())
		    			.add("isFailover", _networkInfo.isFailover())
		    			.add("isRoaming", _networkInfo.isRoaming())
		    			.add("reason", _networkInfo.getReason())
		    			.add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
		    			.toString());
	    	}
	    	else
	    	{
		    	DpsLog.d(DpsLogCategory.UTILS, "Network: none");
	    	}
	    	
	    	// Listeners run while this object's lock is held and get null when there is no active
	    	// network.
	    	_networkChangedSignal.dispatch(_networkInfo);
	    }
	}
	
	public synchronized boolean isOnline()
	{
		return _isConnected;
	}
	
	public synchronized NetworkInfo getNetworkInfo()
	{
		return _networkInfo;
	}
	
	public Signal<NetworkInfo> getNetworkChangedSignal()
	{
		return _networkChangedSignal;
	}
	
	public boolean isNetworkMetered()
	{
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}
	
	/**
	 * Two nulls or the same object count as equal, and exactly one null counts as unequal.
	 * Otherwise nine fields must all match, for example two Wi-Fi infos that differ only in reason
	 * are unequal.
	 */
	boolean areNetworkInfosEqual(NetworkInfo networkInfo1, NetworkInfo networkInfo2)
	{
		boolean isEqual = true;
		
		if (networkInfo1 != networkInfo2)
		{
			if (networkInfo1 == null || networkInfo2 == null)
			{
				isEqual = false;
			}
			else
			{
				if (!Objects.equal(networkInfo1.getType(), networkInfo2.getType()) ||
					!Objects.equal(networkInfo1.getSubtype(), networkInfo2.getSubtype()) ||
					!Objects.equal(networkInfo1.getState(), networkInfo2.getState()) ||
					!Objects.equal(networkInfo1.getDetailedState(), networkInfo2.getDetailedState()) ||
					!Objects.equal(networkInfo1.isAvailable(), networkInfo2.isAvailable()) ||
					!Objects.equal(networkInfo1.isFailover(), networkInfo2.isFailover()) ||
					!Objects.equal(networkInfo1.isRoaming(), networkInfo2.isRoaming()) ||
					!Objects.equal(networkInfo1.getExtraInfo(), networkInfo2.getExtraInfo()) ||
					!Objects.equal(networkInfo1.getReason(), networkInfo2.getReason()))
				{
					isEqual = false;
				}
			}
		}
		
		return isEqual;
	}
}
