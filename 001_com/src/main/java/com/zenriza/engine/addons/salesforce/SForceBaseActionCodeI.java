/*
 * Reads Salesforce connection, proxy, OAuth2 and bulk-read settings from a row set, and parses the
 * action text as an XML list of queries. prepare must run first: it fills the fields that connect
 * passes, unchanged, to BulkConnectionHelper, along with resolveFunction. Authentication comes
 * from a JSON "security" object, which is flattened into Properties, or else from properties text.
 * When neither is given, a plain login and password are used. parseQueries builds sObjectList and
 * queryList, and getQuery reads queryList, so parseQueries has to run before any getQuery call.
 */
package com.zenriza.engine.addons.salesforce;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.SecretValueImpl;
import com.zenriza.runtime.json.JsonUtils;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.drarara.xdi.base.core.auth.OAuth2Utils;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.sforce.async.ConcurrencyMode;
import com.torrimex.salesforce.connector.BulkConnectionHelper;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public abstract class SForceBaseActionCodeI extends ActionCodeTypeI {

    private static final String SF_BULK_CONCURRENCY_MODE = "SF_BULK_CONCURRENCY_MODE";
	protected String login;

    protected String password;

    protected String authenticationEndPoint;

    private String securityToken;

    private String serviceEndpoint;

    protected List<String> sObjectList;

    /**
     * Keyed by sObjectType; a second query for the same sObject replaces the first one in this
     * map.
     */
    private HashMap<String,QueryInf> queryList;

    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;

    protected Integer sForceConnectionTimeout;

    protected Integer sForceReadTimeout;

    private boolean removeSpecialChar;

    protected OAuth2Metadata otmd;

    /**
     * The defaults set in prepare are -1 for the wait timeout, 1000 for the poll interval and 0
     * for the chunk size, and they go straight to the connection helper.
     */
    private int sForceReadBulkWaitTimeout;

    private long sForceReadBulkWaitPollInt;

    private int sForceReadBulkChunkSize;

    private boolean disableLogout;

    private Boolean useTmpFile4sForceResponse;

    protected ConcurrencyMode sForceBulkConcurrencyMode;

    /**
     *
     * A query declared for an sObject, with its fields and deleted rows settings.
     *
     */
    class QueryInf {
        String sObjectType;
        String query;
        /**
         * DAY_OF_MONTH is the same Calendar field as DATE, so the default unit is days, the same
         * unit parseQueries falls back to.
         */
        int offsetUnit = Calendar.DAY_OF_MONTH;
        int offset;
        public boolean getDeletedData;
        public Calendar deletetionStartDate;
        public Calendar deletetionEndDate;

        class FieldInf {
            String name;
            /**
             * Stays -1 when the fixedwidth attribute is absent or is not an integer.
             */
            int fixedWidth = -1;
            public String xmlType;
        }

        /**
         * Keeps the field elements in the order they appear in the query XML, so
         * getSortedFieldNames returns them in that order.
         */
        List<FieldInf> sortedField = new ArrayList<>();

        public FieldInf addField() {
            FieldInf fi = new FieldInf();
            sortedField.add(fi);
            return fi;
        }

        public List<String> getSortedFieldNames() {
            List<String> list = new ArrayList<>();
            for (FieldInf fi : sortedField) {
                list.add(fi.name);
            }
            return list;
        }

        /**
         * When two fields share a name, the later one's xmlType wins; fields that have no name
         * attribute are stored under a null key.
         */
        public Map<String, String> getXmlTypes() {
            Map<String, String> map = new HashMap<>();
            for (FieldInf fi : sortedField) {
                map.put(fi.name, fi.xmlType);
            }
            return map;
        }
    }

    /**
     * Reads every setting from the row set, and also from the auth JSON or the properties text
     * when one of these is given. It always returns 0. serviceEndpoint is set only from an
     * instance_url entry, or else from the authentication end point.
     */
    public int prepare(ResultSet sourceRSet) throws EngineExceptionI {

	    String internalSForceBulkConcurrencyMode = getLocalStringBindedParameter(sourceRSet, SF_BULK_CONCURRENCY_MODE, "Serial");
	    // Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that is
	    // not a ConcurrencyMode constant, for example "serial" in lower case.
	    sForceBulkConcurrencyMode =     ConcurrencyMode.valueOf(internalSForceBulkConcurrencyMode);

	    proxyHost = getLocalStringBindedParameter(sourceRSet, "PROXY_HOST", null);
	    proxyPort = getLocalIntegerBindedParameter(sourceRSet, "PROXY_PORT", null);
	    proxyUser = getLocalStringBindedParameter(sourceRSet, "PROXY_USER", null);
	    proxyPassword = getLocalStringBindedParameter(sourceRSet, "PROXY_PASSWORD", null);

        useTmpFile4sForceResponse = getLocalBooleanBindedParameter(sourceRSet, "SFORCE_RESPONSE_USE_TMP_FILE", Boolean.FALSE);
        // Decrypted once here, so both otmd and connect receive the decrypted proxy password.
        if (proxyPassword != null) {
            proxyPassword = decryptString(proxyPassword);
        }
        Properties properties = null;
        String authJson = getLocalStringBindedParameter(sourceRSet,"SFORCE_AUTH_JSON", null);
        String internalAuthProps = getLocalStringBindedParameter(sourceRSet,"SFORCE_AUTH_PROPERTIES", null);

        // The JSON setting takes precedence; the properties text is only read when no JSON is
        // given.
        if(authJson != null){
            try {
				properties = authJsonToProperties(authJson);
			} catch (Exception e) {
				throw new EngineExceptionI(Messages.getString("SForceBaseActionCodeI.0"));
			}

        }else if(internalAuthProps !=  null) {
            properties = new Properties();
            try {
                // The properties text is read a second time, with an empty default, and parsed in
                // java.util.Properties format.
                properties.load(new ByteArrayInputStream(getLocalStringBindedParameter(sourceRSet,"SFORCE_AUTH_PROPERTIES", "").getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e1) {
                throw new EngineExceptionI(Messages.getString("SForceBaseActionCodeI.1"));
            }
        }

        // With OAuth2 properties, the login and password settings are optional and default to
        // null.
        if(properties != null){
		    login=getLocalStringBindedParameter(sourceRSet,"SFORCE_LOGIN", null);
		    password=getLocalPasswordParameter(sourceRSet,"SFORCE_PASSWORD","SFORCE_UNCRYPTED_PASSWORD", null);
            otmd = new OAuth2Metadata();
		    otmd.securityToken=getLocalStringBindedParameter(sourceRSet,"SFORCE_SECURITY_TOKEN", null);
            otmd.flowType = properties.getProperty("flowType");
            // Values taken from the JSON are used as they are, while the password and client
            // secret in properties text are decrypted first.
            if(authJson != null){	          
                    otmd.password = properties.getProperty("password");
            }else{
	            otmd.password = properties.getProperty("password") == null ? null : decryptString(properties.getProperty("password"));
            }
            otmd.login = properties.getProperty("username");
            otmd.tokenEndpoint = properties.getProperty("tokenEndpoint");
            otmd.authEndpoint = properties.getProperty("authorizationEndpoint");
            otmd.clientId = properties.getProperty("clientId");
            if(authJson != null){
                otmd.clientSecret = properties.getProperty("clientSecret");
            }else{
                otmd.clientSecret = decryptString(properties.getProperty("clientSecret"));
            }
            otmd.refreshToken = properties.getProperty("refreshToken");
            otmd.accessToken = properties.getProperty("accessToken");
            // Falls back to "POST" when no method is set.
            otmd.tokenEndpointHttpMethod = properties.getProperty("tokenEndpointHttpMethod") == null ? "POST" : properties.getProperty("tokenEndpointHttpMethod");
            otmd.clientCredentialPolicy = OAuth2Utils.computeClientCredentialPolicy(properties);
            otmd.proxyHost = proxyHost;
            // -1 stands for "no proxy port" in the metadata, because the field takes a primitive
            // value.
            otmd.proxyPort = proxyPort == null ? -1 : proxyPort;
            otmd.proxyUser = proxyUser;
            otmd.proxyPassword = proxyPassword;
            Map<String, String> additionalParameters = new HashMap<>();
            // The flattened entries come in pairs, such as authorizationParameter.1.key=scope and
            // authorizationParameter.1=api. Only the ".key" entry matches a pattern here, and its
            // value names the parameter; the value itself is read from the same key with ".key"
            // removed. In this example, otmd.scope becomes "api".
            for (Object key : properties.keySet()) {
                // A properties entry named instance_url sets the service end point that connect
                // uses.
                if (((String) key).matches("properties\\.(.*)\\.key") && properties.get(key).equals("instance_url")) {
                        this.serviceEndpoint = properties.getProperty(((String) key).split(".key")[0]);
                } else if (((String) key).matches("authorizationParameter\\.(.*)\\.key") && properties.get(key).equals("scope")) {
                    otmd.scope = properties.getProperty(((String) key).split(".key")[0]);
                } else if (((String) key).matches("authorizationParameter\\.(.*)\\.key") && properties.get(key).equals("state")) {
                    otmd.state = properties.getProperty(((String) key).split(".key")[0]);
                } else if (((String) key).matches("authorizationParameter\\.(.*)\\.key") && properties.get(key).equals("token_endpoint")) {
                    // The loop runs after tokenEndpoint was read, so a token_endpoint
                    // authorization parameter overrides the tokenEndpoint property.
                    otmd.tokenEndpoint = properties.getProperty(((String) key).split(".key")[0]);
                } else if (((String) key).matches("authorizationParameter\\.(.*)\\.key")) {
		            	String parameterKey = properties.getProperty((String) key);
		            	String parameterValue = properties.getProperty(((String) key).split(".key")[0]);
		            	additionalParameters.put(parameterKey,parameterValue);		            	
		            }
            }
            // otmd.additionnalParameters is left unset when no extra parameters were found.
            if (!additionalParameters.isEmpty()) {
            	otmd.additionnalParameters = additionalParameters;
            }
        }else{
            // Without OAuth2 properties, the login and password are read with the overloads that
            // take no default value.
            login=getLocalStringBindedParameter(sourceRSet,"SFORCE_LOGIN");
            password=getLocalPasswordParameter(sourceRSet,"SFORCE_PASSWORD","SFORCE_UNCRYPTED_PASSWORD");
        }

        securityToken=getLocalStringBindedParameter(sourceRSet,"SFORCE_SECURITY_TOKEN", null);
        authenticationEndPoint = getLocalStringBindedParameter(sourceRSet,"SFORCE_AUTH_END_POINT",null);

        sForceConnectionTimeout = getLocalIntegerBindedParameter(sourceRSet,"SF_CONNECTION_TIMEOUT",null);
        sForceReadTimeout = getLocalIntegerBindedParameter(sourceRSet,"SF_READ_TIMEOUT",null);
        sForceReadBulkWaitTimeout = getLocalIntegerBindedParameter(sourceRSet,"SF_READ_BULK_WAIT_TIMEOUT",-1);
        sForceReadBulkWaitPollInt = getLocalLongBindedParameter(sourceRSet, "SF_READ_BULK_WAIT_POLL_INT", 1000L);
        sForceReadBulkChunkSize =getLocalIntegerBindedParameter(sourceRSet,"SF_READ_BULK_CHUNK_SIZE",0);
        removeSpecialChar = getLocalBooleanBindedParameter(sourceRSet, "SF_CLEAN_INVALID_CHAR", false);
        disableLogout = getLocalBooleanBindedParameter(sourceRSet, "SF_DISABLE_LOGOUT", false);
        // Without an instance_url entry, requests go to the authentication end point.
        if (serviceEndpoint == null) {
            serviceEndpoint = authenticationEndPoint;
        }
        return 0;
    }


    /**
     * Builds a bulk connection from the fields set by prepare, so prepare must have run first. An
     * EngineExceptionI from the helper passes through unchanged, and any other failure is wrapped
     * with the SForceBaseActionCodeI.2 message.
     */
    SalesForceBulkConnection connect() throws EngineExceptionI {
        try {
        	return BulkConnectionHelper.createConnection(
                    login,
                    password,
                    securityToken,
                    authenticationEndPoint,
                    removeSpecialChar,
                    useTmpFile4sForceResponse,
                    sForceReadBulkWaitTimeout,
                    sForceReadBulkWaitPollInt,
                    sForceReadBulkChunkSize,
                    disableLogout,

                    proxyHost,
                    proxyPort,
                    proxyUser,
                    proxyPassword,

                    sForceConnectionTimeout,
                    sForceReadTimeout,
                    otmd,
                    serviceEndpoint,
                    resolveFunction
            );
        } catch (EngineExceptionI qee) {
            throw qee;
        } catch (Exception e) {
            throw new EngineExceptionI(Messages.getString("SForceBaseActionCodeI.2"),e); //$NON-NLS-1$
        }
    }

    /**
     * Parses the action text as XML: each query element, with its sObjectName, gives one QueryInf;
     * its field children add fields to it, and its non-blank text becomes the query. A query
     * element without such text is neither listed in sObjectList nor stored in queryList. An empty
     * action text raises EngineExceptionI.
     */
    void parseQueries() throws EngineExceptionI {
        String queries = actionTxtCode == null || actionTxtCode.equals("")?null:actionTxtCode;

        if(queries == null){
        	throw new EngineExceptionI(Messages.getString("SForceBaseActionCodeI.5")); //$NON-NLS-1$
        }

        XMLEventReader reader = null;
        try {
			// Instantiate the XMLInputFactory interface
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// DTD support and external entities are turned off. Coalescing makes the reader hand
			// adjacent text, including entity references, to the code as one characters event.
			inputFactory.setProperty("javax.xml.stream.supportDTD", false);
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        try (InputStream inputStream = new ByteArrayInputStream(queries.getBytes(StandardCharsets.UTF_8))) {
            reader = inputFactory.createXMLEventReader(inputStream, StandardCharsets.UTF_8.name());
            // Both collections are created fresh on each call, so a second parse drops the queries
            // found by the first.
            sObjectList = new ArrayList<>();
            queryList = new HashMap<>();
            QueryInf qi = null;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                // Character data other than whitespace read while a query is open sets its query
                // text; the reader is coalescing, so text holding entities arrives as one event.
                if(qi!=null && event.isCharacters() && !event.asCharacters().isWhiteSpace()){
                    sObjectList.add(qi.sObjectType);
                    qi.query = event.asCharacters().getData();
                    queryList.put(qi.sObjectType, qi);
                }
                if (event.isStartElement()) {
                    StartElement se = event.asStartElement();
                    // A field element is only read while a query element is open; fields outside
                    // any query are ignored.
                    if (qi != null && se.getName().getLocalPart().equals("field")) {
                        QueryInf.FieldInf fi = qi.addField();
                        try {
                            // A missing attribute makes getAttributeByName return null, so
                            // getValue throws. The exception is caught and logged at debug level,
                            // and the field keeps its default value.
                            fi.name = se.getAttributeByName(new QName("name")).getValue();
                        } catch (Exception e) {
                            logger.debug("cannot get attribute", e);
                        }
                        try {
                            fi.xmlType = se.getAttributeByName(new QName("xmlType")).getValue();
                        } catch (Exception e) {
                            logger.debug("cannot get attribute", e);
                        }
                        try{
                            fi.fixedWidth = Integer.valueOf(se.getAttributeByName(new QName("fixedwidth")).getValue());
                        }catch (Exception e) {
                            logger.debug("cannot get attribute", e);
                        }
                    } else if (se.getName().getLocalPart().equals("query")) {
                        qi = new QueryInf();
                        // Unlike the other attributes, sObjectName is read without a try block,
                        // and a missing sObjectName is not caught here.
                        qi.sObjectType = event.asStartElement().getAttributeByName(new QName("sObjectName")).getValue();

                        qi.getDeletedData = false;
                        try{
                            // DatatypeConverter.parseBoolean follows xsd:boolean, so both "true"
                            // and "1" turn on reading of deleted rows.
                            qi.getDeletedData = DatatypeConverter.parseBoolean(se.getAttributeByName(new QName("getDeletedRow")).getValue());
                        } catch (Exception e) {
                            logger.debug("cannot get attribute", e);
                        }
                        // The deletion dates and offset are only read when getDeletedRow is true;
                        // otherwise they stay null and 0.
                        if (qi.getDeletedData) {
                            try {
                                qi.deletetionStartDate = DatatypeConverter.parseDateTime(se.getAttributeByName(new QName("deletetionStartDate")).getValue());
                            }catch (Exception e) {
                                qi.deletetionStartDate = null;
                            }
                            try {
                                qi.deletetionEndDate = DatatypeConverter.parseDateTime(se.getAttributeByName(new QName("deletetionEndDate")).getValue());
                            }catch (Exception e) {
                                qi.deletetionEndDate = null;
                                logger.debug("cannot get attribute", e);
                            }
                            // without a start date, the deletion period is given by an offset and its unit
                            if (qi.deletetionStartDate == null) {
                                try {
                                    // For example, deletionDateOffset="2" with
                                    // deletionDateOffsetUnit="HOUR" gives offset 2 and offsetUnit
                                    // Calendar.HOUR. If the offset is missing or not an integer,
                                    // it becomes 1.
                                    qi.offset = Integer.valueOf(se.getAttributeByName(new QName("deletionDateOffset")).getValue());
                                } catch (Exception e) {
                                    qi.offset = 1;
                                    logger.debug("cannot get attribute", e);
                                }
                                
                                try {
                                    String unit = se.getAttributeByName(new QName("deletionDateOffsetUnit")).getValue();
                                    // An unknown unit, or no unit at all, falls back to
                                    // Calendar.DATE.
                                    if(unit.equals("DAY")) {
                                        qi.offsetUnit = Calendar.DATE;
                                    } else if (unit.equals("HOUR")) {
                                        qi.offsetUnit = Calendar.HOUR;
                                    } else if (unit.equals("MINUTE")) {
                                        qi.offsetUnit = Calendar.MINUTE;
                                    } else if (unit.equals("MILLISECOND")) {
                                        qi.offsetUnit = Calendar.MILLISECOND;
                                    } else if (unit.equals("MONTH")) {
                                        qi.offsetUnit = Calendar.MONTH;
                                    } else {
                                        qi.offsetUnit = Calendar.DATE;
                                    }
                                } catch (Exception e) {
                                    qi.offsetUnit = Calendar.DATE;
                                    logger.debug("cannot get attribute", e);
                                }
                            }
                        }
                    }
                } else if (event.isEndElement()) {
                    EndElement ee = event.asEndElement();
                    // Closing the query element clears qi, so later text and field elements do not
                    // attach to it.
                    if (ee.getName().getLocalPart().equals("query")) {
                        qi = null;
                    }
                }
            }

        }
        } catch ( IOException | XMLStreamException | FactoryConfigurationError e) {
            // Stream, parse and factory errors are wrapped in EngineExceptionI.
            throw new EngineExceptionI(e);
        } finally {
            // The reader is closed here, while the byte stream is closed by the try-with-resources
            // block.
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    logger.warn("cannot close", e);
                }
            }
        }
    }

    public abstract int executeSimpleCode() throws EngineExceptionI;

    /**
     * Runs prepare without a source row set.
     */
    public int prepareSimpleExecuteCode() throws EngineExceptionI {
        return prepare(null);
    }

    /**
     * Returns null for an sObject that has no query; queryList is only built by parseQueries.
     */
    public QueryInf getQuery(String sObject) {
        return queryList.get(sObject);
    }

    /**
     * Flattens one JSON member into Properties. A string is stored under its name. A map gives
     * numbered pairs name.i.key (the map key) and name.i (the value). A list gives the numbered
     * values name.i. Numbering starts at 1 and counts only string values, and values of any other
     * type are skipped.
     */
    private void doAuthJsonToProperties(Object node,String name, Properties props){
        if(node instanceof String){
            props.put(name,node);
        }else if(node instanceof java.util.Map){
            // For example, authorizationParameter {"scope":"api","foo":{}} gives only
            // authorizationParameter.1.key=scope and authorizationParameter.1=api, because the map
            // value under foo is not a string.
            int i = 1;
            for(String k : ((Map<String,Object>) node).keySet()){
                if(((Map<String,Object>) node).get(k) instanceof String){
                    props.put(name+"."+i+".key",k);
                    props.put(name+"."+i,((Map<String,Object>) node).get(k));
                    i++;
                }
            }
        }else if(node instanceof java.util.List){
            int i = 1;
            for(Object v: ((java.util.List<?>) node)){
                if(v instanceof String){
                    props.put(name+"."+i,v);
                    i++;
                }
            }
        }
    }

    /**
     * Only the members of the root's "security" object are flattened. prepare turns any failure
     * here into EngineExceptionI with the SForceBaseActionCodeI.0 message.
     */
    private Properties authJsonToProperties(String json) throws Exception {
        Map<String,Object> root = (Map<String,Object>)JsonUtils.jsonNodeToObject(json);

        Map<?,?> node = (Map<?,?>)root.get("security");
        Properties props = new Properties();
        for(Map.Entry<?, ?> e: node.entrySet()){
            doAuthJsonToProperties(e.getValue(),(String)e.getKey(),props);
        }

        return props;
    }
    /**
     * Passed to the connection helper. It returns null for any value other than a String or an
     * Integer; for those two it resolves the secret through the action context's decrypt and
     * encrypt. Any failure is rethrown as IllegalArgumentException.
     */
    private Function<Object, String> resolveFunction = t -> {
        if (!(t instanceof String) && !(t instanceof Integer)) return null;
        try {
            return new SecretValueImpl(t.toString(),
                secret -> getActionContext().decryptString((String) secret),
                secret -> getActionContext().encryptString((String) secret))
                .resolveStringSecretValue();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    };

}
