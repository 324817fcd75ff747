package com.aldero.toolkit.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {}

    /**
	 * Creates a new Signal instance that dispatches values of
	 * type {@code T}.
	 */
	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}

	/*==========================================================
	 * SignalImpl implements the Signal interface. Instances
	 * are created only through the SignalFactory.
	 *==========================================================*/

	public static class SignalImpl<T> implements Signal<T> {

		/**
		 * Weak keys: a handler that nothing else holds may be dropped without being removed first.
		 * The value is true for handlers added with addOnce.
		 */
		private WeakHashMap<Handler<T>, Boolean> _listeners;

		/**
		 * Constructs a new SignalImpl and initializes the weak listener 
		 * handler map.
		 */
		private SignalImpl() {
			super();
			_listeners = new WeakHashMap<Handler<T>, Boolean>();
		}

		/* (non-Javadoc)
		 * @see com.aldero.toolkit.signal.Signal#add(com.aldero.toolkit.signal.Signal.Handler)
		 */
		@Override
		public void add(Handler<T> handler) {
			synchronized (this) {
				// Adding a handler that is already present replaces its once flag, so add after
				// addOnce makes it persistent.
				_listeners.put(handler, false);
			}
		}

		/* (non-Javadoc)
         * @see com.aldero.toolkit.signal.Signal#addOnce(com.aldero.toolkit.signal.Signal.Handler)
         */
		@Override
		public void addOnce(Handler<T> handler) {
			synchronized (this) {
				_listeners.put(handler, true);
			}
		}

		/* (non-Javadoc)
         * @see com.aldero.toolkit.signal.Signal#remove(com.aldero.toolkit.signal.Signal.Handler)
         */
		@Override
		public void remove(Handler<T> handler) {
			synchronized (this) {
				_listeners.remove(handler);
			}
		}

		/* (non-Javadoc)
         * @see com.aldero.toolkit.signal.Signal#removeAll()
         */
		@Override
		public void removeAll() {
			synchronized (this) {
				_listeners.clear();
			}
		}

		/**
		 * Dispatches the value to registered handlers.
		 */
		public void dispatch(T value) {

			// Use local list so we don't block while dispatching
			List<Handler<T>> runners = new ArrayList<Handler<T>>();
			// Handlers are collected under the lock and called after it is released. This lets a
			// handler add or remove handlers without deadlock, though such changes take effect on
			// the next dispatch.
			synchronized (this) {
				// Use iterator to remove 'once' events
				Iterator<Map.Entry<Handler<T>, Boolean>> itr = _listeners.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<Handler<T>, Boolean> entry = itr.next();
					// Each strong reference stored here keeps its handler alive until this
					// dispatch ends.
					runners.add(entry.getKey());
					if (entry.getValue()) {
						// Remove one-time dispatches
						itr.remove();
					}
				}
			}

			// No exceptions are caught, so a handler that throws stops the rest from receiving
			// this value.
			for (Handler<T> listener : runners) {
				listener.onDispatch(value);
			}

		}

	}

	
}
