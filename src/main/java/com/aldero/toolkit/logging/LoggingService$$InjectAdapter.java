package com.aldero.toolkit.logging;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A singleton {@link Binding} that creates {@link LoggingService} instances
 * and sets their fields annotated with {@code @Inject}.
 */
public final class LoggingService$$InjectAdapter
        extends Binding<LoggingService>
        implements MembersInjector<LoggingService>, Provider<LoggingService> {
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching @Singleton on the class.
        super("com.aldero.toolkit.logging.LoggingService", "members/com.aldero.toolkit.logging.LoggingService", true, LoggingService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependencies.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names resolved by the linker; a missing binding fails
        // when the graph is linked.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", LoggingService.class);
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", LoggingService.class);
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.aldero.toolkit.utils.HttpUtils", LoggingService.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", LoggingService.class);
    }

    /**
     * Adds the field bindings to the set of members-injection dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The injected fields are listed as members-injection dependencies; the constructor takes
        // no arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }

    /**
     * Returns a fully injected instance of this binding's type.
     */
    @Override
    public LoggingService get() {
        // Builds with the empty @Inject constructor, then fills all four fields before returning.
        LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the dependencies of {@code service}.
     */
    @Override
    public void injectMembers(LoggingService service) {
        // Fields are package-private so this adapter, in the same package, can assign them.
        service._settingsService = _settingsService.get();
        service._deviceUtils = _deviceUtils.get();
        service._httpUtils = _httpUtils.get();
        service._backgroundExecutor = _backgroundExecutor.get();
    }
}
