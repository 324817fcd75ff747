/*
 * Dagger adapter that builds PreviewCachingStrategyFactory instances and fills their one injected
 * field. attach resolves the FolioPreviewProvider binding through the linker, and get and
 * injectMembers later read that binding, so attach must run before either of them.
 */
package com.aldero.toolkit.library;

import com.aldero.toolkit.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory>
    implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory>
{
    private Binding<FolioPreviewProvider> _folioPreviewProvider;

    public PreviewCachingStrategyFactory$$InjectAdapter() {
        // The keys name the provided type and its members, and the true flag marks the binding as
        // singleton, matching @Singleton on the class.
        super("com.aldero.toolkit.library.PreviewCachingStrategyFactory", "members/com.aldero.toolkit.library.PreviewCachingStrategyFactory", true,
            PreviewCachingStrategyFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.aldero.toolkit.library.preview.FolioPreviewProvider",
            PreviewCachingStrategyFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members injection needs the provider; the no-argument constructor needs nothing, so
        // getBindings stays empty.
        injectMembersBindings.add(_folioPreviewProvider);
    }

    @Override
    public PreviewCachingStrategyFactory get() {
        PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreviewCachingStrategyFactory object) {
        object._folioPreviewProvider = _folioPreviewProvider.get();
    }

}
