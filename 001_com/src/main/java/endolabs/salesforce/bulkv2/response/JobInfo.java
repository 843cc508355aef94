package endolabs.salesforce.bulkv2.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import endolabs.salesforce.bulkv2.type.JobStateEnum;

/**
 * <p>
 * The job information Salesforce answers with; properties not modelled here are ignored
 * </p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobInfo {

    @JsonProperty("id")
    private String id;

    @JsonProperty("state")
    private JobStateEnum state;

    public String getId() {
        return id;
    }

    public JobStateEnum getState() {
        return state;
    }
}
