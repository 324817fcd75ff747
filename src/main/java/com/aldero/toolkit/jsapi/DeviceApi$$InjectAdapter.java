/*
 * Lets the Dagger linker build DeviceApi. attach resolves bindings for DeviceUtils, NetworkUtils
 * and PurchasingServiceFactory, plus a members binding for the JsApiService superclass.
 * getDependencies reports the three as provision dependencies and the superclass as a member
 * dependency. get constructs the object and then calls injectMembers. Every binding is null until
 * attach runs, so attach must come before get or injectMembers.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter to help create instances of DeviceApi
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
	private Binding<DeviceUtils> deviceUtils;
	private Binding<NetworkUtils> networkUtils;
	private Binding<PurchasingServiceFactory> purchasingServiceFactory;
	private Binding<JsApiService> supertype;

	public DeviceApi$$InjectAdapter() {
		// true is the singleton flag, in line with DeviceApi's @Singleton.
		super("com.aldero.toolkit.jsapi.DeviceApi", "members/com.aldero.toolkit.jsapi.DeviceApi", true, DeviceApi.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", DeviceApi.class);
		networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", DeviceApi.class);
		purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.aldero.toolkit.purchasing.PurchasingServiceFactory", DeviceApi.class);
		supertype = (Binding<JsApiService>) linker.requestBinding(
				"members/com.aldero.toolkit.jsapi.JsApiService", DeviceApi.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(deviceUtils);
		getBindings.add(networkUtils);
		getBindings.add(purchasingServiceFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public DeviceApi get() {
		// Argument order must match the constructor: device utilities, network utilities, then the
		// purchasing factory. Each argument is fetched from its own binding on every call.
		DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DeviceApi object) {
		supertype.injectMembers(object);
	}

}
