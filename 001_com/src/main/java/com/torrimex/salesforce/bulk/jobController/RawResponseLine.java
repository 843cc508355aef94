/*
 * Holds one parsed line of a Bulk API 2.0 result file: the Salesforce record id, the result
 * message and the remaining business fields, which inserts and upserts hash to rebuild the record
 * id.
 */
package com.torrimex.salesforce.bulk.jobController;

import java.util.Map;

final public class RawResponseLine {
	private final String salesForceId;
	private final String message;
	private final Map<String, String> businessFields;

	public RawResponseLine(String salesForceId, String message, Map<String, String> businessFields) {
		super();
		this.salesForceId = salesForceId;
		this.message = message;
		this.businessFields = businessFields;
	}

	public String getSalesForceId() {
		return this.salesForceId;
	}

	public String getMessage() {
		return this.message;
	}

	public Map<String, String> getBusinessFields() {
		return this.businessFields;
	}
	
}
