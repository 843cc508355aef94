/*
 * Streams the result XML of one bulk batch and turns each result element into a Result without
 * loading the whole document. hasNext moves the StAX reader to the next result start tag and parks
 * an empty Result. next reads on to the matching end tag, fills in id, success, created and the
 * errors, then hands the Result over and clears it. The two methods share the reader and that
 * pending Result, so next works only after hasNext has returned true. close shuts the reader and
 * the stream.
 */
package com.torrimex.salesforce.connector.object;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.async.Error;
import com.sforce.async.Result;
import com.sforce.async.StatusCode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.Logger;

public class BatchResultStreamIterator implements Iterator<Result> ,Closeable{

	private final XMLStreamReader reader;
	private final InputStream inputStream;
	private final Logger logger;
	/**
	 * Pending result: non-null between a hasNext that found a result tag and the next call that
	 * consumes it.
	 */
	private Result result = null;

	/**
	 * Element local names the parser reacts to; every other element is ignored.
	 */
	private enum Markup {
		RESULT("result"), ID("id"), SUCCESS("success"), CREATED("created"), MESSAGE("message"), STATUS_CODE("statusCode"), ERRORS("errors"), FIELDS(
				"fields");

		private String value;

		private Markup(String value) {
			this.value = value;
		}

		/**
		 * Exact, case-sensitive linear search; returns null for a name that matches no constant.
		 */
		public static Markup fromString(final String candidate) {
			Markup resultMarkup = null;
			for (Markup currentMarkup : Markup.values()) {
				if (currentMarkup.value.equals(candidate)) {
					resultMarkup = currentMarkup;
					break;
				}
			}
			return resultMarkup;
		}

	}

	/**
	 * Records which text element is being read, so that only its character data is buffered.
	 */
	private enum Context {
		ID, SUCCESS, CREATED, MESSAGE, STATUS_CODE, FIELD_NAME
	}

