/*
 * Binding that checks a target attribute against a value and sets another attribute to one of two
 * values.
 */
package com.aldero.toolkit.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {
	public String target;
	public String attributeToMatch;
	public String valueToMatch;
	public String attributeToSet;
	public String valueToSetIfMatch;
	public String valueToSetIfNoMatch;
}
