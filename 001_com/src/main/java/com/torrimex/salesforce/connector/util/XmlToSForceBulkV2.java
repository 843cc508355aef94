/*
 * Sends each record of an XML file to Salesforce through a bulk record controller and writes an
 * XML report of the outcome of each record. readWrite fixes the order: the configured input file
 * is copied to a temporary file, read parses the incoming stream and queues every element named
 * after the object as a numbered record, then write parses the temporary copy again and, for each
 * such element, blocks until that record number is processed before writing its result. dispose
 * runs last in every case, closing the controller and deleting the copy. The error count built up
 * in write is shared with dispose.
 */
package com.torrimex.salesforce.connector.util;

import com.zenriza.engine.addons.salesforce.SForceErrorAcceptance;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration;
import com.torrimex.salesforce.bulk.jobController.JobControllerV2;
import com.torrimex.salesforce.bulk.recordController.RecordControllerV2;
import com.torrimex.salesforce.bulk.recordState.RecordStateAndStatus;
import com.torrimex.salesforce.bulk.recordState.RecordStatus;
import com.torrimex.salesforce.bulk.utils.SalesForceBulkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XmlToSForceBulkV2 implements IXmlToSForce {

	private final Logger logger = LogManager.getLogger(getClass());

	private RecordControllerV2 recordControllerV2;

	private String sfObjectName;

	private String inputFile;

	private String temporaryFile;

	/**
	 * Poll interval handed to SalesForceBulkUtils.waitRecordProcessed while write waits for each
	 * record.
	 */
	private int sForceBulkAwaitPolling;

	/** Number of errors that occurs during all process. */
	private int processErrorFound = 0;
	
	private SForceErrorAcceptance errorAcceptance;

	public XmlToSForceBulkV2(OAuth2Metadata oAuth2Metadata, SfBulkConfiguration.SalesforceParameter salesforceParameter,
			String folderPath, String filePattern, Logger logger, String inputFile)
					throws Exception {

		SfBulkConfiguration.WorkingFolder workingFolder = new SfBulkConfiguration.WorkingFolder(folderPath,
				filePattern);
		SfBulkConfiguration sfBulkConfiguration = new SfBulkConfiguration(oAuth2Metadata, salesforceParameter,
				workingFolder, logger);
		this.recordControllerV2 = new RecordControllerV2(sfBulkConfiguration);

		this.sfObjectName = salesforceParameter.getName();
		this.errorAcceptance = salesforceParameter.getErrorAcceptance();
		this.inputFile = inputFile;
		this.sForceBulkAwaitPolling = salesforceParameter.getPollInterval();
		// Built from the working folder and file pattern, e.g. folder "/work" and pattern "acc"
		// give "/work/acc.temp".
		this.temporaryFile = folderPath + "/" + filePattern + ".temp";
	}

	@Override
	public void setHandler(final XmlToSForce.XmlToSForceHandler xmlToSForceHandler) {
		// no handler is used here
	}

	@Override
	public void readWrite(final InputStream is, final OutputStream os) throws Exception {
		// When the configuration yields no object name, nothing is read or written and dispose is
		// not called.
		if (this.recordControllerV2 != null && this.sfObjectName != null) {
			try {
				// The copy must exist before write opens it, and read must queue every record
				// before write starts waiting on record numbers.
				generateTempFile();
				read(is);
				write(os);
			} finally {
				// Runs even when a step throws, so the controller is closed and the temporary copy
				// removed.
				dispose();
			}
		}
	}

	/**
	 * Generate a temporary file from inputFile.
	 * 
	 * @throws IOException
	 */
	private void generateTempFile() throws IOException {
		Path input = new File(inputFile).toPath();
		Path temp = new File(temporaryFile).toPath();
		// REPLACE_EXISTING overwrites a copy left by an earlier run with the same folder and
		// pattern instead of failing.
		Files.copy(input, temp, StandardCopyOption.REPLACE_EXISTING);
	}

	private void read(final InputStream is) throws Exception {
		XMLEventReader reader = null;
		try {
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);// prevent XXE
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);// prevent XXE
			reader = xif.createXMLEventReader(is, StandardCharsets.UTF_8.name());

			// The order of these names fixes the position of each value in every record list built
			// below.
			List<String> fieldsNames = this.recordControllerV2.getFieldsNames();
			int fieldsNumber = fieldsNames.size();
			String[] fieldsInitializer = new String[fieldsNumber];

			int recordNumber = 0;
			while (reader.hasNext()) {
				// Thread.interrupted also clears the flag, so the interruption is reported only
				// through this exception.
				if (Thread.interrupted()) {
					throw new EngineExceptionI("Thread is interrupted");
				}
				XMLEvent event = reader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String objectName = startElement.getName().getLocalPart();
					// Matching uses the local name only, so the namespace is ignored; other
					// elements and text are skipped.
					if (this.sfObjectName.equals(objectName)) {
						// Each record starts from a copy of the all-null fieldsInitializer, so a field
						// a record lacks is sent empty instead of with the previous record's value.
						List<String> fields = Arrays.asList(fieldsInitializer.clone());
						Iterator<Attribute> attributes = startElement.getAttributes();
						while (attributes.hasNext()) {
							Attribute attribute = attributes.next();
							String fieldName = attribute.getName().getLocalPart();
							// Every attribute must name a known field: an unknown name gives index
							// -1, and set then throws.
							int fieldIndex = fieldsNames.indexOf(fieldName);
							String value = attribute.getValue();
							fields.set(fieldIndex, value);
						}
						// Records are numbered from 0 in document order; write counts matching
						// elements the same way, so the stream and the input file must hold the
						// same records in the same order.
						this.recordControllerV2.newRecord(recordNumber, fields);
						recordNumber++;
					}
				}
			}
			// Tells the controller that no further records will be queued.
			this.recordControllerV2.stopSendRecord();

		} finally {
			// close
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.warn("exception while closing reader", e);
				}
			}
		}
	}

	public void write(final OutputStream os)
			throws IOException, XMLStreamException, InterruptedException, EngineExceptionI {
		XMLEventReader reader = null;
		XMLEventWriter writer = null;
		XMLOutputFactory xof = XMLOutputFactory.newFactory();
		// The report is driven by the temporary copy of the input file, not by the stream that
		// read consumed.
		try (InputStream temp = new FileInputStream(temporaryFile)) {
			writer = xof.createXMLEventWriter(os, StandardCharsets.UTF_8.name());

			XMLEventFactory eventFactory = XMLEventFactory.newFactory();
			writer.add(eventFactory.createStartDocument());
			// Root element that wraps every record element in the report.
			writer.add(eventFactory.createStartElement("", null, "SForceExchange"));

			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);// prevent XXE
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);// prevent XXE
			reader = xif.createXMLEventReader(temp, StandardCharsets.UTF_8.name());
			int recordNumber = 0;
			String firstError = null;
			while (reader.hasNext()) {
				if (Thread.interrupted())
					throw new InterruptedException();

				XMLEvent event = reader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String localName = startElement.getName().getLocalPart();
					if (this.sfObjectName.equals(localName)) {
						// Written without a namespace, carrying the input element's attributes
						// unchanged; nested content of the input element is not copied.
						writer.add(eventFactory.createStartElement("", null, this.sfObjectName));
						copyAttributes(startElement.getAttributes(), writer, eventFactory);

						// Wait until the record is processed, then write its result in XML
						RecordStateAndStatus recordStateAndStatus =
								SalesForceBulkUtils.waitRecordProcessed(this.recordControllerV2, recordNumber,
										sForceBulkAwaitPolling);

						// write SFORCEExchangeOutput XML Tag if status is not skipped
						if (recordStateAndStatus.status() != RecordStatus.SKIPPED) {
							// Id, Status and IsCreated below are added right after this start tag,
							// so they become attributes of the output element, not of the record
							// element.
							writer.add(eventFactory.createStartElement("", null,
									"SForceExchangeOutput"));

							// Get record response from the job record state
							JobControllerV2.SalesForceResponse recordResponse =
									recordStateAndStatus.jobRecordState()
									.getRecordResponse(recordNumber);
							logger.info(Messages.getString("XmlToSForceBulkV2.2") + recordNumber + Messages.getString("XmlToSForceBulkV2.3")
									+ recordResponse);

							switch (recordStateAndStatus.status()) {
								case SUCCESS:
									final String recordId = recordResponse.getSalesForceId();
									// For a successful record the response message carries the
									// value reported as IsCreated.
									final String isCreated = recordResponse.getMessage();

									// write Output Id / Status / IsCreated
									writer.add(
											eventFactory.createAttribute("Id", recordId));
									writer.add(eventFactory.createAttribute("Status",
											"success"));
									writer.add(eventFactory.createAttribute("IsCreated",
											isCreated));
									break;

								case ERROR:
									// write Id with Message - when Id is null, this means,
									// there was no record sent (for example, job related error
									// preventing record to be sent)
									if (recordResponse != null) {
										writer.add(eventFactory.createAttribute("Id",
												recordResponse.getSalesForceId()));
									}
									writer.add(eventFactory.createAttribute("Status", "error"));
									writer.add(eventFactory.createAttribute("IsCreated", "false"));

									// create Error Element and write message
									writer.add(eventFactory.createStartElement("", null, "Error"));
									// A null response means the record was never sent, so a fixed
									// message from Messages stands in.
									String errorMessage = recordResponse == null
											? Messages.getString("XmlToSForceBulkV2.0") : recordResponse.getMessage();
									writer.add(eventFactory.createAttribute("Message", errorMessage));
									// close Error Element
									writer.add(eventFactory.createEndElement("", null, "Error"));

									// Count the error and keep the first message
									this.processErrorFound++;
									// Only the first error message goes into the exception raised
									// after the loop; later ones appear only in the report.
									if(firstError == null) {
										firstError = errorMessage;
									}
									break;

								default:
									// Any other status leaves an empty output element with no
									// attributes.
									break;
							}

							// End Output
							writer.add(eventFactory.createEndElement("", null,
									"SForceExchangeOutput"));

						} // Status != SKIPPED

						// Write end Fields Data
						writer.add(eventFactory.createEndElement("", null, this.sfObjectName));
						// Incremented for skipped records too, keeping the numbering in step with
						// read.
						recordNumber++;
					}
				}
			}
			// close
			writer.add(eventFactory.createEndElement("", null, "SForceExchange"));
			writer.add(eventFactory.createEndDocument());

			// Checked only once the whole file has been written and the document ended; the
			// message joins the error count, a fixed text and the first error.
			if (errorAcceptance.shouldRaiseAnExceptionFor(this.processErrorFound)) {
				throw new EngineExceptionI(processErrorFound + Messages.getString("XmlToSForceBulkV2.1")
					+ firstError);
			}
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					logger.warn("exception while close", e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.warn("exception while close", e);
				}
			}
		}
	}

	private void copyAttributes(Iterator<Attribute> attributes, XMLEventWriter writer,
			XMLEventFactory eventFactory) throws XMLStreamException {
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			QName name = attribute.getName();
			String value = attribute.getValue();
			writer.add(eventFactory.createAttribute(name, value));
		}
	}

	private void removeTempFile() throws Exception {
		Path temp = new File(temporaryFile).toPath();
		// deleteIfExists lets dispose finish even when the copy was never created.
		Files.deleteIfExists(temp);
	}

	@Override
	public void dispose() throws Exception {
		// Close the controller, telling whether the process ran without errors.
		this.recordControllerV2.close(this.processErrorFound == 0);

		this.removeTempFile();
	}

	public RecordControllerV2 getRecordControllerV2() {
		return recordControllerV2;
	}

}
