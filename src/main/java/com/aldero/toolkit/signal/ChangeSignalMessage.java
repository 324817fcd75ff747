package com.aldero.toolkit.signal;

/**
 * ChangeSignalMessage is a type of SignalMessage that includes
 * an old and new value.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {

	/**
	 * The old value
	 */
	private T _oldValue;

	/**
	 * Construct a new ChangeSignalMessage with a old and new value
	 * from the specified sender.
	 */
	public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		// The new value is kept as the base message's data, so getData and getNewValue return the
		// same object.
		super(newValue, sender);
		_oldValue = oldValue;
	}

	/**
	 * Returns the new value
	 */
	public T getNewValue() {
		return getData();
	}

	/**
	 * Returns the old value
	 */
	public T getOldValue() {
		return _oldValue;
	}

}
