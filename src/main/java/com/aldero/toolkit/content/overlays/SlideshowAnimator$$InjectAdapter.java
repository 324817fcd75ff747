/*
 * Dagger binding that fills SlideshowAnimator's injected _animatorSetFactory field. attach
 * resolves the factory binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers assigns its instance, so attach must run first.
 */
package com.aldero.toolkit.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> 
        implements MembersInjector<SlideshowAnimator>
{
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter() {
        // The null provide key means this binding only injects members and never constructs
        // SlideshowAnimator.
        super(null, "members/com.aldero.toolkit.content.overlays.SlideshowAnimator", false,
                SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker) {
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding(
                "com.aldero.toolkit.content.overlays.AnimatorSetFactory",
                SlideshowAnimator.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object)
    {
        // SlideshowAnimator's constructor triggers this before calling createAnimatorSet, so the
        // factory is set by then.
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
