/*
 * Supplies Dagger with the member-injection binding for CrossfadeView. attach resolves the
 * ThreadUtils binding through the linker, getDependencies reports it as an injection dependency,
 * and injectMembers copies its current value into the view's field. attach must run before
 * injectMembers, because until then the binding field is null.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of CrossfadeView.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
    private Binding<ThreadUtils> _threadUtils;

    public CrossfadeView$$InjectAdapter() {
        super(null, "members/com.aldero.toolkit.content.CrossfadeView", false, CrossfadeView.class);
    }

    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", CrossfadeView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(CrossfadeView object) {
        object._threadUtils = _threadUtils.get();
    }
}
