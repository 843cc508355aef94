/*
 * Runs a query on a SalesForceConnection and writes each row to a DelimitedFileWriter. Columns
 * follow the order given through addSortedFieldName, and values are reformatted by their
 * registered XML type. dump clears the column list when it ends, even on failure, so each query
 * needs its columns added again. The type map persists across queries. Progress goes to the
 * handler every 1000 rows, then once for the remainder. dump also closes the writer and the result
 * set.
 */
package com.torrimex.salesforce.connector.util;

import com.zenriza.runtime.file.DelimitedFileWriter;
import com.torrimex.salesforce.connector.IResultSet;
import com.torrimex.salesforce.connector.SalesForceConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

public class SFQueryToFile {
	private SalesForceConnection conn;

	SFQueryToXml.SForceToXmlHandler handler = null;
	
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	/**
	 * Patterns use SimpleDateFormat syntax. The setters take effect at the next dump, which builds
	 * its formatters from these fields.
	 */
	String dateFormat = "yyyy/MM/dd"; //$NON-NLS-1$
	String dateTimeFormat = "yyyy/MM/dd HH:mm:ss.SSS"; //$NON-NLS-1$
	String timeFormat = "HH:mm:ss.SSS"; //$NON-NLS-1$
	String decimalSeparator = "."; //$NON-NLS-1$
	
	public void setHandler(SFQueryToXml.SForceToXmlHandler sForceToXmlHandler) {
		this.handler = sForceToXmlHandler;
	}

	public SFQueryToFile(SalesForceConnection conn) throws XMLStreamException,
			FactoryConfigurationError {
		this.conn = conn;
	}

	public void startDocument() throws XMLStreamException {

	}

	public void endDocument() throws XMLStreamException {

	}


	List<String> sortedField = new ArrayList<String>();
	/**
	 * Field name to XML type. The lookup uses the exact name, while type names compare ignoring
	 * case.
	 */
	Map<String, String> xmlTypes = new HashMap<String, String>();
	public void addSortedFieldName(String name){
		sortedField.add(name);
	}

	public void addXmlType(String name, String xmlType){
		xmlTypes.put(name, xmlType);
	}
	
	public long dump(String query, String sObjectName,
			DelimitedFileWriter writer, boolean delete, 
			Calendar deletetionStartDate, Calendar deletetionEndDate,
			int deleteOffsetUnit, int deleteOffset
			) throws Exception {
		int data = 0;
		SimpleDateFormat sdfDateFormat = new SimpleDateFormat(dateFormat);
		SimpleDateFormat sdfDateTimeFormat = new SimpleDateFormat(dateTimeFormat);
		SimpleDateFormat sdfTimeFormat = new SimpleDateFormat(timeFormat);

		IResultSet rs = null;

		
		try {
			rs = conn.executeQuery(query);
			int recordNb = 0;
			while (rs.next()) {
				// Thread.interrupted clears the flag and throws, so cancelling stops the dump
				// between rows.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				recordNb++;
				data++;
				for (String fieldName : sortedField){
						String type = xmlTypes.get(fieldName);
						String str = rs.getString(fieldName);
						if (str != null){
							if (type !=null){
								// The XML Schema text is parsed to an instant and formatted in the
								// JVM's default time zone with the configured pattern.
								if (type.equalsIgnoreCase("datetime")) { //$NON-NLS-1$
									Calendar cal = DatatypeConverter.parseDateTime(str);
									str = sdfDateTimeFormat.format(cal.getTime());
									writer.writeString(str);
								}
								else 
									if (type.equalsIgnoreCase("date")) { //$NON-NLS-1$
										Calendar cal = DatatypeConverter.parseDate(str);
										str = sdfDateFormat.format(cal.getTime());
										writer.writeString(str);
									}
									else
										if (type.equalsIgnoreCase("time")){ //$NON-NLS-1$
										Calendar cal = DatatypeConverter.parseTime(str);
										str = sdfTimeFormat.format(cal.getTime());
										writer.writeString(str);
									}
									else
									if (type.equalsIgnoreCase("boolean")){ //$NON-NLS-1$
										// parseBoolean ignores case: "TRUE" writes 1, and any
										// other text such as "yes" writes 0.
										boolean b = Boolean.parseBoolean(str);
										if (b)
											writer.writeString("1"); //$NON-NLS-1$
										else
											writer.writeString("0"); //$NON-NLS-1$
									}
									else
										writer.writeString(str);
							}
							else
								writer.writeString(str);
						}
						else
							writer.writeString(str);
						
					
					
				}
				writer.endRecord();
				// The counter resets after each event, so the handler gets 1000 per full block.
				if (recordNb == 1000) {
					fireEvent(recordNb);
					recordNb = 0;
				}

			}
			if (recordNb > 0) {
				fireEvent(recordNb);
			}
			// data counts every row, while recordNb only counts since the last event.
			return data;
		} finally {
			// The columns belong to this query only; the next query adds its own.
			sortedField.clear();
			// The writer is closed here, so it cannot be reused for another dump.
			if (writer != null)
				writer.close();
			if (rs != null)
				rs.close();
		}
	}

	private void fireEvent(int recordNb) {
		if (this.handler != null)
			this.handler.handleBatch(recordNb);
	}

	/**
	 * Only drops references. The connection itself is not closed here.
	 */
	public void close() {
		this.conn = null;
		handler = null;
	}
}
