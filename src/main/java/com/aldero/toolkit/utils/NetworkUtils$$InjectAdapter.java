package com.aldero.toolkit.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.aldero.toolkit.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's @Inject fields, and its injectable
 * constructor if it has one. In this case the constructor is
 * NetworkUtils(SignalFactory, ConnectivityManager, Application)
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  /**
   * One binding per constructor argument, filled in by attach before get can be called.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  /**
   * This name is used by the injector to identify the binding.
   */
  public NetworkUtils$$InjectAdapter() {
    // Keys are the fully qualified class name; the true flag marks the binding as a singleton,
    // matching the class annotation.
    super("com.aldero.toolkit.utils.NetworkUtils", "members/com.aldero.toolkit.utils.NetworkUtils", true, NetworkUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Requests by type key; NetworkUtils is passed as the requester so linking errors name it.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  /**
   * Used internally to collect dependencies transitively required for injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reports all three arguments so the graph is validated and linked before construction.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  /**
   * Returns a fully injected instance of NetworkUtils.
   */
  @Override
  public NetworkUtils get() {
    // Builds a new instance from the linked bindings; get must only run after attach.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
