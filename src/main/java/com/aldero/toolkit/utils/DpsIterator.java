package com.aldero.toolkit.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Goes through the initial range first, then moves outward from it, alternating between lower and
 * higher indices, optionally wrapping around the ends.
 */
public class DpsIterator<T> implements Iterator<T>
{
    public enum TraversalType
    {
        /** The priority is to move to low index values */
        OUTWARD_LOW_INDEX_FIRST,
        /** The priority is to move to data set's "end"/last index values */
        OUTWARD_HIGH_INDEX_FIRST
    }

    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround)
    {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    /**
     * On an empty list the indices are not checked, and hasNext() is false at once because the
     * size is 0.
     */
    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapsAround)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }

        if (!list.isEmpty())
        {
            if ((firstInitialIndex < 0) || (firstInitialIndex >= list.size()))
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }
            if ((lastInitialIndex < 0) || (lastInitialIndex >= list.size()))
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }
            if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        // The initial range is walked from first to last, then the counters grow outward from its
        // two ends.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    @Override
    public boolean hasNext()
    {
        // A current index of -1 marks that the iteration is finished.
        return (_currentIndex >= 0) && (_currentIndex < _list.size());
    }

    @Override
    public T next()
    {
        final T item = _list.get(_currentIndex);

        // Within the initial range it steps up one at a time; the last index of the range falls
        // through to the outward step.
        if ((_currentIndex >= _firstInitialIndex) && (_currentIndex < _lastInitialIndex))
        {
            // We're still in 'initial range.'
            // Note: No need to be concerned about going out of bounds, as its between first/last index, which themselves are valid values.
            _currentIndex++;
        }
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                {
                    // If we've iterated past the last index, then we're done iterating.
                    if (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1))
                    {
                        _currentIndex = -1; // Mark to signal that hasNext() is done
                    }
                    else
                    {
                        _currentIndex = getNextIndex();
                    }
                }
                break;
                default:
                {
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
                }
            }
        }

        return item;
    }

    /**
     * Alternates sides based on how many steps have been taken; for LOW first from index 5, the
     * order is 4, 6, 3, 7...
     */
    private int getNextIndex()
    {
        int ret = 0;
        switch (_traversalType)
        {
            case OUTWARD_LOW_INDEX_FIRST:
            {
                if (_numIterations++ % 2 == 0)
                {
                    ret = --_backwardCounter;
                }
                else
                {
                    ret = ++_forwardCounter;
                }
            }
            break;
            case OUTWARD_HIGH_INDEX_FIRST:
            {
                if (_numIterations++ % 2 == 0)
                {
                    ret = ++_forwardCounter;
                }
                else
                {
                    ret = --_backwardCounter;
                }
            }
            break;
            default:
            {
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        // Without wrapping, an index off one end is swapped for the next index on the other side,
        // so only valid indices come out.
        if (ret < 0)
        {
            if (_wrapsAround)
            {
                ret += _list.size();
            }
            else
            {
                // Force the next value to go positive:
                ret = ++_forwardCounter;
            }
        }
        else if (ret >= _list.size())
        {
            if (_wrapsAround)
            {
                // With wrapping, ret % size turns size + 1 into 1.
                ret = ret % _list.size();
            }
            else
            {
                // Force the next value to go negative:
                ret = --_backwardCounter;
            }
        }

        return ret;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /** Gets the index of the next item to be returned by calling next(). */
    public int getIndexOfNextItem()
    {
        return hasNext() ? _currentIndex : -1;
    }

    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private int _currentIndex = 0;
    /** The lowest index that's been accessed */
    private int _backwardCounter = 0;
    /** The highest index that's been accessed */
    private int _forwardCounter = 0;
    private int _numIterations = 0;

    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;
}
