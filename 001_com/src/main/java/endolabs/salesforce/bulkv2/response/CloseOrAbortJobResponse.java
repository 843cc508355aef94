package endolabs.salesforce.bulkv2.response;

/**
 * <p>
 * Modeling an response of closing or aborting a job
 * </p>
 */
public class CloseOrAbortJobResponse extends JobInfo {
}
