/*
 * Wraps a Salesforce SOAP partner connection behind ISalesForceConnection. Setters collect
 * credentials, proxy, timeouts, an optional session id and an optional service endpoint. login()
 * then builds a ConnectorConfig, a PartnerConnection and a metadata object over this connection.
 * The describe, CRUD and query methods reach the server through getPartnerConnection(), so they
 * need login() first and fail after logout(). A static map shared by all instances counts the
 * holders of each session id under its own lock, and logout() ends the server session only when
 * the last holder leaves. setAuthenticationProperties() can first fetch an OAuth access token and
 * a service endpoint, which login() then passes on as the session id and the service endpoint.
 */
package com.torrimex.salesforce.connector;

import com.zenriza.addons.salesforce.core.ISalesForceConnection;
import com.zenriza.addons.salesforce.core.SFEntity;
import com.zenriza.addons.salesforce.core.SFField;
import com.zenriza.addons.salesforce.core.SFMetaData;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.drarara.xdi.base.core.auth.OAuth2;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.drarara.xdi.base.core.auth.OAuth2Utils;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.PicklistEntry;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.XmlObject;
import com.torrimex.salesforce.connector.exceptions.EntityProcessingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SalesForce Connection abstraction
 */
public class SalesForceConnection implements ISalesForceConnection {

  public static final String END_POINT_AUTHENTICATION = "https://login.salesforce.com/services/Soap/u/26.0";
  /**
   * Path segment placed between a base URL and the API version: base B becomes B +
   * "/services/Soap/u/" + version. setAuthenticationProperties() also cuts at this segment to get
   * B back.
   */
  public static final String END_POINT_VERSION = "/services/Soap/u/";
  private static final Logger LOGGER = Logger.getLogger(SalesForceConnection.class.getName());
  private String authenticationEndPoint = null;
  private String login;
  private String password;
  private String securityToken;
  private ConnectorConfig partnerConfig;
  private PartnerConnection partnerConnection;
  private SFMetaData metaData;
  private String proxyHost;
  private Integer readTimeout;
  private String serviceEndpoint;

  public void setServiceEndpoint(String serviceEndpoint) {
    this.serviceEndpoint = serviceEndpoint;
  }

  public void setSessionId(String accessToken) {
    this.sessionId = accessToken;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public void setReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
  }

  /**
   * Used by login() only when proxyHost is set, but always copied into the OAuth metadata.
   */
  private int proxyPort = 8080;
  private String proxyUsername;
  private String proxyPassword;
  private Integer connectionTimeout;
  /**
   * When set, login() passes it to the ConnectorConfig, and it becomes the key of this connection
   * in count.
   */
  private String sessionId;

  /**
   * request the login information
   */
  public SalesForceConnection(String login, String password, String securityToken, String authenticationEndPoint) throws Exception {
    SalesForceBulkConnection.getApiVersion();
    this.login = login;
    this.password = password;
    this.securityToken = securityToken;
    // Stores the full SOAP URL rather than the base given by the caller, so it always contains
    // END_POINT_VERSION, which setAuthenticationProperties() relies on when it cuts the base back
    // out.
    this.authenticationEndPoint = authenticationEndPoint + SalesForceConnection.END_POINT_VERSION + SalesForceBulkConnection.getApiVersion();
  }

  protected final ConnectorConfig getPartnerConfig() {
    return partnerConfig;
  }

  /**
   * Shared by every instance: maps a session id to the number of logged-in instances using it. It
   * is also the lock that makes login() and logout() exclusive across all instances.
   */
  static Map<String, Integer> count = new HashMap<String, Integer>();
	/**
	 * When true, logout() drops the local state but never calls the server logout, even for the
	 * last holder.
	 */
	private boolean disableLogout;

