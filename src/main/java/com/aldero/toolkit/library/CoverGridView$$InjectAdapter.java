/*
 * Fills the four injected fields of CoverGridView from the object graph. attach must run first to
 * resolve a binding for DeviceUtils, SettingsService, LibraryModel and AssetUtils. getDependencies
 * lists them as injection dependencies, and injectMembers copies each binding's instance into the
 * view's package-visible fields. No supertype binding is requested, so only fields declared in
 * CoverGridView itself are set.
 */
package com.aldero.toolkit.library;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.utils.AssetUtils;
import com.aldero.toolkit.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is a generated Dagger dependency injection helper.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView>
{
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<LibraryModel> _libraryModel;
	private Binding<AssetUtils> _assetUtils;

	public CoverGridView$$InjectAdapter ()
	{
		// The null provide key limits this binding to members injection; the view's own
		// constructors create it and then request injection.
		super (null, "members/com.aldero.toolkit.library.CoverGridView", false, CoverGridView.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach (Linker linker)
	{
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding ("com.aldero.toolkit.utils.DeviceUtils", CoverGridView.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding ("com.aldero.toolkit.configuration.SettingsService",
				CoverGridView.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding ("com.aldero.toolkit.library.model.LibraryModel", CoverGridView.class);
		_assetUtils = (Binding<AssetUtils>) linker.requestBinding ("com.aldero.toolkit.utils.AssetUtils", CoverGridView.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add (_deviceUtils);
		injectMembersBindings.add (_settingsService);
		injectMembersBindings.add (_libraryModel);
		injectMembersBindings.add (_assetUtils);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers (CoverGridView object)
	{
		// The order of assignment does not matter, because the view reads these fields only after
		// inject returns in its constructors.
		object._deviceUtils = _deviceUtils.get();
		object._settingsService = _settingsService.get();
		object._libraryModel = _libraryModel.get();
		object._assetUtils = _assetUtils.get();
	}
}
