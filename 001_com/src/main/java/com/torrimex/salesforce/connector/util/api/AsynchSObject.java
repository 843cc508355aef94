/*
 * Adapts the bulk-API SObject to the SObjectWrapper interface. Values are stored as strings.
 * Fields are cleared either at once through setFieldsToNull, or later through setFieldToNull,
 * whose names wait until endObject runs. getFieldsToNull then reads back every field whose value
 * is null.
 */
package com.torrimex.salesforce.connector.util.api;

import com.sforce.async.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Une wrapper de SObject 
 */
public class AsynchSObject implements SObjectWrapper<SObject> { 

	SObject wrapp = new SObject();
	public AsynchSObject() {
		 
	}

	@Override
	public SObject getSObject() {
		return wrapp;
	}

	@Override
	public void setType(String currentEntityName) {
		 
		
	}

	@Override
	public void addField(String fieldName, Object value) {
		
    	  // A null value is skipped, not stored, so a field can only be cleared through the null
    	  // methods; other values are stored as their toString form, so Integer 5 becomes "5".
    	  if (value != null) {    		   
    		  wrapp.setField(fieldName, value.toString()); 
    	  }
		
	}

	@Override
	public void setFieldsToNull(String[] fieldNames) { 
		 for (String n : fieldNames) {
			 wrapp.setField(n, null);
		 }
	}

	// fields collected here are only set to null in endObject()
	List<String> setFieldsToNull = null;
	@Override
	public void setFieldToNull(String fieldName) {
		if (setFieldsToNull == null)
			setFieldsToNull = new ArrayList<>();
		setFieldsToNull.add(fieldName);
	}

	@Override
	public void endObject() {
		if (setFieldsToNull != null) {
			for (String field : setFieldsToNull) {
				wrapp.setField(field, null);
			}
			return;
		}
	}

	@Override
	public String[] getFieldsToNull() {
		List<String> strs = new ArrayList<>();
		// A field counts as null here whichever path cleared it, deferred or immediate.
		for (String name : wrapp.getFieldNames()) {
			String value = wrapp.getField(name); 
			if (value == null) {
				strs.add(name);
			}
		}
		return strs.toArray(new String[strs.size()]);
	}

	@Override
	public Object getId() {
		return wrapp.getField("Id");
	}

	@Override
	public void setFieldReference(String name, SObjectWrapper ref) {
		// The ref must wrap a bulk-API SObject, or the cast throws ClassCastException.
		wrapp.setFieldReference(name, (SObject)ref.getSObject());
		
	}

	@Override
	public boolean writeXmlStringRawData() {
		return true;
	}

	@Override
	public String getFieldAsString(String name) {
		return wrapp.getField(name);
	}

	@Override
	public Set<String> getFieldNames() {
		return wrapp.getFieldNames();
	}


 
}