  /**
   * start the connection
   */
  public void login() throws Exception {
    // Holding the shared lock makes the already-logged-in check and the count update one step with
    // respect to other instances' login and logout.
    synchronized (count) {
      if (partnerConnection != null) {
        throw new IOException("Already logged in.");
      }
      try {
        partnerConfig = new ConnectorConfig();
        partnerConfig.setUsername(login);
        // When a security token is present, it is appended to the password, as password-based SOAP
        // login on the platform expects.
        if (securityToken != null) {
          partnerConfig.setPassword(password + securityToken);
        } else {
          partnerConfig.setPassword(password);
        }
        if (proxyHost != null) {
          partnerConfig.setProxy(proxyHost, proxyPort);
        }
        if (proxyUsername != null) {
          partnerConfig.setProxyUsername(proxyUsername);
        }
        if (proxyPassword != null) {
          partnerConfig.setProxyPassword(proxyPassword);
        }
        if (connectionTimeout != null) {
          partnerConfig.setConnectionTimeout(connectionTimeout);
        }
        if (readTimeout != null) {
          partnerConfig.setReadTimeout(readTimeout);
        }
        if (sessionId != null) {
          partnerConfig.setSessionId(sessionId);
        }
        if (serviceEndpoint != null) {
          // Only the base URL is given; the SOAP path and the value of getApiVersion() are
          // appended here.
          partnerConfig.setServiceEndpoint(serviceEndpoint + SalesForceConnection.END_POINT_VERSION + SalesForceBulkConnection.getApiVersion());
        }
        partnerConfig.setAuthEndpoint(authenticationEndPoint);
        partnerConnection = new PartnerConnection(partnerConfig);
        metaData = new SFMetaData(this);
        // Registers this instance as a holder of its session id. For example, two instances built
        // with the same OAuth token leave a count of 2, so the first logout() does not end the
        // session.
        Integer sessionCount = count.get(partnerConfig.getSessionId());
        if (sessionCount == null) {
          count.put(partnerConfig.getSessionId(), 1);
        } else {
          count.put(partnerConfig.getSessionId(), ++sessionCount);
        }
      } catch (Exception e) {
        // the security token is masked so that it does not end up in logs
        throw new Exception(Messages.getString("SalesForceConnection.0") + authenticationEndPoint + Messages.getString("SalesForceConnection.1") + login + Messages.getString("SalesForceConnection.2") + (securityToken != null ? "********" : null), e);
      }
    }
  }

  /**
   * return the object about source metadata
   * 
   * @throws Exception
   */
  public SFMetaData getMetaData() throws Exception {
    // Called only for its check: it throws when the connection is not logged in.
    getPartnerConnection();
    return metaData;
  }

  /**
   * close the connection
   */
  public void logout() throws Exception {
    // Calling logout() twice, or without login(), throws here before the count is touched.
    if (partnerConnection == null) {
      throw new Exception(Messages.getString("SalesForceConnection.3"));
    }
    synchronized (count) {
      Integer sessionCount = count.get(partnerConfig.getSessionId());
      boolean logout = false;
      // A session id with no recorded count is treated as the last holder and logged out on the
      // server.
      if (sessionCount == null) {
        logout = true;
      } else {
        // Decrement; the server session is ended only when the count reaches 0. Otherwise the
        // entry is kept for the other holders.
        if ((sessionCount = sessionCount - 1) == 0) {
          logout = true;
          count.remove(partnerConfig.getSessionId());
        } else {
          count.put(partnerConfig.getSessionId(), sessionCount);
        }
      }
      if (logout) {
        if (!disableLogout) {
          partnerConnection.logout();
        }
      }
      // The local connection is dropped even when the server session stays open for other holders,
      // so this instance must call login() again before it can be used.
      partnerConnection = null;
    }
    // Disposed outside the lock, after the connection reference has already been cleared.
    if (metaData != null) {
      metaData.dispose();
      metaData = null;
    }
  }

  public PartnerConnection getPartnerConnection() throws Exception {
    if (partnerConnection == null) {
      throw new Exception(Messages.getString("SalesForceConnection.4"));
    }
    return partnerConnection;
  }

  /**
   * Skips deprecated or hidden types; with onlyQueryable set, it also skips types that cannot be
   * queried.
   */
  public List<SFEntity> listAvailableObjects(boolean onlyQueryable) throws Exception {
    List<SFEntity> res = new ArrayList<SFEntity>();
    DescribeGlobalResult dgr = getPartnerConnection().describeGlobal();
    for (DescribeGlobalSObjectResult dgor : dgr.getSobjects()) {
      if (!dgor.getDeprecatedAndHidden()) {
        if (onlyQueryable ? dgor.getQueryable() : true) {
          res.add(createSFEntity(dgor));
        }
      }
    }
    return res;
  }

  public List<SFField> loadEntityFields(String entityName) throws Exception {
    List<SFField> fields = new ArrayList<SFField>();
    // Only one name is sent, so the first result describes that entity; deprecated or hidden
    // fields are left out.
    DescribeSObjectResult[] dsrArray = getPartnerConnection().describeSObjects(new String[] { entityName });
    DescribeSObjectResult dsr = dsrArray[0];
    for (Field f : dsr.getFields()) {
      if (!f.getDeprecatedAndHidden()) {
        fields.add(createSFField(f));
      }
    }
    return fields;
  }

