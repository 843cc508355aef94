package com.torrimex.salesforce.connector.object;

import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchRequest;
import com.sforce.async.CsvBatchRequest;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;
import com.sforce.async.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.transport.Transport;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;
import com.torrimex.salesforce.connector.util.SFBatch;
import com.torrimex.salesforce.connector.util.XmlToSForce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;

/**
 * The Class BulkJob.
 */
public class BulkJob {


    /** The batch infos map. */
    Map<String, BatchInfo>batchInfosMap = new HashMap<String, BatchInfo>();
    
    /** The batch ended map. */
    Map<String, BatchInfo>batchEndedMap = Collections.synchronizedMap(new HashMap<String, BatchInfo>());
    
    /** The job. */
    JobInfo job;
    
    /** The bulk connection. */
    BulkConnection bulkConnection;
    
    /** The type. */
    public ContentType type;
    
    /** The log parent msg. */
    private String logParentMsg;
    
    /** The last scan. */
    long lastScan = 0;
    
    /** The bulk pollint. */
    long bulkPollint = 100000;
    
    /** The bulk max size. */
    long bulkMaxSize = 10;
    
    /** The thread. */
    Thread thread;
    
    /** The lock. */
    Object lock = new Object();
    
    /** The logger. */
    Logger logger;
    
    /** The log msg. */
    String logMsg = "BulkJob: ";

    /**
     * Instantiates a new bulk job.
     *
     * @param bulkConnection the bulk connection
     * @param parentLogMsg the parent log msg
     * @param logger the logger
     */
    public BulkJob(BulkConnection bulkConnection, String parentLogMsg, Logger logger) {
        super();
        this.bulkConnection = bulkConnection;
        this.logParentMsg = parentLogMsg;
        this.logger = logger;
    }


    /**
     * Close job.
     *
     * @throws AsyncApiException the async api exception
     */
    public void closeJob() throws AsyncApiException {
        // Only the id and the Closed state are sent, on a fresh JobInfo. createJob must have run
        // first, or this.job is null.
        JobInfo job = new JobInfo();
        job.setId(this.job.getId());
        job.setState(JobStateEnum.Closed);
        bulkConnection.updateJob(job);
    }


    /**
     * Creates the job.
     *
     * @param sobjectType the sobject type
     * @param operation the operation
     * @param concurrencyMode the concurrency mode
     * @param externalIdFieldName the external id field name
     * @throws AsyncApiException the async api exception
     */
    public void createJob(String sobjectType, OperationEnum operation, ConcurrencyMode concurrencyMode,
            String externalIdFieldName)
                    throws AsyncApiException {
        JobInfo job = new JobInfo();
        job.setObject(sobjectType);
        job.setOperation(operation);
        job.setConcurrencyMode(concurrencyMode);
        // The type field must be set before this call. It becomes the job's content type, and
        // batch creation later validates it.
        job.setContentType(type);
        // An external id field is sent only for upsert and ignored for every other operation.
        if (operation == OperationEnum.upsert) {
            job.setExternalIdFieldName(externalIdFieldName);
        }
        // The JobInfo returned by the connection replaces the request object because it carries
        // the job id that every batch URL needs.
        this.job = bulkConnection.createJob(job);
    }


    /**
     * Creates the batch.
     *
     * @param objects the objects
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws AsyncApiException the async api exception
     */
    public String createBatch(SObject[] objects)
            throws IOException, AsyncApiException {
        // Registration happens under lock so that _checkEndBatch never scans batchInfosMap while a
        // batch is being added.
        synchronized (lock) {
            BatchRequest br = createBatch(job);


            br.addSObjects(objects);

            BatchInfo bi = br.completeRequest();
            batchInfosMap.put(bi.getId(), bi);

            return bi.getId();
        }
    }
    
