/*
 * Dagger binding that injects the NavigationController, ExternalIntentHandler and ThreadUtils
 * fields of an existing DpsWebViewJavascriptInterface. It only injects members and cannot create
 * instances, because the interface's constructor takes a handler and an overlay id. attach has to
 * run before injectMembers, which calls get on the three bindings that attach looks up.
 * getDependencies reports those same three to the graph.
 */
package com.aldero.toolkit.webview;

import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding for {@link DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
      
    /**
     * Cached reference to {@link NavigationController}.
     */
    private Binding<NavigationController> _navigationController;
    
    /**
     * Cached reference to {@link ExternalIntentHandler}.
     */
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    
    /**
     * Cached reference to {@link ThreadUtils}.
     */
    private Binding<ThreadUtils> _threadUtils;

    /**
     * Default constructor.
     */
    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // The null provide key tells the graph it never constructs this type, so only the members
        // key is registered.
        super(null, "members/com.aldero.toolkit.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
    @SuppressWarnings("unchecked")
	@Override
    public void attach(Linker linker) {
        // Each lookup uses the dependency's full class name as its key and names the interface
        // class as the one that needs it.
        _navigationController = (Binding<NavigationController>)linker.requestBinding("com.aldero.toolkit.folioview.controller.NavigationController", com.aldero.toolkit.webview.DpsWebViewJavascriptInterface.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", com.aldero.toolkit.webview.DpsWebViewJavascriptInterface.class);
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", com.aldero.toolkit.webview.DpsWebViewJavascriptInterface.class);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listing them as members-injection dependencies lets the graph link and check them
        // together with this binding.
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_threadUtils);
    }

	/*
	 * (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        // The three fields are package-private on the interface class, which is why this adapter
        // in the same package can assign them directly.
        object._navigationController = _navigationController.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
