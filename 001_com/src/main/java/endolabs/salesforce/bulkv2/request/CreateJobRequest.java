/*
 * Carries the JSON body that creates an ingest job. Builder fixes the object and operation at
 * construction, optionally takes the external id field, and always sets CSV content with LF line
 * endings. build copies these values into an immutable request, which Jackson serializes through
 * its getters while leaving out null values such as an unset external id.
 */
package endolabs.salesforce.bulkv2.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import endolabs.salesforce.bulkv2.type.ContentTypeEnum;
import endolabs.salesforce.bulkv2.type.LineEndingEnum;
import endolabs.salesforce.bulkv2.type.OperationEnum;

/**
 * Body of an ingest job creation. Instances are only made through Builder.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateJobRequest {

    private final String object;
    private final OperationEnum operation;
    private final String externalIdFieldName;
    private final ContentTypeEnum contentType;
    private final LineEndingEnum lineEnding;

    public String getObject() {
        return object;
    }

    public OperationEnum getOperation() {
        return operation;
    }

    public String getExternalIdFieldName() {
        return externalIdFieldName;
    }

    public ContentTypeEnum getContentType() {
        return contentType;
    }

    public LineEndingEnum getLineEnding() {
        return lineEnding;
    }

    /**
     * Copies the builder's values once, so later builder calls don't change a request that is
     * already built.
     */
    private CreateJobRequest(Builder builder) {
        this.object = builder.object;
        this.operation = builder.operation;
        this.externalIdFieldName = builder.externalIdFieldName;
        this.contentType = builder.contentType;
        this.lineEnding = builder.lineEnding;
    }

    /**
     * Each build makes a new request from the builder's current values, so one builder can yield
     * several requests.
     */
    public static class Builder {

        private final String object;
        private final OperationEnum operation;
        private String externalIdFieldName;
        // The uploaded data is CSV with LF line endings.
        private final ContentTypeEnum contentType = ContentTypeEnum.CSV;
        private final LineEndingEnum lineEnding = LineEndingEnum.LF;

        public Builder(String object, OperationEnum operation) {
            this.object = object;
            this.operation = operation;
        }

        /**
         * The field upsert matches records on; a job has one, so a later call replaces an earlier one.
         */
        public Builder withExternalIdFieldName(String externalIdFieldName) {
            // Passing null clears the field, which is then left out of the JSON.
            this.externalIdFieldName = externalIdFieldName;
            return this;
        }

        public CreateJobRequest build() {
            return new CreateJobRequest(this);
        }
    }
}
