/*
 * Dagger binding that only injects fields into an existing DpsWebViewGestureListener and cannot
 * create one, because the listener is built with a web view argument. It sets the TrackerService
 * field, then lets the superclass's members binding fill the fields that superclass declares.
 * attach must run before injectMembers, which reads both bindings that attach fetches.
 */
package com.aldero.toolkit.webview;

import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding for {@link DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
      
    /**
     * Cached reference to {@link TrackerService}.
     */
    private Binding<TrackerService> _trackerService;
    
    /**
     * Cached reference to {@link OnGestureListener.SimpleOnGestureListener}. This class is the super class of {@link DpsWebViewGestureListener}.
     */
    private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

    /**
     * Default constructor.
     */
    public DpsWebViewGestureListener$$InjectAdapter() {
        // A null provide key means the graph cannot construct this type and can only inject into
        // instances passed to it.
        super(null, "members/com.aldero.toolkit.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
    @SuppressWarnings("unchecked")
	@Override
    public void attach(Linker linker) {
        _trackerService = (Binding<TrackerService>)linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", com.aldero.toolkit.webview.DpsWebViewGestureListener.class);
        // This is a members key, so the binding injects into an existing object rather than
        // supplying one, with the subclass named as requester.
        supertype = (Binding<OnGestureListener.SimpleOnGestureListener>)linker.requestBinding("members/com.aldero.toolkit.folioview.gesture.OnGestureListener$SimpleOnGestureListener", com.aldero.toolkit.webview.DpsWebViewGestureListener.class, false, true);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(supertype);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
    @Override
    public void injectMembers(DpsWebViewGestureListener object) {
        object._trackerService = _trackerService.get();
        // Delegating after the subclass's own field fills the inherited injected fields without
        // this adapter needing to know them.
        supertype.injectMembers(object);
    }
}
