/*
 * Read-only view of one save result, with its id and partner-API errors.
 */
package com.torrimex.salesforce.connector.util.api;

public interface ResultWrapper {
	boolean isSuccess();
	boolean isCreated();
	String getId();
	com.sforce.soap.partner.Error[] getErrors();
}
