/*
 * Fills a SignIn's AuthenticationProvider and LibraryModel fields, then hands the object to
 * Operation's members binding for the inherited fields. It offers no get method and passes null as
 * its provide key, so it only injects a SignIn that was already built with its username, password
 * and token. attach must run before injectMembers, because it supplies the three bindings that
 * injectMembers reads.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<Operation> supertype;

    public SignIn$$InjectAdapter() {
        // The null key means the graph cannot construct a SignIn itself; only the members key is
        // registered, and the false argument marks the binding as not a singleton.
        super(null, "members/com.aldero.toolkit.library.operation.SignIn", false, SignIn.class);
    }

    @Override public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
                "com.aldero.toolkit.auth.AuthenticationProvider", SignIn.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
                "com.aldero.toolkit.library.model.LibraryModel", SignIn.class);
        supertype = (Binding<Operation>) linker.requestBinding(
                "members/com.aldero.toolkit.library.operation.Operation", SignIn.class, false, true);
    }

    /**
     * All three bindings are member-injection dependencies; nothing is needed for construction.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(supertype);
    }

    @Override public void injectMembers(SignIn object) {
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        // The supertype runs after the own fields, so Operation's injected fields are filled last.
        supertype.injectMembers(object);
    }
}
