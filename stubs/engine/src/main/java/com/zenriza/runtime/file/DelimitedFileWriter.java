// Stand-in for the runtime engine: writes delimited records (CSV and the like) to a stream.
package com.zenriza.runtime.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class DelimitedFileWriter {

    private final OutputStream out;
    private Writer writer;
    private String encoding = "UTF-8";
    private String fieldSeparator = ",";
    private String rowSeparator = "\n";
    private String rowSeparatorReplacement;
    private String stringDelimiter = "";
    private String stringDelimiterReplacement = "";
    private boolean firstField = true;

    public DelimitedFileWriter(OutputStream out) {
        this.out = out;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    /** A null replacement leaves row separators inside values as they are. */
    public void setRowSeparator(String rowSeparator, String replacement) {
        this.rowSeparator = rowSeparator;
        this.rowSeparatorReplacement = replacement;
    }

    public void setStringDelimiter(String stringDelimiter, String replacement) {
        this.stringDelimiter = stringDelimiter == null ? "" : stringDelimiter;
        this.stringDelimiterReplacement = replacement == null ? "" : replacement;
    }

    /** Writes one field; a null value is an empty field without delimiters. */
    public void writeString(String value) throws IOException {
        Writer w = writer();
        if (!firstField) {
            w.write(fieldSeparator);
        }
        firstField = false;
        if (value == null) {
            return;
        }
        if (rowSeparatorReplacement != null && !rowSeparator.isEmpty()) {
            value = value.replace(rowSeparator, rowSeparatorReplacement);
        }
        if (!stringDelimiter.isEmpty()) {
            value = stringDelimiter + value.replace(stringDelimiter, stringDelimiterReplacement) + stringDelimiter;
        }
        w.write(value);
    }

    public void endRecord() throws IOException {
        writer().write(rowSeparator);
        firstField = true;
    }

    /** Flushes what was written; the stream stays with its owner, who closes it. */
    public void close() throws IOException {
        if (writer != null) {
            writer.flush();
        }
    }

    private Writer writer() throws IOException {
        if (writer == null) {
            writer = new OutputStreamWriter(out, encoding);
        }
        return writer;
    }
}
