/*
 * Executor that hands every runnable to one private cached thread pool.
 */
package com.aldero.toolkit.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

    @Inject
    public BackgroundExecutor() {
    }

    /**
     * A cached pool makes threads on demand and reuses idle ones; they are named
     * BackgroundExecutor-Thread-0, -1 and so on.
     */
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Override
    public void execute(Runnable runnable) {
        _instance.execute(runnable);
    }
}
