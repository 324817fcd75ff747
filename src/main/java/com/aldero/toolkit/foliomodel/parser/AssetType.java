package com.aldero.toolkit.foliomodel.parser;

/**
 * Type of an image asset
 */
enum AssetType {
  RASTER("raster"),                 // Raster asset type
  PDF("pdf"),                       // PDF asset type
  /**
   * The string form is "web", not "html", so input must use that word to map to HTML.
   */
  HTML("web");                      // HTML asset type
  
  private String _name;
  
  /**
   * Construct a new {@link AssetType}
   */
  private AssetType(String name) {
    this._name = name;
  }

  /* (non-Javadoc)
   * @see java.lang.Enum#toString()
   */
  @Override
  public String toString() {
    return this._name;
  }
  
  /**
   * Convert a string to an {@link AssetType}
   * @param value - the string representation of an asset type
   * @return the AssetType
   */
  static AssetType fromString(String value) {
    // Unlike the other enum lookups this one ignores case, so "PDF" and "pdf" both match, but a
    // null value throws NullPointerException rather than IllegalArgumentException.
    for (AssetType meth : AssetType.values()) {
      if (value.equalsIgnoreCase(meth.toString())) {
        return meth;
      }
    }
    throw new IllegalArgumentException("Unknown asset type");
  }
}
