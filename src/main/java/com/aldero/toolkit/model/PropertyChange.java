/*
 * Records one change to a model object's property: the changed object, the property name, and the
 * old and new values, all fixed at construction. createList wraps a single change in an ArrayList
 * so that callers can append more changes before dispatching them.
 */
package com.aldero.toolkit.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the change of one property of a model object, dispatched through the object's
 * changed signal.
 */
public class PropertyChange<T> {
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    @SuppressWarnings("unchecked")
    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        // The cast is unchecked, so the object is stored as given; a type mismatch would surface
        // only where a caller uses getChangedObject's result as T.
        _changedObject = (T) changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * Creates a list holding one change; the list may be added to.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> result = new ArrayList<PropertyChange<T>>();
        result.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return result;
    }

    public T getChangedObject() {
        return _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    @Override
    public String toString() {
        // Only the property name and the two values are printed; the changed object is left out.
        return MoreObjects.toStringHelper(this)
                .add("propertyName", _propertyName)
                .add("oldValue", _oldValue)
                .add("newValue", _newValue)
                .toString();
    }
}
