/*
 * Injects the two dependencies of CustomVideoView into a view instance. attach looks up the
 * bindings for SignalFactory and MediaUtils by key. getDependencies reports both as
 * members-injection dependencies. injectMembers copies each binding's current instance into the
 * view's package-private fields. attach has to run before injectMembers, because both binding
 * fields stay null until it does.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.aldero.toolkit.content.overlays.CustomVideoView}
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView>
        implements MembersInjector<CustomVideoView>
{
    private Binding<SignalFactory> _signalFactory;

    private Binding<MediaUtils> _mediaUtils;

    /** Constructor */
    public CustomVideoView$$InjectAdapter()
    {
        // With no provide key, this binding can only fill fields of an instance that already
        // exists and never constructs one; false marks it as not a singleton.
        super(null, "members/com.aldero.toolkit.content.overlays.CustomVideoView", false,
                CustomVideoView.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Linker linker)
    {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", CustomVideoView.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.aldero.toolkit.utils.MediaUtils", CustomVideoView.class);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_mediaUtils);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(CustomVideoView object)
    {
        object._signalFactory = _signalFactory.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
