package endolabs.salesforce.bulkv2;

import java.lang.reflect.Field;

import com.sforce.soap.partner.Connector;

/**
 * Builds a {@link Bulk2Client} working with an existing session.
 */
public class Bulk2ClientBuilder {

    private static final String LOGIN_URL = "https://login.salesforce.com";
    private static final String SANDBOX_LOGIN_URL = "https://test.salesforce.com";

    private String sessionId;
    private String instanceUrl;
    private boolean sandbox;
    private int readTimeout = 60 * 1000;
    private int connectionTimeout = 30 * 1000;

    /**
     * @param instanceUrl base URL of the Salesforce instance the session belongs to, e.g.
     *                    https://mydomain.my.salesforce.com
     */
    public Bulk2ClientBuilder withSessionId(String sessionId, String instanceUrl) {
        this.sessionId = sessionId;
        this.instanceUrl = instanceUrl;
        return this;
    }

    /**
     * Without an instance URL the client goes to the sandbox login host instead of the production one.
     */
    public Bulk2ClientBuilder useSandbox() {
        this.sandbox = true;
        return this;
    }

    /**
     * @param readTimeout in milliseconds, 0 for none
     */
    public Bulk2ClientBuilder setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * @param connectionTimeout in milliseconds, 0 for none
     */
    public Bulk2ClientBuilder setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public Bulk2Client build() throws Exception {
        if (sessionId == null) {
            throw new IllegalStateException("A session id is required to build a Bulk API 2.0 client");
        }
        String baseUrl = instanceUrl != null ? instanceUrl : (sandbox ? SANDBOX_LOGIN_URL : LOGIN_URL);
        return new Bulk2Client(baseUrl, apiVersion(), sessionId, readTimeout, connectionTimeout);
    }

    /**
     * The same API version as the partner connector, the last path segment of its endpoint.
     */
    private static String apiVersion() throws Exception {
        Field field = Connector.class.getField("END_POINT");
        String endpoint = (String) field.get(null);
        return endpoint.substring(endpoint.lastIndexOf('/') + 1);
    }
}
