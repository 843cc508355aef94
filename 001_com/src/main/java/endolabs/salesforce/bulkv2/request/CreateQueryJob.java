/*
 * Immutable request for a bulk query job, made through the nested Builder. The Builder constructor
 * takes the query text and operation. Chained with-methods choose the delimiter, content type and
 * line ending, and build copies those values into final fields. Changing the builder afterwards
 * does not alter a job that is already built.
 */
package endolabs.salesforce.bulkv2.request;

import endolabs.salesforce.bulkv2.type.ColumnDelimiterEnum;
import endolabs.salesforce.bulkv2.type.ContentTypeEnum;
import endolabs.salesforce.bulkv2.type.LineEndingEnum;
import endolabs.salesforce.bulkv2.type.OperationEnum;

public class CreateQueryJob {

    private final ColumnDelimiterEnum columnDelimiter;
    private final ContentTypeEnum contentType;
    private final LineEndingEnum lineEnding;
    private final String query;
    private final OperationEnum operation;

    public ColumnDelimiterEnum getColumnDelimiter() {
        return columnDelimiter;
    }

    public ContentTypeEnum getContentType() {
        return contentType;
    }

    public LineEndingEnum getLineEnding() {
        return lineEnding;
    }

    public String getQuery() {
        return query;
    }

    public OperationEnum getOperation() {
        return operation;
    }

    private CreateQueryJob(Builder builder) {
        this.columnDelimiter = builder.columnDelimiter;
        this.contentType = builder.contentType;
        this.lineEnding = builder.lineEnding;
        this.query = builder.query;
        this.operation = builder.operation;
    }

    public static class Builder {

        private String query;
        private OperationEnum operation;
        private ColumnDelimiterEnum columnDelimiter;
        private ContentTypeEnum contentType;
        private LineEndingEnum lineEnding;

        public Builder(String query, OperationEnum operation) {
            this.query = query;
            this.operation = operation;

            // Content type defaults to CSV, the only ContentTypeEnum value; delimiter and line
            // ending stay null in the built job unless set.
            this.contentType = ContentTypeEnum.CSV;
        }

        public Builder withColumnDelimiter(ColumnDelimiterEnum columnDelimiter) {
            this.columnDelimiter = columnDelimiter;
            return this;
        }

        public Builder withContentType(ContentTypeEnum contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder withLineEnding(LineEndingEnum lineEnding) {
            this.lineEnding = lineEnding;
            return this;
        }

        /**
         * Each call returns a new job, so one builder can produce several requests; no value is
         * checked, so a null query or operation passes through unchanged.
         */
        public CreateQueryJob build() {
            return new CreateQueryJob(this);
        }
    }
}
