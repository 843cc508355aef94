package endolabs.salesforce.bulkv2.response;

/**
 * <p>
 * This class defines a create query job response
 * </p>
 */
public class CreateQueryJobResponse extends JobInfo {
}
