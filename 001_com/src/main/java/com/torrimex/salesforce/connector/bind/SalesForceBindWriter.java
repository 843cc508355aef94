/*
 * Writes rows into a bulk job batch through the runtime's bind interface. setParameter collects
 * session, job, endpoint, batch size and the field map, and keeps the map's keys as column names.
 * prepare checks these values, builds the column types, opens an SFBatch and adds one header per
 * column. setValue fills currentRow, and its cells are passed to the batch one by one when the
 * next writeNext or close runs.
 */
package com.torrimex.salesforce.connector.bind;

import com.zenriza.runtime.api.IBindWriter;
import com.torrimex.salesforce.connector.util.SFBatch;
import com.torrimex.salesforce.connector.util.SalesForceHelper;

import java.util.LinkedHashMap;

public class SalesForceBindWriter extends AbstractTypeBinder implements IBindWriter {
	public static final String BULK_ENDPOINT = "com.torrimex.salesforce.connector.bind.bulkEndPoint"; //$NON-NLS-1$
	public static final String SESSION_ID = "com.torrimex.salesforce.connector.bind.sessionId"; //$NON-NLS-1$
	public static final String JOB_ID = "com.torrimex.salesforce.connector.bind.jobId"; //$NON-NLS-1$
	public static final String MAP_FIELD_NAME_TYPE_ = "com.torrimex.salesforce.connector.bind.fieldTypeMap"; //$NON-NLS-1$
	public static final String BATCH_SIZE = "com.torrimex.salesforce.connector.bind.batchSize"; //$NON-NLS-1$
	private String sessionId;
	private String jobId;
	private String bulkEndPoint;
	private Integer batchSize;
	private SFBatch batch;
	private String[] fieldNames;
	private String[] currentRow;

	@SuppressWarnings({ "unchecked", "static-access" })
	public void setParameter(String name, Object value) throws Exception {
		if (BATCH_SIZE.equals(name)) {
			batchSize = (Integer) value;
		} else if (JOB_ID.equals(name)) {
			jobId = (String) value;
		} else if (SESSION_ID.equals(name)) {
			sessionId = (String) value;
		} else if (BULK_ENDPOINT.equals(name)) {
			bulkEndPoint = (String) value;
		} else if (MAP_FIELD_NAME_TYPE_.equals(name)) {
			LinkedHashMap<String, String> fieldMap = (LinkedHashMap<String, String>) value;
			this.setFieldTypes(fieldMap);
			// Column names keep the map's iteration order, which matches the indexes of the type
			// arrays.
			fieldNames = new String[fieldMap.size()];
			int i = 0;
			for (String s : fieldMap.keySet()) {
				fieldNames[i++] = s;
			}
		}
	}

	public void setValue(int index, Object value) throws Exception {
		// Formats the value as text by the column's XML type; writeNext must run first, because it
		// allocates currentRow.
		currentRow[index] = this.getDataProvider().getUnparser().print(value, this.getXmlDataType(index));
	}

	public void prepare() throws Exception {
		if (sessionId == null) {
			throw new Exception(Messages.getString("SalesForceBindWriter.0") + SESSION_ID + Messages.getString("SalesForceBindWriter.1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (jobId == null) {
			throw new Exception(Messages.getString("SalesForceBindWriter.2") + JOB_ID + Messages.getString("SalesForceBindWriter.3")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (batchSize == null) {
			throw new Exception(Messages.getString("SalesForceBindWriter.4") + BATCH_SIZE + Messages.getString("SalesForceBindWriter.5")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (bulkEndPoint == null) {
			throw new Exception(Messages.getString("SalesForceBindWriter.6") + BULK_ENDPOINT + Messages.getString("SalesForceBindWriter.7")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Types are built before the batch is opened, so a missing field map fails before any
		// SFBatch is created.
		super.prepareDataTypes();
		batch = new SFBatch(sessionId, jobId, bulkEndPoint, batchSize);

		for (int i = 0; i < fieldNames.length; i++) {
			batch.addHeader(fieldNames[i]);
		}

	}

	public boolean writeNext() throws Exception {
		// Passes on the cells of the row filled since the last call; on the first call there is no
		// row yet.
		if (currentRow != null) {
			for (String s : currentRow) {
				batch.addValue(s);
			}
		}

		currentRow = new String[fieldNames.length];
		// addRow is called for the new row before its cells exist; they reach the batch on the
		// following writeNext or close. The method always returns true.
		batch.addRow();
		return true;
	}

	public void close() throws Exception {
		// No writeNext follows the last row, so its cells are passed on here; then the batch is
		// ended and the job is closed.
		if (currentRow != null) {
			for (String s : currentRow) {
				batch.addValue(s);
			}
		}
		if (batch != null) {
			batch.end();
		}
		SalesForceHelper.closeJob(sessionId, jobId, bulkEndPoint);
	}
}
