package com.aldero.toolkit.utils;

import com.aldero.toolkit.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<HttpUtils>} implementation which satisfies Dagger's
 * infrastructure requirements including: Scoping, instantiation and injection
 * for HttpUtils.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    // The trailing true marks the binding singleton-scoped, matching @Singleton on HttpUtils.
    super("com.aldero.toolkit.utils.HttpUtils", "members/com.aldero.toolkit.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Resolves the factory by its fully qualified name, so this key must follow any rename or move
    // of that class.
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.aldero.toolkit.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_httpFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<HttpUtils>}.
   */
  @Override public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance satisfying the
   * contract for {@code Provider<HttpUtils>}.
   */
  @Override public void injectMembers(HttpUtils object) {
    // _httpFactory must be set before any createConnection call, or the factory lookup throws a
    // NullPointerException.
    object._httpFactory = _httpFactory.get();
  }

}