    /**
     * Creates the query batch.
     *
     * @param query the query
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws AsyncApiException the async api exception
     */
    public String createQueryBatch(String query)
            throws IOException, AsyncApiException {
        synchronized (lock) {
            // The query text is sent as the UTF-8 bytes of the batch body.
            BatchInfo bi = bulkConnection.createBatchFromStream(job, new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)));
            batchInfosMap.put(bi.getId(), bi);
            return bi.getId();
        }
    }


    
    /**
     * Creates the csv batch.
     *
     * @param objects the objects
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws AsyncApiException the async api exception
     */
    public String createCsvBatch(SObject[] objects)
            throws IOException, AsyncApiException {
        synchronized (lock) {
            CsvBatchRequest br;
            br = createCsvBatch(job);

            // The header is the union of every object's field names in first-seen order, each
            // mapped to its column index. For example, objects with fields {A,B} and {B,C} give
            // the header A,B,C with indexes 0,1,2.
            Map<String, Integer> header = new LinkedHashMap<String, Integer>();
            int i = 0;
            for ( SObject so : objects ){
                for ( String fieldName: so.getFieldNames( )){
                    Integer ii = header.get(fieldName);
                    if ( ii == null ){
                        header.put(fieldName, i++);
                    }

                }
            }
            String[] _header = new String[header.size()];
            _header  = header.keySet().toArray(_header);
            br.addHeader(_header);

            for ( SObject so : objects ){
                // Each row is sized to the full header, so every row has the same column count. A
                // field an object lacks stays null at its index, as C does for the first object
                // above.
                String[] row = new String[header.size()];
                for ( Map.Entry<String, Integer> entry: header.entrySet()){
                    row[entry.getValue()] = so.getField(entry.getKey());
                }
                br.addRow(row);
            }

            BatchInfo bi = br.completeRequest();
            batchInfosMap.put(bi.getId(), bi);
            return bi.getId();
        }
    }
    

    /**
     * Gets the rest endpoint.
     *
     * @return the rest endpoint
     */
    private String getRestEndpoint() {
        String endpoint = bulkConnection.getConfig().getRestEndpoint();
        // A trailing slash is ensured so that "job/<id>/batch" can be appended directly.
        endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        return endpoint;
    }

    /**
     * Gets the headers.
     *
     * @param contentType the content type
     * @return the headers
     */
    private HashMap<String, String> getHeaders(String contentType) {
        HashMap<String, String> newMap = new HashMap<String, String>();
        newMap.put("Content-Type", contentType);
        // Each raw batch request carries the session id from the connection config in this header.
        newMap.put("X-SFDC-Session", bulkConnection.getConfig().getSessionId());
        return newMap;
    }


    /**
     * Creates the csv batch.
     *
     * @param job the job
     * @return the csv batch request
     * @throws AsyncApiException the async api exception
     */
    public CsvBatchRequest createCsvBatch(JobInfo job) throws AsyncApiException {
        try {
            String endpoint = getRestEndpoint();
            Transport transport = bulkConnection.getConfig().createTransport();
            endpoint = endpoint + "job/" + job.getId() + "/batch";


            ContentType ct = job.getContentType();
            // A null content type passes this check and is written as plain CSV. Only CSV and
            // ZIP_CSV are accepted otherwise.
            if ( ct != null && ct != ContentType.CSV && ct != ContentType.ZIP_CSV){
                throw new AsyncApiException(Messages.getString("BulkJob.0"), AsyncExceptionCode.ClientInputError); //$NON-NLS-1$
            }

            OutputStream out = null;
            if (ct == ContentType.ZIP_CSV){
                // For ZIP_CSV the body goes through a ZipOutputStream with a single entry named
                // "request.txt", so the rows are written inside that entry.
                out = new ZipOutputStream(transport.connect(endpoint, getHeaders("zip/csv"),false)); //$NON-NLS-1$
                ( (ZipOutputStream)out).putNextEntry(new ZipEntry(new String("request.txt".getBytes(), StandardCharsets.UTF_8))); //$NON-NLS-1$
            } else {
                out = transport.connect(endpoint, getHeaders("text/csv")); //$NON-NLS-1$
            }


            // CsvBatchRequest.addRow writes a comma before a row's first value and nothing between
            // values or rows, which Salesforce can't read: each row is written here as a CSV line.
            final OutputStream csvOut = out;
            return new CsvBatchRequest(transport, out) {
                private String lineBreak = "";
                @Override
                public void addRow(String[] row) throws AsyncApiException {
                    StringBuilder line = new StringBuilder(lineBreak);
                    for (int i = 0; i < row.length; i++) {
                        line.append(i > 0 ? "," : "").append(SFBatch.enquote(row[i]));
                    }
                    lineBreak = "\n";
                    try {
                        csvOut.write(line.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new AsyncApiException(e.getMessage(), AsyncExceptionCode.ClientInputError, e);
                    }
                }
            };
        } catch (IOException e) {
            throw new AsyncApiException(Messages.getString("BulkJob.1"), AsyncExceptionCode.ClientInputError, e); //$NON-NLS-1$
        } catch (ConnectionException e) {
            throw new AsyncApiException(Messages.getString("BulkJob.2"), AsyncExceptionCode.ClientInputError, e); //$NON-NLS-1$
        }
    }

    /**
     * Creates the batch.
     *
     * @param job the job
     * @return the batch request
     * @throws AsyncApiException the async api exception
     */
    public BatchRequest createBatch(JobInfo job) throws AsyncApiException {
        try {
            String endpoint = getRestEndpoint();
            Transport transport = bulkConnection.getConfig().createTransport();
            endpoint = endpoint + "job/" + job.getId() + "/batch";


            // A null content type is accepted here and sent as XML. CSV types are rejected and
            // must go through createCsvBatch.
            ContentType ct = job.getContentType();
            if ( ct != null && ct != ContentType.XML && ct != ContentType.ZIP_XML && ct != ContentType.JSON && ct != ContentType.ZIP_JSON){
                throw new AsyncApiException(Messages.getString("BulkJob.3"), AsyncExceptionCode.ClientInputError); //$NON-NLS-1$
            }

            String jobContentType = "";
            boolean zip = false;
            if ( ct == null) {
                jobContentType ="application/xml"; //$NON-NLS-1$

            } else
                switch ( ct ){
                case JSON:
                    jobContentType = "application/json"; //$NON-NLS-1$
                    break;
                case ZIP_XML:
                    jobContentType = "zip/xml"; //$NON-NLS-1$
                    zip = true;
                    break;
                case ZIP_JSON:
                    jobContentType = "zip/json"; //$NON-NLS-1$
                    zip = true;
                    break;
                default: 
                    jobContentType = "application/xml"; //$NON-NLS-1$
                }
            OutputStream out = null;
            if (zip){
                out = new ZipOutputStream(transport.connect(endpoint, getHeaders(jobContentType),false));
                ( (ZipOutputStream)out).putNextEntry(new ZipEntry(new String("request.txt".getBytes(), StandardCharsets.UTF_8)));
            } else {
                out = transport.connect(endpoint, getHeaders(jobContentType));
            }


            return new BatchRequest(transport, out);
        } catch (IOException e) {
            throw new AsyncApiException(Messages.getString("BulkJob.4"), AsyncExceptionCode.ClientInputError, e); //$NON-NLS-1$
        } catch (ConnectionException x) {
            throw new AsyncApiException(Messages.getString("BulkJob.5"), AsyncExceptionCode.ClientInputError, x); //$NON-NLS-1$
        }
    }


    /**
     * Batch is ended.
     *
     * @param bi the bi
     * @return true, if successful
     * @throws AsyncApiException the async api exception
     */
    public boolean batchIsEnded(BatchInfo bi) throws AsyncApiException {
        // This uses the same final states as _checkEndBatch: Completed or Failed.
        if (bi.getState() == BatchStateEnum.Completed
                || bi.getState() == BatchStateEnum.Failed) {
            return true;
        }
        return false;
    }

    /**
     * Check end batch.
     *
     * @param awaitCompletion the await completion
     * @throws AsyncApiException the async api exception
     * @throws InterruptedException the interrupted exception
     */
    public void checkEndBatch(boolean awaitCompletion) throws AsyncApiException, InterruptedException {
        debug("checkEndBatch");
        if (awaitCompletion) {
            debug("checkEndBatch: await");
            long sleepTime = 0L;

            // The first pass sleeps 0 ms so the status is checked at once. Later passes wait
            // bulkPollint ms, which is 100000 (100 s) by default. The loop only ends once every
            // submitted batch has reached Completed or Failed.
            while (!batchInfosMap.isEmpty()) {
                debug("checkEndBatch: await for "+ sleepTime);
                Thread.sleep(sleepTime);

                sleepTime = bulkPollint;
                _checkEndBatch( );
            }
        } else {
            debug("checkEndBatch: not await");
            _checkEndBatch();
        }
    }


    /**
     * Sets the bulk pollint.
     *
     * @param bulkPollint the new bulk pollint
     */
    public void setBulkPollint(long bulkPollint) {
        this.bulkPollint = bulkPollint;
    }


    /**
     * Sets the bulk max size.
     *
     * @param bulkMaxSize the new bulk max size
     */
    public void setBulkMaxSize(long bulkMaxSize) {
        this.bulkMaxSize = bulkMaxSize;
    }


    /**
     * Gets the ended batches.
     *
     * @return the ended batches
     */
    public List<BatchInfo> getEndedBatches() {
        // This drains the ended map under the lock, so each ended batch is returned by exactly one
        // call.
        synchronized (lock) {
            List<BatchInfo> list =  new ArrayList<BatchInfo>();
            list.addAll(batchEndedMap.values());
            batchEndedMap.clear();
            return list;
        }
    }

    /**
     * Gets the query result.
     *
     * @param bi the bi
     * @param currentEntityName the current entity name
     * @return the query result
     * @throws Exception the exception
     */
    public XmlToSForce.SelectResult[] getQueryResult(BatchInfo bi, String currentEntityName) throws Exception {
        // The reader receives bulkPollint as well. Each result row becomes an SObject of
        // currentEntityName holding every field as a string.
        SalesForceBulkConnection.BulkQueryReader bqr = new SalesForceBulkConnection.BulkQueryReader( bulkConnection,  job,
                bi, bulkPollint );
        List<XmlToSForce.SelectResult> ret = new ArrayList<XmlToSForce.SelectResult>();
        while (bqr.next()){
            XmlToSForce.SelectResult qr = new XmlToSForce.SelectResult();
            qr.result = new com.sforce.soap.partner.sobject.SObject(currentEntityName);
            for ( String name: bqr.getFieldNames() ){
                qr.result.addField(name, bqr.getString(name));
            }
            ret.add(qr);
        }
        return ret.toArray(new XmlToSForce.SelectResult[ret.size()]);
    }


    /**
     * Gets the result.
     *
     * @param bi the bi
     * @return the result
     * @throws AsyncApiException the async api exception
     */
    public BatchResultStreamIterable getResult(BatchInfo bi) throws AsyncApiException {
        String jobId = job.getId( );
        String batchId = bi.getId();
        return new BatchResultStreamIterable(bulkConnection, jobId, batchId, logger);
    }




    /**
     * _check end batch.
     *
     * @throws AsyncApiException the async api exception
     */
    private void _checkEndBatch()
            throws AsyncApiException {
        synchronized (lock) {
            debug("_checkEndBatch");
            if (batchInfosMap.size() > 0) {
                debug("_checkEndBatch batch sended: "+  batchInfosMap.size());
                BatchInfo[] statusList = bulkConnection
                        .getBatchInfoList(job.getId()).getBatchInfo();
                for (BatchInfo b: statusList) {
                    // The status list covers every batch of the job. Batches not registered in
                    // batchInfosMap by this instance are skipped.
                    if (batchInfosMap.get(b.getId()) == null)
                        // batch is not from me
                        continue;

                    // Completed and Failed are the only states treated as final. A batch in any
                    // other state stays pending and is checked again on the next scan.
                    if (b.getState() == BatchStateEnum.Completed
                            || b.getState() == BatchStateEnum.Failed) {
                        batchEndedMap.put(b.getId(), b);
                        batchInfosMap.remove(b.getId());
                    }
                }
                debug("_checkEndBatch batch ended: "+  batchEndedMap.size());
            }
        }
    }

    /**
     * Start check endbatch thread.
     */
    public void startCheckEndbatchThread() {

        synchronized (lock) {
            // The scan thread sleeps before its first check. An AsyncApiException is logged and
            // scanning continues, while an interrupt ends the loop.
            thread = new Thread(()->{
                long sleepTime = bulkPollint;
                try {
                    while ( !thread.isInterrupted()) {
                        Thread.sleep(sleepTime);
                        try {
                            checkEndBatch(false);
                            // Waiters in waitForChange are woken only when at least one ended
                            // batch is waiting to be collected.
                            if (!batchEndedMap.isEmpty()) {
                                debug("Scan Thread: send awake");
                                awake();
                            }
                        } catch (AsyncApiException e) {
                            logger.warn("unexpected", e);
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so that the interrupted state stays visible
                    // after the loop exits.
                    Thread.currentThread().interrupt();
                    debug("thread: "+ thread.getName() + " is interrupted");

                }
            });
            // The thread name is the creating thread's name plus a fixed suffix.
            thread.setName(Thread.currentThread().getName() + "/SforceBulkJobScanThread");
            debug("Start thread: "+  thread.getName());
            thread.start();
        }
    }

    /**
     * Debug.
     *
     * @param message the message
     */
    private void debug(String message) {
        logger.debug(logParentMsg + logMsg  + message);
    }

    /**
     * Stop check endbatch.
     *
     * @throws InterruptedException the interrupted exception
     */
    public void stopCheckEndbatch() throws InterruptedException {
        debug("stopCheckEndbatch");
        if ( thread != null) {
            debug("stopCheckEndbatch: thread is not null");
            // The interrupt breaks the scan thread out of Thread.sleep. join then blocks until
            // that thread has exited, and only after that is the field cleared.
            thread.interrupt();
            thread.join();
            debug("stopCheckEndbatch: thread joined");
            thread = null;
        }
    }


    /**
     * Awake.
     */
    public synchronized void awake() {
        // awake and waitForChange synchronize on this object, not on lock, so waking never
        // contends with a scan that holds lock.
        this.notifyAll();
    }

    /**
     * Wait for change.
     *
     * @throws InterruptedException the interrupted exception
     */
    public synchronized void waitForChange() throws InterruptedException {
        debug( "wait for ended batch");
        try {
            // This waits with no timeout and returns on awake, on a spurious wakeup or on
            // interrupt. On interrupt the exception is swallowed but the flag is set again, so
            // callers must check it themselves.
            this.wait();
            debug( "unwait for ended batch"); 
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Size.
     *
     * @return the long
     */
    public long size() {
        // This counts only batches still pending. Ended batches are no longer included once a scan
        // has moved them out.
        return batchInfosMap.size();
    }


    /**
     * Dispose.
     *
     * @throws InterruptedException the interrupted exception
     */
    public void dispose() throws InterruptedException {
        // The scan thread is stopped before the maps are cleared, so no scan can move batches
        // between them during disposal.
        stopCheckEndbatch();
        batchEndedMap.clear();
        batchInfosMap.clear();
    }


    /**
     * Sets the content type.
     *
     * @param csv the new content type
     */
    public void setContentType(ContentType csv) {
        // This changes only the local JobInfo and does not call updateJob. createBatch and
        // createCsvBatch read this value to choose and validate the format.
        job.setContentType(csv);
    }



}
