/*
 * Describes a container event: a vertical or horizontal swipe, the handler it triggers (scroll or
 * change state), and whether direction is reversed.
 */
package com.aldero.toolkit.foliomodel;

public class OverlayEvent {
	public enum Type {
		VERTICAL_SWIPE("verticalSwipe"), HORIZONTAL_SWIPE("horizontalSwipe");
		
		Type(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Exact, case-sensitive match against the camel-case names, so "verticalswipe" or null
		 * throws.
		 */
		public static Type fromString(String str) {
			if (str != null) {
				for (Type oe : Type.values()) {
					if (str.equals(oe.toString())) {
						return oe;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container event type");
		}
		
		private String _name;
	}
	
	public enum Handler {
		SCROLL("scroll"), CHANGE_STATE("changeState");
		
		Handler(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Uses the same strict matching as Type. The type and handler fields stay null until set.
		 */
		public static Handler fromString(String str) {
			if (str != null) {
				for (Handler oe : Handler.values()) {
					if (str.equals(oe.toString())) {
						return oe;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container event handler");
		}
		
		private String _name;
	}
	
	public OverlayEvent.Type type;
	public boolean reverseDirection = false;
	public OverlayEvent.Handler handler;
}
