/*
 * States a record can be reported in; callers may also receive null.
 */
package com.torrimex.salesforce.bulk.recordState;

public enum RecordStatus {
    PROCESSING,SUCCESS, SKIPPED, ERROR 
}
