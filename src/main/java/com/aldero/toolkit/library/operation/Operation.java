package com.aldero.toolkit.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.exceptions.OperationException;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.persistence.PostConstruct;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ModificationKey;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A background operation to perform some kind of processing.
 * 
 * This class uses ORMLite to save its state to the database. Specializing
 * classes should take extra care to correctly decorate their custom fields with
 * @DatabaseField annotations.
 */
public class Operation<T> implements PostConstruct, Runnable
{
  public static class DoubleStartException extends Exception
  {
    private static final long serialVersionUID = 8758051277016709586L;

    public DoubleStartException(String message)
    {
      super(message);
    }
  }

  public static class PausedException extends CancellationException
  {
    private static final long serialVersionUID = 1L;

  }

  public static class SuspensionException extends CancellationException
  {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Looks up a persisted operation by id, trying each DAO for the owner's kind in order; returns
   * null for an unknown owner type or when no table has the id.
   */
  public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
  {
    Operation<?> operation = null;
    if (owner instanceof Folio)
    {
      operation = FolioDownload.getDao().queryForId(id);
      if (operation != null)
      {
        return operation;
      }

      operation = FolioUpdate.getDao().queryForId(id);
      if (operation != null)
      {
        return operation;
      }

      operation = FolioArchive.getDao().queryForId(id);
      if (operation != null)
      {
        return operation;
      }

      DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
    }
    else if (owner instanceof Section)
    {
      operation = SectionDownload.getDao().queryForId(id);
      if (operation != null)
      {
        return operation;
      }

      operation = SectionUpdate.getDao().queryForId(id);
      if (operation != null)
      {
        return operation;
      }

      DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
    }

    return null;
  }

  protected OperationOwner _owner;

  @Inject
  BackgroundExecutor       _executor;

  @Inject
  SignalFactory            _signalFactory;
  @Inject
  OperationManager         _operationManager;

  /**
   * Counted down once per run; resume() replaces it so a restarted operation can complete again.
   */
  private CountDownLatch   _latch              = new CountDownLatch(1);

  protected AtomicBoolean  _started            = new AtomicBoolean(false);
  private boolean          _hasPostConstructed = false;

  @DatabaseField(columnName = "id", id = true)
  private String           _id                 = null;
  private Object           _stateLock          = new Object();
  @DatabaseField(columnName = "state")
  private OperationState   _state              = OperationState.INITIALIZED;

  private Throwable        _throwable          = null;

  protected T              _progress           = null;

  @DatabaseField(columnName = "isCancelable")
  protected boolean        _isCancelable       = false;
  @DatabaseField(columnName = "isPausable")
  protected boolean        _isPausable         = false;
  @DatabaseField(columnName = "isDeterminate")
  protected boolean        _isDeterminate      = false;
  @DatabaseField(columnName = "isFailureTerminal")
  protected boolean        _isFailureTerminal  = true;

  @DatabaseField(columnName = "isStateChanging")
  private boolean          _isStateChanging;

  protected ModificationKey _key = null;

  private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
  private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
  private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
  private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

  protected final Object   _idLock             = new Object();
  protected final Object   _throwableLock      = new Object();
  protected final Object   _progressLock       = new Object();
  protected final Object   _isFailureTerminalLock = new Object();

  public Operation()
  {
  }

  protected Operation(boolean isStateChanging)
  {
    _isStateChanging = isStateChanging;
  }

  @Override
  public void postConstruct()
  {
    _hasPostConstructed = true;

    // An operation loaded while ACTIVE cannot still be running after construction, so it is
    // restored as PAUSED to wait for resume().
    if (isActive())
    {
      _state = OperationState.PAUSED;
    }

    _workDoneSignal = _signalFactory.createSignal();
    _removedSignal = _signalFactory.createSignal();
    _progressSignal = _signalFactory.createSignal();
    _stateChangeSignal = _signalFactory.createSignal();

    // Signals must exist before registration because the manager may observe them immediately.
    _operationManager.registerOperation(this);
  }

  @Override
  public boolean shouldPostConstruct()
  {
    return !_hasPostConstructed;
  }