  /**
   * The entity name is not used here or in upsert and insert; each SObject carries its own type.
   */
  public SaveResult[] update(String entityName, List<SObject> toUpdate) throws ConnectionException, Exception {
    return getPartnerConnection().update(toUpdate.toArray(new SObject[toUpdate.size()]));
  }

  public UpsertResult[] upsert(String entityName, String externalIDFieldName, List<SObject> toUpsert) throws EntityProcessingException, Exception {
    // The server uses externalIDFieldName to match each object against existing records, updating
    // on a match and inserting otherwise.
    return getPartnerConnection().upsert(externalIDFieldName, toUpsert.toArray(new SObject[toUpsert.size()]));
  }

  public SaveResult[] insert(String entityName, List<SObject> toCreate) throws ConnectionException, Exception {
    return getPartnerConnection().create(toCreate.toArray(new SObject[toCreate.size()]));
  }

  public DeleteResult[] delete(String entityName, List<SObject> _toDelete) throws EntityProcessingException, Exception {
    // Ids are collected first, so any object without an Id aborts the whole batch before the
    // server is called.
    List<String> toDelete = new ArrayList<String>();
    for (SObject so : _toDelete) {
      if (so.getId() == null) {
        throw new Exception(Messages.getString("SalesForceConnection.5") + so.toString());
      } else {
        toDelete.add(so.getId());
      }
    }
    return getPartnerConnection().delete(toDelete.toArray(new String[toDelete.size()]));
  }

  public IResultSet executeQuery(String query) throws Exception {
    QueryResult qr = getPartnerConnection().query(query);
    return new ResultSet(qr);
  }

  /**
   * Cursor over a query result that pages with queryMore. records holds the current batch and
   * currentRecord indexes into it, done marks the end, and fieldsName maps the child element names
   * of the first record to their positions.
   */
  public class ResultSet implements IResultSet, IResultSetMetadata {
    QueryResult qr;
    SObject[] records;
    int currentRecord = -1;
    boolean done = false;
    private Map<String, Integer> fieldsName;

    protected ResultSet(QueryResult qr) {
      this.qr = qr;
      this.records = qr.getRecords();
    }

    @Override
    public boolean next() throws Exception {
      // Once exhausted, the cursor keeps returning false without calling the server.
      if (done) {
        return !done;
      }
      // An empty result (size 0) returns false straight away, without paging.
      if (qr.getSize() > 0) {
        ++currentRecord;
        if (currentRecord < records.length) {
          // Column names are read only from the first record of the first batch; later batches
          // reuse them.
          if (currentRecord == 0) {
            fieldsName = new HashMap<String, Integer>();
            SObject so = qr.getRecords()[currentRecord];
            int i = 0;
            for (final Iterator<XmlObject> it = so.getChildren(); it.hasNext();) {
              XmlObject xo = it.next();
              fieldsName.put(xo.getName().getLocalPart(), i++);
            }
            return true;
          }
          return true;
        } else {
          // Past the end of the current batch, the cursor stops if the server has nothing more, or
          // else fetches the next batch by its locator and restarts at index 0. With batches of 3,
          // the fourth next() loads batch two and points at its first record.
          if (qr.isDone()) {
            done = true;
            records = null;
            return false;
          }
          qr = getPartnerConnection().queryMore(qr.getQueryLocator());
          records = qr.getRecords();
          currentRecord = 0;
          return true;
        }
      } else {
        return false;
      }
    }

    private String readField(String fieldName) throws Exception {
      // Reads from the current batch; a value comes back in its toString() form, or null when it
      // is absent.
      Object val = records[currentRecord].getField(fieldName);
      return val != null ? val.toString() : null;
    }

    @Override
    public String getString(String fieldName) throws Exception {
      return readField(fieldName);
    }

    @Override
    public void close() throws Exception {
      records = null;
    }

    @Override
    public String[] getFieldNames() throws Exception {
      // Names exist only after next() has reached the first record.
      if (fieldsName == null) {
        throw new Exception(Messages.getString("SalesForceConnection.6"));
      }
      String[] names = new String[fieldsName.size()];
      // Each name at its column index.
      for (Map.Entry<String, Integer> e : fieldsName.entrySet()) {
        names[e.getValue()] = e.getKey();
      }
      return names;
    }

  }

