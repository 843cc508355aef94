/*
 * Unchecked exception carrying only a message about bulk query processing.
 */
package com.torrimex.salesforce.connector.exceptions;

public class BulkQueryProcessingException extends RuntimeException {

	public BulkQueryProcessingException(String message) {
		super(message);
	}
	
}
