/*
 * Supplies ConfigXmlParser instances to Dagger. ConfigXmlParser declares no injected fields of its
 * own, so attach only requests the members binding of BaseXmlParser. get then builds the parser
 * with its no-argument constructor and lets that supertype binding fill in any inherited fields.
 */
package com.aldero.toolkit.configuration;

import com.aldero.toolkit.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.aldero.toolkit.configuration.ConfigXmlParser", "members/com.aldero.toolkit.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.aldero.toolkit.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency rather than a get dependency, because this binding
    // only injects into an existing object and never provides a BaseXmlParser.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    // Runs before the parser is returned, so inherited fields are already set when callers use it.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }

}
