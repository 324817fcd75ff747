/*
 * Builds and injects SettingsApi instances for Dagger. attach must run first to resolve the
 * TrackerService binding and the members binding of JsApiService. get then constructs a
 * SettingsApi with the tracker and passes it through injectMembers, which only delegates to the
 * parent class's members binding.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is a generated Dagger dependency injection helper.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements MembersInjector<SettingsApi>, Provider<SettingsApi>
{
	private Binding<TrackerService> trackerService;
	private Binding<JsApiService> supertype;

	public SettingsApi$$InjectAdapter()
	{
		// Giving both a provide key and a members key lets this binding create instances as well
		// as inject existing ones.
		super ("com.aldero.toolkit.jsapi.SettingsApi", "members/com.aldero.toolkit.jsapi.SettingsApi", false, SettingsApi.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach (Linker linker)
	{
		trackerService = (Binding<TrackerService>) linker.requestBinding ("com.aldero.toolkit.analytics.TrackerService",
				SettingsApi.class);
		supertype = (Binding<JsApiService>) linker.requestBinding ("members/com.aldero.toolkit.jsapi.JsApiService",
				SettingsApi.class, false, true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The tracker is a constructor argument, so it counts as a get dependency, while the
		// parent members count as an injection dependency.
		getBindings.add (trackerService);
		injectMembersBindings.add (supertype);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public SettingsApi get ()
	{
		SettingsApi result = new SettingsApi (trackerService.get());
		injectMembers (result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers (SettingsApi object)
	{
		supertype.injectMembers (object);
	}
}
