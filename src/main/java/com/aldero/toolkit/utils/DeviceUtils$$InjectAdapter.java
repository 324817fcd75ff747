/*
 * Builds DeviceUtils for Dagger and fills its two injected fields. attach looks up the
 * SharedPreferencesFactory and Resources bindings by class-name key, and getDependencies reports
 * them as member dependencies. get calls the no-argument constructor and then injectMembers.
 * attach must run before get or injectMembers, because both binding fields are null until then.
 */
package com.aldero.toolkit.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects instances of DeviceUtils.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils>
{
    private Binding<Resources> _resources;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public DeviceUtils$$InjectAdapter()
    {
        super("com.aldero.toolkit.utils.DeviceUtils", "members/com.aldero.toolkit.utils.DeviceUtils", true, DeviceUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.aldero.toolkit.utils.SharedPreferencesFactory", DeviceUtils.class);
        _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both go in the member-injection set rather than the constructor set, because the
        // constructor takes no arguments.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_resources);
    }

    @Override
    public DeviceUtils get()
    {
        DeviceUtils deviceUtils = new DeviceUtils();
        injectMembers(deviceUtils);
        return deviceUtils;
    }

    @Override
    public void injectMembers(DeviceUtils object)
    {
        // Assigns DeviceUtils' package-private fields directly from each binding's current value.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._resources = _resources.get();
    }
}
