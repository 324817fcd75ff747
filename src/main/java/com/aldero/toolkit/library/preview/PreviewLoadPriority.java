/*
 * Orders preview loads first by reason, in enum declaration order, then by a tie-breaker number.
 * Every generator draws tie-breakers from one static counter, so a priority made later compares
 * greater than an earlier one with the same reason.
 */
package com.aldero.toolkit.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Determines the priority placed on a preview load.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority>
{
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);
    private final LoadReason _reason;
    private final Long _tiebreaker;

    /**
     * Declaration order gives IN_VIEW < MEMORY_PRE_CACHE < DISK_PRE_CACHE under compareTo.
     */
    public static enum LoadReason
    {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    @Override
    public int compareTo(PreviewLoadPriority that)
    {
        if (that == null)
        {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        int reasonDiff = _reason.compareTo(that._reason);
        // For example, (IN_VIEW, 7) against (DISK_PRE_CACHE, 2) is negative whatever the
        // tie-breakers are, and (IN_VIEW, 3) against (IN_VIEW, 5) is negative from the tie-breaker
        // alone.
        return (reasonDiff == 0) ? _tiebreaker.compareTo(that._tiebreaker) : reasonDiff;
    }

    @Override
    public String toString()
    {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tieBreaker)
    {
        _reason = reason;
        _tiebreaker = tieBreaker;
    }

    private static Long getLowestPriorityTiebreaker()
    {
        // The first value is 1, and incrementAndGet gives a distinct value to each call, across
        // threads too.
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    /**
     * A generator of load priorities to ensure uniform tie breakers.
     */
    static public class PreviewLoadPriorityGenerator
    {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason)
        {
            this._reason = reason;
        }

        public synchronized PreviewLoadPriority getNext()
        {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }

}
