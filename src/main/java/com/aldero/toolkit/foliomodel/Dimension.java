package com.aldero.toolkit.foliomodel;

import java.io.Serializable;

/**
 * An immutable width and height in pixels (or points, for PDF sizes).
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The empty size, used where no size is known yet.
     */
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True when this size has no area to lay anything out in, as NULL.
     */
    public boolean isNull() {
        // Compares values, so any 0x0 instance counts, not only NULL.
        return width == 0 && height == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) obj;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Derived from the same two fields as equals, so equal sizes hash alike.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