  @Override
  public HashMap<String, List<SFField>> loadEntityFields(List<String> toLoad) throws Exception {
    HashMap<String, List<SFField>> map = new HashMap<String, List<SFField>>();
    // One describe call covers all names. Each result is stored under the name at the same index
    // in toLoad.
    DescribeSObjectResult[] dsrArray = getPartnerConnection().describeSObjects(toLoad.toArray(new String[toLoad.size()]));
    for (int i = 0; i < dsrArray.length; i++) {
      DescribeSObjectResult dsr = dsrArray[i];
      List<SFField> fields = new ArrayList<SFField>();
      for (Field f : dsr.getFields()) {
        if (!f.getDeprecatedAndHidden()) {
          fields.add(createSFField(f));
        }
      }
      map.put(toLoad.get(i), fields);
    }
    return map;
  }

  public GetDeletedResult getDeleted(String sObjectType, Calendar startDate, Calendar endDate) throws ConnectionException {
    // Uses the connection field as it is, so the caller must have logged in.
    return partnerConnection.getDeleted(sObjectType, startDate, endDate);
  }
  
  /**
   * Set the OAuth information.
   * 
   * @param authenticationProperties
   *          a String with the authentication properties of the Entity, comming from the Model (authentication property of the DataServer)
   * @throws Exception
   *           if an error occurs during the setting of authentication properties
   */
  public void setAuthenticationProperties(String authenticationProperties) throws Exception {
    final OAuth2Metadata otmd = new OAuth2Metadata();
    final Properties properties = new Properties();
    String serviceEndpoint = null;
    // The string is parsed as java.util.Properties text, using the platform default charset for
    // the bytes.
    properties.load(new ByteArrayInputStream(authenticationProperties.getBytes()));
    // The security token comes from the constructor, not from the properties.
    otmd.securityToken = this.securityToken;
    otmd.flowType = properties.getProperty("flowType");
    // Only password and clientSecret go through decryptString; every other property is taken as
    // written.
    otmd.password = decryptString(properties.getProperty("password"));
    otmd.login = properties.getProperty("username");
    otmd.tokenEndpoint = properties.getProperty("tokenEndpoint");
    otmd.clientId = properties.getProperty("clientId");
    otmd.clientSecret = decryptString(properties.getProperty("clientSecret"));
    otmd.refreshToken = properties.getProperty("refreshToken");
    otmd.accessToken = properties.getProperty("accessToken");
    // Falls back to POST when the property is absent.
    otmd.tokenEndpointHttpMethod = properties.getProperty("tokenEndpointHttpMethod") == null ? "POST" : properties.getProperty("tokenEndpointHttpMethod");
    otmd.clientCredentialPolicy = OAuth2Utils.computeClientCredentialPolicy(properties);
    // An empty proxy host is treated as no proxy.
    otmd.proxyHost = (this.proxyHost != null && !this.proxyHost.isEmpty()) ? this.proxyHost : null;
    otmd.proxyPort = this.proxyPort;
    otmd.proxyUser = this.proxyUsername;
    otmd.proxyPassword = this.proxyPassword;
    final Map<String, String> additionalParameters = new HashMap<>();
    // Parameters come in indexed pairs: "authorizationParameter.N.key" names the parameter and
    // "authorizationParameter.N" holds its value. instance_url (under "properties.N"), scope,
    // state and token_endpoint go to their own fields, and other authorizationParameter pairs go
    // to additionalParameters. For example, authorizationParameter.1.key=scope with
    // authorizationParameter.1=api sets scope to api.
    for (final Object key : properties.keySet()) {
      if (((String) key).matches("properties\\.(.)\\.key") && properties.get(key).equals("instance_url")) {
        serviceEndpoint = properties.getProperty(((String) key).split(".key")[0]);
      } else if (((String) key).matches("authorizationParameter\\.(.)\\.key") && properties.get(key).equals("scope")) {
        otmd.scope = properties.getProperty(((String) key).split(".key")[0]);
      } else if (((String) key).matches("authorizationParameter\\.(.)\\.key") && properties.get(key).equals("state")) {
        otmd.state = properties.getProperty(((String) key).split(".key")[0]);
      } else if (((String) key).matches("authorizationParameter\\.(.)\\.key") && properties.get(key).equals("token_endpoint")) {
        otmd.tokenEndpoint = properties.getProperty(((String) key).split(".key")[0]);
      } else if (((String) key).matches("authorizationParameter\\.(.*)\\.key")) {
        final String parameterKey = properties.getProperty((String) key);
        final String parameterValue = properties.getProperty(((String) key).split(".key")[0]);
        additionalParameters.put(parameterKey, parameterValue);
      }
    }
    // additionnalParameters is left untouched when there are no extra parameters.
    if (!additionalParameters.isEmpty()) {
      otmd.additionnalParameters = additionalParameters;
    }
    // Falls back to the base URL of the authentication endpoint when no instance_url parameter is
    // given; login() appends the SOAP path.
    if (serviceEndpoint == null) {
      serviceEndpoint = this.authenticationEndPoint.substring(0, this.authenticationEndPoint.indexOf(SalesForceConnection.END_POINT_VERSION));
    }
    // The token is fetched during this call, before login(). A null token leaves any earlier
    // session id in place.
    otmd.accessToken = OAuth2.getToken(otmd);
    if (otmd.accessToken != null) {
      this.setSessionId(otmd.accessToken);
    }
    if (serviceEndpoint != null) {
      this.setServiceEndpoint(serviceEndpoint);
    }
  }

