/*
 * Supplies the field names of a result set.
 */
package com.torrimex.salesforce.connector;

public interface IResultSetMetadata {

	public String [] getFieldNames() throws Exception;
}
