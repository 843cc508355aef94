/*
 * Flattens a BatchIterator's completed batches into Result entries, one per result id. Each entry
 * is tagged with its batch id and job id. Subclasses supply createQueryResultList to list a
 * batch's result ids. Batches with zero processed records are skipped. hasNext and next share a
 * one-element lookahead held in next.
 */
package com.torrimex.salesforce.connector.util;

import com.sforce.async.BatchInfo;
import com.sforce.async.QueryResultList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class ResultIterator implements Iterator{
	BatchIterator bi;
	BatchInfo currentBatch;
	Iterator<String> it;
	Result current;
	Result next;

	public ResultIterator(BatchIterator bi){
		this.bi = bi;
	}

	public final static class Result{
		public String batchId;
		public String jobId;
		public String resultId;
		
	}

	@Override
	public Object next() {
		fillNext();
		if (next == null)
			throw new NoSuchElementException();
		
		current = next;
		next = null;
		return current;
	}

	private void fillNext() {
		if (next == null)
			next = (Result) _next();
	}
	
	
	@Override
	public boolean hasNext() {
		fillNext();
		if (next != null)
			return true;
		return false;
	}

	public abstract QueryResultList createQueryResultList(BatchInfo batch) throws Exception;
	
	private Object _next(){
		String id = null;
		for (;;){
			// A new batch is fetched only when the ids of the current batch are used up.
			if ((it == null || !it.hasNext()) && bi.hasNext()){
				// move to the next batch that has processed records
				currentBatch = null;
				while(bi.hasNext() && currentBatch == null){
					currentBatch = bi.next();
					if (currentBatch.getNumberRecordsProcessed() == 0)
						currentBatch = null;
				}
					
				if (currentBatch != null){
					QueryResultList list;
					try {
						list = createQueryResultList(currentBatch);
					} catch (Exception e) {
						// A failure listing results surfaces as NoSuchElementException carrying
						// the cause's message.
						throw new NoSuchElementException(e.getMessage());
					}
					// An empty result list leaves it null, so the loop moves on to the next batch.
					if (list.getResult().length == 0)
						it = null;
					else
						it = Arrays.asList(list.getResult()).iterator();
				}
			}
			if (it != null && it.hasNext())
				id = it.next();
			// The loop ends once an id is found or the batch iterator has nothing more.
			if (id != null || !bi.hasNext())
				break;
		}
		if (id == null || currentBatch == null)
			return null;
		Result res = new Result();
		res.batchId = currentBatch.getId();
		res.jobId = currentBatch.getJobId();
		res.resultId = id;
		return res;
	}

	@Override
	public void remove() {
		
	}

	
}
