/*
 * Holds advertisement overlay settings: provider, slot name, keyword sets and key-value pairs, all
 * starting empty rather than null.
 */
package com.aldero.toolkit.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
	public String provider = "";
	public String slotName = "";
	/**
	 * Linked collections keep insertion order, and the sets drop duplicate keywords.
	 */
	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();
	public Map<String, String> keyValues = new LinkedHashMap<String, String>();

	public AdOverlay(String id) {
		super(id);
	}
}
