/*
 * Dagger binding that creates DpsWebViewClient and fills its NetworkUtils and NavigationController
 * fields. attach must run first, because it looks up the two dependency bindings that get and
 * injectMembers read later. getDependencies reports those two to the graph as field-injection
 * dependencies. get constructs the client and injects its fields before returning it.
 */
package com.aldero.toolkit.webview;

import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
      
    /**
     * Cached reference to {@link NetworkUtils}.
     */
    private Binding<NetworkUtils> _networkUtils;
    
    /**
     * Cached reference to {@link NavigationController}.
     */
    private Binding<NavigationController> _navigationController;

    /**
     * Default constructor.
     */
    public DpsWebViewClient$$InjectAdapter() {
        // The singleton flag is false, so each get call builds a new client.
        super("com.aldero.toolkit.webview.DpsWebViewClient", "members/com.aldero.toolkit.webview.DpsWebViewClient", false, DpsWebViewClient.class);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
    @SuppressWarnings("unchecked")
	@Override
    public void attach(Linker linker) {
        // Keys are the full class names, and the client class is passed as the requester so a
        // missing binding can be reported against it.
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", com.aldero.toolkit.webview.DpsWebViewClient.class);
        _navigationController = (Binding<NavigationController>)linker.requestBinding("com.aldero.toolkit.folioview.controller.NavigationController", com.aldero.toolkit.webview.DpsWebViewClient.class);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_navigationController);
    }

	/*
	 * (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
    @Override
    public DpsWebViewClient get() {
        DpsWebViewClient result = new DpsWebViewClient();
        // The client's constructor already injects itself through the application graph, and this
        // call then sets the same two fields again from the bindings.
        injectMembers(result);
        return result;
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
    @Override
    public void injectMembers(DpsWebViewClient object) {
        // Each get on a dependency binding supplies the instance the graph provides for that type.
        object._networkUtils = _networkUtils.get();
        object._navigationController = _navigationController.get();
    }
}
