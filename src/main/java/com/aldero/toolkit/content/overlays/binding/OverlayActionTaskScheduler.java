/*
 * Limits how many overlay action runnables execute at once on a supplied executor and holds the
 * rest in a FIFO queue. A started runnable is wrapped in a future whose completion listener frees
 * its slot and starts the next queued entry. Each entry carries an id and event type, so callers
 * can cancel queued and running work selectively. All state is guarded by the instance lock, which
 * listeners re-enter from the thread that finishes or cancels a task.
 */
package com.aldero.toolkit.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler
{
    
    /**
     * The queue is unbounded, so offer fails only once Integer.MAX_VALUE entries are waiting.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
    private final Executor _executor;
    private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();
    
    
    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks){
        if(maxSimultaneousTasks < 1){
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }
    
    /**
     * With a limit of 2, the first two calls start at once and a third waits until onTaskComplete
     * frees a slot. The entries are recorded before execute, so a task that finishes at once on a
     * direct executor still finds them to remove.
     */
    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type type){
        if(hasCapacityToRun() && !_isPaused){
            Wrapper wrapped = wrap(runnable, id, type);
            _runnableToWrapper.put(runnable, wrapped);
            _runningTasks.add(runnable);
            _executor.execute(wrapped.task);
        } else {
            if(!_queue.offer(new QueuedRunnable(runnable, id, type))){
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }
    
    /**
     * Queued matches are removed first, so cancelling a running match cannot make its listener
     * start a queued task with the same id.
     */
    public synchronized void cancelTasksById(String id){
        for(Iterator<QueuedRunnable> queue = _queue.iterator(); queue.hasNext();){
            QueuedRunnable entry = queue.next();
            if(entry.id.equals(id)){
                queue.remove();
            }
        }
        
        // Iterates a copy because entry.cancel() runs the listener on this thread, and the
        // listener may schedule a queued task into _runningTasks.
        for(Iterator<Runnable> running = new ArrayList<>(_runningTasks).iterator(); running.hasNext();){
            Runnable runnable = running.next();
            Wrapper entry = _runnableToWrapper.get(runnable);
            if(entry != null && entry.id.equals(id)){
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                entry.cancel();
            }
        }
    }

    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type type){
        for(Iterator<QueuedRunnable> queue = _queue.iterator(); queue.hasNext();){
            QueuedRunnable entry = queue.next();
            if(entry.id.equals(id) && entry.event == type){
                queue.remove();
            }
        }
        
        for(Iterator<Runnable> running = new ArrayList<>(_runningTasks).iterator(); running.hasNext();){
            Runnable runnable = running.next();
            Wrapper entry = _runnableToWrapper.get(runnable);
            if(entry != null && entry.id.equals(id) && entry.event == type){
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                entry.cancel();
            }
        }
    }
    
    /**
     * The queue is cleared first, so the listeners fired by each cancel find nothing to start.
     */
    public synchronized void cancelAll(){
        _queue.clear();
        
        for(Iterator<Runnable> running = _runningTasks.iterator(); running.hasNext();){
            Runnable key = running.next();
            Wrapper entry = _runnableToWrapper.get(key);
            // Removing through the iterator before cancelling means the listener's own remove
            // finds no key and leaves the set unchanged mid-iteration.
            running.remove();
            if(entry != null){
                entry.cancel();
            }
        }
        _runnableToWrapper.clear();
    }
    
    private synchronized boolean hasCapacityToRun(){
        return _runningTasks.size() < _maxSimultaneousTasks;
    }
    
    /**
     * Called after normal completion, failure or cancellation; it starts at most one queued entry.
     */
    private synchronized void onTaskComplete(Runnable runnable, String id){
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);
        runNextTask();
    }
    
    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type type){
        // A failing runnable's exception is held in the future and does not reach the executor,
        // and the listener still fires.
        ListenableFutureTask<Void> toRun = ListenableFutureTask.create(task, null);

        
        toRun.addListener(new Runnable(){
            
            @Override
            public void run(){
                OverlayActionTaskScheduler.this.onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(toRun, id, type);
    }
    
    /**
     * The polled entry goes back through schedule, which puts it at the tail of the queue if no
     * slot is free.
     */
    private synchronized void runNextTask(){
        if(!_isPaused){
            QueuedRunnable entry = _queue.poll();
            if(entry != null){
                schedule(entry.runnable, entry.id, entry.event);
            }
        }
    }
    
    private static final class QueuedRunnable {
        
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;
        
        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event){
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }
    
    private static final class Wrapper {
        
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;
        
        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event){
            this.task = task;
            this.id = id;
            this.event = event;
        }
        
        void cancel(){
            // True interrupts a task that has already started; a task that has not started will
            // never run.
            task.cancel(true);
        }
    }

}
