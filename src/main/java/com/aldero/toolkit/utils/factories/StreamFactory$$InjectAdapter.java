/*
 * Dagger binding for StreamFactory, marked singleton by the true flag; get() calls the no-argument
 * constructor and injects no members.
 */
package com.aldero.toolkit.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

    public StreamFactory$$InjectAdapter() {
        super("com.aldero.toolkit.utils.factories.StreamFactory", "members/com.aldero.toolkit.utils.factories.StreamFactory", true, StreamFactory.class);
    }

    @Override
    public StreamFactory get() {
        StreamFactory result = new StreamFactory();
        return result;
    }
}
