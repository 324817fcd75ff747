/*
 * Dagger binding for ScrollerFactory, marked singleton by the true flag; get() calls the
 * no-argument constructor and injects no members.
 */
package com.aldero.toolkit.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

    public ScrollerFactory$$InjectAdapter() {
        super("com.aldero.toolkit.utils.factories.ScrollerFactory", "members/com.aldero.toolkit.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }

    @Override
    public ScrollerFactory get() {
        ScrollerFactory result = new ScrollerFactory();
        return result;
    }
}