	public BatchResultStreamIterator(BulkConnection bulkConnection, String jobId, String batchId,Logger logger) throws AsyncApiException {
		this.logger = logger;
		// The stream is opened before the parser is made, so it has to be closed if creating the
		// parser fails.
		inputStream = bulkConnection.getBatchResultStream(jobId, batchId);
		// Prevent XXE
		final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			reader = xmlInputFactory.createXMLStreamReader(inputStream);
		} catch (XMLStreamException e) {
			// Parser setup errors close the stream and are rethrown as AsyncApiException, keeping
			// the original message and stack trace.
			try {
				inputStream.close();
			} catch (IOException closeError) {
				e.addSuppressed(closeError);
			}
			AsyncApiException superError = new AsyncApiException();
			superError.setExceptionMessage(e.getMessage());
			superError.setStackTrace(e.getStackTrace());
			throw superError;
		}
	}

	@Override
	public boolean hasNext() {
		// A result found by an earlier call and not yet read by next is kept.
		if (result != null) {
			return true;
		}

		try {
			// Skips every event until a result start tag sets result or the stream ends.
			while (reader.hasNext() && result == null) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					String rawText = reader.getName().getLocalPart();
					Markup markup = Markup.fromString(rawText);
					if (markup != null) {
						switch (markup) {
						case RESULT:
							result = new Result();
							break;
						default:
						}
					}
					break;
				default:
				}
			}
		} catch (final XMLStreamException e) {
			logger.error(e.getMessage(), e);
			// XMLStreamException is checked, so it is logged and wrapped to fit the Iterator
			// signature.
			throw new IllegalStateException(e);
		}
		if (result != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Result next() {
		// Only a result parked by hasNext can be read; calling next without hasNext throws even if
		// results remain.
		if (result==null) {
			throw new NoSuchElementException();
		}
		
		try {
			boolean endResult = false;

			Context context = null;

			// One holder is reused to collect the message, status code and field names of the
			// errors element being read.
			ErrorRawStatusCode error = new ErrorRawStatusCode();

			List<Error> errors = new ArrayList<Error>();

			StringBuilder rawTextBuffer = new StringBuilder();

			while (reader.hasNext() && !endResult) {
				int eventType = reader.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					context = handleStartElement();
					if (context != null) {
						// A new buffer keeps the text of an earlier element out of this element's
						// value.
						rawTextBuffer = new StringBuilder();
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					if (context != null) {
						rawTextBuffer.append(reader.getText());
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					// Returns true only at the closing result tag, which ends the loop.
					endResult = handleEndElement(rawTextBuffer, errors, error, endResult);
					break;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}

		Result current = result;
		// Clearing the pending result makes the following hasNext scan forward for the next tag.
		result = null;
		return current;
	}

	/**
	 * Maps child tags to a text context; result, errors and unknown tags give null.
	 */
	private Context handleStartElement() {
		Context context = null;

		// element names are case sensitive
		String rawText = reader.getName().getLocalPart();
		Markup markup = Markup.fromString(rawText);
		if (markup != null) {
			switch (markup) {
			case ID:
				context = Context.ID;
				break;
			case SUCCESS:
				context = Context.SUCCESS;
				break;
			case CREATED:
				context = Context.CREATED;
				break;
			case MESSAGE:
				context = Context.MESSAGE;
				break;
			case STATUS_CODE:
				context = Context.STATUS_CODE;
				break;
			case FIELDS:
				context = Context.FIELD_NAME;
				break;

			default:
				context = null;
			}

		}
		return context;
	}

	private boolean handleEndElement(StringBuilder rawTextBuffer, List<Error> errors, ErrorRawStatusCode error,boolean endResult) {

		String rawText = reader.getName().getLocalPart();
		Markup markup = Markup.fromString(rawText);
		if (markup != null) {
			// Every known closing tag reads the shared buffer; for result and errors that text
			// goes unused.
			rawText = rawTextBuffer.toString();

			switch (markup) {
			case RESULT:
				result.setErrors(errors.toArray(new Error[errors.size()]));
				endResult = true;
				break;
			case ID:
				result.setId(rawText);
				break;
			case SUCCESS:
				// Boolean.valueOf gives true only for "true" in any letter case, so empty text or
				// "1" gives false.
				result.setSuccess(Boolean.valueOf(rawText));
				break;
			case CREATED:
				result.setCreated(Boolean.valueOf(rawText));
				break;
			case MESSAGE:
				error.setMessage(rawText);
				break;
			case STATUS_CODE:
				error.setRawStatusCode(rawText);
				break;
			case ERRORS:
				// The holder is copied into a new error and then cleared, so each errors element
				// yields its own Error carrying only its own fields.
				error.commitFields();
				errors.add(new ErrorRawStatusCode(error));
				error.clean();
				break;
			case FIELDS:
				error.addField(rawText);
				break;

			default:
			}
		}
		return endResult;
	}

	/**
	 * Extending com.sforce.async.Error to also keep the raw status code text
	 * and collect the field names before committing them.
	 *
	 */
	public static class ErrorRawStatusCode extends Error {

		private String rawStatusCode;

		private List<String> tempFields = new ArrayList<String>();

		public ErrorRawStatusCode() {

		}

		/**
		 * Copy constructor; it builds a new field list instead of sharing one, so a later clean on
		 * the source does not change the copy.
		 */
		public ErrorRawStatusCode(ErrorRawStatusCode errorRawStatusCode) {
			setRawStatusCode(errorRawStatusCode.rawStatusCode);
			setMessage(errorRawStatusCode.getMessage());

			tempFields = new ArrayList<String>();
			for (String field : errorRawStatusCode.tempFields) {
				addField(field);
			}

			commitFields();
		}

		/**
		 * Resets message, status code and pending names, and sets the committed fields to an empty
		 * array.
		 */
		public void clean() {
			setRawStatusCode(null);
			setMessage(null);
			tempFields.clear();
			commitFields();
		}

		/**
		 * @param rawStatusCode
		 *            the rawStatusCode to set
		 */
		public void setRawStatusCode(String rawStatusCode) {
			this.rawStatusCode = rawStatusCode;

			if (rawStatusCode != null) {
				// The text must match a StatusCode constant name exactly; any other text throws,
				// and next wraps that in IllegalStateException.
				StatusCode statusCode = StatusCode.valueOf(rawStatusCode);
				setStatusCode(statusCode);
			} else {
				setStatusCode(null);
			}
		}

		/**
		 * @return the rawStatusCode
		 */
		public String getRawStatusCode() {
			return rawStatusCode;
		}

		public void addField(String field) {
			tempFields.add(field);
		}

		/**
		 * Copies the pending names into the Error's fields array, in the order they were read.
		 */
		public void commitFields() {
			int fieldsNumber = tempFields.size();
			String[] fields = new String[fieldsNumber];

			fields = tempFields.toArray(fields);

			setFields(fields);
		}
	}

	@Override
	public void close() throws IOException {
		// Closes the XML reader, then the input stream under it, which StAX does not close.
		try (InputStream stream = inputStream) {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		}
	}
}
