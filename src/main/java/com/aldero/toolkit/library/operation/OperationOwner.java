/*
 * Declares the register and completion callbacks that receive operations.
 */
package com.aldero.toolkit.library.operation;

public interface OperationOwner
{
	public void registerOperation(Operation<?> operation);

	public void operationComplete(Operation<?> operation);
}
