package com.aldero.toolkit.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * The portable target viewport dimension for which a document is laid out.
 * Formally, for rectangles 'ratio' is the following: "A ratio of W:H means that given a rectangle,
 * for every W pixels in the horizontal (width), it has H pixels in the vertical (height)."
 * Above, W is stored in the higher dimension (width) and H is the stored in the lower dimension (height).
 * Both dimensions must be non-negative and the wide dimension must not be smaller than the narrow one.
 */
public class TargetDimension implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an instance of TargetDimension
	 * @param high The wide dimension
	 * @param low The narrow dimension
	 */
	public TargetDimension(int high, int low) {
		// Zero is allowed, so 0x0 is a valid instance and is what fromString returns for empty
		// input.
		if (high < 0 || low < 0 || high <low) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}
		wideDimension = high;
		narrowDimension = low;
	}
	
	/**
	 * Comparison operator for the TargetDimension object
	 */
	@Override
	public boolean equals(Object o) {
		boolean bReturn = false;
		
		if (o instanceof TargetDimension) {
			TargetDimension t = (TargetDimension)o;
			bReturn = (t == this) ||
					(this.wideDimension == t.wideDimension &&
					 this.narrowDimension == t.narrowDimension);
		}
		
		return bReturn;
	}

	/**
	 * Computes the hash code for this object
	 */
	@Override
	public int hashCode() {
		// Equal instances hash equally; for example 400x300 gives 400*37+300 = 15100.
		return wideDimension * 37 + narrowDimension;
	}

	/**
	 * Formats this target dimension as a string (WidexNarrow)
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Wide value first, so 300x400 input prints as "400x300".
		return String.format("%dx%d", this.wideDimension, this.narrowDimension);
	}

	/**
	 * Generates a viewport target dimension from a string
	 * @return A viewport target dimension
	 * @param stringDimension The string dimensions
	 * format- two numbers separated by an 'x', for example, "300x150"
	 */
	public static TargetDimension fromString(String stringDimension) {
		TargetDimension returnDimension;

		// Pattern is compiled lazily without locking; concurrent first calls may each compile,
		// which yields equivalent patterns.
		TargetDimension.initStatic();

		// Null or empty input yields 0x0 instead of throwing.
		if (stringDimension == null || stringDimension.isEmpty()) {
			returnDimension = new TargetDimension(0, 0);
		}
		else {
			// Splits on lowercase x only, so "300X150" gives one part and throws.
			String parsedDimensions[] = _dimensionParsePattern.split(stringDimension);

			// Split drops trailing empty strings, so "300x" yields one part and throws.
			if (parsedDimensions.length != 2) {
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
			}

			int value1, value2, highD, lowD;
			// Non-numeric parts or values beyond int range throw NumberFormatException; negatives
			// like "-5x3" parse but then fail the constructor check.
			value1 = Integer.parseInt(parsedDimensions[0]);
			value2 = Integer.parseInt(parsedDimensions[1]);
			// Order in the string does not matter: "150x300" and "300x150" both become 300x150.
			if (value1 >= value2) {
				highD = value1;
				lowD = value2;
			}
			else {
				highD = value2;
				lowD = value1;
			}
			returnDimension = new TargetDimension(highD, lowD);
		}

		return returnDimension;
	}

	/**
	 * The dimension along the wide axis, for example 400 in 400x300 TargetDimension.
	 */
	public final int wideDimension;

	/**
	 * The dimension along the narrow axis, such as 300 in a 400x300 TargetDimension.
	 */
	public final int narrowDimension;

	private static void initStatic() {
		if (_dimensionParsePattern == null) {
			_dimensionParsePattern = Pattern.compile("x");
		}
	}

	private static Pattern _dimensionParsePattern = null;
}
