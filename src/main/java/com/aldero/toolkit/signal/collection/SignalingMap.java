/*
 * Contract for a map that exposes add and remove signals carrying value lists, alongside read-only
 * Map queries and a clone that returns a Map.
 */
package com.aldero.toolkit.signal.collection;

import com.aldero.toolkit.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K,V>
{
	public Signal<List<V>> getAddSignal();
	public Signal<List<V>> getRemoveSignal();
	
	public int size();
	public boolean isEmpty();
	public boolean containsKey(Object key);
	public boolean containsValue(Object value);
	public V get(Object key);
	public Set<K> keySet();
	public Collection<V> values();
	
	public Map<K, V> clone();
}
