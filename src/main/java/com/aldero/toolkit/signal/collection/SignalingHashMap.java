/*
 * HashMap that reports value changes. Its put, putAll, remove, removeAll and clear call the
 * HashMap operation, then dispatch a list of the affected values on the add or remove signal. Keys
 * are never part of a payload. Both signals are created in the constructor from a statically
 * injected SignalFactory.
 */
package com.aldero.toolkit.signal.collection;

import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V>
{
	
	private static final long serialVersionUID = 6199928296346095212L;
	
	
	/*
	 * Fields
	 */
	protected final SignalFactory.SignalImpl<List<V>> _addSignal;
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal;
	
	/*
	 * Injected
	 */
	@Inject static SignalFactory _signalFactory; 
	

	public SignalingHashMap ()
	{
		super ();
		
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
	}
	
	/*
	 * Overriders
	 */
	@Override
	public void clear() 
	{
		// Values are copied before clearing so that the remove signal can carry them; an empty map
		// sends nothing.
		List<V> list = new ArrayList<V>(this.values());
		super.clear();
		if (!list.isEmpty())
			_removeSignal.dispatch(list);		
	}
	
	@Override
	public V put(K key, V value) 
	{
		// Every put dispatches, including one that replaces an existing key; the replaced value is
		// returned but is not signalled as removed.
		V result = super.put(key, value);
		List<V> list = new ArrayList<V>();
		list.add(value);
		_addSignal.dispatch(list);
		return result;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) 
	{
		// super.put is used so that this class's put does not dispatch for each entry; a single
		// add signal below covers the whole map.
		for (Entry<? extends K, ? extends V> entry : map.entrySet())
			super.put(entry.getKey(), entry.getValue());
		
		if (!map.isEmpty())
			_addSignal.dispatch(new ArrayList<V>(map.values()));
	}

	@Override
	public V remove(Object key) 
	{
		V result = super.remove(key);
		// A missing key, or a key mapped to null, sends no signal.
		if (result != null) {
			List<V> list = new ArrayList<V>();
			list.add(result);
			_removeSignal.dispatch(list);
		}
		return result;
	}
	
	/**
	 * Each key is removed and its non-null value collected, then one remove signal carries them
	 * all; a repeated key finds nothing the second time.
	 */
	public void removeAll(List<? extends K> keys)
	{
		List<V> list = new ArrayList<V>();
		V result;
		
		for (K key : keys) {
			result = super.remove(key);
			if (result != null) {
				list.add(result);
			}
		}
		
		if (!list.isEmpty())
			_removeSignal.dispatch(list);
	}
	
	/*
	 * From SignalingMap
	 */
	@Override
	public Signal<List<V>> getAddSignal() 
	{
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() 
	{
		return _removeSignal;
	}
	
	@Override
	public Map<K, V> clone() 
	{
		// The result is a plain HashMap copy, so it has no signals of its own.
		return new HashMap<K, V>(this);
	}
	
}
