/*
 * Dagger binding that supplies BackgroundExecutor through its no-argument constructor; get()
 * builds a new instance on each call and injects no members.
 */
package com.aldero.toolkit.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

    public BackgroundExecutor$$InjectAdapter() {
        // The true flag marks the binding singleton, matching @Singleton on the class.
        super("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", "members/com.aldero.toolkit.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
    }

    @Override
    public BackgroundExecutor get() {
        BackgroundExecutor result = new BackgroundExecutor();
        return result;
    }
}
