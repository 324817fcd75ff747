package com.aldero.toolkit.foliomodel.parser;

/**
 * Type values for Overlays
 */
public enum OverlayType {
	AD("ad"), // Advertisement overlay
	APPLICATION("application"), // Promo app overlay
	AUDIO("audio"), // Audio overlay
	BUTTON("button"), // Button overlay
	CONTAINER("container"), // Container overlay
	HYPERLINK("hyperlink"), // Hyperlink overlay
	IMAGE("image"), // Image overlay
	IMAGE_PAN("imagepan"), // Image pan overlay
	/**
	 * Parsed from the string "360", not from the constant name.
	 */
	IMAGE_SEQUENCE("360"), // Image Sequence overlay
	PANORAMA("panorama"), // Panorama overlay
	/**
	 * The string form contains a space, so it must be matched exactly as written.
	 */
	SCROLLABLE_FRAME("scrollable frame"), // Scrollable frame overlay
	SLIDESHOW("slideshow"), // Slideshow overlay
	VIDEO("video"), // Video overlay
	WEBVIEW("webview"); // HTML overlay

	private String _name;

	/**
	 * Construct a new {@link OverlayType}
	 */
	private OverlayType(String name) {
		this._name = name;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return this._name;
	}

	/**
	 * Convert a string to an {@link OverlayType}
	 * 
	 * @param value - the string representation of an overlay type
	 * @return the OverlayType
	 */
	public static OverlayType fromString(String value) {
		if (value != null) {
			for (OverlayType meth : OverlayType.values()) {
				// equals is case-sensitive, so input must match the lowercase strings exactly.
				if (value.equals(meth.toString())) {
					return meth;
				}
			}
		}
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
