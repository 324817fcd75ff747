/*
 * Wires SectionUpdate into Dagger's object graph. attach asks the linker for a FolioFactory
 * binding and for BaseSectionDownload's members binding, getDependencies reports both as
 * member-injection dependencies, and get builds a SectionUpdate through its package-private
 * constructor and then injects it. attach must run before get or injectMembers, because both read
 * the bindings it fills.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate>
        implements Provider<SectionUpdate>, MembersInjector<SectionUpdate> {
    private Binding<FolioFactory> _folioFactory;
    private Binding<BaseSectionDownload> supertype;

    public SectionUpdate$$InjectAdapter() {
        // The key is the class name and the members key is the same name with the members/ prefix;
        // the false argument marks the binding as not a singleton, so each get returns a new
        // SectionUpdate.
        super("com.aldero.toolkit.library.operation.SectionUpdate", "members/com.aldero.toolkit.library.operation.SectionUpdate", false, SectionUpdate.class);
    }

    @Override public void attach(Linker linker) {
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding(
                "com.aldero.toolkit.model.FolioFactory", SectionUpdate.class);
        supertype = (Binding<BaseSectionDownload>) linker.requestBinding(
                "members/com.aldero.toolkit.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(supertype);
    }

    @Override public SectionUpdate get() {
        SectionUpdate result = new SectionUpdate();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(SectionUpdate object) {
        object._folioFactory = _folioFactory.get();
        // The own field is set first, then the supertype binding fills the fields declared on
        // BaseSectionDownload and its ancestors.
        supertype.injectMembers(object);
    }
}
