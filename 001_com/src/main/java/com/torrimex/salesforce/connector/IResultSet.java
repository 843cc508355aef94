/*
 * Row-by-row access to string fields of a result set.
 */
package com.torrimex.salesforce.connector;

public interface IResultSet {

	public boolean next() throws Exception;
	
	
	public String getString(String fieldName)  throws Exception;
	
	
	public void close() throws Exception;
	
}
