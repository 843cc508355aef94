/*
 * Lets a batch result stream be used in a for-each loop and closed with try-with-resources. Both
 * are delegated to one iterator created in the constructor.
 */
package com.torrimex.salesforce.connector.object;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.async.Result;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

public class BatchResultStreamIterable implements Iterable<Result>,Closeable {
	
	private BatchResultStreamIterator batchResultStreamIterator;
	
	public BatchResultStreamIterable(BulkConnection bulkConnection, String jobId, String batchId,Logger logger) throws AsyncApiException {
		batchResultStreamIterator = new BatchResultStreamIterator(bulkConnection, jobId, batchId, logger);
	}
	
	@Override
	public Iterator<Result> iterator() {
		// The same iterator is returned every time, so the results can be walked only once.
		return batchResultStreamIterator;
	}

	@Override
	public void close() throws IOException {
		if (batchResultStreamIterator != null) {
			batchResultStreamIterator.close();
		}
	}

}
