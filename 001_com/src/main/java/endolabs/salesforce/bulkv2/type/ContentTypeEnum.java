package endolabs.salesforce.bulkv2.type;

/**
 * <p>
 * This enum list possible content tyes in job creation
 * </p>
 */
public enum ContentTypeEnum {
    /**
     * Only value, and the default in CreateQueryJob.Builder.
     */
    CSV
}
