/*
 * Sends CSV files to Salesforce as Bulk API 2.0 ingest jobs, polls them until they finish, and
 * collects per-record outcomes. sendNewCsvJob creates and uploads a job on the caller's thread
 * when a concurrency slot is free, or queues it otherwise, and starts one background poller on its
 * first call. The poller reads each finished job's success, failure and unprocessed results into
 * CSV files in the working folder and maps result lines back to caller record numbers through the
 * shared recordIdToNumber map. It then builds a JobRecordStateV2, marks the job DONE and starts
 * the next queued job, or drains the queue into skippedRecords once the tolerated error count is
 * reached. close stops the poller and can delete the working files.
 */
package com.torrimex.salesforce.bulk.jobController;

import com.zenriza.engine.addons.salesforce.SForceErrorAcceptance;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration;
import com.torrimex.salesforce.bulk.recordState.JobRecordStateV2;
import com.torrimex.salesforce.bulk.utils.SalesForceBulkUtils;

import endolabs.salesforce.bulkv2.Bulk2Client;
import endolabs.salesforce.bulkv2.response.GetJobInfoResponse;
import endolabs.salesforce.bulkv2.response.JobInfo;
import endolabs.salesforce.bulkv2.type.JobStateEnum;
import endolabs.salesforce.bulkv2.type.OperationEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class JobControllerV2 implements Runnable {
	
	private final Bulk2Client client;
	private final OperationEnum operation;
	private final String sfObjectName;
	/**
	 * Only used for UPSERT, where each name is added to the job request; null means none are
	 * added.
	 */
	private final Set<String> externalIdFieldNames;
	private final String folderPath;
	private final String fileNamePattern;
	/**
	 * Key -->  torrimexId
	 * value --> recordNumber
	 */
	private final Map<String, Integer> recordIdToNumber;
	/**
	 * Key -->  jobNumber
	 * value --> recordsNumbers
	 */
	private final Map<Integer, Set<Integer>> jobNumberToRecordNumbers;
	/**
	 * Key -->  jobId
	 * value --> state
	 */
	private final Map<String, JobStatus> jobToState;
	/**
	 * Key -->  jobId
	 * value --> recordState
	 */
	private final Map<String, JobRecordStateV2> jobToRecordState;
	/**
	 * Ids the poller queries on each pass; a skip-list set so entries can be removed while run
	 * iterates over it.
	 */
	private final Set<String> processingJobs;
	/**
	 * Record numbers of queued jobs that were never sent because the error tolerance was reached.
	 */
	private final Set<Integer> skippedRecords;
	/**
	 * Jobs waiting for a concurrency slot; an ArrayDeque is not thread-safe, so every access
	 * synchronizes on the deque itself.
	 */
	private final Deque<RunnableWithExtraInfo> queue;
	private final Thread checkJobsStatus;
	private final Logger logger;
	/**
	 * Milliseconds the poller sleeps before each pass over the processing jobs.
	 */
	private final int pollInterval;
	/**
	 * Key -->  jobId
	 * value --> jobNumber
	 */
	private final Map<String, Integer> jobIdToNumber;

	/**
	 * True both before the poller starts and after close asks it to stop; the poller loop runs
	 * only while it is false.
	 */
	private volatile boolean checkJobsStatusInterrupted;
	/**
	 * Set by the poller on any non-interrupt error, which also ends its loop; callers read it
	 * through getThreadException.
	 */
	private volatile Exception threadException;
	private int maxConcurrentBatch;
	private SForceErrorAcceptance errorAcceptance;
	
	private static final int MAX_RETRY = 4;
	private Integer readTimeout;
	private Integer connectionTimeout;

	public JobControllerV2(SfBulkConfiguration sfBulkConfiguration, Map<String, Integer> recordIdToNumber) throws Exception {
		super();
		this.jobNumberToRecordNumbers = new ConcurrentHashMap<>();
		this.jobToState = new ConcurrentHashMap<>();
		this.jobToRecordState = new ConcurrentHashMap<>();
		this.processingJobs = new ConcurrentSkipListSet<>();
		this.skippedRecords = new ConcurrentSkipListSet<>();
		this.queue = new ArrayDeque<>();
		this.jobIdToNumber = new ConcurrentHashMap<>();
		// Starting as true is what makes the first sendNewCsvJob call start the poller thread.
		this.checkJobsStatusInterrupted = true;
		this.threadException = null;
		SfBulkConfiguration.SalesforceParameter salesforceParameter = sfBulkConfiguration.getSalesforceParameter();
		this.sfObjectName = salesforceParameter.getName();
		this.pollInterval = salesforceParameter.getPollInterval();
		this.externalIdFieldNames = salesforceParameter.getExternalIdFieldNames();
		this.maxConcurrentBatch = salesforceParameter.getBulkMaxConcurrentBatch();
		this.errorAcceptance = salesforceParameter.getErrorAcceptance();
		SfBulkConfiguration.WorkingFolder workingFolder = sfBulkConfiguration.getWorkingFolder();
		this.folderPath = workingFolder.getFolderPath();
		this.fileNamePattern = workingFolder.getFileNamePattern();
		this.checkJobsStatus = new Thread(this);
		this.checkJobsStatus.setName("JobController Check Job Status Thread");
		this.logger = sfBulkConfiguration.getLogger();
		this.recordIdToNumber = recordIdToNumber;
		this.operation = salesforceParameter.getOperation();
		OAuth2Metadata oAuth2Parameter = sfBulkConfiguration.getOAuth2Parameter();
		String endpoint = sfBulkConfiguration.getSalesforceParameter().getEndpoint();
		this.readTimeout = salesforceParameter.getReadTimeout();
		this.connectionTimeout = salesforceParameter.getConnectionTimeout();
		// The client is built here, while the poller thread is only created, not started.
		this.client = SalesForceBulkUtils.getBulk2Client(oAuth2Parameter, endpoint, this.readTimeout, this.connectionTimeout);
		String message = Messages.getString("JobControllerV2.0") + this.sfObjectName + Messages.getString("JobControllerV2.1") + this.operation + Messages.getString("JobControllerV2.2") + this.folderPath; //$NON-NLS-1$
		this.logger.info(message);
		
	}
	
	/**
	 * Key -->  jobId
	 * value --> state
	 */
	public final Map<String, JobStatus> getJobToState() {
		return this.jobToState;
	}
	public final Set<String> getProcessingJobs() {
		return this.processingJobs;
	}

	public final Exception getThreadException() {
		return this.threadException;
	}
	
	/**
	 * The record numbers are copied before the job exists so that results can later be checked
	 * against them, and they are also kept with a queued job so they can be moved to
	 * skippedRecords. With maxConcurrentBatch 3 and three jobs PROCESSING, a fourth call queues
	 * its job, and the poller starts it when one of the three finishes.
	 */
	public final void sendNewCsvJob(int jobNumber, String csvFileName, Collection<Integer> recordsNumbers, Consumer<String> jobIdCallback) {
		Set<Integer> lostRecordsNumbers = new HashSet<>(recordsNumbers);
		this.jobNumberToRecordNumbers.put(jobNumber, lostRecordsNumbers);
		Runnable createJobRunnable = () -> createJob(jobNumber, csvFileName, jobIdCallback);
		// -1 disables the limit; otherwise only jobs still in PROCESSING state count, since
		// finished jobs stay in jobToState as DONE.
		if (maxConcurrentBatch == -1 || getNumberOfJobProcessing() < maxConcurrentBatch) {
			createJobRunnable.run();
		}
		else {
			synchronized(queue) {
				this.queue.add(new RunnableWithExtraInfo(createJobRunnable, recordsNumbers));
			}
		}
		// The poller is started lazily on the first job sent, not in the constructor.
		if (this.checkJobsStatusInterrupted) {
			this.checkJobsStatusInterrupted = false;
			this.checkJobsStatus.start();
		}
	}
	private long getNumberOfJobProcessing() {
		return this.jobToState
				.values()
				.stream()
				.filter(jobStatus -> jobStatus == JobStatus.PROCESSING)
				.count();
	}
	/**
	 * Runs synchronously on whichever thread calls it, either the sender or the poller when it
	 * dequeues a job; any client error propagates to that thread.
	 */
	private void createJob(int jobNumber, String csvFileName, Consumer<String> jobIdCallback) {
		JobInfo jobInfo;
		if (this.operation == OperationEnum.UPSERT) {
			jobInfo = this.client.createJob(this.sfObjectName, this.operation, request -> {
				if (this.externalIdFieldNames != null) {
					for (String externalIdFieldName : this.externalIdFieldNames) {
						request = request.withExternalIdFieldName(externalIdFieldName);
					}
				}
			});
		}
		else {
			jobInfo = this.client.createJob(this.sfObjectName, this.operation);
		}
		String jobId = jobInfo.getId();
		String fullFilePath = this.folderPath + "/" + csvFileName; //$NON-NLS-1$
		File csvFile = new File(fullFilePath);
		this.client.uploadJobData(jobId, csvFile);
		GetJobInfoResponse jobInfoResponse = this.client.getJobInfo(jobId);
		JobStateEnum jobState = jobInfoResponse.getState();
		// Closing an open job marks its upload complete so Salesforce starts processing it; a job
		// already past OPEN is left alone.
		if (jobState == JobStateEnum.OPEN) {
			this.client.closeJob(jobId);
		}
		// The job number is mapped before the job becomes PROCESSING, because the poller needs it
		// to name result files and find the job's records.
		this.jobIdToNumber.put(jobId, jobNumber);
		this.jobToState.put(jobId, JobStatus.PROCESSING);
		this.processingJobs.add(jobId);
		String message = Messages.getString("JobControllerV2.3") + csvFileName + Messages.getString("JobControllerV2.4") + jobId + Messages.getString("JobControllerV2.5") + jobNumber; //$NON-NLS-1$
		this.logger.info(message);
		// The callback receives the id only after the job is registered, so lookups by that id
		// already work.
		jobIdCallback.accept(jobId);
	}
	@Override
	public final void run() {
		// Failed records are summed over every job this poller handles, so the tolerance applies
		// to the whole run, not to a single job.
		AtomicInteger errors = new AtomicInteger(0);
		while (this.threadException == null && ! this.checkJobsStatusInterrupted) {
			try {
				TimeUnit.MILLISECONDS.sleep(this.pollInterval);
				// Jobs added or removed during the pass may or may not be seen, as the set's
				// iterator is weakly consistent.
				for (String jobId : this.processingJobs ) {
					GetJobInfoResponse jobInfo = this.client.getJobInfo(jobId);
					if (jobInfo.isFinished()) {
						processFinishedJob(errors, jobId);
					}
				}
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				this.logger.error(exception.getMessage(), exception);
			} catch (Exception exception) {
				this.logger.error(exception.getMessage(), exception);
				this.threadException = exception;
			} finally {
				String message = Messages.getString("JobControllerV2.6") + this.jobToState; //$NON-NLS-1$
				this.logger.info(message);
			}
		}
	}
	/**
	 * The record state is stored before the job is marked DONE, so a caller that sees DONE can
	 * already read it.
	 */
	private void processFinishedJob(AtomicInteger errors, String jobId) throws Exception {
		JobRecordStateV2 jobRecordState = createJobRecordState(jobId);
		errors.addAndGet(jobRecordState.getFailedRecords().size());
		this.jobToRecordState.put(jobId, jobRecordState);
		// Once tolerated errors are reached, no queued job is started and all their records become
		// skipped; jobs already sent still finish and are processed.
		if (this.errorAcceptance.toleratedErrorReached(errors.get())) {
			synchronized(queue) {
				while( ! this.queue.isEmpty()) {
					RunnableWithExtraInfo runnableWithExtraInfo = this.queue.pop();
					this.skippedRecords.addAll(runnableWithExtraInfo.recordsNumbers);
				}
			}
		}
		else {
			// One finished job frees one slot, so exactly one queued job is started, keeping the
			// concurrency at its limit.
			addJobFromQueueIfExists();
		}
		this.jobToState.put(jobId, JobStatus.DONE);
		this.processingJobs.remove(jobId);
	}
	private void addJobFromQueueIfExists() {
		synchronized(queue) {
			if ( ! this.queue.isEmpty() ) {
				addJobFromQueue();
			}
		}
	}
	/**
	 * The caller must hold the queue lock and ensure the queue is not empty, or getFirst throws;
	 * the head is popped in finally so a job whose creation throws is not retried from the queue.
	 */
	protected void addJobFromQueue() {
		try {
			this.queue
				.getFirst()
				.runnable()
				.run();
			
		} finally {
			this.queue.pop();
		}
	}
	public final void close(boolean removeFiles) throws IOException, InterruptedException {
		// The poller checks this flag once per pass, so join can wait up to a poll interval plus
		// the pass in progress. It is stopped before the files are removed, so it writes no more.
		this.checkJobsStatusInterrupted = true;
		try {
			this.checkJobsStatus.join();
		} catch (InterruptedException exception) {
			if (exception instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			this.logger.error(exception.getMessage(), exception);
			throw exception;
		}
		if (removeFiles) {
			File folder = new File(this.folderPath);
			// Result files are named with fileNamePattern as prefix, so this also deletes the
			// success, fail and unprocessed CSVs written by the poller.
			for (File file : folder.listFiles()) {
				String fileName = file.getName();
				boolean isUsedFile = fileName.startsWith(this.fileNamePattern);
				if (isUsedFile) {
					Files.deleteIfExists(file.toPath());
				}
			}
		}// else file will not be removed.
		this.logger.info(Messages.getString("JobControllerV2.7")); //$NON-NLS-1$
	}

	public JobStatus getJobStatus(String jobId) {
		return this.jobToState.get(jobId);
	}

	public final JobRecordStateV2 getJobRecordState(String jobId) {
		return this.jobToRecordState.get(jobId);
	}

	public Set<Integer> getSkippedRecords() {
		return this.skippedRecords;
	}

	/**
	 * Success results are read before failures, and the lost records are those sent in this job
	 * but found in neither; the unprocessed results are only copied to a file.
	 */
	private final JobRecordStateV2 createJobRecordState(String jobId) throws Exception {
		Map<Integer, SalesForceResponse> successResponses = readResponses(jobId, true);
		Set<Integer> successResponsesNumbers = successResponses.keySet();
		Map<Integer, SalesForceResponse> failResponses = readResponses(jobId, false);
		Set<Integer> failResponsesNumbers = failResponses.keySet();
		Set<Integer> lostRecords = getLostRecords(jobId, successResponsesNumbers, failResponsesNumbers);
		JobRecordStateV2 jobRecordState = new JobRecordStateV2(successResponses, failResponses, lostRecords);

		readUnprocessedResponses(jobId);
		
		int jobNumber = this.jobIdToNumber.get(jobId);
		String message = Messages.getString("JobControllerV2.8") + jobId + Messages.getString("JobControllerV2.9") + jobNumber; //$NON-NLS-1$
		this.logger.info(message);
		return jobRecordState;
	}
	private final Map<Integer, SalesForceResponse> readResponses(String jobId, boolean success)
			throws Exception {
		int jobNumber = this.jobIdToNumber.get(jobId);
		String context = success ? "success" : "fail";
		// For fileNamePattern "out" and job number 7, the successes go to out_7_success.csv in the
		// working folder.
		String outputFilePath = this.folderPath + "/" + this.fileNamePattern + "_" + jobNumber + "_" + context + ".csv";

		Map<Integer, SalesForceResponse> responses = new HashMap<>();
		int retryNumber = 0;
		boolean readDone = false;
		while ( ! readDone && retryNumber < MAX_RETRY) {
			// A retry starts from an empty map and rewrites the file, so a partly read attempt
			// leaves no stale entries.
			responses.clear();
			boolean header = true;
			try(Reader reader = success ? this.client.getJobSuccessfulRecordResults(jobId) : this.client.getJobFailedRecordResults(jobId);
					BufferedReader bufferedReader = new BufferedReader(reader);
					Stream<String> linesStream = bufferedReader.lines();
					FileWriter fileWriter = new FileWriter(outputFilePath);
					BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);){
				Iterator<String> linesIterator = linesStream.iterator();
				LinkedHashMap<String, String> fields = null;
				StringBuilder concatenatedLine = new StringBuilder();
				while(linesIterator.hasNext()) {
					String linePart = linesIterator.next();
					// Every line, including the header and lines whose record is not found, is
					// copied to the output file unchanged.
					bufferedWriter.write(linePart + "\n");
					if ( header ) {
						fields = SalesForceBulkUtils.parseResponseHeader(linePart);
						header = false;
					}
					else {
						concatenatedLine.append(linePart);
						// A quoted value can contain line breaks, which splits one record over
						// several lines; parts are joined with the newline put back until a part
						// ends with a quote.
						if (linePart.endsWith("\"")) {
							SalesForceResponse response = parseLine(concatenatedLine.toString(), fields);
							String recordId = response.getTorrimexId();
							Integer recordNumber = this.recordIdToNumber.get(recordId);
							// Lines whose computed id has no record number are left out of the
							// map, so those records end up counted as lost.
							if (recordNumber != null) {
								responses.put(recordNumber, response);
							}
							concatenatedLine.delete(0, concatenatedLine.length());
						}
						else {
							concatenatedLine.append("\n");
						}
					}
				}
				readDone = true;
			}
			catch(Exception exception) {
				// if an error occurs, its type do not need to be retained but it has to be recorded for instance logged
				this.logger.error(exception.getMessage(), exception);
				// Returns the next attempt number after a backoff wait, or throws the error once
				// the last attempt fails.
				retryNumber = waitForRetry(retryNumber, exception);
			}
		}
		String message = "job " + context + Messages.getString("JobControllerV2.10") + jobId + Messages.getString("JobControllerV2.11") + jobNumber + Messages.getString("JobControllerV2.12") + outputFilePath;
		this.logger.info(message);
		return responses;
	}
	private final void readUnprocessedResponses(String jobId) throws Exception {
		int jobNumber = this.jobIdToNumber.get(jobId);

		String outputFilePath = this.folderPath + "/" + this.fileNamePattern + "_" + jobNumber + "_unprocessed.csv";
		int retryNumber = 0;
		boolean readDone = false;
		while ( ! readDone && retryNumber < MAX_RETRY) {
			try(Reader reader = this.client.getJobUnprocessedRecordResults(jobId);
					BufferedReader bufferedReader = new BufferedReader(reader);
					FileWriter fileWriter = new FileWriter(outputFilePath);
					BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
					Stream<String> linesStream = bufferedReader.lines();){

				Iterator<String> linesIterator = linesStream.iterator();
				while(linesIterator.hasNext()) {
					String linePart = linesIterator.next();
					bufferedWriter.write(linePart + "\n");
				}
				readDone = true;
			}
			catch(Exception exception) {
				// if an error occurs, its type do not need to be retained but it has to be recorded for instance logged
				this.logger.error(exception.getMessage(), exception);
				retryNumber = waitForRetry(retryNumber, exception);
			}
		}
		String message = Messages.getString("JobControllerV2.13") + jobId + Messages.getString("JobControllerV2.14") + jobNumber + Messages.getString("JobControllerV2.15") + outputFilePath; //$NON-NLS-1$
		this.logger.info(message);
	}
	/**
	 * Waits 2^retryNumber seconds on this object's monitor: 1, 2, 4 and then 8 seconds, so with
	 * MAX_RETRY 4 the caller makes at most four attempts and the error is rethrown after the
	 * fourth wait.
	 */
	private int waitForRetry(int retryNumber, Exception exception) throws Exception {
		this.logger.warn("unexpected", exception);
		try {
			synchronized (this) {
				long waitTimeSec = (long) Math.pow( 2, retryNumber );
				this.wait(waitTimeSec * 1000);
			}
		} catch (Exception waitException) {
			if (waitException instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			this.logger.error(waitException.getMessage(), waitException);
			throw waitException;
		}
		// The last attempt failed: the error goes to the caller.
		if (retryNumber == MAX_RETRY - 1) {
			throw exception;
		}
		retryNumber++;
		return retryNumber;
	}
	/**
	 * Example: a job sent with records {1,2,3}, where 1 succeeded and 2 failed, returns {3}.
	 */
	private final Set<Integer> getLostRecords(String jobId, Set<Integer> successResponses, Set<Integer> failResponses) {
		Set<Integer> foundRecordNumbers = new HashSet<>(successResponses);
		foundRecordNumbers.addAll(failResponses);
		
		int jobNumber = this.jobIdToNumber.get(jobId);
		Set<Integer> recordNumbers = this.jobNumberToRecordNumbers.get(jobNumber);
		Set<Integer> lostRecordNumbers = new HashSet<>(recordNumbers);
		for (int recordNumber : recordNumbers) {
			if (foundRecordNumbers.contains(recordNumber)) {
				lostRecordNumbers.remove(recordNumber);
			}
		}
		return lostRecordNumbers;
	}

	private final SalesForceResponse parseLine(String line, LinkedHashMap<String, String> fields) {
		RawResponseLine rawResponseLine = SalesForceBulkUtils.parseResponseLine(line, fields);
		String torrimexId = getRecordId(rawResponseLine);
		String salesForceId = rawResponseLine.getSalesForceId();
		String message = rawResponseLine.getMessage();
		return new SalesForceResponse(torrimexId, salesForceId, message);
	}
	/**
	 * The id computed here must be built the same way as the keys of recordIdToNumber for result
	 * lines to match their records.
	 */
	private final String getRecordId(RawResponseLine rawResponseLine) {
		String recordId;
		switch (this.operation) {
		case INSERT:
		case UPSERT:
			// insert and Upsert do not have an id because it is the object creation or its modification
			// so recordId is the TorrimexId
			Map<String, String> businessFields = rawResponseLine.getBusinessFields();
			recordId = SalesForceBulkUtils.computeHash(businessFields);
			break;
		case DELETE:
		case UPDATE:
			// update and delete need the id (to find the object). So we use it to fill in the hashmap.
			recordId = rawResponseLine.getSalesForceId();
			break;
		// Any other operation throws, which the poller records as threadException and which stops
		// polling.
		default:
			throw new RuntimeException(Messages.getString("JobControllerV2.16") + this.operation); //$NON-NLS-1$
		}
		return recordId;
	}
	
	public static class SalesForceResponse {
		private final String torrimexId;
		private final String salesForceId;
		private final String message;

		public SalesForceResponse(String torrimexId, String salesForceId, String message) {
			super();
			this.torrimexId = torrimexId;
			this.salesForceId = salesForceId;
			this.message = message;
		}

		public String getTorrimexId() {
			return this.torrimexId;
		}

		public String getSalesForceId() {
			return this.salesForceId;
		}

		public String getMessage() {
			return this.message;
		}

		@Override
		public String toString() {
			return "SalesForceResponse [torrimexId=" + this.torrimexId + ", salesForceId=" + this.salesForceId + ", message=" + this.message + "]";
		}
	}

	/**
	 * Keeps a queued job's record numbers so they can be moved to skippedRecords if the job is
	 * dropped.
	 */
	private record RunnableWithExtraInfo(Runnable runnable, Collection<Integer> recordsNumbers) {
		
	}
	
	public static enum JobStatus {
		PROCESSING,
		DONE,

	}
	
}
