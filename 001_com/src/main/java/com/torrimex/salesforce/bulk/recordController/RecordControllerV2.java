/*
 * Splits incoming records into CSV files of at most jobMaximumSize rows, hands each full file to
 * the job controller as a bulk job, and answers per-record status queries. Each newRecord call
 * writes a row and stores the record's identifier in recordIdToNumber, the same map object the job
 * controller received at construction. When a file reaches the row limit, the controller starts
 * the next file. A callback passed to sendNewCsvJob fills recordNumberToJob.
 * getRecordStateAndStatus reads that map together with the controller's job status and skipped
 * records.
 */
package com.torrimex.salesforce.bulk.recordController;

import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration;
import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration.SalesforceParameter;
import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration.WorkingFolder;
import com.torrimex.salesforce.bulk.csvwriter.CsvJobWriter;
import com.torrimex.salesforce.bulk.jobController.JobControllerV2;
import com.torrimex.salesforce.bulk.jobController.JobControllerV2.JobStatus;
import com.torrimex.salesforce.bulk.recordState.JobRecordStateV2;
import com.torrimex.salesforce.bulk.recordState.RecordStateAndStatus;
import com.torrimex.salesforce.bulk.recordState.RecordStatus;
import com.torrimex.salesforce.bulk.utils.SalesForceBulkUtils;

