package com.aldero.toolkit.utils.concurrent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link TaskScheduler} whose queued tasks run in priority order: the smallest priority (by
 * {@link Comparable#compareTo}) runs first, a null priority runs last, and equal priorities run in
 * the order they were scheduled. Scheduling a runnable that is still queued again moves it to its
 * new priority.
 * <p>
 * With {@link PreemptionOptions#ALLOWED}, a task that has to wait because every slot is busy
 * takes the slot of the running task with the worst priority, if that one is worse than its own:
 * the running task is cancelled (interrupted) and put back in the queue at its priority.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

    public enum PreemptionOptions {
        /** Running tasks always finish; priorities only order the queue. */
        NOT_ALLOWED,
        /** A better task may displace the worst running one. */
        ALLOWED
    }

    private final PriorityBlockingQueue<Runnable> _prioritizedQueue;
    private final PreemptionOptions _preemptionOptions;
    /**
     * Breaks ties between equal priorities: the lower number was scheduled earlier and runs first.
     */
    private final AtomicLong _sequence = new AtomicLong(0);

    /**
     * The entry of every runnable scheduled and not yet finished, keyed by the runnable.
     */
    private final Map<Runnable, PrioritizedRunnable> _entries = new HashMap<Runnable, PrioritizedRunnable>();

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
        // The comparator is what orders the queue. Every element must be a PrioritizedRunnable, or
        // it throws ClassCastException.
        this(executor, new PriorityBlockingQueue<Runnable>(11, new EntryComparator()), maxSimultaneousTasks, preemptionOptions);
    }

    private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks,
            PreemptionOptions preemptionOptions) {
        super(executor, queue, maxSimultaneousTasks);
        _prioritizedQueue = queue;
        _preemptionOptions = preemptionOptions;
    }

    /**
     * Schedules the runnable at the given priority, or moves it there if it is already waiting. A
     * runnable that is already running keeps running; its new priority counts for preemption.
     */
    public synchronized void schedule(Runnable runnable, P priority) {
        PrioritizedRunnable entry = _entries.get(runnable);
        if (entry != null) {
            // A queued element is not reordered when its priority changes in place, so it is
            // removed, updated and added again. The new sequence number puts it behind others of
            // the same priority.
            if (_prioritizedQueue.remove(entry)) {
                entry._priority = priority;
                entry._sequenceNumber = _sequence.incrementAndGet();
            } else if (getRunningTasks().contains(entry)) {
                entry._priority = priority;
                return;
            } else {
                // Neither queued nor running, for example finished but not yet removed from the
                // map. A fresh entry replaces it.
                entry = null;
            }
        }
        if (entry == null) {
            entry = new PrioritizedRunnable(this, runnable, priority, _sequence.incrementAndGet());
            _entries.put(runnable, entry);
        }

        super.schedule(entry);

        // Preemption is only needed when the entry had to wait in the queue. A paused scheduler
        // starts nothing, so it preempts nothing.
        if (_preemptionOptions == PreemptionOptions.ALLOWED && _prioritizedQueue.contains(entry) && !isPaused()) {
            preemptFor(entry);
        }
    }

    /**
     * Schedules at the lowest priority. Entries taken back from the queue are run as they are.
     */
    @Override
    public synchronized void schedule(Runnable runnable) {
        // Entries the base scheduler puts back already carry their priority. Wrapping them again
        // would nest entries.
        if (runnable instanceof PrioritizedRunnable) {
            super.schedule(runnable);
        } else {
            schedule(runnable, null);
        }
    }

    @Override
    public synchronized void cancelAll() {
        super.cancelAll();
        _entries.clear();
    }

    private void preemptFor(PrioritizedRunnable waiting) {
        PrioritizedRunnable worst = null;
        for (Runnable running : getRunningTasks()) {
            if (running instanceof PrioritizedRunnable) {
                PrioritizedRunnable candidate = (PrioritizedRunnable) running;
                // The largest priority is the worst, and null is worse than any value. On a tie,
                // the first task found is kept.
                if (worst == null || comparePriorities(candidate._priority, worst._priority) > 0) {
                    worst = candidate;
                }
            }
        }
        // Strictly better only, so equal priorities never preempt each other.
        if (worst != null && comparePriorities(waiting._priority, worst._priority) < 0) {
            // Requeued before the cancel: the cancel frees the slot and starts the best queued
            // task, which is the waiting one.
            _prioritizedQueue.add(worst);
            cancel(worst);
        }
    }

    private synchronized void onEntryDone(PrioritizedRunnable entry) {
        // The entry is kept if it was requeued by preemption, or if a newer entry now stands for
        // the same runnable.
        if (!_prioritizedQueue.contains(entry) && _entries.get(entry._runnable) == entry) {
            _entries.remove(entry._runnable);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int comparePriorities(Object lhs, Object rhs) {
        // Null sorts after every value and equals another null. Example: comparePriorities(null,
        // 5) is 1, and comparePriorities(5, null) is -1.
        if (lhs == null) {
            return rhs == null ? 0 : 1;
        }
        if (rhs == null) {
            return -1;
        }
        // The cast relies on P, so every priority given to one scheduler must be comparable with
        // the others.
        return ((Comparable) lhs).compareTo(rhs);
    }

    private static final class PrioritizedRunnable implements Runnable {
        final PrioritizedTaskScheduler<?> _scheduler;
        final Runnable _runnable;
        /**
         * Volatile because schedule rewrites the priority and sequence number while other threads
         * compare entries.
         */
        volatile Object _priority;
        volatile long _sequenceNumber;

        PrioritizedRunnable(PrioritizedTaskScheduler<?> scheduler, Runnable runnable, Object priority, long sequenceNumber) {
            _scheduler = scheduler;
            _runnable = runnable;
            _priority = priority;
            _sequenceNumber = sequenceNumber;
        }

        @Override
        public void run() {
            try {
                _runnable.run();
            } finally {
                _scheduler.onEntryDone(this);
            }
        }
    }

    private static final class EntryComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            PrioritizedRunnable left = (PrioritizedRunnable) lhs;
            PrioritizedRunnable right = (PrioritizedRunnable) rhs;
            int result = comparePriorities(left._priority, right._priority);
            if (result == 0) {
                // An explicit comparison, because subtracting two longs could overflow and flip
                // the sign.
                result = left._sequenceNumber < right._sequenceNumber ? -1 : (left._sequenceNumber > right._sequenceNumber ? 1 : 0);
            }
            return result;
        }
    }
}
