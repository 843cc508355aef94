/*
 * Reads the rows of one Bulk API batch result as CSV, through IResultSet. The constructor fetches
 * the batch's result ids once. next opens each result stream as UTF-8 in turn. On the first result
 * it reads the header to learn the field names, then reads records, joining physical lines while a
 * quoted value is still open. getString finds a column by case-insensitive header match and splits
 * the current record into values. After close drops the id iterator, next throws.
 */
package com.torrimex.salesforce.connector.util;

import com.torrimex.salesforce.connector.IResultSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BulkReader implements IResultSet{
	private BufferedReader currentReader;
	private Iterator<String> resultIterator;
	private String jobId;
	private String batchId;
	private String sessionId;
	private String endPoint;
	private String line;
	private String[] fields;
	
	public BulkReader(String sessionId, String jobId, String batchId, String endPoint, long timeOut) throws Exception{
		this.jobId = jobId;
		this.batchId = batchId;
		this.sessionId = sessionId;
		this.endPoint = endPoint;
		resultIterator = SalesForceHelper.getResultIds(sessionId, jobId, batchId, endPoint, timeOut).iterator();
	}

	@Override
	public void close() throws Exception {
		resultIterator = null;
		if (currentReader != null)
			currentReader.close();
	}

	@Override
	public boolean next() throws Exception {
		if (resultIterator == null) 
			throw new Exception(Messages.getString("BulkReader.0")); //$NON-NLS-1$
		if (currentReader != null){
			line = readRecord();
			// When the current result runs out, the next result id is opened. Only one further
			// result is opened per call.
			if (line == null && resultIterator.hasNext()){
				String resId = resultIterator.next();
				this.currentReader.close();
				this.currentReader = new BufferedReader(new InputStreamReader(SalesForceHelper.getResultStream(this.sessionId, this.jobId, this.batchId, resId, this.endPoint), StandardCharsets.UTF_8));
				// skip the header line of the next result
				line = currentReader.readLine();
				// Field names stay the ones parsed from the first result's header.
				line = readRecord();
			}
			if (line != null)
				return true;
			else
				return false;
		}
		else{
			if (resultIterator.hasNext()){
				String resId = resultIterator.next();
				this.currentReader = new BufferedReader(new InputStreamReader(SalesForceHelper.getResultStream(this.sessionId, this.jobId, this.batchId, resId, this.endPoint), StandardCharsets.UTF_8));
				// First call: the header line becomes the field list, then the first record is
				// read.
				line = currentReader.readLine();
				this.parseFields(line);
				line = readRecord();
				if (line != null)
					return true;
				else
					return false;
			}
			else{
				// Clearing line makes splitCurrentRow throw once the rows are used up.
				line = null;
				return false;
			}
		}
	}

	/**
	 * Reads one CSV record: a quoted value may hold line breaks, so lines are joined while a quote
	 * is still open.
	 */
	private String readRecord() throws Exception {
		String record = currentReader.readLine();
		// Example: the line `"1","a` has 3 quotes, which is odd, so the following line `b"` is
		// joined and the count becomes 4. If the stream ends while a quote is still open, the
		// partial record is returned.
		while (record != null && record.chars().filter(c -> c == '"').count() % 2 != 0) {
			String next = currentReader.readLine();
			if (next == null)
				break;
			record = record + "\n" + next;
		}
		return record;
	}

	/**
	 * Splits the header on commas outside quotes and strips the surrounding quotes from each name.
	 * Every name is expected to be quoted.
	 */
	private void parseFields(String headerLine) {
		List<String> headers = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		int countQuote = 0;
		for (int i=0;i<headerLine.length();i++){
			char c =headerLine.charAt(i);
			if (c == '"')
				countQuote++;
			if  ((countQuote % 2) == 0 && (c == ',' || i == headerLine.length()-1)){
				String s = b.toString();
				// Example with `"Id","Name"`. At the comma the buffer holds `"Id"` with both
				// quotes, so Id is cut out. At the last char the closing quote is that char and
				// was not appended, so only the leading quote of `"Name` is cut.
				headers.add(c==',' ? s.substring(1, s.length()-1) : s.substring(1));
				b = new StringBuilder();
			}
			else
				b.append(c);
		}
		this.fields = headers.toArray(new String[headers.size()]);
		
	}

	public String[] splitCurrentRow() throws Exception{
		if (line == null) 
			throw new Exception(Messages.getString("BulkReader.1")); //$NON-NLS-1$
		int countQuote = 0;
		StringBuilder currentStr = new StringBuilder();
		List<String> values = new ArrayList<String>();
		for (int i = 0;i < line.length();i++){
			char c = line.charAt(i);
			if (c == '"')
				countQuote++;
			if ((c==',' || i==line.length()-1) && (countQuote % 2) == 0){
				// Quote stripping works as in parseFields, then doubled quotes are unescaped.
				// Example: `"say ""hi"""` becomes say "hi".
				String s = c==',' ? currentStr.toString().substring(1, currentStr.length()-1).replace("\"\"", "\"") : currentStr.toString().substring(1).replace("\"\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				values.add(s);
				currentStr = new StringBuilder();
			}else
				currentStr.append(c);
				
		}
		// After a final quoted value the buffer is empty. Here `"a","b"` yields a, b and a
		// trailing empty string.
		values.add(currentStr.toString().replace("\"\"", "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		
		return values.toArray(new String[values.size()]);
	}
	
	@Override
	public String getString(String fieldName) throws Exception {
		// Linear, case-insensitive search on every call. Each call also splits the whole row
		// again.
		Integer index = null;
		for (int i = 0 ; i < this.fields.length;i++){
			if (this.fields[i].equalsIgnoreCase(fieldName)){
				index = i;
				break;
			}
		}
		if (index == null) 
			throw new Exception(Messages.getString("BulkReader.2")+fieldName+Messages.getString("BulkReader.3")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return splitCurrentRow()[index];
	}
	

}
