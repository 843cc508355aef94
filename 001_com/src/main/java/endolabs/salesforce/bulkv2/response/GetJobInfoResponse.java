package endolabs.salesforce.bulkv2.response;

import endolabs.salesforce.bulkv2.type.JobStateEnum;

/**
 * <p>
 * Modeling a response of reading a job's information
 * </p>
 */
public class GetJobInfoResponse extends JobInfo {

    /**
     * A job is finished once Salesforce will process it no further: complete, failed or aborted.
     */
    public boolean isFinished() {
        JobStateEnum state = getState();
        return state == JobStateEnum.JOB_COMPLETE || state == JobStateEnum.FAILED || state == JobStateEnum.ABORTED;
    }
}
