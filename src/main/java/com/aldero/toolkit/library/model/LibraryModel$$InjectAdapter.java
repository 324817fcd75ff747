/*
 * Dagger adapter that constructs LibraryModel and then injects its fields. attach resolves every
 * dependency through the linker, and getDependencies reports the two constructor bindings apart
 * from the seven field bindings. get calls the two-argument constructor and then injectMembers, so
 * the injected fields are still null while the constructor runs. attach must be called before get
 * or injectMembers, because the binding fields stay null until then.
 */
package com.aldero.toolkit.library.model;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.AssetUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
    implements MembersInjector<LibraryModel>, Provider<LibraryModel>
{
    private Binding<PersistenceManager> persistenceManagerBinding;
    private Binding<OperationFactory> operationFactoryBinding;
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<FolioFactory> folioFactoryBinding;
    private Binding<AssetUtils> assetUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;
    /**
     * This binding and signalFactoryBinding request the same SignalFactory key: one feeds the
     * constructor argument and the other the _signalFactory field.
     */
    private Binding<SignalFactory> constructorSignalFactoryBinding;
    private Binding<AuthenticationProvider> constructorAuthenticationProviderBinding;

    public LibraryModel$$InjectAdapter() {
        // The true flag marks the binding as singleton, matching @Singleton on LibraryModel.
        super("com.aldero.toolkit.library.model.LibraryModel", "members/com.aldero.toolkit.library.model.LibraryModel", true,
            LibraryModel.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The two constructor dependencies are requested first, then the seven field dependencies.
        constructorSignalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory",
            LibraryModel.class);
        constructorAuthenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.aldero.toolkit.auth.AuthenticationProvider",
            LibraryModel.class);
        persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager",
            LibraryModel.class);
        operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.aldero.toolkit.library.operation.OperationFactory",
            LibraryModel.class);
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor",
            LibraryModel.class);
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory",
            LibraryModel.class);
        folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.aldero.toolkit.model.FolioFactory",
            LibraryModel.class);
        assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.aldero.toolkit.utils.AssetUtils",
            LibraryModel.class);
        settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService",
            LibraryModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings lists what get needs for the constructor, and injectMembersBindings lists
        // what injectMembers needs for the fields, so the linker can check both sets.
        getBindings.add(constructorSignalFactoryBinding);
        getBindings.add(constructorAuthenticationProviderBinding);
        injectMembersBindings.add(persistenceManagerBinding);
        injectMembersBindings.add(operationFactoryBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(signalFactoryBinding);
        injectMembersBindings.add(folioFactoryBinding);
        injectMembersBindings.add(assetUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
    }

    @Override
    public LibraryModel get() {
        // Constructor arguments are fetched in argument order: the signal factory, then the
        // authentication provider.
        LibraryModel result = new LibraryModel(constructorSignalFactoryBinding.get(), constructorAuthenticationProviderBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryModel object) {
        // Fields are assigned only after construction; LibraryModel's constructor uses only its
        // two arguments, so it never sees these fields unset.
        object._persistenceManager = persistenceManagerBinding.get();
        object._operationFactory = operationFactoryBinding.get();
        object._executor = executorBinding.get();
        object._signalFactory = signalFactoryBinding.get();
        object._folioFactory = folioFactoryBinding.get();
        object._assetUtils = assetUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
    }

}
