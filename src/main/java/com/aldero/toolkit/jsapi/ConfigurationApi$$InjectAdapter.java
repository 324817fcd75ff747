/*
 * Lets the Dagger linker build ConfigurationApi. attach resolves DeviceUtils and
 * ExternalIntentHandler for the constructor, plus a members binding for the JsApiService
 * superclass. getDependencies lists the first two as provision dependencies and the superclass as
 * a member dependency. get builds the object and then runs injectMembers on it. attach has to run
 * first, since all three bindings are null before it.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter to help create instances of ConfigurationApi
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
	private Binding<DeviceUtils> deviceUtils;
	private Binding<ExternalIntentHandler> externalIntentHandler;
	private Binding<JsApiService> supertype;

	public ConfigurationApi$$InjectAdapter() {
		// false is passed as the singleton flag where the other adapters pass true, matching
		// ConfigurationApi's lack of @Singleton.
		super("com.aldero.toolkit.jsapi.ConfigurationApi", "members/com.aldero.toolkit.jsapi.ConfigurationApi", false, ConfigurationApi.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", ConfigurationApi.class);
		externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", ConfigurationApi.class);
		supertype = (Binding<JsApiService>) linker.requestBinding(
				"members/com.aldero.toolkit.jsapi.JsApiService", ConfigurationApi.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(deviceUtils);
		getBindings.add(externalIntentHandler);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ConfigurationApi get() {
		// Arguments follow the constructor's parameter order: device utilities, then the intent
		// handler.
		ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ConfigurationApi object) {
		supertype.injectMembers(object);
	}

}
