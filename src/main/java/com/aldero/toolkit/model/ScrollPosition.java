package com.aldero.toolkit.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * A reading position inside a folio (indexes are articles) or an article (indexes are pages or
 * tiles). The offset is in pixels along the layout axis. Two positions are equal when offset and
 * indexes are equal; the options only tell the views how to apply the position.
 */
public class ScrollPosition implements Serializable {
    /**
     * Positions are stored in serialized form, so field changes must stay compatible with
     * positions already saved.
     */
    private static final long serialVersionUID = 1L;

    /**
     * How a view should apply a position it is moved to.
     */
    public enum ScrollPositionOptions {
        NONE,
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    /**
     * Offset 0, with first, last and focus all at index 0.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _offset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    /**
     * Not stored: a position read back from the database is applied without options.
     */
    private transient ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
        _offset = offset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getOffset() {
        return _offset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions() {
        return _options == null ? ScrollPositionOptions.NONE : _options;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options;
    }

    /**
     * Options are left out, so a position equals itself whatever the views were told. hashCode
     * uses the same four fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition other = (ScrollPosition) obj;
        return _offset == other._offset
                && _firstIndex == other._firstIndex
                && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_offset, _firstIndex, _lastIndex, _focusIndex);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("offset", _offset)
                .add("first", _firstIndex)
                .add("last", _lastIndex)
                .add("focus", _focusIndex)
                .add("options", getOptions())
                .toString();
    }
}
