/*
 * Supplies Dagger with the member-injection binding for HtmlAssetView. attach requests the
 * bindings for the lifecycle delegate factory, network utils and thread utils, plus the member
 * binding of the DpsAbstractWebView superclass. getDependencies lists all four as injection
 * dependencies. injectMembers fills the three fields and then runs the superclass binding. attach
 * must run before injectMembers, since the binding fields start null.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;
import com.aldero.toolkit.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of HtmlAssetView.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsAbstractWebView> supertype;

    public HtmlAssetView$$InjectAdapter() {
        super(null, "members/com.aldero.toolkit.content.HtmlAssetView", false, HtmlAssetView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", HtmlAssetView.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", HtmlAssetView.class);
        // Requests the superclass's member binding, so fields that DpsAbstractWebView declares are
        // injected through that binding and not here.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.aldero.toolkit.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(_contentLifecycleDelegateFactory);
        injectBindings.add(_networkUtils);
        injectBindings.add(_threadUtils);
        injectBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlAssetView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        // Superclass members are injected after this class's own fields, by the superclass binding
        // requested in attach.
        supertype.injectMembers(object);
    }
}
