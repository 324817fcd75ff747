/*
 * Dagger binding for DirectEntitlementParser, used when the service asks for its parser. The
 * adapter has no constructor dependencies and only fills inherited members. attach must run before
 * get or injectMembers, because the supertype field stays null until then. A new instance is then
 * built and handed to the BaseXmlParser members binding.
 */
package com.aldero.toolkit.entitlement;

import com.aldero.toolkit.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link DirectEntitlementParser}.
 */
public final class DirectEntitlementParser$$InjectAdapter
    extends Binding<DirectEntitlementParser>
    implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {

  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The provide key is the plain class name, and the members key is the same name with a
    // "members/" prefix.
    super("com.aldero.toolkit.entitlement.DirectEntitlementParser", "members/com.aldero.toolkit.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // Links to the members binding of BaseXmlParser, so fields the superclass declares for
    // injection are filled on subclass instances.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.aldero.toolkit.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members dependency is reported, because the no-argument constructor needs nothing
    // from the graph.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    // Member injection runs after construction, so the returned parser already has its superclass
    // state.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
