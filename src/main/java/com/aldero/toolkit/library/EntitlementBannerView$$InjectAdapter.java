package com.aldero.toolkit.library;

import com.aldero.toolkit.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a members injector for com.aldero.toolkit.library.EntitlementBannerView.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView>
    implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;		// com.aldero.toolkit.web.WebViewUtils

  /**
   * The provide key is null, so this adapter only injects fields into views built elsewhere. The
   * false flag marks it as not a singleton.
   */
  public EntitlementBannerView$$InjectAdapter() {
    super(null, "members/com.aldero.toolkit.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // This key string must match the binding key for WebViewUtils, or linking fails.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.aldero.toolkit.web.WebViewUtils", EntitlementBannerView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * Copies the _webViewUtils to the injected EntitlementBannerView.
   */
  @Override public void injectMembers(EntitlementBannerView object) {
    // attach() must run first, because _webViewUtils is null until then.
    object._webViewUtils = _webViewUtils.get();
  }
}
