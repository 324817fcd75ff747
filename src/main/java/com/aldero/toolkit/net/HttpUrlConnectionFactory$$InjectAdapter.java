/*
 * Dagger binding that provides HttpUrlConnectionFactory instances by calling its no-argument
 * constructor, with no members to inject.
 */
package com.aldero.toolkit.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link HttpUrlConnectionFactory}.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    // Registers the provide key and members key under the class's full name, and flags the binding
    // as singleton.
    super("com.aldero.toolkit.net.HttpUrlConnectionFactory", "members/com.aldero.toolkit.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }
}
