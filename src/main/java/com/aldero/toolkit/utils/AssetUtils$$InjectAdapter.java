/*
 * Dagger binding that builds the singleton AssetUtils. It requests a Context binding in attach,
 * declares it as a constructor dependency, and passes its instance to the constructor in get.
 */
package com.aldero.toolkit.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, matching the @Singleton annotation
    // on the class.
    super("com.aldero.toolkit.utils.AssetUtils", "members/com.aldero.toolkit.utils.AssetUtils", true, AssetUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it goes under get bindings.
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
