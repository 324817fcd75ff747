/*
 * Dagger binding for AnalyticsAppStartCloseMonitor. The linker first calls attach to resolve the
 * SharedPreferencesFactory binding, and getDependencies then reports it as a members-injection
 * dependency. get builds a monitor with the no-argument constructor and fills its field through
 * injectMembers. The true flag in the super call marks the binding as a singleton, so the graph
 * hands out one instance.
 */
package com.aldero.toolkit.analytics;

import com.aldero.toolkit.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppStartCloseMonitor$$InjectAdapter
    extends Binding<AnalyticsAppStartCloseMonitor>
    implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor>
{
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter()
    {
        super("com.aldero.toolkit.analytics.AnalyticsAppStartCloseMonitor",
                "members/com.aldero.toolkit.analytics.AnalyticsAppStartCloseMonitor", true,
                AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)
                linker.requestBinding("com.aldero.toolkit.utils.SharedPreferencesFactory",
                        AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    @Override
    public AnalyticsAppStartCloseMonitor get()
    {
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        // The field binding is null until attach runs, so attach must come before get or
        // injectMembers.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object)
    {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
