/*
 * Dagger binding that supplies AuthProgressDialogFactory through its no-argument constructor, with
 * no dependencies to link and no members to inject.
 */
package com.aldero.toolkit.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

  public AuthProgressDialogFactory$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching @Singleton on the class.
    super("com.aldero.toolkit.auth.AuthProgressDialogFactory", "members/com.aldero.toolkit.auth.AuthProgressDialogFactory", true, com.aldero.toolkit.auth.AuthProgressDialogFactory.class);
  }

  @Override
  public com.aldero.toolkit.auth.AuthProgressDialogFactory get() {
    return new com.aldero.toolkit.auth.AuthProgressDialogFactory();
  }

}
