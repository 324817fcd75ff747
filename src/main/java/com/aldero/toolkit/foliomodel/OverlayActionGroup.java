/*
 * An action holding child actions run in sequence or in parallel. Because it is itself a
 * BaseOverlayAction, groups can nest.
 */
package com.aldero.toolkit.foliomodel;

import java.util.List;

/** Conceived of as either a parallel group of actions or a sequence of actions.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
	public enum Type {
		SEQUENCE("sequence"), PARALLEL("parallel");
		
		Type(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * Exact, case-sensitive match; null or unknown names throw IllegalArgumentException.
		 */
		public static Type fromString(String str) {
			if (str != null) {
				for (Type oe : Type.values()) {
					if (str.equals(oe.toString())) {
						return oe;
					}
				}
			}
			throw new IllegalArgumentException("Unknown group type");
		}
		
		private String _name;
	}
	
	public OverlayActionGroup(Type type) {
		this.type = type;
	}
	
	public Type type;
	/**
	 * Not initialized, so it stays null until a caller assigns a list.
	 */
	public List<BaseOverlayAction> actions;
}
