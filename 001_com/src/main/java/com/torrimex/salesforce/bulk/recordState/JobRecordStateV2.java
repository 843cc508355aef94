/*
 * Holds one job's per-record outcome as success responses, failure responses and lost record
 * numbers, and derives each record's status and response from them.
 */
package com.torrimex.salesforce.bulk.recordState;

import com.torrimex.salesforce.bulk.jobController.JobControllerV2.SalesForceResponse;

import java.util.Collection;
import java.util.Map;

public final class JobRecordStateV2 {

	private final Map<Integer, SalesForceResponse> successRecords;

	private final Map<Integer, SalesForceResponse> failedRecords;

	/**
	 * Lost records have no response and are only checked for membership.
	 */
	private final Collection<Integer> lostRecords;

	public JobRecordStateV2(Map<Integer, SalesForceResponse> successRecords, Map<Integer, SalesForceResponse> failedRecords, Collection<Integer> lostRecords) {
		this.successRecords = successRecords;
		this.failedRecords = failedRecords;
		this.lostRecords = lostRecords;
	}

	public final Map<Integer, SalesForceResponse> getSuccessRecords() {
		return successRecords;
	}

	public final Map<Integer, SalesForceResponse> getFailedRecords() {
		return failedRecords;
	}

	/**
	 * SUCCESS takes precedence if a number appears in more than one collection. Failed and lost
	 * both give ERROR, and a number found in none gives null.
	 */
	public final RecordStatus getRecordStatus(int recordNumber) {
		boolean successRecord = successRecords.containsKey(recordNumber);
		boolean failedRecord = failedRecords.containsKey(recordNumber);
		boolean lostRecord = lostRecords.contains(recordNumber);

		RecordStatus recordStatus;
		if (successRecord) {
			recordStatus = RecordStatus.SUCCESS;
		} else {
			if (failedRecord || lostRecord) {
				recordStatus = RecordStatus.ERROR;
			} else {
				recordStatus = null;
			}
		}
		return recordStatus;
	}

	/**
	 * A lost record with no failedRecords entry yields null in the ERROR branch. The default
	 * branch covers statuses that getRecordStatus never returns.
	 */
	public final SalesForceResponse getRecordResponse(int recordNumber) {
		RecordStatus recordStatus = this.getRecordStatus(recordNumber);
		SalesForceResponse recordResponse;
		if (recordStatus != null) {
			switch (recordStatus) {
			case SUCCESS:
				recordResponse = successRecords.get(recordNumber);
				break;
			case ERROR:
				recordResponse = failedRecords.get(recordNumber);
				break;
			default:
				recordResponse = null;
				break;
			}
		} else {
			recordResponse = null;
		}
		return recordResponse;
	}

}
