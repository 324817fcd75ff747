/*
 * Dagger binding that builds an InAppBrowserFragment and fills its three injected fields. attach
 * looks up each dependency binding by its key through the Linker. getDependencies reports them as
 * members-injection dependencies so the graph can check and link them. get constructs the fragment
 * and then runs injectMembers. attach must run before injectMembers, because until then the three
 * binding fields are null.
 */
package com.aldero.toolkit.webview;

import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag of false (each get()
    // builds a new fragment) and the class that needs the binding.
    super("com.aldero.toolkit.webview.InAppBrowserFragment", "members/com.aldero.toolkit.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.aldero.toolkit.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding("com.aldero.toolkit.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    // The fragment's own constructor already injects itself through the application graph, so
    // injectMembers assigns the same three fields a second time.
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }

}
