/*
 * Helpers for Salesforce bulk work: building an authenticated Bulk2Client, hashing field maps, and
 * parsing CSV result lines whose fields are all quoted. parseResponseHeader turns a header line
 * into an ordered map of business field names. parseResponseLine fills that same map with one
 * result line's values after the id and message columns, and wraps all three in a RawResponseLine.
 * waitRecordProcessed polls a RecordControllerV2 until a record leaves the pending state, and
 * stops early if the job controller's poller thread has recorded an error.
 */
package com.torrimex.salesforce.bulk.utils;

import com.drarara.xdi.base.core.auth.OAuth2;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.torrimex.salesforce.bulk.jobController.RawResponseLine;
import com.torrimex.salesforce.bulk.recordController.RecordControllerV2;
import com.torrimex.salesforce.bulk.recordState.RecordStateAndStatus;
import com.torrimex.salesforce.bulk.recordState.RecordStatus;

import endolabs.salesforce.bulkv2.Bulk2Client;
import endolabs.salesforce.bulkv2.Bulk2ClientBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class SalesForceBulkUtils {

	static public final String jobNameExtension = ".csv";
	static public final String jobNumberSeparator = "_";

	static public final String jobFolderSeparator = "/";

	public static final String SANDBOX_URL_PATTERN = "://test.salesforce.com";

	/**
	 * The delimiter, escaped delimiter and separator below drive parseCsvLine's split and unescape
	 * rules.
	 */
	public static final String fieldDelimiteur = "\""; 
	public static final String escapedFieldDelimiteur = "\"\""; 
	public static final String fieldSeparator = ","; 
	public static final String UTF8 = "UTF-8"; 
	public static final String newLine = "\n"; 

	/**
	 * Map.hashCode sums the entry hashes, so maps with equal contents give the same string
	 * whatever their insertion order; a null key makes the TreeMap copy throw
	 * NullPointerException.
	 */
	static public final String computeHash(Map<String, String> fields) {
		Map<String, String> sortedFields = new TreeMap<>();
		sortedFields.putAll(fields);
		int hash = sortedFields.hashCode();
		return String.valueOf(hash);
	}

	static public final Bulk2Client getBulk2Client(
			OAuth2Metadata oAuth2Parameter,
			String sfEndpoint,
			Integer readTimeout,
			Integer connectionTimeout
		) throws Exception  {
		// A fresh OAuth2 token is requested on every call, so each client gets its own session.
		String sessionId = OAuth2.getToken(oAuth2Parameter);
		Bulk2ClientBuilder bulk2ClientBuilder = new Bulk2ClientBuilder()
				.withSessionId(sessionId, sfEndpoint);
		// A sandbox is recognised only by this substring in the endpoint URL.
		boolean useSandbox = sfEndpoint.contains(SANDBOX_URL_PATTERN);
		if (useSandbox) {
			bulk2ClientBuilder = bulk2ClientBuilder.useSandbox();
		}
		// A null timeout leaves the builder's default in place.
		if (readTimeout != null) {
			bulk2ClientBuilder = bulk2ClientBuilder.setReadTimeout(readTimeout);
		}
		if (connectionTimeout != null) {
			bulk2ClientBuilder = bulk2ClientBuilder.setConnectionTimeout(connectionTimeout);
		}
		return bulk2ClientBuilder.build();
	}

	/**
	 * Splits a CSV line whose fields are all enclosed in double quotes.
	 * A field boundary is a quote-comma-quote sequence that is not part of an escaped (doubled) quote.
	 */
	static public final String[] parseCsvLine(String line) {

		// Drops the outer opening and closing quotes, so the line must be at least two characters
		// long or substring throws.
		String unquotedExtremityLine = line.substring(1, line.length() - 1);
		String lineLeftover = unquotedExtremityLine;

		int maximumIndex = lineLeftover.length() - 1;

		List<String> splittedLineL = new ArrayList<>();

		// Each split point is a comma with a quote on both sides. For inner text a","b the comma
		// at index 2 splits, giving "a", and scanning resumes on "b".
		for (int index = 1; index < maximumIndex; index++) {
			String previousCharacter = String.valueOf(lineLeftover.charAt(index - 1));
			String currentCharacter = String.valueOf(lineLeftover.charAt(index));
			String nextCharacter = String.valueOf(lineLeftover.charAt(index + 1));
			boolean splitMark = previousCharacter.equals(fieldDelimiteur) 
					&& currentCharacter.equals(fieldSeparator) 
					&& nextCharacter.equals(fieldDelimiteur);
			// A quote two places back may mean the quote before the comma closes an escaped pair
			// rather than the field. A third quote before that (three in a row) means an escaped
			// quote followed by the closing quote, so the split stands.
			if (splitMark && index > 1) {
				previousCharacter = String.valueOf(lineLeftover.charAt(index - 2));
				splitMark = !previousCharacter.equals(fieldDelimiteur);
				if (!splitMark && index > 2) {
					previousCharacter = String.valueOf(lineLeftover.charAt(index - 3));
					splitMark = previousCharacter.equals(fieldDelimiteur);
				}
			}
			if (splitMark) {
				// The field ends before the closing quote at index - 1, and an empty field such as
				// "" gives substring(0, 0).
				String field = lineLeftover.substring(0, index - 1);
				splittedLineL.add(field);
				// Skips the comma and the next field's opening quote. When the last field is
				// empty, as in "a","", the index is clamped and the leftover is a single quote.
				int nextIndex = index + 2;
				if (nextIndex > maximumIndex) {
					nextIndex = maximumIndex;
				}
				lineLeftover = lineLeftover.substring(nextIndex);
				// Set to 0 because the loop's increment restarts the scan at index 1 of the new
				// leftover.
				index = 0;
				maximumIndex = lineLeftover.length() - 1;
			}
		}

		// The lone quote left by a trailing empty field stands for an empty value.
		if (fieldDelimiteur.equals(lineLeftover)) {
			lineLeftover = ""; 
		}
		splittedLineL.add(lineLeftover);

		maximumIndex = splittedLineL.size();
		String[] splittedLineA = new String[maximumIndex];

		for (int index = 0; index < maximumIndex; index++) {
			// Escaped quotes are restored only after splitting, so they cannot create false split
			// points.
			String field = splittedLineL.get(index).replace(escapedFieldDelimiteur, fieldDelimiteur);
			splittedLineA[index] = field;
		}

		return splittedLineA;
	}

	static public final LinkedHashMap<String, String> parseResponseHeader(String line) throws Exception {
		// LinkedHashMap keeps column order, which parseBusinessFields relies on to match values by
		// position. A duplicate column name keeps only its first position.
		LinkedHashMap<String, String> fields = new LinkedHashMap<>();
		String [] splittedLine = parseCsvLine(line);
		int length = splittedLine.length;
		// the first two columns are the Salesforce id and the message
		for (int position = 2; position < length; position++) {
			String field = splittedLine[position];
			fields.put(field, null);
		}
		return fields;
	}

	static public final RawResponseLine parseResponseLine(String line, LinkedHashMap<String, String> fields) {
		String salesForceId = null;
		String message = null;
		// The caller's map is filled in place and then handed to RawResponseLine, so its values
		// are overwritten by every line parsed with it.
		String [] splittedLine = parseCsvLine(line);
		if (splittedLine != null) {
			int length = splittedLine.length;
			if (length > 0) {
				salesForceId = splittedLine[0];
				if (length > 1) {
					message = splittedLine[1];
					if (length > 2) {
						parseBusinessFields(splittedLine, fields);
					} 
				} 
			} 
		}
		RawResponseLine rawResponseLine = new RawResponseLine(salesForceId, message, fields);
		return rawResponseLine;
	}

	/**
	 * The key at position n in the header's order takes column n + 2. Extra columns are ignored,
	 * and a line with fewer columns than keys throws ArrayIndexOutOfBoundsException.
	 */
	private static final void parseBusinessFields(String[] businnessFields, LinkedHashMap<String, String> fields) {
		int fieldIndex = 2;
		Set<String> fieldNames = fields.keySet();
		for (String fieldName: fieldNames) {
			String fieldValue = businnessFields[fieldIndex];
			// Putting to an existing key is not a structural change, so updating while iterating
			// the key set does not throw ConcurrentModificationException.
			fields.put(fieldName, fieldValue);
			fieldIndex++;
		}
	}

	static public final RecordStateAndStatus waitRecordProcessed(
			RecordControllerV2 recordController, 
			int currentRecordNumber,
			int waitingTime) throws InterruptedException {
		RecordStateAndStatus currentRecordStatus = recordController.getRecordStateAndStatus(currentRecordNumber);
		// A null status counts as still pending. There is no limit on polls, so the wait ends only
		// when the status changes, or with the error that stopped the job controller's poller.
		while (currentRecordStatus.status() == RecordStatus.PROCESSING || currentRecordStatus.status() == null) {
			Exception pollerError = recordController.getJobController().getThreadException();
			if (pollerError != null) {
				// The poller's error is kept as the cause so the caller sees why the job stopped.
				throw new IllegalStateException(pollerError);
			}
			// waitingTime is in milliseconds and is paid once per poll after the error check.
			TimeUnit.MILLISECONDS.sleep(waitingTime);
			currentRecordStatus = recordController.getRecordStateAndStatus(currentRecordNumber);
		
		}
		return currentRecordStatus;
	}

}
