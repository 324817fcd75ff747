/*
 * Dagger binding that creates and injects DialogApi objects. attach looks up two bindings by key:
 * one for ExternalIntentHandler and the member injector of JsApiService. get builds DialogApi with
 * the handler, then lets the member injector fill the inherited fields. attach has to run before
 * get or injectMembers, because both binding fields stay null until then.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    // The true argument marks the binding as singleton, in line with @Singleton on DialogApi.
    super("com.aldero.toolkit.jsapi.DialogApi", "members/com.aldero.toolkit.jsapi.DialogApi", true, DialogApi.class);
  }

  @Override public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", DialogApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.aldero.toolkit.jsapi.JsApiService", DialogApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(externalIntentHandler);
    injectMembers.add(supertype);
  }

  @Override public DialogApi get() {
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }
}
