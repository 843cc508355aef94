/*
 * Drives Salesforce Bulk API 2.0 ingest jobs through one Apache HttpClient built with the given
 * timeouts. A job goes through create, upload and close, then getJobInfo is polled and the three
 * CSV result streams are read. Every JSON call passes through readJson, which sets Accept and
 * parses what readString returns. readString adds the bearer session, reads the whole body and
 * turns any status of 300 or more into an IllegalStateException via checkStatus. readCsv makes the
 * same checks but hands the open response to the caller through the returned Reader.
 */
package endolabs.salesforce.bulkv2;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import endolabs.salesforce.bulkv2.request.CreateJobRequest;
import endolabs.salesforce.bulkv2.response.CloseOrAbortJobResponse;
import endolabs.salesforce.bulkv2.response.CreateJobResponse;
import endolabs.salesforce.bulkv2.response.GetJobInfoResponse;
import endolabs.salesforce.bulkv2.type.JobStateEnum;
import endolabs.salesforce.bulkv2.type.OperationEnum;

/**
 * Salesforce Bulk API 2.0 ingest jobs over HTTP, authorized by a session id. Failures are thrown
 * unchecked: {@link UncheckedIOException} for transport errors, {@link IllegalStateException} with
 * the status and the body Salesforce answered for HTTP errors.
 */
public class Bulk2Client {

    /**
     * Shared by all instances, both for writing request bodies and for reading responses;
     * Jackson's ObjectMapper may be shared across threads once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String ingestUrl;
    private final String sessionId;
    private final CloseableHttpClient httpClient;

    Bulk2Client(String instanceUrl, String apiVersion, String sessionId, int readTimeout, int connectionTimeout) {
        String base = instanceUrl.endsWith("/") ? instanceUrl.substring(0, instanceUrl.length() - 1) : instanceUrl;
        this.ingestUrl = base + "/services/data/v" + apiVersion + "/jobs/ingest/";
        this.sessionId = sessionId;
        // Both timeouts are in milliseconds and apply to every request, and HttpClient treats 0 as
        // no limit. The socket timeout bounds each wait for data, not a whole transfer.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(readTimeout)
                .build();
        this.httpClient = HttpClients.custom().setDefaultRequestConfig(config).build();
    }

    public CreateJobResponse createJob(String object, OperationEnum operation) {
        // The no-op consumer leaves the external id null, so NON_NULL drops it from the JSON.
        return createJob(object, operation, request -> { });
    }

    /**
     * @param requestBuilder sets the optional parts of the job, e.g. the external id field of an upsert
     */
    public CreateJobResponse createJob(String object, OperationEnum operation, Consumer<CreateJobRequest.Builder> requestBuilder) {
        CreateJobRequest.Builder builder = new CreateJobRequest.Builder(object, operation);
        // The consumer gets a builder whose object and operation are already fixed, so the only
        // thing it can add is the external id.
        requestBuilder.accept(builder);
        HttpPost post = new HttpPost(ingestUrl);
        post.setEntity(json(builder.build()));
        return readJson(post, CreateJobResponse.class);
    }

    /**
     * Uploads the whole CSV content of an open job.
     */
    public void uploadJobData(String jobId, File csvFile) {
        // The whole file goes out in one request; the reply body is read and dropped, and only its
        // status is checked.
        HttpPut put = new HttpPut(ingestUrl + jobId + "/batches");
        put.setEntity(new FileEntity(csvFile, ContentType.create("text/csv", StandardCharsets.UTF_8)));
        readString(put);
    }

    /**
     * Marks the upload complete, so Salesforce queues the job for processing.
     */
    public CloseOrAbortJobResponse closeJob(String jobId) {
        HttpPatch patch = new HttpPatch(ingestUrl + jobId + "/");
        // Sends {"state":"UploadComplete"}, which is the JSON value of
        // JobStateEnum.UPLOAD_COMPLETE.
        patch.setEntity(json(MAPPER.createObjectNode().put("state", JobStateEnum.UPLOAD_COMPLETE.value())));
        return readJson(patch, CloseOrAbortJobResponse.class);
    }

    public GetJobInfoResponse getJobInfo(String jobId) {
        return readJson(new HttpGet(ingestUrl + jobId + "/"), GetJobInfoResponse.class);
    }

    /**
     * CSV of the records processed, with the sf__Id and sf__Created columns first; the caller closes it.
     */
    public Reader getJobSuccessfulRecordResults(String jobId) {
        return readCsv(ingestUrl + jobId + "/successfulResults/");
    }

    /**
     * CSV of the records rejected, with the sf__Id and sf__Error columns first; the caller closes it.
     */
    public Reader getJobFailedRecordResults(String jobId) {
        return readCsv(ingestUrl + jobId + "/failedResults/");
    }

    /**
     * CSV of the records not processed, as uploaded; the caller closes it.
     */
    public Reader getJobUnprocessedRecordResults(String jobId) {
        return readCsv(ingestUrl + jobId + "/unprocessedrecords/");
    }

    private static StringEntity json(Object body) {
        try {
            return new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private <T> T readJson(HttpRequestBase request, Class<T> type) {
        // Only JSON calls set Accept; Authorization is added later in readString, and setHeader
        // replaces any earlier value of either header.
        request.setHeader("Accept", "application/json");
        try {
            return MAPPER.readValue(readString(request), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String readString(HttpRequestBase request) {
        request.setHeader("Authorization", "Bearer " + sessionId);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is read in full inside try-with-resources, so the connection is released
            // before the method returns; a reply with no entity counts as an empty body.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // The status is checked after the body is read so the error can carry Salesforce's
            // answer. For example, a 404 becomes an IllegalStateException naming the method, URI,
            // status and body.
            checkStatus(request, response.getStatusLine().getStatusCode(), body);
            return body;
        } catch (IOException e) {
            // The IllegalStateException from checkStatus is not an IOException, so it passes
            // through unwrapped.
            throw new UncheckedIOException(request.getMethod() + " " + request.getURI() + " failed", e);
        }
    }

    /**
     * The body is streamed; closing the reader releases the connection.
     */
    private Reader readCsv(String url) {
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer " + sessionId);
        get.setHeader("Accept", "text/csv");
        try {
            // This is not in try-with-resources because on success the response stays open and
            // belongs to the returned Reader.
            CloseableHttpResponse response = httpClient.execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 300) {
                // checkStatus always throws here, so this block closes the response and never
                // falls through to the code below.
                try (response) {
                    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    checkStatus(get, status, body);
                }
            }
            // An empty reply yields an empty Reader and frees the connection at once.
            if (response.getEntity() == null) {
                response.close();
                return Reader.nullReader();
            }
            // Decodes the body as UTF-8. Closing the reader closes the stream and then the
            // response, even if closing the stream fails.
            return new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        response.close();
                    }
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(get.getMethod() + " " + url + " failed", e);
        }
    }

    private static void checkStatus(HttpRequestBase request, int status, String body) {
        // Anything below 300 passes, e.g. 201 or 204; 302 and every 4xx or 5xx throw.
        if (status >= 300) {
            throw new IllegalStateException("Bulk API 2.0 " + request.getMethod() + " " + request.getURI() + " answered HTTP " + status + ": " + body);
        }
    }
}