import endolabs.salesforce.bulkv2.type.OperationEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public final class RecordControllerV2 {

	/**
	 * Maps a record identifier (a hash or an Id, see getRecordId) to its input record number. The
	 * job controller holds the same map object, so it sees every entry added here. A repeated
	 * identifier replaces the earlier number.
	 */
	private final Map<String, Integer> recordIdToNumber = new HashMap<>();

	/**
	 * Only the sendNewCsvJob callback fills this map; a record with no entry has no job id yet.
	 */
	private final Map<Integer, String> recordNumberToJob = new HashMap<>();

	private final JobControllerV2 jobController;

	private final int jobMaximumSize;

	private final String folderPath;

	private final String fileNamePattern;

	private final List<String> fieldsNames;

	/**
	 * Insertion-ordered, so iteration follows fieldsNames, which newRecord relies on to pair
	 * values with names by position. It holds only the latest record's values.
	 */
	private final Map<String, String> currentfields = new LinkedHashMap<>();

	private final OperationEnum operation;

	/**
	 * Record numbers in the current file; copied before sending and cleared at each rollover.
	 */
	private Set<Integer> currentJobRecordNumbers = new HashSet<>();

	private int currentJobNumber = 0;

	private int currentLineNumber = 0;

	private String currentJobFileName;

	private OutputStream currentFileOutputStream;

	private CsvJobWriter csvJobWriter;

	private final Logger logger;

	public RecordControllerV2(SfBulkConfiguration sfBulkConfiguration) throws Exception {
		this.jobController = new JobControllerV2(sfBulkConfiguration, recordIdToNumber);
		SalesforceParameter salesforceParameter = sfBulkConfiguration.getSalesforceParameter();
		this.jobMaximumSize = salesforceParameter.getJobMaximumSize();
		this.fieldsNames = salesforceParameter.getFieldsNames();
		WorkingFolder workingFolder = sfBulkConfiguration.getWorkingFolder();
		this.folderPath = workingFolder.getFolderPath();
		this.fileNamePattern = workingFolder.getFileNamePattern();
		this.logger = sfBulkConfiguration.getLogger();

		this.operation = salesforceParameter.getOperation();

		for (String fieldName : salesforceParameter.getFieldsNames()) {
			this.currentfields.put(fieldName, null);
		}

		String message = Messages.getString("RecordControllerV2.0") + jobMaximumSize; //$NON-NLS-1$
		this.logger.info(message);
		renewCsvJobWritter();
	}

	public final Set<String> getJobsIds() {
		Collection<String> jobIdsC = recordNumberToJob.values();
		Set<String> jobIdsS = new HashSet<>();
		jobIdsS.addAll(jobIdsC);
		return jobIdsS;
	}

	public final Map<String, Integer> getRecordIdToNumber() {
		return recordIdToNumber;
	}

	public final List<String> getFieldsNames() {
		return fieldsNames;
	}

	/**
	 * Builds pattern_N_input.csv in folderPath, e.g. pattern acc and job 2 give acc_2_input.csv.
	 * It opens that file, which truncates any existing one, and writes the header row.
	 */
	private final void renewCsvJobWritter() throws Exception {
		this.currentJobFileName = this.fileNamePattern + "_" + currentJobNumber + "_input.csv"; //$NON-NLS-1$ //$NON-NLS-2$
		String currentJobPath = this.folderPath + "/" + this.currentJobFileName; //$NON-NLS-1$
		File currentJobFile = new File(currentJobPath);
		this.currentFileOutputStream = new FileOutputStream(currentJobFile);
		this.csvJobWriter = new CsvJobWriter(this.currentFileOutputStream);
		this.csvJobWriter.addRow(fieldsNames);
	}

	/**
	 * fieldValues must follow fieldsNames order and hold at least one value per field name, or
	 * get(i) throws IndexOutOfBoundsException.
	 */
	public final void newRecord(int recordNumber, List<String> fieldValues) throws Exception {

		currentJobRecordNumbers.add(recordNumber);

		this.csvJobWriter.addRow(fieldValues);
		currentLineNumber++;

		int i = 0;
		for (String fieldName : this.currentfields.keySet()) {
			String fieldValue = fieldValues.get(i);
			this.currentfields.put(fieldName, fieldValue);
			i++;
		}

		String recordId = this.getRecordId();
		this.recordIdToNumber.put(recordId, recordNumber);

		// The check uses == on a counter reset to 0. With jobMaximumSize 3, records 1 to 3 go to
		// file 0, which is closed and sent on the third call, and record 4 starts file 1.
		if (currentLineNumber == this.jobMaximumSize) {
			String message = Messages.getString("RecordControllerV2.1") + this.currentJobFileName; //$NON-NLS-1$
			logger.info(message);
			this.closeCurrentJobOutputStream();
			sendJobAndMemorize();
			this.currentJobRecordNumbers.clear();
			currentLineNumber = 0;
			currentJobNumber++;
			renewCsvJobWritter();
		}
	}

	/**
	 * INSERT and UPSERT use a hash of all current field values. UPDATE and DELETE use the value of
	 * the field named Id, which is null if no such field exists. Any other operation throws.
	 */
	private final String getRecordId() {
		String recordId;
		switch (this.operation) {
		case INSERT:
		case UPSERT:
			recordId = SalesForceBulkUtils.computeHash(this.currentfields);
			break;
		case UPDATE:
		case DELETE:
			recordId = this.currentfields.get("Id"); //$NON-NLS-1$
			break;
		default:
			throw new RuntimeException(Messages.getString("RecordControllerV2.2") + this.operation); //$NON-NLS-1$
		}
		return recordId;
	}

	/**
	 * Does nothing when the current file has no rows. The record numbers are copied into a list,
	 * so the callback keeps its own copy after currentJobRecordNumbers is cleared, and it maps
	 * each number to the job id it receives.
	 */
	private final void sendJobAndMemorize() {
		if (currentLineNumber > 0) {
			ArrayList<Integer> jobRecordNumbers = new ArrayList<>(currentJobRecordNumbers);
			this.jobController.sendNewCsvJob(currentJobNumber, currentJobFileName, jobRecordNumbers, (jobId) -> {
				for (Integer integer : jobRecordNumbers) {
					int currentRecordNumber = integer;
					recordNumberToJob.put(currentRecordNumber, jobId);
				}
			});
		}
	}

	/**
	 * Closes the current file without sending it; rows since the last rollover are sent only by
	 * stopSendRecord, so call that first.
	 */
	public final void close(boolean removeFiles) throws IOException, InterruptedException {
		this.closeCurrentJobOutputStream();
		this.jobController.close(removeFiles);
		this.logger.info(Messages.getString("RecordControllerV2.3")); //$NON-NLS-1$
	}

	/**
	 * A failed close is logged, not thrown, so callers go on to send the file.
	 */
	private final void closeCurrentJobOutputStream() {
		if (this.currentFileOutputStream != null) {
			try {
				this.currentFileOutputStream.close();
			} catch (Exception exception) {
				this.logger.error(exception.getMessage(), exception);
			}
		}
	}

	/**
	 * Sends the partly filled current file as a last job; a file with no rows is not sent.
	 */
	public void stopSendRecord() {
		String message = Messages.getString("RecordControllerV2.4") + this.currentJobFileName; //$NON-NLS-1$
		this.logger.info(message);
		this.closeCurrentJobOutputStream();
		sendJobAndMemorize();
	}

	/**
	 * A record with a job id is PROCESSING until that job is DONE, then takes the status from the
	 * job's record state. Without a job id, it is SKIPPED if the controller lists it as skipped,
	 * otherwise null. The returned job state is non-null only for a DONE job.
	 */
	public RecordStateAndStatus getRecordStateAndStatus(int recordNumber) {
		JobRecordStateV2 jobRecordState = null;
		RecordStatus recordStatus;
		String jobId = this.recordNumberToJob.get(recordNumber);
		if (jobId != null) {
			JobStatus jobStatus = jobController.getJobStatus(jobId);
			if (jobStatus == JobStatus.DONE) {
				jobRecordState = jobController.getJobRecordState(jobId);
				recordStatus = jobRecordState.getRecordStatus(recordNumber);
			} else {
				recordStatus = RecordStatus.PROCESSING;
			}
		} else {
			if (jobController.getSkippedRecords().contains(recordNumber)) {
				recordStatus = RecordStatus.SKIPPED;
			} else {
				recordStatus = null;
			}
		}

		String message = Messages.getString("RecordControllerV2.5") + recordNumber + Messages.getString("RecordControllerV2.6") + recordStatus; //$NON-NLS-1$ //$NON-NLS-2$
		logger.info(message);

		return new RecordStateAndStatus(jobRecordState, recordStatus);
	}

	public JobControllerV2 getJobController() {
		return jobController;
	}
}
