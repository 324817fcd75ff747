/*
 * Lets the Dagger linker build AuthenticationApi. attach resolves the AuthenticationProvider the
 * constructor needs and a members binding for the JsApiService superclass. getDependencies reports
 * these as provision and member dependencies, and get constructs the instance before passing it to
 * injectMembers. Both bindings are null until attach runs, so attach must precede get and
 * injectMembers.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter to help create instances of AuthenticationApi
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
	private Binding<AuthenticationProvider> authenticationProvider;
	private Binding<JsApiService> supertype;

	public AuthenticationApi$$InjectAdapter() {
		// true marks the binding a singleton, in line with AuthenticationApi's @Singleton
		// annotation.
		super("com.aldero.toolkit.jsapi.AuthenticationApi", "members/com.aldero.toolkit.jsapi.AuthenticationApi", true, AuthenticationApi.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.aldero.toolkit.auth.AuthenticationProvider", AuthenticationApi.class);
		supertype = (Binding<JsApiService>) linker.requestBinding(
				"members/com.aldero.toolkit.jsapi.JsApiService", AuthenticationApi.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(authenticationProvider);
		injectMembersBindings.add(supertype);
	}

	@Override
	public AuthenticationApi get() {
		AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AuthenticationApi object) {
		supertype.injectMembers(object);
	}

}
