/*
 * Lists the lifecycle states an operation can be in.
 */
package com.aldero.toolkit.library.operation;

public enum OperationState
{
	INITIALIZED,
	PAUSED,
	ACTIVE,
	COMPLETED, 
	FAILED, 
	CANCELLED, 
	SUSPENDED
}
