/*
 * Dagger binding for ThreadUtils, marked singleton by the true flag; get() calls the no-argument
 * constructor and injects no fields.
 */
package com.aldero.toolkit.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

    public ThreadUtils$$InjectAdapter() {
        super("com.aldero.toolkit.utils.concurrent.ThreadUtils", "members/com.aldero.toolkit.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
    }

    @Override
    public ThreadUtils get() {
        ThreadUtils result = new ThreadUtils();
        return result;
    }
}
