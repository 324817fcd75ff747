/*
 * Dagger binding for ViewFactory, marked singleton by the true flag; get() calls the no-argument
 * constructor and injects no members.
 */
package com.aldero.toolkit.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

    public ViewFactory$$InjectAdapter() {
        super("com.aldero.toolkit.utils.factories.ViewFactory", "members/com.aldero.toolkit.utils.factories.ViewFactory", true, ViewFactory.class);
    }

    @Override
    public ViewFactory get() {
        ViewFactory result = new ViewFactory();
        return result;
    }
}
