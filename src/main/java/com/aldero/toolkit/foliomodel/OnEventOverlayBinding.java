/*
 * Ties a click, double-click or enter-view event on a target to one action, which may itself be a
 * group. The class is both a binding and an action container.
 */
package com.aldero.toolkit.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
	public enum Type {
		CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview");
		
		Type(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Case-insensitive, so "Click" matches; null or unknown names throw
		 * IllegalArgumentException.
		 */
		public static Type fromString(String str) {
			if (str != null) {
				for (Type oe : Type.values()) {
					if (str.equalsIgnoreCase(oe.toString())) {
						return oe;
					}
				}
			}
			throw new IllegalArgumentException("Unknown event type value");
		}
		
		private String _name;
	}
	
	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}
	
	public String target;
	public Type type;
	public BaseOverlayAction action;
}