  public void setOwner(OperationOwner owner)
  {
    // A null owner is ignored, but triggerCompletion later dereferences _owner without a check.
    if (owner != null)
    {
      _owner = owner;
      _owner.registerOperation(this);
    }
  }

  public void start(Executor executor) throws DoubleStartException
  {
    // getAndSet makes the start check atomic so two callers cannot both submit this operation.
    if (_started.getAndSet(true))
    {
      throw new DoubleStartException("An Operation can't be started more than once");
    }

    executor.execute(this);
  }

  @Override
  public void run()
  {

    Thread currentThread = Thread.currentThread();

    String threadName = currentThread.getName();
    // The thread is renamed for logging while working and restored at the end, since executors
    // reuse threads.
    currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

    _started.set(true);
    try
    {
      // If the state was not INITIALIZED, for example already ACTIVE after resume() or PAUSED,
      // checkForInterruption blocks or throws before doWork.
      if (!this.compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
      {
        checkForInterruption();
      }
      doWork();
      // A pause during doWork makes this fail; after the wait resumes to ACTIVE the second set
      // completes it.
      if (!this.compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
      {
        checkForInterruption();
        this.compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
      }
    }
    catch (SuspensionException exception)
    {
      setState(OperationState.SUSPENDED);
    }
    catch (CancellationException cancellation)
    {
      setState(OperationState.CANCELLED);
    }
    catch (Throwable throwable)
    {
      DpsLog.e(DpsLogCategory.OPERATIONS, throwable);
      synchronized (_throwableLock)
      {
        _throwable = throwable;
      }
      this.setState(OperationState.FAILED);
      // Non-terminal failures skip cleanup so partial work can be resumed.
      if (isFailureTerminal())
      {
        cleanUp();
      }
    }

    try
    {
      triggerCompletion(false);
    }
    catch (OperationException e)
    {
      DpsLog.e(DpsLogCategory.OPERATIONS, e);
    }

    currentThread.setName(threadName);
  }

  /**
   * Notifies listeners that the operation has completed. Called after doWork
   * throws or finishes, or when an operation is cancelled/suspended before it
   * even starts.
   */
  protected void triggerCompletion(boolean force) throws OperationException
  {
    // Clearing _started lets resume() start the operation again; the latch guards against a second
    // completion for the same run.
    if (_started.getAndSet(false))
    {
      if (_latch.getCount() != 0)
      {
        _latch.countDown();
        _workDoneSignal.dispatch(this);
      }
      else
      {
        throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
      }

    }
    // A non-terminal failure stays registered with owner and manager so it can be retried; force
    // removes it regardless.
    if (force || (getState() != OperationState.FAILED) || isFailureTerminal())
    {
      _owner.operationComplete(this);
      _operationManager.operationComplete(this);
      _removedSignal.dispatch(this);
    }
  }

  protected void doWork() throws Throwable
  {}

  /**
   * Synchronized on this because waitForResume calls wait(), which needs the monitor; PAUSED
   * waits, CANCELLED cleans up and throws, SUSPENDED throws.
   */
  protected synchronized void checkForInterruption(boolean throwIfPaused) throws InterruptedException
  {
    if (wasInterrupted())
    {
      if (!isPaused())
      {
        if (isCancelled())
        {
          cleanUp();
          throw new CancellationException();
        }
        else
        {
          throw new SuspensionException();
        }
      }
      else
      {
        try
        {
          if (throwIfPaused)
          {
            throw new PausedException();
          }
          else
          {
            waitForResume();
          }
        }
        catch (InterruptedException e)
        {
          if (isCancelled())
          {
            cleanUp();
            throw new CancellationException();
          }
          else if (isSuspended())
          {
            throw new SuspensionException();
          }
          else
          {
            throw e;
          }
        }
      }
    }
  }

  protected void checkForInterruption() throws InterruptedException
  {
    checkForInterruption(false);
  }

  protected boolean wasInterrupted()
  {
    synchronized (_stateLock)
    {
      return (_state == OperationState.PAUSED) || (_state == OperationState.CANCELLED) || (_state == OperationState.SUSPENDED);
    }
  }

  /**
   * Suspends the current thread of execution until the operation is resumed or
   * cancelled. If the operation is cancelled during the waiting period, throws
   * an InterruptedException, otherwise the operation has been resumed.
   * 
   * Will suspend unless the setState has been called before wait. Notified
   * threads will return once the state changes.
   * 
   * @throws InterruptedException
   */
  protected void waitForResume() throws InterruptedException
  {
    // Loops because wait() can wake spuriously or on an unrelated notify; resume() and cancel()
    // notify under this monitor.
    while (getState() == OperationState.PAUSED)
    {
      wait();
      synchronized (_stateLock)
      {
        if ((_state == OperationState.CANCELLED) || (_state == OperationState.SUSPENDED))
        {
          throw new InterruptedException("Operation was halted via cancel or suspend");
        }
      }
    }
  }

  /**
   * Sets the progress of this operation. Should be called from the operation's
   * background thread to avoid blocking the UI thread.
   * 
   * @param progress
   *          a T representing the progress of this operation
   */
  protected void updateProgress(T progress)
  {
    // Progress is set and dispatched under one lock so listeners see values in update order; the
    // signal is null before postConstruct.
    synchronized (_progressLock)
    {
      setProgress(progress);
      if (_progressSignal != null)
      {
        _progressSignal.dispatch(this);
      }
    }
  }

  protected void setProgress(T progress)
  {
    synchronized (_progressLock)
    {
      _progress = progress;
    }
  }

  /**
   * Override this method to perform any type of cleanup for a single operation
   * type. This is typically used when cancelling operations or when they fail.
   */
  protected void cleanUp()
  {}

  /**
   * This operation is thread safe. The operation's state is set only if the
   * current state equals expect.
   * 
   * @param expect
   * @param update
   * @return true if the operation's state was expect and is now update
   */
  public boolean compareAndSetState(OperationState expect, OperationState update)
  {
    synchronized (_stateLock)
    {
      boolean success;
      // Calls setState while holding _stateLock, which is reentrant, so the change and its
      // dispatch are atomic with the check.
      if (_state.equals(expect))
      {
        setState(update);
        success = true;
      }
      else
      {
        success = false;
      }

      return success;
    }
  }

  /**
   * Pauses a pausable operation.
   * 
   * This operation is thread safe.
   * 
   * @return true if the operation is paused now
   */
  public boolean pause()
  {
    boolean success = true;
    synchronized (_stateLock)
    {
      if (!_state.equals(OperationState.PAUSED))
      {
        // Only ACTIVE or INITIALIZED pausable operations can pause; already PAUSED counts as
        // success.
        if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
        {
          setState(OperationState.PAUSED);
        }
        else
        {
          success = false;
        }
      }
      return success;
    }
  }

  /**
   * Resumes this Operation. An already started operation that is resumed will be
   * notified and will continue, whereas a never started suspensed operation that
   * is resumed will be started now.
   * 
   * This operation is thread safe.
   * 
   * @return true if the operation was paused and has resumed, or has been started
   */
  public boolean resume()
  {
    boolean wasPaused = false;

    boolean started = false;
    // Monitor on this is taken before _stateLock, matching checkForInterruption's order so
    // notifyAll can wake the waiter.
    synchronized (this)
    {
      synchronized (_stateLock)
      {
        if (_state.equals(OperationState.PAUSED))
        {
          wasPaused = true;
          setState(OperationState.ACTIVE);
          notifyAll();
        }
      }
    }

    // A never-started or already completed operation is restarted: error and latch are reset
    // before submission.
    if (!_started.get())
    {
      try
      {
        setState(OperationState.ACTIVE);
        _throwable = null;
        _latch = new CountDownLatch(1);
        start(_executor);
        started = true;
      }
      catch (DoubleStartException e)
      {
        DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
      }
    }

    return started || wasPaused;
  }

  /**
   * Cancels this operation
   * 
   * When a process is cancelled the process should note that the operation
   * should no longer do anything and it should clean up any half-completed work
   * as best it can.
   * 
   * 
   * @return true if the thread was cancelled and false if the operation was
   *       non-cancellable
   */
  public boolean cancel()
  {
    boolean cancelled = true;
    if (_isCancelable)
    {
      boolean wasFailed;
      boolean wasCancelled;
      synchronized (_stateLock)
      {
        wasFailed = _state == OperationState.FAILED;
        wasCancelled = _state == OperationState.CANCELLED;
        setState(OperationState.CANCELLED);
      }

      // Without a running thread nobody would reach checkForInterruption, so cleanup and
      // completion happen here; a repeat cancel does nothing.
      if ((!_started.get() || wasFailed) && !wasCancelled)
      {
        cleanUp();
        try
        {
          triggerCompletion(true);
        }
        catch (OperationException e)
        {
          DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }

      }
      else
      {
        // Wakes a paused worker so it sees CANCELLED and throws.
        synchronized (this)
        {
          notifyAll();
        }
      }
    }
    else
    {
      cancelled = false;
    }
    return cancelled;
  }

  /**
   * Stops this operation with the suspended state
   * 
   * @return always true
   */
  public boolean suspend()
  {
    setState(OperationState.SUSPENDED);
    synchronized (this)
    {
      notifyAll();
    }

    // Completion runs on the executor, possibly racing with the worker's own completion; the latch
    // check turns a second one into a logged exception.
    _executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          triggerCompletion(true);
        }
        catch (OperationException e)
        {
          DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
      }
    });
    return true;
  }

