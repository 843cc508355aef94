package com.torrimex.salesforce.connector;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.CSVReader;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;
import com.sforce.async.QueryResultList;
import com.sforce.soap.partner.Connector;
import com.sforce.ws.ConnectorConfig;
import com.torrimex.salesforce.connector.util.BatchIterator;
import com.torrimex.salesforce.connector.util.ResultIterator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SalesForceBulkConnection extends SalesForceConnection {
	private final Logger logger = LogManager.getLogger(this.getClass());

	private static String API_VERSION=null;
	public static String getApiVersion() 
	  throws Exception{
		if (API_VERSION==null) {
			// the API version is the last path segment of the partner connector endpoint
			Field field = Connector.class.getField("END_POINT");
			String endpt = (String) field.get(null);
			API_VERSION=endpt.substring(endpt.lastIndexOf("/") + 1);
		}
		return API_VERSION;
	}

	private static final int MAX_BYTES_PER_BATCH = 10000000; // 10 million bytes
	private static final int MAX_ROWS_PER_BATCH = 10000; // 10 thousand rows

	private class ___Result {
		String batchId;
		String jobId;
		String resultId;
	}

	public static class BulkQueryReader implements IResultSet, IResultSetMetadata  {

		private BufferedReader currentBufferedReader;
		private CSVReader currentReader;
		Iterator<ResultIterator.Result> resultIterator;
		private String jobId;
		private String batchId;
		private List<String> splitLine;
		private Map<String, Integer> fieldsName;
		BulkConnection bulkConnection;
		private List<File> temporaryFiles = new ArrayList<>();
		private boolean removeSpecialChar;

		public BulkQueryReader(BulkConnection bulkConnection_,JobInfo job, BatchInfo batch, long pollint) throws Exception {
			this(bulkConnection_,job,batch,pollint,false);
		}

		public BulkQueryReader(BulkConnection bulkConnection_,JobInfo job, BatchInfo batch, long pollint,boolean removeSpecialChar) throws Exception {
			this.jobId = job.getId(); 
			this.batchId = batch.getId();
			this.bulkConnection=bulkConnection_;
			this.removeSpecialChar = removeSpecialChar;
			resultIterator = new ResultIterator(new BatchIterator(bulkConnection_, jobId, batchId, pollint)) {
				@Override
				public QueryResultList createQueryResultList(BatchInfo bi) throws Exception {
					return bulkConnection_.getQueryResultList(bi.getJobId(), bi.getId());
				}
			};
		}

		@Override
		public void close() throws Exception {
			resultIterator=null;
			try {
				if(currentBufferedReader != null) {
					currentBufferedReader.close();
				}
			} finally {
				for (File f : temporaryFiles) {
					try {
						Files.delete(f.toPath());
					} catch (Exception e) {
						// nop
					}
				}
			}
			bulkConnection.closeJob(jobId);
		}

		private BufferedReader getQueryResultStream(ResultIterator.Result result) throws Exception {
			BufferedReader reader = null;
			if(!useTempFileForResponse) {
				reader = new BufferedReader(new InputStreamReader(bulkConnection.getQueryResultStream(result.jobId, result.batchId, result.resultId), "UTF-8")); 
			} else {
				File tmpFile = File.createTempFile(SalesForceBulkConnection.class.getName()+'.' +result.jobId, result.batchId);
				tmpFile.deleteOnExit();
				try (InputStream in = bulkConnection.getQueryResultStream(result.jobId, result.batchId,
						result.resultId)) {
					Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				temporaryFiles.add(tmpFile);
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
			}
			return reader;
		}

		@Override
		public boolean next() throws Exception {
			splitLine = null;
			if (resultIterator == null) {
				throw new Exception(Messages.getString("SalesForceBulkConnection.0")); //$NON-NLS-1$
			}
			if (currentReader != null) {
				splitLine = currentReader.nextRecord();
				if (splitLine == null) {
					if (!resultIterator.hasNext()) {
						return false;
					}
					ResultIterator.Result res = resultIterator.next();
					currentBufferedReader.close();
					currentBufferedReader = getQueryResultStream(res);
					currentReader = new CSVReader(currentBufferedReader);
					currentReader.setMaxRowsInFile(Integer.MAX_VALUE);
					currentReader.setMaxCharsInFile(Integer.MAX_VALUE);

					// skip the header row of the next result
					splitLine = currentReader.nextRecord();
					splitLine = currentReader.nextRecord();
				}
				if (splitLine != null) 
					return  true;
				return false;
			} else {
				if (!resultIterator.hasNext()) return false;
				ResultIterator.Result res = resultIterator.next();
				if(currentBufferedReader != null) {
					currentBufferedReader.close();
				}
				InputStream is = bulkConnection.getQueryResultStream(res.jobId, res.batchId, res.resultId);	
				currentBufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
				currentReader = new CSVReader(currentBufferedReader);
				currentReader.setMaxRowsInFile(Integer.MAX_VALUE);
				currentReader.setMaxCharsInFile(Integer.MAX_VALUE);
				splitLine = currentReader.nextRecord();
				parseFields(splitLine);
				splitLine = currentReader.nextRecord();
				if (splitLine != null) 
					return  true;
				return false;
			}
		}

		private void parseFields(List<String> headers) {
			fieldsName = new HashMap<String, Integer>();
			for (int i = 0; i < headers.size(); i++) {
				fieldsName.put(headers.get(i), i);
			}
		}

		@Override
		public String[] getFieldNames() throws Exception {
			if (fieldsName==null) {
				throw new Exception(Messages.getString("SalesForceBulkConnection.1")); //$NON-NLS-1$
			}
			String[] names = new String[fieldsName.size()];
			// Each name at its column index.
			for (Map.Entry<String, Integer> e : fieldsName.entrySet()) {
				names[e.getValue()] = e.getKey();
			}
			return names;
		}


		public List<String> splitCurrentRow() throws Exception {
			if (splitLine == null) {
				throw new Exception(Messages.getString("SalesForceBulkConnection.2")); //$NON-NLS-1$
			}
			return splitLine;
		}

		@Override
		public String getString(String fieldName) throws Exception {
			Integer index = fieldsName.get(fieldName);
			if (index == null) {
				throw new Exception(Messages.getString("SalesForceBulkConnection.3") + fieldName + Messages.getString("SalesForceBulkConnection.4")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			List<String> split = splitCurrentRow();
			String str = split.get(index);
			return removeSpecialChar ? cleanInvalidXmlChars(str, "") : str;
		}
		
		

		 /**
	     * Cleanup a String of any chars that are invalid in XML
	     * (control chars except for TAB/LF/CR, surrogates without pair, U+FFFE and U+FFFF)
	     * @param text the String to clean from xml invalid chars
	     * @param replacement the String to use as replacement for invalid chars
	     * @return the cleaned string, or null if text is null
	     */
		public static String cleanInvalidXmlChars(final String text, final String replacement) {

	        final String cleanRegexp = "[^" + "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff" + "]";

	        if (text != null) {
	            return text.replaceAll(cleanRegexp, replacement);
	        }

	        return text;
	    }
	}

	public static class JobResult {
		private List<String> failedIds;
		private int succeededIds;

		private JobResult(List<String> failedIds, int succeededIds) {
			this.failedIds = failedIds;
			this.succeededIds = succeededIds;
		}

		public List<String> getFailedIds() {
			return failedIds;
		}

		public int getSucceededIds() {
			return succeededIds;
		}
	}

	public class BatchedJob {

		private JobInfo info;

		private List<BatchInfo> batches = new ArrayList<BatchInfo>();

		private String headerRow;

		private ByteArrayOutputStream bos;

		private int currentRowNumber=0;

		private boolean close = false;

		private List<String> availableBatchesId = new ArrayList<String>();

		public BatchedJob(JobInfo jobInfo, String headerRow) throws Exception {
			this.info = jobInfo;
			this.headerRow = headerRow;
			bos = new ByteArrayOutputStream();
			addDataRow(headerRow);
		}

		public void addDataRow(String rowString) throws Exception {
			byte[] data = (rowString + "\n").getBytes("UTF-8");
			if (currentRowNumber +1 >= SalesForceBulkConnection.this.maxRowPerBatch ||
					bos.size() + data.length >= SalesForceBulkConnection.MAX_BYTES_PER_BATCH) {
				flush();
			}
			bos.write(data,0,data.length);
			++currentRowNumber;
		}

		public void flush() throws Exception {
			batches.add(createBatch(new ByteArrayInputStream(bos.toByteArray()), info));
			currentRowNumber=0;
			bos.reset();
			addDataRow(headerRow);
		}

		public void close() throws Exception {
			closeJob(info.getId());
			close=true;
		}

		public boolean join() throws Exception {
			if (availableBatchesId.size() == batches.size()) {
				return true;
			}
			this.availableBatchesId = awaitCompletion(info, batches);
			if (availableBatchesId.size()==batches.size()) {
				return true;
			}
			return false;
		}

		public void dispose() {
			if (!close) {
				try {
					close();
				} catch (Exception e) {
					logger.warn("unexpected",e); //$NON-NLS-1$
				}
			}
			batches.clear();
			bos = null;
			SalesForceBulkConnection.this.currentJobs.remove(this);
		}

		public JobResult getResult() throws Exception{
			if (!join()) {
				throw new Exception(Messages.getString("SalesForceBulkConnection.5"));//$NON-NLS-1$
			}
			batches.clear();
			for (BatchInfo batch : SalesForceBulkConnection.this.bulkConnection.getBatchInfoList(info.getId()).getBatchInfo()) {
				batches.add(batch);
			}
			return checkResults(info, batches);
		}

	};

	private List<BatchedJob> currentJobs =  Collections.synchronizedList(new ArrayList<BatchedJob>());

	private long sleepingTime = 10*1000;//  10 seconds

	private ConnectorConfig bulkConfig;

	private BulkConnection bulkConnection;

	private ContentType contentType = ContentType.CSV;

	private int maxRowPerBatch = MAX_ROWS_PER_BATCH;

	private int timeOut = 30*60*1000;

	boolean removeSpecialChar = false;
	private int chunkSize;
	private Boolean disableLogout; 
	private static boolean useTempFileForResponse = false;

	public SalesForceBulkConnection(String login, String password,
			String securityToken, String authenticationEndPoint) throws Exception {
		this(login,password,securityToken,authenticationEndPoint,false,false);
	}

	public SalesForceBulkConnection(String login, String password,
			String securityToken, String authenticationEndPoint,boolean removeSpecialChar,boolean useTempFileForResponse) throws Exception {
		super(login, password, securityToken, authenticationEndPoint);
		this.chunkableObjects.add("Account");
		this.chunkableObjects.add("Campaign");
		this.chunkableObjects.add("CampaignMember");
		this.chunkableObjects.add("Case");
		this.chunkableObjects.add("CaseHistory");
		this.chunkableObjects.add("Contact");
		this.chunkableObjects.add("Event");
		this.chunkableObjects.add("EventRelation");
		this.chunkableObjects.add("Lead");
		this.chunkableObjects.add("LoginHistory");
		this.chunkableObjects.add("Opportunity");
		this.chunkableObjects.add("Task");
		this.chunkableObjects.add("User");
		this.removeSpecialChar = removeSpecialChar;
		this.useTempFileForResponse = useTempFileForResponse;
	}

	public SalesForceBulkConnection(String login, String password,
			String securityToken, String authenticationEndPoint, int maxRowPerBatch, int timeOut, int tickTime) throws Exception {
		super(login, password, securityToken, authenticationEndPoint);
		this.chunkableObjects.add("Account");
		this.chunkableObjects.add("Campaign");
		this.chunkableObjects.add("CampaignMember");
		this.chunkableObjects.add("Case");
		this.chunkableObjects.add("CaseHistory");
		this.chunkableObjects.add("Contact");
		this.chunkableObjects.add("Event");
		this.chunkableObjects.add("EventRelation");
		this.chunkableObjects.add("Lead");
		this.chunkableObjects.add("LoginHistory");
		this.chunkableObjects.add("Opportunity");
		this.chunkableObjects.add("Task");
		this.chunkableObjects.add("User");
		if (maxRowPerBatch>0 && maxRowPerBatch<MAX_ROWS_PER_BATCH) {
			this.maxRowPerBatch = maxRowPerBatch;
		}
		if (timeOut>0) {
			this.timeOut = timeOut;
		}
		if (tickTime>0) {
			this.sleepingTime=tickTime;
		}
	}

	@Override
	public void login() throws Exception {
		super.login();
		bulkConfig = new ConnectorConfig();
		bulkConfig.setSessionId(getPartnerConfig().getSessionId());

		// The endpoint for the Bulk API service is the same as for the normal
		// SOAP uri until the /Soap/ part. From here it's '/async/versionNumber'
		String soapEndpoint = getPartnerConfig().getServiceEndpoint();
		String restEndpoint = soapEndpoint.substring(0, soapEndpoint.indexOf("Soap/")) + "async/" + getApiVersion();
		bulkConfig.setRestEndpoint(restEndpoint);
		if (getPartnerConfig().getProxy() != null) {
			bulkConfig.setProxy(getPartnerConfig().getProxy());
		}
		if (getPartnerConfig().getProxyUsername() != null) {
			bulkConfig.setProxyUsername(getPartnerConfig().getProxyUsername());
		}
		if (getPartnerConfig().getProxyPassword() != null) {
			bulkConfig.setProxyPassword(getPartnerConfig().getProxyPassword());
		}
		if (getPartnerConfig().getConnectionTimeout() != 0) {
			bulkConfig.setConnectionTimeout(getPartnerConfig().getConnectionTimeout());
		}
		if (getPartnerConfig().getReadTimeout() != 0) {
			bulkConfig.setReadTimeout(getPartnerConfig().getReadTimeout());
		}
		bulkConfig.setCompression(true);
		bulkConfig.setTraceMessage(false);
		bulkConnection = new BulkConnection(bulkConfig);
	}

	static Set<String> chunkableObjects = new HashSet<String>();

	private boolean enableChunk(String sobjectType){
		if(sobjectType.endsWith("__c") || chunkableObjects.contains(sobjectType)){
			return true;
		}else{
			return false;
		}
	}
	private JobInfo queryJob(String sobjectType, ConcurrencyMode mode) throws AsyncApiException {
		JobInfo job = new JobInfo();
		job.setObject(sobjectType);
		job.setOperation(OperationEnum.query);
		job.setContentType(contentType);
		job.setConcurrencyMode(mode);
		if(chunkSize > 0 && enableChunk(sobjectType)){
			this.bulkConnection.addHeader("Sforce-Enable-PKChunking", "chunkSize="+this.chunkSize);
		}
		else{
			this.bulkConnection.addHeader("Sforce-Enable-PKChunking", "FALSE");
		}
		job = bulkConnection.createJob(job);
		return job;
	}

	private void closeJob(String jobId) throws AsyncApiException {
		JobInfo job = new JobInfo();
		job.setId(jobId);
		job.setState(JobStateEnum.Closed);
		bulkConnection.updateJob(job);	
	}

	/**
	 * @param query the query language expression to evalute.
	 * @return a result set reading the query results.
	 * @throws Exception
	 */
	public IResultSet executeQuery(String objectType,String query,ConcurrencyMode mode) throws Exception {
		JobInfo job = queryJob(objectType,mode);
		boolean errorOccured = false;
		try {
			job = bulkConnection.getJobStatus(job.getId());
			BatchInfo batchInfo = bulkConnection.createBatchFromStream(job, new ByteArrayInputStream(query.getBytes("UTF-8")));
			List<BatchInfo> batchInfos = new ArrayList<BatchInfo>();
			batchInfos.add(batchInfo);
			return new BulkQueryReader(bulkConnection, job, batchInfo, sleepingTime,removeSpecialChar);
		} catch (Throwable ex) {
			errorOccured = true;
			throw new Exception(Messages.getString("SalesForceBulkConnection.6") + query, ex);
		} finally { 
			if (errorOccured) {
				bulkConnection.abortJob(job.getId());
			}
		}
	}

	public BatchedJob createBatchJob(OperationEnum operation,String objectType,String headerRow) throws Exception {
		JobInfo job = new JobInfo();
		job.setObject(objectType);
		job.setOperation(operation);
		job.setContentType(contentType);
		job = bulkConnection.createJob(job);
		BatchedJob res = new BatchedJob(job, headerRow);
		currentJobs.add(res);
		return res;
	}

	private static ByteArrayOutputStream dumpStream(InputStream is) throws Exception{
		byte[] buffer = new byte[2048];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int n=-1;
		do {
			if (n!=-1) {
				bos.write(buffer, 0, n);
			}
		} while ((n=is.read(buffer, 0, 2048))!=-1);
		is.close();
		buffer =null;
		return bos;
	}

	private List<String> awaitCompletion(JobInfo job, List<BatchInfo> batchInfoList)
			throws Exception {
		long sleepTime = 0L;
		Set<String> incomplete = new HashSet<String>();
		List<String> complete = new ArrayList<String>();
		for (BatchInfo bi : batchInfoList) {
			incomplete.add(bi.getId());
			complete.add(bi.getId());
		}
		long startTime = new Date().getTime();
		while (!incomplete.isEmpty()) {
			if (Thread.interrupted())
				throw new InterruptedException();
			long curr = new Date().getTime();
			if (timeOut!=-1 && curr >= startTime + timeOut) {
				throw new Exception(Messages.getString("SalesForceBulkConnection.7")+timeOut + ')'); //$NON-NLS-1$
			}
			curr -= startTime;
			Thread.sleep(sleepTime);

			sleepTime = sleepingTime;
			for (BatchInfo b : bulkConnection.getBatchInfoList(job.getId()).getBatchInfo()) {
				if (b.getState() == BatchStateEnum.Completed 
						|| b.getState() == BatchStateEnum.Failed
						|| b.getState() == BatchStateEnum.NotProcessed) {
					incomplete.remove(b.getId());
				}
			}
		}
		complete.removeAll(incomplete);
		return complete;
	}

	private BatchInfo createBatch(InputStream is, JobInfo jobInfo) throws IOException, AsyncApiException {
		return bulkConnection.createBatchFromStream(jobInfo, is);
	}

	private JobResult checkResults(JobInfo job,List<BatchInfo> batchInfoList) throws AsyncApiException, IOException {
		List<String> failureId = new ArrayList<String>();
		int count = 0;
		for (BatchInfo b : batchInfoList ) {
			try (InputStream in = bulkConnection.getBatchResultStream(job.getId(), b.getId())) {
				CSVReader rdr = new CSVReader(in);
				List<String> resultHeader = rdr.nextRecord();
				int resultCols = resultHeader.size();

				List<String> row = null;
				while ((row = rdr.nextRecord()) != null) {
					Map<String, String> resultInfo = new HashMap<String, String>();
					for (int i = 0; i < resultCols; i++) {
						resultInfo.put(resultHeader.get(i), row.get(i));
					}
					boolean success = Boolean.valueOf(resultInfo.get("Success"));
					if (success) {
						count++;
					} else {
						failureId.add(resultInfo.get("Id"));
					}
				}
			}
		}
		return new JobResult(failureId, count);
	}

	public BulkConnection getBulkConnection() {
		return bulkConnection;
	}

	class __ResultIterator implements Iterator<String> {
		Iterator<BatchInfo> batchIterator;
		Iterator<String>    resultIterator;

		@Override
		public boolean hasNext() {
			if (resultIterator == null) {
				if (batchIterator==null) return false;
				return batchIterator.hasNext();
			} else {
				return resultIterator.hasNext();
			}
		}

		@Override
		public String next() {
			if (hasNext()) {
				if ((resultIterator!=null) && (resultIterator.hasNext())) {
					return resultIterator.next();
				} else {
					this.resultIterator=null;
					if (batchIterator.hasNext()) {
						BatchInfo bi = batchIterator.next();
						QueryResultList qr;
						try {
							qr = bulkConnection.getQueryResultList(bi.getJobId(), bi.getId());
							resultIterator = Arrays.asList(qr.getResult()).iterator(); 
							if (!resultIterator.hasNext())
								resultIterator = null;
						} catch (AsyncApiException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
			return null;
		}

		@Override
		public void remove() {
		}
	}

	public void setReadBulkWaitTimeOut(Integer sForceReadBulkWaitTimeout) {
		this.timeOut=sForceReadBulkWaitTimeout;
	}

	public void setReadBulkPollInt(Long pollint) {
		this.sleepingTime = pollint;
	}

	public void setChunkSize(int size){
		this.chunkSize = size;
	}

}
