package endolabs.salesforce.bulkv2.response;

/**
 * <p>
 * Modeling an response of creating a job
 * </p>
 */
public class CreateJobResponse extends JobInfo {
}
