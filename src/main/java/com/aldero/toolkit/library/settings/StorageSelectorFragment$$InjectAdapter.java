/*
 * Wires StorageSelectorFragment into a Dagger object graph. attach looks up one binding per
 * injected field, and getDependencies reports those bindings for members injection. get or
 * injectMembers then copies each binding's value into the fragment's package-private fields.
 * attach must run before get or injectMembers, because the four binding fields stay null until
 * then.
 */
package com.aldero.toolkit.library.settings;

import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.PreferencesService;
import com.aldero.toolkit.utils.StorageUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} that creates {@link StorageSelectorFragment} instances
 * and sets their fields annotated with {@code @Inject}.
 */
public final class StorageSelectorFragment$$InjectAdapter
        extends Binding<StorageSelectorFragment>
        implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
    /**
     * Set only by attach; each holds the binding whose get() supplies the fragment field with the
     * same name.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<PreferencesService> _preferencesService;

    public StorageSelectorFragment$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get() builds a new
        // fragment. The two strings are the provide key and the members key, both built from the
        // class name.
        super("com.aldero.toolkit.library.settings.StorageSelectorFragment", "members/com.aldero.toolkit.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependencies.
     */
    @Override
    public void attach(Linker linker) {
        // Each lookup names StorageSelectorFragment as the requester, and the returned binding is
        // cast to its type without a check.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.aldero.toolkit.utils.StorageUtils", StorageSelectorFragment.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.aldero.toolkit.utils.FileUtils", StorageSelectorFragment.class);
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.aldero.toolkit.utils.PreferencesService", StorageSelectorFragment.class);
    }

    /**
     * Adds the field bindings to the set of members-injection dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled: the fragment's constructor takes no parameters, so the
        // graph is needed only to populate fields, not to create the instance.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Returns a fully injected instance of this binding's type.
     */
    @Override
    public StorageSelectorFragment get() {
        // The fragment's own constructor already calls inject on the application graph, so its
        // fields are assigned there and assigned again by injectMembers below.
        StorageSelectorFragment result = new StorageSelectorFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the dependencies of {@code storageSelectorFragment}.
     */
    @Override
    public void injectMembers(StorageSelectorFragment storageSelectorFragment) {
        storageSelectorFragment._executor = _executor.get();
        storageSelectorFragment._storageUtils = _storageUtils.get();
        storageSelectorFragment._fileUtils = _fileUtils.get();
        storageSelectorFragment._preferencesService = _preferencesService.get();
    }
}
