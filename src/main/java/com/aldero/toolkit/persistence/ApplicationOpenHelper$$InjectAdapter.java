/*
 * Dagger binding that builds ApplicationOpenHelper. attach resolves the Context constructor
 * argument, the UpgradeHelper field and the members of the OrmLiteSqliteOpenHelper supertype. get
 * constructs the helper with the resolved Context, then injectMembers fills the field and lets the
 * supertype binding inject its own members. getDependencies lists the Context as a provision
 * dependency and the other two as member-injection dependencies.
 */
package com.aldero.toolkit.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextParameter;
  private Binding<UpgradeHelper> _upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag (true) and the
    // required-by class. With the flag set, the graph reuses one instance, which matters because
    // the helper's constructor throws on a second instance.
    super("com.aldero.toolkit.persistence.ApplicationOpenHelper", "members/com.aldero.toolkit.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    contextParameter = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    _upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.aldero.toolkit.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The extra flags allow the supertype to have no injectable members without failing linking.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextParameter);
    injectMembersBindings.add(_upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    // The UpgradeHelper field is set only after the constructor returns, so it is still null
    // during construction.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextParameter.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = _upgradeHelper.get();
    supertype.injectMembers(object);
  }

}
