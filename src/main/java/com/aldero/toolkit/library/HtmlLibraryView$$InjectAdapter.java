package com.aldero.toolkit.library;

import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing members injection for
 * com.aldero.toolkit.library.HtmlLibraryView.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView>
    implements MembersInjector<HtmlLibraryView> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;	// com.aldero.toolkit.utils.ExternalIntentHandler
  private Binding<WebViewUtils> _webViewUtils;						// com.aldero.toolkit.web.WebViewUtils

  public HtmlLibraryView$$InjectAdapter() {
    // The null provide key means members injection only. The view is created by inflation and then
    // injects itself.
    super(null, "members/com.aldero.toolkit.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Both key strings must match the bound class names exactly, or linking fails at run time.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.aldero.toolkit.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    // Both fields are declared here so graph validation covers each of them.
    injectMembersBindings.add(_externalIntentHandler);
  }

  /**
   * Copies the members injections to the injected HtmlLibraryView.
   */
  @Override public void injectMembers(HtmlLibraryView object) {
    // Both bindings must have been attached before this runs, or get() is called on null.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
