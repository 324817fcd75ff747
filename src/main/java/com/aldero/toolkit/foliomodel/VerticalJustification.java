package com.aldero.toolkit.foliomodel;

/**
 * The way overlays move after their container is scrolled
 *
 */
public enum VerticalJustification {

  /**
   * Overlays in the container will stay top-aligned.
   */
  TOP("top"),

  /**
   * Overlays in the container will stay bottom-aligned.
   */
  BOTTOM("bottom"),

  /**
   * Overlays in the container will stay centered.
   */
  CENTER("center");

  private String _name;

  /**
   * Construct a new {@link VerticalJustification} value
   * @param name - the string name of the value
   */
  VerticalJustification(String name) {
    this._name = name;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return _name;
  }

  /**
   * Converts from a string to a {@link VerticalJustification} value
   * @param value the string
   * @return the {@link VerticalJustification}
   */
  public static VerticalJustification fromString(CharSequence value) {
    if (value != null) {
      for (VerticalJustification vj : values()) {
        // Matching is exact and case-sensitive against the lowercase names, so "Top" or " top" is
        // rejected.
        if (vj.toString().contentEquals(value)) {
          return vj;
        }
      }
    }
    // Null and unmatched input both end here; callers wanting a default must catch
    // IllegalArgumentException.
    throw new IllegalArgumentException("Unknown justification value");
  }
}
