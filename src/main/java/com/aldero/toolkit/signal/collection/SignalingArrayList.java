/*
 * ArrayList that reports changes. Each add and remove override first calls the ArrayList
 * operation, then dispatches a list of the affected elements on the add or remove signal.
 * Listeners get these signals through the getters. All three signals come from a statically
 * injected SignalFactory inside the constructor, so static injection must already have happened.
 */
package com.aldero.toolkit.signal.collection;

import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{
	private static final long serialVersionUID = 4281171889657403472L;
	
	/*
	 * Fields
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal;
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;	
	
	/*
	 * Injected
	 */
	@Inject static SignalFactory _signalFactory; 
	
	
	public SignalingArrayList ()
	{
		super ();
		
		// The static factory is dereferenced here, so constructing a list before injection throws
		// NullPointerException.
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
		_reorderSignal = _signalFactory.createSignal();
	}

	/*
	 * Overriders
	 */
	@Override
	public boolean add(E element) 
	{
		boolean status;
		
		// The assignment sits inside the condition; ArrayList.add always returns true, so each
		// call dispatches a one-element list.
		if (status = super.add(element)) {
			List<E> list = new ArrayList<E>();
			list.add(element);
			
			_addSignal.dispatch(list);
		}
		
		return status;
	}

	@Override
	public void add(int idx, E element) 
	{
		// An index out of range throws here, before anything is dispatched.
		super.add(idx, element);
		
		List<E> list = new ArrayList<E>();
		list.add(element);
		
		_addSignal.dispatch(list);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) 
	{		
		boolean status;
		
		// The payload is a copy of the argument collection, not of this list, and it is sent only
		// when something was added; an empty collection returns false and sends nothing.
		if (status = super.addAll(collection))
			_addSignal.dispatch(new ArrayList<E>(collection));
		
		return status;
	}

	@Override
	public boolean addAll(int idx, Collection<? extends E> collection) 
	{
		boolean status;
		
		// The payload matches the unindexed addAll; the insert position is not passed to
		// listeners.
		if (status = super.addAll(idx, collection))
			_addSignal.dispatch(new ArrayList<E>(collection));
		
		return status;
	}
	
	@Override
	public void clear() 
	{
		// A snapshot is taken before clearing so that listeners receive the removed elements; an
		// empty list neither clears nor dispatches.
		if (!isEmpty())	{
			List<E> list = (List<E>) this.clone();
			
			super.clear();
			_removeSignal.dispatch(list);
		}		
	}
	
	@Override
	public E remove(int idx) 
	{
		List<E> list = new ArrayList<E>();
		// Null is the dispatch guard, so when the element at idx is null it is removed but no
		// remove signal is sent.
		E removedElement = super.remove(idx);		
		if (removedElement != null) {	
			list.add(removedElement);			
			_removeSignal.dispatch(list);
		}
		return removedElement;
	}

	@Override
	public boolean remove(Object o) 
	{
		boolean status;
		
		// Only the first equal element is removed, and the payload holds the argument o cast to E
		// rather than the stored instance.
		if (status = super.remove(o)) {
			List<E> list = new ArrayList<E>();
			list.add((E) o);
			_removeSignal.dispatch(list);
		}
		
		return status;
	}

	@Override
	public boolean removeAll(Collection<?> collection) 
	{
		boolean status;
		
		// This is sent only when at least one element was removed; the payload is a copy of the
		// whole argument collection.
		if (status = super.removeAll(collection))
			_removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>) collection));
		
		return status;
	}
	
	/*
	 * From SignalingList
	 */
	@Override
	public Signal<List<E>> getAddSignal() 
	{
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() 
	{
		return _removeSignal;
	}

	@Override
	public Signal<List<E>> getReorderSignal() 
	{
		return _reorderSignal;
	}
	
}
