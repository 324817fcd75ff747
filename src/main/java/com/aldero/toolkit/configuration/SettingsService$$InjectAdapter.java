/*
 * Dagger binding that builds SettingsService through its four-argument constructor. The linker
 * first calls attach, which looks up a binding for each of ConfigService, LocalSettingsReader,
 * BackgroundExecutor and NetworkUtils and keeps it in a field. getDependencies then reports those
 * same four bindings. get takes one instance from each binding and passes them to the constructor
 * in that order.
 */
package com.aldero.toolkit.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.aldero.toolkit.configuration.SettingsService}.
 *
 * @see {@link Binding}
 */
public final class SettingsService$$InjectAdapter
        extends
        Binding<com.aldero.toolkit.configuration.SettingsService>
        implements
        Provider<com.aldero.toolkit.configuration.SettingsService> {
    /**
     * Each of these four fields stays null until attach runs, so get depends on attach having been
     * called first.
     */
    private Binding<com.aldero.toolkit.configuration.ConfigService>
            configService;
    private Binding<com.aldero.toolkit.configuration.LocalSettingsReader>
            localSettingsReader;
    private Binding<com.aldero.toolkit.utils.concurrent.BackgroundExecutor>
            backgroundExecutor;
    private Binding<com.aldero.toolkit.utils.NetworkUtils>
            networkUtils;

    public SettingsService$$InjectAdapter() {
        // The first key provides the type and the second is for members injection. The true flag
        // marks the binding as a singleton, matching the @Singleton annotation on SettingsService,
        // and the class is passed as what requires the binding.
        super(
                "com.aldero.toolkit.configuration.SettingsService",
                "members/com.aldero.toolkit.configuration.SettingsService",
                true,
                com.aldero.toolkit.configuration.SettingsService.class
                ); }

    @Override
    public void attach(Linker linker) {
        // Each request names its dependency by fully qualified key and passes
        // SettingsService.class as the requiring class. The unchecked cast relies on that key
        // matching the field's type.
        configService = (Binding<com.aldero.toolkit.configuration.ConfigService>)
                linker
                        .requestBinding(
                                "com.aldero.toolkit.configuration.ConfigService",
                                com.aldero.toolkit.configuration.SettingsService.class
                                );
        localSettingsReader =
                (Binding<com.aldero.toolkit.configuration.LocalSettingsReader>)
                        linker
                                .requestBinding(
                                        "com.aldero.toolkit.configuration.LocalSettingsReader",
                                        com.aldero.toolkit.configuration.SettingsService.class
                                        );
        backgroundExecutor =
                (Binding<com.aldero.toolkit.utils.concurrent.BackgroundExecutor>)
                        linker
                                .requestBinding(
                                        "com.aldero.toolkit.utils.concurrent.BackgroundExecutor",
                                        com.aldero.toolkit.configuration.SettingsService.class
                                        );
        networkUtils =
                (Binding<com.aldero.toolkit.utils.NetworkUtils>)
                        linker
                                .requestBinding(
                                        "com.aldero.toolkit.utils.NetworkUtils",
                                        com.aldero.toolkit.configuration.SettingsService.class
                                        ); }

    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only getBindings is filled. SettingsService receives everything through its constructor,
        // so no members-injection bindings are added.
        getBindings.add(configService);
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils); }

    @Override
    public com.aldero.toolkit.configuration.SettingsService get() {
        // Builds a new instance on every call, and the argument order must match the constructor's
        // parameters.
        return new com.aldero.toolkit.configuration.SettingsService(
                configService.get(),
                localSettingsReader.get(),
                backgroundExecutor.get(),
                networkUtils.get()
                ); }

}
