/*
 * Keeps a map of the operations currently in progress, keyed by ID and guarded by a read/write
 * lock. An operation with no ID receives one when it is registered. IDs come from a FutureTask
 * running on the background executor. Each task yields one ID, and a new task is queued as soon as
 * that ID is taken, so the next ID is usually ready before it is needed.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.signal.collection.SignalingHashMap;
import com.aldero.toolkit.signal.collection.SignalingMap;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
	BackgroundExecutor _executor;
	
	private ReentrantReadWriteLock _lock;
	private Lock _readLock;
	private Lock _writeLock;
	
	
	private SignalingHashMap<String, Operation<?>> _currentOperations;
	


	/**
	 * Holds the task for the next ID. It is replaced only inside generateOperationId, which runs
	 * under the write lock.
	 */
	private FutureTask<String> _uuidRequest = null;
	
	private Callable<String> _uuidCallable = new Callable<String>()
	{

		@Override
		public String call() throws Exception
		{
			return "Native-" + UUID.randomUUID();
		}
		
	};

	@Inject
	public OperationManager(BackgroundExecutor executor)
	{
		_lock = new ReentrantReadWriteLock();
		_readLock = _lock.readLock();
		_writeLock = _lock.writeLock();
		
		_currentOperations = new SignalingHashMap<String, Operation<?>>();

		_executor = executor;
		// The first ID is generated as soon as the manager is built, so the first registration
		// does not wait for it.
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);		
	}
	
	public SignalingMap<String, Operation<?>> getCurrentOperations()
	{
		_readLock.lock();
		try
		{
			// Returns the map itself, not a copy; the read lock is released as soon as the method
			// returns.
			return _currentOperations;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	void registerOperation(Operation<?> operation)
	{
		_writeLock.lock();
		try
		{
			// On either exception below, the error is logged and the operation is still put into
			// the map with its null ID.
			if(operation.getId() == null)
			{
				try
				{
					operation.setId(generateOperationId());
				}
				catch (InterruptedException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				}
				catch (ExecutionException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			
			_currentOperations.put(operation.getId(), operation);
		}
		finally
		{
			_writeLock.unlock();
		}
		
	}

	void operationComplete(Operation<?> operation)
	{
		_writeLock.lock();
		try
		{
			// Removes the entry by the operation's current ID, so the ID must not change between
			// registration and completion.
			_currentOperations.remove(operation.getId());
		}
		finally
		{
			_writeLock.unlock();
		}
		
		
	}

	// Takes the pre-generated ID and queues generation of the next one in the background.
	private String generateOperationId() throws InterruptedException, ExecutionException
	{
		try
		{
			// Blocks until the background task finishes; if the task threw, get wraps that failure
			// in an ExecutionException.
			return _uuidRequest.get();
		}
		finally
		{
			// Runs even when get throws, so a failed or interrupted task is never reused, and each
			// task's ID is handed out once.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
}
