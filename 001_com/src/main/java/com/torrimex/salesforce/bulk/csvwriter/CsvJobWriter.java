/*
 * Writes rows to a stream as comma-separated values, quoting every field, doubling embedded quotes
 * and encoding as UTF-8.
 */
package com.torrimex.salesforce.bulk.csvwriter;

import java.io.OutputStream;
import java.util.List;

public final class CsvJobWriter {

	private final OutputStream csvStream;

	/**
	 * Makes addRow put a newline before every row except the first, so the output has no trailing
	 * line break.
	 */
	private boolean firstLine = true;

	public CsvJobWriter(final OutputStream out) {
		this.csvStream = out;
	}


	public final void addRow(final List<String> columns) throws Exception {
		if (firstLine) {
			firstLine = false;
		} else {
			this.csvStream.write("\n".getBytes("UTF-8"));
		}
		boolean first = true;
		for (String column : columns) {
			if (first) {
				addTopLeftColumn(column);
				first = false;
			} else {
				addRightColumn(column);
			}

		}
	}

	private final void addRightColumn(final String value) throws Exception {
		this.csvStream.write(",".getBytes("UTF-8"));
		addTopLeftColumn(value);
	}

	private final void addTopLeftColumn(final String value) throws Exception {
		this.csvStream.write("\"".getBytes("UTF-8"));
		// A null value is written as an empty quoted field, the same as an empty string.
		if (value != null) {
			this.csvStream.write(value.replace("\"", "\"\"").getBytes("UTF-8"));
		}
		this.csvStream.write("\"".getBytes("UTF-8"));
	}
}
