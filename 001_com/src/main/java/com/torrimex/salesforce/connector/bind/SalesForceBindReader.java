/*
 * Reads the rows of a bulk query batch result through the runtime's bind interface. Parameters
 * arrive by name through setParameter. prepare checks that session, job, batch, endpoint and
 * timeout are present, opens a BulkReader and builds the column types from the field map. Each
 * readNext splits one result row into cells, getValue parses one cell by its column's XML type,
 * and close releases the reader and closes the job.
 */
package com.torrimex.salesforce.connector.bind;

import com.zenriza.runtime.api.IBindReader;
import com.torrimex.salesforce.connector.util.BulkReader;
import com.torrimex.salesforce.connector.util.SalesForceHelper;

import java.util.LinkedHashMap;

public class SalesForceBindReader extends AbstractTypeBinder implements IBindReader {
	public static final String BULK_ENDPOINT = "com.torrimex.salesforce.connector.bind.bulkEndPoint"; //$NON-NLS-1$
	public static final String SESSION_ID = "com.torrimex.salesforce.connector.bind.sessionId"; //$NON-NLS-1$
	public static final String JOB_ID = "com.torrimex.salesforce.connector.bind.jobId"; //$NON-NLS-1$
	public static final String BATCH_ID = "com.torrimex.salesforce.connector.bind.batchId"; //$NON-NLS-1$
	public static final String TIME_OUT = "com.torrimex.salesforce.connector.bind.timeOut"; //$NON-NLS-1$
	public static final String MAP_FIELD_NAME_TYPE_ = "com.torrimex.salesforce.connector.bind.fieldTypeMap"; //$NON-NLS-1$
	private BulkReader bulkReader;
	private String sessionId;
	private String jobId;
	private String batchId;
	private String bulkEndPoint;
	private Long timeOut;
	private String[] currentRow;
	

	@SuppressWarnings({ "unchecked", "static-access" })
	public void setParameter(String name, Object value) throws Exception {
		if (BATCH_ID.equals(name)) {
			batchId = (String) value;
		} else if (JOB_ID.equals(name)) {
			jobId = (String) value;
		} else if (SESSION_ID.equals(name)) {
			sessionId = (String) value;
		} else if (BULK_ENDPOINT.equals(name)) {
			bulkEndPoint = (String) value;
		} else if (MAP_FIELD_NAME_TYPE_.equals(name)) {
			this.setFieldTypes((LinkedHashMap<String, String>)value);
		} else if (TIME_OUT.equals(name)) {
			timeOut = (Long) value;
		}
	}

	/**
	 * The index follows the field map's key order. An empty cell (a null value in the CSV result) is
	 * returned as null instead of being parsed. This is valid only after readNext has returned true.
	 */
	public Object getValue(int index) throws Exception {
		String value = currentRow[index];

		if (value == null || value.isEmpty()) {
			return null;

		}

		// The parser is chosen by the column's XML type code, which prepareDataTypes computed at
		// the same index.
		return getDataProvider().getParserProvider().getParser(getXmlDataType(index)).doParse(value);

	}

	public void prepare() throws Exception {
		if (sessionId == null) {
			throw new Exception("Missing " + SESSION_ID + " parameter");
		}
		if (jobId == null) {
			throw new Exception("Missing " + JOB_ID + " parameter");
		}
		if (batchId == null) {
			throw new Exception("Missing " + BATCH_ID + " parameter");
		}
		if (bulkEndPoint == null) {
			throw new Exception("Missing " + BULK_ENDPOINT + " parameter");
		}
		if (timeOut == null) {
			throw new Exception("Missing " + TIME_OUT + " parameter");
		}
		// The BulkReader is created before the types are prepared, so a missing field map is
		// reported only after the reader exists.
		bulkReader = new BulkReader(sessionId, jobId, batchId, bulkEndPoint, timeOut);
		super.prepareDataTypes();
	}

	public boolean readNext() throws Exception {
		// When next returns false, currentRow still holds the last row read.
		if (bulkReader.next()) {
			currentRow = bulkReader.splitCurrentRow();
			return true;
		}
		return false;
	}

	public void close() throws Exception {
		bulkReader.close();
		bulkReader = null;
		// The job is closed after the reader is released; bulkReader is only set by prepare, so
		// close needs prepare to have run.
		SalesForceHelper.closeJob(sessionId, jobId, bulkEndPoint);
	}
}
