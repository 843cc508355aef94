/*
 * Builds CSV text for one Bulk API job and uploads it as batches of at most batchSize rows.
 * Callers add all headers, then for each row call addRow followed by addValue once per column, and
 * finish with end. The first addRow freezes the headers into a quoted header line. Each later
 * addRow checks the finished row's value count and sends a full chunk through
 * SalesForceHelper.createBatch. end sends the rest and returns the createBatch results joined by
 * commas.
 */
package com.torrimex.salesforce.connector.util;

import java.util.ArrayList;
import java.util.List;

public class SFBatch {
	private StringBuffer buf = new StringBuffer();
	private String firstRow;
	private List<String> columnNames = new ArrayList<String>();
	/**
	 * True right after addRow, so the first value of a row gets no leading comma.
	 */
	private boolean newRow = false;
	private int batchSize;
	private int currentRowNumber;
	private String sessionId;
	private String jobId;
	private String salesForceEndpoint;
	private int columnCount = 0;
	private int currentColumnCount = 0;
	private StringBuffer results = new StringBuffer();
	
	public SFBatch(String sessionId, String jobId, String salesForceEndpoint, int batchSize) throws Exception{
		this.sessionId = sessionId;
		this.jobId = jobId;
		this.salesForceEndpoint = salesForceEndpoint;
		this.batchSize = batchSize;
		if (batchSize<=0) 
			throw new Exception(Messages.getString("SFBatch.0")); //$NON-NLS-1$
	}
	
	public void addHeader(String header) throws Exception{
		if (firstRow != null)
			throw new Exception(Messages.getString("SFBatch.1")); //$NON-NLS-1$
		this.columnNames.add(header);
		columnCount++;
	}
	
	/**
	 * Example: a"b becomes "a""b", and null becomes "" (two quotes).
	 */
	public static String enquote(String value){
		if (value == null) 
			return "\"\""; //$NON-NLS-1$
		String ret = new String(value);
		if (ret.contains("\"")) //$NON-NLS-1$
			ret = ret.replace("\"", "\"\""); //$NON-NLS-1$ //$NON-NLS-2$
		return "\""+ret+"\""; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void init(){
		if (firstRow == null){
			for (String s : this.columnNames){
				if(firstRow!= null)
					firstRow = firstRow +","; //$NON-NLS-1$
				else
					firstRow="";	 //$NON-NLS-1$
				firstRow = firstRow + enquote(s);
			}
			// The list is dropped. addHeader then throws on its firstRow check before touching it.
			columnNames.clear();
			columnNames=null;
		}
		buf = new StringBuffer();
		
		currentRowNumber = 0;
		buf.append(this.firstRow);
	}
	
	public void addRow() throws Exception{
		if (firstRow == null){
			this.init();
		}
		else{
			// The row just finished must hold exactly columnCount values. Example: with 3 headers
			// and 2 values, this throws.
			if (this.currentColumnCount != this.columnCount)
				throw new Exception(Messages.getString("SFBatch.2")+this.columnCount+Messages.getString("SFBatch.3")); //$NON-NLS-1$ //$NON-NLS-2$
			// Example with batchSize 2: rows 1 and 2 fill buf. The third addRow sends them,
			// restarts buf with the header and counts the new row as 1.
			if (this.currentRowNumber >= this.batchSize){
				this.flush();
				this.init();
			}
		}
		buf.append("\n"); //$NON-NLS-1$
		this.newRow = true;
		this.currentRowNumber++;
		this.currentColumnCount = 0;
	}
	
	public String end() throws Exception{
		// With no rows added, nothing is sent and an empty string is returned.
		if (this.currentRowNumber>0){
			if (this.currentColumnCount != this.columnCount)
				throw new Exception(Messages.getString("SFBatch.4")+this.columnCount+Messages.getString("SFBatch.5")); //$NON-NLS-1$ //$NON-NLS-2$
			this.flush();
		}
		String res = results.toString();
		firstRow = null;
		results = null;
		return res;
	}
	
	public void addValue(String value){
		if (!this.newRow)
			buf.append(","); //$NON-NLS-1$
		buf.append(enquote(value));
		newRow = false;
		this.currentColumnCount++;
	}

	private void flush() throws Exception{
		// Batch results are comma-separated in the order they were sent.
		if (results.length() > 0)
			results.append(","); //$NON-NLS-1$
		this.results.append(SalesForceHelper.createBatch(this.sessionId, this.jobId, this.buf.toString(), this.salesForceEndpoint));
	}
}
