/*
 * Supplies the injected fields of a DpsAbstractWebView through Dagger's binding mechanism.
 * attach() asks the Linker for one binding per dependency, getDependencies() reports those
 * bindings, and injectMembers() copies each binding's value into the matching field of the view.
 * attach() must run first, because the other two methods read the binding fields it fills. The
 * view's constructor requests injection before initViews(), which reads _webViewUtils, so
 * injection has to finish by then.
 */
package com.aldero.toolkit.webview;

import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureListener;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is a Dagger InjectAdapter for the {@link  DpsAbstractWebView} type.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    /**
     * Each field holds the Linker's binding for one dependency and stays null until attach() runs.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    private Binding<FolioViewGestureListener> _centralGestureListener;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter() {
        // The null provide key together with the "members/" key registers this adapter only for
        // filling fields of an existing view, not for creating one; false marks it as not a
        // singleton.
        super(null, "members/com.aldero.toolkit.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, and DpsAbstractWebView.class is
        // passed as the type that requires it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", DpsAbstractWebView.class);
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
        _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.aldero.toolkit.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.aldero.toolkit.web.WebViewUtils", DpsAbstractWebView.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six bindings go into the members-injection set rather than getBindings, since they
        // fill fields instead of constructor arguments.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_centralGestureListener);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // Each get() returns whatever instance that binding yields under its own scope, so shared
        // or fresh objects depend on the module, not on this adapter.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._centralGestureListener = _centralGestureListener.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._webViewUtils = _webViewUtils.get();
    }
}