  public String getId()
  {
    synchronized (_idLock)
    {
      return _id;
    }
  }

  public void setId(String id)
  {
    synchronized (_idLock)
    {
      _id = id;
    }
  }

  public OperationOwner getOwner()
  {
    return _owner;
  }

  public OperationState getState()
  {
    synchronized (_stateLock)
    {
      return _state;
    }
  }

  /**
   * Sets the state of this operation
   * 
   * @param state
   *          the new state of this operation
   * @return the old state of this operation
   */
  protected OperationState setState(OperationState state)
  {
    synchronized (_stateLock)
    {
      OperationState oldState = _state;
      // Setting the same state again dispatches nothing, so listeners see only real transitions.
      if (!_state.equals(state))
      {
        _state = state;
        if (_stateChangeSignal != null)
        {
          _stateChangeSignal.dispatch(this);
        }
      }
      return oldState;
    }
  }

  public boolean isActive()
  {
    return getState() == OperationState.ACTIVE;
  }

  public boolean isCancelled()
  {
    return getState() == OperationState.CANCELLED;
  }

  public boolean isPaused()
  {
    return getState() == OperationState.PAUSED;
  }

  public boolean isSuspended()
  {
    return getState() == OperationState.SUSPENDED;
  }

  public boolean isDone()
  {
    // Relies on enum order: COMPLETED and every constant declared after it count as done.
    return getState().compareTo(OperationState.COMPLETED) >= 0;
  }

  public boolean isCancelable()
  {
    return _isCancelable;
  }

  public boolean isPausable()
  {
    return _isPausable;
  }

  public boolean isDeterminate()
  {
    return _isDeterminate;
  }

  public boolean isFailureTerminal()
  {
    synchronized (_isFailureTerminalLock)
    {
      return _isFailureTerminal;
    }
  }

  public T getProgress()
  {
    synchronized (_progressLock)
    {
      return _progress;
    }
  }

  public Throwable getThrowable()
  {
    synchronized (_throwableLock)
    {
      return _throwable;
    }
  }

  public boolean isStateChanging()
  {
    return _isStateChanging;
  }

  public Signal<Operation<T>> getWorkDoneSignal()
  {
    return _workDoneSignal;
  }

  public Signal<Operation<T>> getStateChangeSignal()
  {
    return _stateChangeSignal;
  }

  public Signal<Operation<T>> getRemovedSignal()
  {
    return _removedSignal;
  }

  public Signal<Operation<T>> getProgressSignal()
  {
    return _progressSignal;
  }

  public void provideKey(ModificationKey key)
  {
    _key = key;
  }
}
