package com.aldero.toolkit.signal;

/**
 * A signal capable of dispatching values of type
 * {@code T} to its observers.
 */
public interface Signal<T> {

	/**
	 * An observer of the {@code Signal}
	 */
	public interface Handler<T> {

		/**
		 * A value has been dispatched to the handler
		 */
		public void onDispatch(T value);

	}

	/**
	 * Adds a persistent handler.  Handlers added to the signal will receive
	 * values until they are removed.
	 */
	public void add(Handler<T> handler);

	/**
	 * Adds a temporary handler that will only receive one dispatched value
	 * before it is removed. Only the next dispatched value will be sent to
	 * the handler.
	 */
	public void addOnce(Handler<T> handler);

	/**
	 * Remove the handler to no longer receive dispatched values.
	 */
	public void remove(Handler<T> handler);

	/**
	 * Remove all handlers to no longer receive dispatched values.
	 */
	public void removeAll();

}
