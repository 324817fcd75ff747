/*
 * Injects FullscreenCustomVideoControls: it fills its own DeviceUtils field and then hands the
 * same instance to the members binding of CustomVideoControls for the fields declared there.
 * attach looks up both bindings through the Linker, and getDependencies reports both as
 * members-injection dependencies. attach has to run before injectMembers.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.aldero.toolkit.content.overlays.FullscreenCustomVideoControls}
 */
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls>
        implements MembersInjector<FullscreenCustomVideoControls>
{
    private Binding<DeviceUtils> _deviceUtils;

    private Binding<CustomVideoControls> _superBinding;

    /** Constructor */
    public FullscreenCustomVideoControls$$InjectAdapter()
    {
        super(null, "members/com.aldero.toolkit.content.overlays.FullscreenCustomVideoControls", false,
                FullscreenCustomVideoControls.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Linker linker)
    {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", FullscreenCustomVideoControls.class);
        // Requested by its members key, so this binding fills the fields of the superclass
        // CustomVideoControls on the same object rather than creating one.
        _superBinding = (Binding<CustomVideoControls>) linker.requestBinding("members/com.aldero.toolkit.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, false, true);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_superBinding);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(FullscreenCustomVideoControls object)
    {
        object._deviceUtils = _deviceUtils.get();
        // The subclass field is set first, and then the superclass binding fills the fields
        // CustomVideoControls declares.
        _superBinding.injectMembers(object);
    }
}
