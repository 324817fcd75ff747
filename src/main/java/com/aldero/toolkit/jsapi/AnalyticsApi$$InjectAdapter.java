/*
 * Lets the Dagger linker build AnalyticsApi. attach resolves a binding for the TrackerService
 * constructor argument and a members binding for the JsApiService superclass, and getDependencies
 * reports both to the linker. get constructs the object and then hands it to injectMembers. attach
 * must run before get or injectMembers, since both bindings stay null until then.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter to help create instances of AnalyticsApi
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
    private Binding<TrackerService> trackerService;
    private Binding<JsApiService> supertype;

    public AnalyticsApi$$InjectAdapter() {
        // Registers the provision key and the members key; true is the singleton flag, matching
        // AnalyticsApi's @Singleton.
        super("com.aldero.toolkit.jsapi.AnalyticsApi", "members/com.aldero.toolkit.jsapi.AnalyticsApi", true, AnalyticsApi.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        trackerService = (Binding<TrackerService>) linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", AnalyticsApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding(
                "members/com.aldero.toolkit.jsapi.JsApiService", AnalyticsApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AnalyticsApi get() {
        AnalyticsApi result = new AnalyticsApi(trackerService.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsApi object) {
        supertype.injectMembers(object);
    }

}
