/*
 * Writes query results as XML under a SForceExchange root element, with one element per row named
 * after the sObject. Fields become either attributes or child elements of the row element. The
 * expected order is startDocument, then dump per query, then endDocument and close. dump queries
 * through the plain connection, or through SalesForceBulkConnection with the chosen concurrency
 * mode when bulk is enabled. It can append Id/IsDeleted elements for records deleted in a time
 * window. Progress goes to the handler every 1000 elements.
 */
package com.torrimex.salesforce.connector.util;

import com.sforce.async.ConcurrencyMode;
import com.sforce.soap.partner.DeletedRecord;
import com.sforce.soap.partner.GetDeletedResult;
import com.torrimex.salesforce.connector.IResultSet;
import com.torrimex.salesforce.connector.IResultSetMetadata;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;
import com.torrimex.salesforce.connector.SalesForceConnection;

import java.io.OutputStream;
import java.util.Calendar;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public class SFQueryToXml implements AutoCloseable {
	private SalesForceConnection conn;
	private OutputStream os;
	private XMLEventWriter writer;
	private XMLEventFactory eventFactory;
	/**
	 * When true, fields are attributes of the row element; otherwise each field is a child element
	 * with text.
	 */
	private boolean dataAsAttribute = true;

	SForceToXmlHandler handler = null;
	ConcurrencyMode mode = ConcurrencyMode.Serial;
	boolean enableBulk;

	public void setHandler(SForceToXmlHandler sForceToXmlHandler) {
		this.handler = sForceToXmlHandler;
	}

	public SFQueryToXml(SalesForceConnection conn, OutputStream os,
			boolean dataAsAttribute) throws FactoryConfigurationError {
		this.conn = conn;
		this.os = os;
		this.dataAsAttribute = dataAsAttribute;
	}

	public void startDocument() throws XMLStreamException {
		// The writer and factory are created here, so dump, endDocument and close need
		// startDocument first.
		writer = XMLOutputFactory.newFactory().createXMLEventWriter(os,
				"UTF-8"); //$NON-NLS-1$
		eventFactory = XMLEventFactory.newFactory();
		writer.add(eventFactory.createStartDocument());
		writer.add(eventFactory.createStartElement("", null, "SForceExchange")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void endDocument() throws XMLStreamException {
		writer.add(eventFactory.createEndElement("", null, "SForceExchange")); //$NON-NLS-1$ //$NON-NLS-2$
		writer.add(eventFactory.createEndDocument());
	}

	@Override
	public void close() throws XMLStreamException {
		writer.close();
	}

	public long dump(String query, String sObjectName, 
			boolean delete, Calendar deletetionStartDate, Calendar deletetionEndDate,
			int deleteOffsetUnit, int deleteOffset ) throws Exception {
		int data = 0;
		IResultSet rs = null;
		try {
			if (enableBulk) {
				// With bulk enabled, conn must be a SalesForceBulkConnection or the cast fails.
				rs = ((SalesForceBulkConnection) conn)
						.executeQuery(sObjectName, query, this.mode);

			} else {
				rs = conn.executeQuery(query);
			}
			// The result set must also implement IResultSetMetadata.
			IResultSetMetadata md = (IResultSetMetadata) rs;
			String[] fieldNames = null;
			int recordNb = 0;
			while (rs.next()) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				recordNb++;
				data++;

				this.writer.add(eventFactory.createStartElement("", null, //$NON-NLS-1$
						sObjectName));
				// Field names are read once, on the first row, and reused for every later row.
				if (fieldNames == null) {
					fieldNames = md.getFieldNames();
				}
				for (String fieldName : fieldNames) {
					String value = rs.getString(fieldName);
					this.writeField(fieldName, value);
				}
				this.writer.add(eventFactory.createEndElement("", null,
						sObjectName));
				if (recordNb == 1000) {
					fireEvent(recordNb);
					recordNb = 0;
				}

			}
			if (delete){
				// If no end is given, the server timestamp is used. If no start is given, start is
				// end minus deleteOffset in the Calendar field deleteOffsetUnit. Example:
				// Calendar.HOUR with 24 gives the 24 hours before end.
				Calendar deleteEndDate = deletetionEndDate;
				Calendar deleteStartDate=deletetionStartDate;
				if (deleteEndDate == null)
					deleteEndDate = conn.getPartnerConnection().getServerTimestamp().getTimestamp();
				if (deleteStartDate == null){
					// The end is cloned so moving the start does not shift the end.
					deleteStartDate = (Calendar) deleteEndDate.clone();
					deleteStartDate.add(deleteOffsetUnit, -deleteOffset);
				}
				GetDeletedResult gdr = conn.getDeleted(sObjectName, deleteStartDate, deleteEndDate);
				for (DeletedRecord dr : gdr.getDeletedRecords()){
					// Deleted records count toward progress events but not toward the returned
					// total.
					recordNb++;
					this.writer.add(eventFactory.createStartElement("", null, //$NON-NLS-1$
							sObjectName));
					this.writeField("Id", dr.getId()); //$NON-NLS-1$
					this.writeField("IsDeleted", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					this.writer.add(eventFactory.createEndElement("", null,
							sObjectName));
					if (recordNb == 1000) {
						fireEvent(recordNb);
						recordNb = 0;
					}
				}

			}
			if (recordNb > 0) {
				fireEvent(recordNb);
			}
			return data;
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	private void writeField(String fieldName, String value)
			throws XMLStreamException {
		// Null values are left out entirely, as neither an attribute nor an element.
		if (value != null) {
			if (this.dataAsAttribute) {
				// Attributes must come right after the row's start element, which holds because in
				// this mode every field is an attribute.
				this.writer.add(eventFactory.createAttribute(fieldName, value));
			} else {
				this.writer.add(eventFactory.createStartElement("", null, //$NON-NLS-1$
						fieldName));
				this.writer.add(eventFactory.createCharacters(value));
				this.writer.add(eventFactory.createEndElement("", null, //$NON-NLS-1$
						fieldName));
			}
		}
	}

	private void fireEvent(int recordNb) {
		if (this.handler != null)
			this.handler.handleBatch(recordNb);
	}

	public void enableBulk(boolean enableBulk) {
		this.enableBulk = enableBulk;
	}

	public void setConcurrencyMode(ConcurrencyMode sForceBulkConcurrencyMode) {
		this.mode = sForceBulkConcurrencyMode;
	}

	/**
	 * Receives the number of elements written since the previous call, at most 1000.
	 */
	public interface SForceToXmlHandler {
		public void handleBatch(int recordNb);
	}
}
