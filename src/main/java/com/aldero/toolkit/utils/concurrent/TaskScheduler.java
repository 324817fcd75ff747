package com.aldero.toolkit.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * A utility for managing concurrent tasks executed by the {@link Executor} that is passed in the
 * constructor. This class provides: <br/>
 * 1. Queueing of incoming tasks in the order defined by the {@link BlockingQueue} once the
 * maximum number of simultaneous tasks is running <br/>
 * 2. The capability to pause and resume scheduling <br/>
 * 3. The capability to cancel running and queued tasks
 */
public class TaskScheduler {

    private final Executor _executor;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;
    /**
     * Holds the original runnables, not their wrappers; its size is what limits how many tasks run
     * at once.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;

    /**
     * Maps each running runnable to its future so cancel can find it; entries leave in
     * onTaskComplete.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
        // A limit of zero would mean nothing ever leaves the queue, so it is rejected here.
        if (maxSimultaneousTasks < 1)
            throw new IllegalArgumentException("Must be able to run at least 1 task!");

        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }


    /**
     * Submits a {@link Runnable} to be executed when there's an available Thread. If no thread
     * space is immediately available or the scheduler is paused, the runnable is added to the
     * {@link BlockingQueue} via {@link BlockingQueue#add(Object)}. <br/>
     * <br/>
     * <b>Note:</b> This is a thread-safe method.
     */
    public synchronized void schedule(Runnable runnable) {
        // While paused, even with free capacity, the task goes to the queue; a bounded queue that
        // is full makes add throw IllegalStateException.
        if (!hasCapacityToRun() || _isPaused) {
            _queue.add(runnable);
        } else {
            ListenableFutureTask<Void> wrapperTask = wrap(runnable);
            // The map and set are updated before execute, so a task that finishes at once on the
            // same thread still finds its entries when it is removed.
            _taskToWrapper.put(runnable, wrapperTask);
            _runningTasks.add(runnable);
            _executor.execute(wrapperTask);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Starts queued tasks until the limit is reached; each finished task then pulls the
            // next one.
            while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty())
                runNextTask();
        }
    }

    /** Queues all tasks to run until "resume" is called. */
    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    /**
     * Cancels the specified runnable if it's actively executing; no action otherwise.
     */
    public synchronized void cancel(Runnable runnable) {
        // Queued runnables have no wrapper yet, so they are not found here and stay in the queue.
        ListenableFuture<Void> future = _taskToWrapper.get(runnable);
        if (future != null)
            future.cancel(true);
    }

    /**
     * Causes all executing and queued runnables to be cancelled.
     */
    public synchronized void cancelAll() {
        // Pending entries are dropped first so that the completion listener of each cancelled
        // task (onTaskComplete()) does not start another one.
        _queue.clear();
        for (Iterator<Runnable> iter = _runningTasks.iterator(); iter.hasNext(); ) {
            ListenableFuture<Void> future = _taskToWrapper.get(iter.next());
            // The task leaves the running set here, and the future itself is cancelled on the next
            // line.
            iter.remove();
            future.cancel(true);
        }
    }

    /**
     * @return A copy of the set of all currently running tasks.
     */
    synchronized Set<Runnable> getRunningTasks() {
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    /**
     * @return True if there is additional capacity remaining to run on this schedule.
     */
    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Invoked every time one of the scheduled {@link Runnable}s completes execution.
     */
    private synchronized void onTaskComplete(Runnable runnable) {
        _taskToWrapper.remove(runnable);
        _runningTasks.remove(runnable);
        runNextTask();
    }

    /**
     * @return A {@link ListenableFutureTask} representing completion of the specified task.
     */
    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        // Add a listener to the future task that updates _taskToWrapper and _runningTasks, and
        // possibly executes another task.
        ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
        // This listener runs on normal completion, on failure and on cancellation, so the slot is
        // always given back.
        futureTask.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());
        return futureTask;
    }

    /**
     * Executes the next task in the queue if schedule is not "paused" and there is a next task.
     */
    private synchronized void runNextTask() {
        if (!_isPaused) {
            // Poll does not block, so an empty queue gives null and nothing starts.
            Runnable nextTask = _queue.poll();
            if (nextTask != null)
                schedule(nextTask);
        }
    }

}
