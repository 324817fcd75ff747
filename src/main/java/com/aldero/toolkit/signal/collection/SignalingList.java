/*
 * Contract for a list that exposes add, remove and reorder signals carrying element lists, plus
 * size, indexed get, iteration and array copying.
 */
package com.aldero.toolkit.signal.collection;

import com.aldero.toolkit.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E>
{	
	public Signal<List<E>> getAddSignal();
	public Signal<List<E>> getRemoveSignal();
	public Signal<List<E>> getReorderSignal();
	
	public int size();
	public E get(int idx);
	
	public <T> T[] toArray(T[] array);
	
}
