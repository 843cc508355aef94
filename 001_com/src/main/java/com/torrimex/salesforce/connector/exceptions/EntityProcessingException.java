/*
 * Checked exception that gathers error messages per object id and lists them after its base
 * message.
 */
package com.torrimex.salesforce.connector.exceptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntityProcessingException extends Exception {
	
	private HashMap<String,List<String>> errors = new HashMap<String,List<String>>();

	public EntityProcessingException(String message) {
		super(message);
	}

	/**
	 * The list for an id is created on first use, and repeated ids append to that same list.
	 */
	public void add(String entityId, String errorMessage) {
		if (errors.get(entityId) == null) {
			errors.put(entityId, new ArrayList<String>());
		}
		errors.get(entityId).add(errorMessage);
	}

	@Override
	public String getMessage() {
		// With base message "Failed" and add("a1","bad"), this gives "Failed\nObject Id =
		// a1:\n\t-bad"; ids follow HashMap order, not insertion order.
		StringBuffer s = new StringBuffer(super.getMessage());
		for (String k : errors.keySet()) {
			s.append("\nObject Id = " + k + ":");
			for (String ss : errors.get(k))
				s.append("\n\t-" + ss);
		}
		return s.toString();
	}

	public List<String> getFailedIds() {
		return new ArrayList<String>(errors.keySet());
	}
}
