/*
 * Main-thread helpers built on one static Handler tied to the main Looper, plus a factory for
 * named threads.
 */
package com.aldero.toolkit.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {

            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // Each factory keeps its own counter, so a factory named Sync yields
                // Sync-Thread-0, then Sync-Thread-1.
                t.setName(name + "-Thread-" + count++);
                return t;
            }
        };
    }

    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this returns; on any other
        // thread it is queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper())
            runnable.run();
        else
            _uiHandler.post(runnable);
    }

    public void postOnUiThread(Runnable r, long delayMillis, boolean removePrevious) {
        // Removing first drops pending posts of the same runnable, so repeated calls leave only
        // the latest one scheduled.
        if (removePrevious)
            _uiHandler.removeCallbacks(r);

        if (delayMillis > 0)
            _uiHandler.postDelayed(r, delayMillis);
        else
            _uiHandler.post(r);
    }

    public void post(View view, Runnable target) {
        view.post(target);
    }

    public void removeUiThreadRunnable(Runnable r) {
        _uiHandler.removeCallbacks(r);
    }

}
