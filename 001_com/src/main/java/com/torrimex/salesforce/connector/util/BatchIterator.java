/*
 * Walks the completed batches of one Bulk API job and returns each completed batch once. Batches
 * come in the order the job's batch list gives them. The inner reader fetches the batch list and
 * the job status on every poll, and it remembers the ids it has already returned. The private
 * advance method polls again after sleeping pollint milliseconds while batches are still queued or
 * in progress. hasNext and next share a one-element lookahead held in next. A failed batch seen
 * during any poll stops iteration with BulkQueryProcessingException.
 */
package com.torrimex.salesforce.connector.util;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.JobInfo;
import com.torrimex.salesforce.connector.exceptions.BulkQueryProcessingException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class BatchIterator implements Iterator<BatchInfo>{
	private BulkConnection bulkConnection;
	private long pollint;
	String mainJobId;
	String mainBatchId;

	
	public BatchIterator(BulkConnection bulkConnection, String mainJobId, String mainBatchId, long pollint){
		this.bulkConnection = bulkConnection;
		this.mainJobId = mainJobId;
		this.mainBatchId = mainBatchId;
		this.pollint = pollint;
	}

	class BatchReader{
		BatchInfo current;
		/**
		 * Ids already handed out. The set only grows, so a batch that is still Completed on later
		 * polls is not returned twice.
		 */
		Set<String> completedBatch = new HashSet<String>(); 
		
		/**
		 * Returns 1 when a new completed batch is available in current,
		 * 3 when batches are still queued or in progress, 0 otherwise.
		 */
		int newCompletedBatchInfo() throws AsyncApiException{
			int ret = -1;
			current = null;
			BatchInfo[] statusList = bulkConnection.getBatchInfoList(mainJobId).getBatchInfo();
			JobInfo jobInfo = bulkConnection.getJobStatus(mainJobId);
			HashMap<String, BatchInfo> all = new HashMap<String, BatchInfo>();
			int running = 0;
			for (BatchInfo b : statusList) {
				all.put(b.getId(), b);
				// Only the first unseen completed batch is taken per poll. Example: with A and B
				// both Completed, the first call returns A and the next call returns B.
				if (current == null && b.getState() == BatchStateEnum.Completed && !completedBatch.contains(b.getId())){
					current = b;
					completedBatch.add(b.getId());
				}
				else{
					if (b.getState() == BatchStateEnum.Failed)
						throw new BulkQueryProcessingException(String.format(Messages.getString("BatchIterator.0"), //$NON-NLS-1$
								jobInfo.getObject(),
								b.getId(),
								b.getStateMessage()));
					
					if (b.getState() == BatchStateEnum.Queued || b.getState() == BatchStateEnum.InProgress) 
						running++;	
				}
			}
			// A new completed batch wins over the running count. 0 means nothing is queued or in
			// progress and no unseen completed batch remains.
			if (current != null)
				ret = 1;
			else
				if (running > 0)
					ret = 3;
				else
					ret = 0;
			return ret;

		}
	}
	
	
	
	BatchReader batchReader = new BatchReader();
	BatchInfo next;
	BatchInfo current;

	private BatchInfo _next(){
        int status=0;
        do{
            try {
                status = batchReader.newCompletedBatchInfo();
                // Status 3 means work is still running, so sleep and poll again. Statuses 1 and 0
                // end the loop.
                if (status>1)
                   Thread.sleep(pollint);
            } catch (AsyncApiException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

        }while(status>1);
        if (status==1)
            return batchReader.current;
        // A null result ends iteration for hasNext and next.
        return null;
	}
	
	@Override
	public boolean hasNext() {
		fillNext();
		if (next != null)
			return true;
		return false;
	}

	private void fillNext() {
		// A batch is fetched only when the lookahead is empty, so repeated hasNext calls do not
		// consume batches.
		if (next == null)
			next = _next();
	}


	@Override
	public BatchInfo next() {
		fillNext();
		if (next == null)
			throw new NoSuchElementException();
		
		current = next;
		// Clearing the lookahead makes the following hasNext or next poll again.
		next=null;
		return current;
	}

	@Override
	public void remove() {
		
	}
}
