/*
 * Supplies FolioViewUtils to the Dagger graph through a Binding keyed by the class name; get
 * builds each instance with the no-argument constructor, since it has no injected members.
 */
package com.aldero.toolkit.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger injection adapter for FolioViewUtils
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
        implements Provider<FolioViewUtils> {

    public FolioViewUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("com.aldero.toolkit.folioview.controller.FolioViewUtils", "members/com.aldero.toolkit.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
    }

    @Override
    public FolioViewUtils get() {
        return new FolioViewUtils();
    }
    
}
