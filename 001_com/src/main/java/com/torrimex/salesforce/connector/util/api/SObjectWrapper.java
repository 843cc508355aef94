/*
 * Record interface over a platform record type T, so callers set fields, references and nulls the
 * same way and then call endObject, whichever API's record is wrapped.
 */
package com.torrimex.salesforce.connector.util.api;

import java.util.Set;

public interface SObjectWrapper<T> {
	
	T getSObject();
	String getFieldAsString(String name);
	Set<String>getFieldNames();
	void endObject();
	void setFieldToNull(String fieldName);
	void setFieldReference(String name, SObjectWrapper ref);
	Object getId();
	void setType(String currentEntityName);
	void addField(String fieldName, Object value);
	void setFieldsToNull(String[] fieldNames);
	String[] getFieldsToNull();
	boolean writeXmlStringRawData();
	
	
}
