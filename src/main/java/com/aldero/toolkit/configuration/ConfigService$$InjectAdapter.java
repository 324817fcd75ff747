/*
 * Supplies ConfigService instances to the Dagger object graph. attach looks up the bindings for
 * ConfigXmlParser and HttpUtils, getDependencies reports them to the graph, and get builds a
 * ConfigService from their values. attach has to run before get, because until then both binding
 * fields are null.
 */
package com.aldero.toolkit.configuration;

import com.aldero.toolkit.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("com.aldero.toolkit.configuration.ConfigService", "members/com.aldero.toolkit.configuration.ConfigService", true, ConfigService.class);
  }

  @Override
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.aldero.toolkit.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.aldero.toolkit.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // Creates a new instance on each call, passing the two dependency values in the order the
    // ConfigService constructor declares them.
    return new ConfigService(configParser.get(), httpUtils.get());
  }

}
