/*
 * Pairs a record's status with its job state, which is null unless the job was DONE.
 */
package com.torrimex.salesforce.bulk.recordState;

public record RecordStateAndStatus(JobRecordStateV2 jobRecordState, RecordStatus status) {

}