  /**
   * Decrypts the given String thru the SemaphoreManager.
   * 
   * @param expression
   *          The String to decrypt.
   * @return The decrypted given String if no exception was thrown. The given String otherwise.
   */
  private static synchronized String decryptString(String expression) {
    // Null or empty input is returned unchanged. On any failure, the warning is logged and the
    // input is returned as given.
    if (expression != null && !expression.isEmpty()) {
      try {
        SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
        semaphoreManager.getIsSemaphore("Incorrect Semaphore");
        expression = semaphoreManager.getStringAsciiInfo(expression);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "unexpected", e);
      }
    }
    return expression;
  }
  
  /**
   * Copies the flags and labels of the global type description into an SFEntity.
   */
  private SFEntity createSFEntity(DescribeGlobalSObjectResult dgor) {
    SFEntity sfe = new SFEntity();
    sfe.custom = dgor.getCustom();
    sfe.deletable = dgor.getDeletable();
    sfe.keyprefix = dgor.getKeyPrefix();
    sfe.label = dgor.getLabel();
    sfe.pluralLabel = dgor.getLabelPlural();
    sfe.name = dgor.getName();
    sfe.updatable = dgor.getUpdateable();
    sfe.createable = dgor.getCreateable();
    return sfe;
  }

  private SFField createSFField(Field f) {
    SFField sfe = new SFField();
    sfe.autoNumber = f.getAutoNumber();
    sfe.byteLength = f.getByteLength();
    sfe.calculated = f.getCalculated();
    sfe.formula = f.getCalculatedFormula();
    sfe.deleteOnCascade = f.getCascadeDelete();
    sfe.caseSensitive = f.getCaseSensitive();
    sfe.createable = f.getCreateable();
    sfe.custom = f.getCustom();
    sfe.defaultOnCreate = f.getDefaultedOnCreate();
    sfe.defaultValueFormula = f.getDefaultValueFormula();
    sfe.dependPickList = f.getDependentPicklist();
    sfe.digits = f.getDigits();
    sfe.displayLocationInDecimal = f.getDisplayLocationInDecimal();
    sfe.externalId = f.getExternalId();
    sfe.filterable = f.getFilterable();
    sfe.groupable = f.getGroupable();
    sfe.htmlFormatted = f.getHtmlFormatted();
    sfe.idLookup = f.getIdLookup();
    sfe.inlineHelpText = f.getInlineHelpText();
    sfe.label = f.getLabel();
    sfe.length = f.getLength();
    sfe.name = f.getName();
    sfe.nameField = f.getNameField();
    sfe.nillable = f.getNillable();
    // Only active picklist entries are kept, mapped from value to label.
    for (PicklistEntry e : f.getPicklistValues()) {
      if (e.getActive()) {
        sfe.authorizedValues.put(e.getValue(), e.getLabel());
      }
    }
    sfe.precision = f.getPrecision();
    f.getReferenceTo();
    sfe.relationshipName = f.getRelationshipName();
    sfe.relationshipOrder = f.getRelationshipOrder();
    sfe.restrictedDelete = f.getRestrictedDelete();
    sfe.restrictedPicklist = f.getRestrictedPicklist();
    sfe.scale = f.getScale();
    // Enum-typed attributes are stored by their constant names.
    sfe.soapType = f.getSoapType().name();
    sfe.sortable = f.getSortable();
    sfe.type = f.getType().name();
    sfe.unique = f.getUnique();
    sfe.updateable = f.getUpdateable();
    sfe.writeRequiresMasterRead = f.getWriteRequiresMasterRead();
    // Each type this field can refer to is added to references.
    for (String s : f.getReferenceTo())
      sfe.references.add(s);
    return sfe;
  }
  
  /**
   * Set before logout() so that the server session stays open for other users of the same session.
   */
  public void setDisableLogout(boolean disableLogout) {
  	this.disableLogout = disableLogout;
  	
  }
}
