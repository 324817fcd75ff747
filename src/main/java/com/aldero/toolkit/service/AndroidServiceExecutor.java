/*
 * Runs submitted tasks on a bound Android Service and binds to it lazily. Once the service
 * reference is set, execute hands each task straight to it and records the task in _runningTasks.
 * Until then, tasks wait in _queue, and binding starts at most once while _connecting is true.
 * Both methods synchronize on the executor.
 */
package com.aldero.toolkit.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor {

    private Context _context;
    private AndroidService _service;
    private ServiceConnection _serviceConnection;
    private BlockingQueue<Runnable> _queue;
    private Set<Runnable> _runningTasks;
    private boolean _connecting;


    @Override
    public synchronized void execute(Runnable runnable) {
        if (_service != null) {
            _runningTasks.add(runnable);
            _service.execute(runnable);
        } else {
            // The task is queued before the bind attempt, so it stays queued even when binding
            // throws.
            _queue.add(runnable);
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    /**
     * bindService returning false raises IllegalStateException, which propagates out of execute to
     * the caller.
     */
    private synchronized void connectToAndroidService() {
        if (_service == null) {
            boolean bound = _context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            // Set only after a successful bind, so a failed attempt leaves it false and the next
            // execute tries again.
            _connecting = true;
        }
    }

    /**
     * AndroidService is the bound Android Service that runs submitted
     * tasks on its executor.
     */
    public static final class AndroidService extends Service {

        private Binder _binder;
        private Executor _executor;

        /**
         * Binder returned to clients that bind to the Service.
         */
        public class Binder extends android.os.Binder {

        }

        @Override
        public IBinder onBind(Intent intent) {
            // Hands clients the service's _binder field.
            return _binder;
        }

        /**
         * Delegates to the service's own Executor.
         */
        public void execute(Runnable runnable) {
            _executor.execute(runnable);
        }
    }
}
