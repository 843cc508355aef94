/*
 * Runs the Salesforce actions end to end, the way the engine runner runs them. Each test seeds
 * records straight into the stub's Store, runs an action with Properties from params, and checks
 * three things: the files the action wrote, the variables it returned, and the rows left in the
 * Store. The static extension starts one stub for the whole class, so records made by one test
 * stay visible to the others. Most tests therefore tag their records with their own external id
 * prefix (F-, X-, U-, D-, R-, E-, O-). The last tests call the reverser and the connection classes
 * directly, not through the runner.
 */
package com.zenriza.engine.addons.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.torrimex.salesforce.connector.SalesForceConnection;
import com.torrimex.salesforce.connector.SalesForceReverser;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;
import com.zenriza.addons.salesforce.core.SFEntity;
import com.zenriza.addons.salesforce.core.SFField;
import com.zenriza.engine.runner.ActionRunner;

import sfstub.Store;

/**
 * The SOAP jobs of the Salesforce actions, run as the engine runner runs them against the
 * Salesforce stand-in, and the designer's reverse.
 */
class SoapJobsTest {

  /**
   * Static, so the stub starts once before the first test of the class and stops after the last;
   * every test and every helper below reads its url and Store from this one field.
   */
  @RegisterExtension
  static SalesforceStubExtension sf = new SalesforceStubExtension();

  /**
   * A new directory for each test. Input and output names are built from the integration mode, so
   * two calls with the same mode inside one test overwrite the same pair of files.
   */
  @TempDir
  Path dir;

  /**
   * Action text for the load tests. Account and Contact take Ext_Id__c as their external id.
   * Contact.AccountId is flagged fkExternalId, and Invoice__c.Account__c points at Account through
   * Ext_Id__c. The upsert test relies on both links to turn U-1 and U-2 into Account Ids, and the
   * retrieve test relies on Contact's external id.
   */
  private static final String DESCRIPTOR = "<sObjects>"
      + "<sObject name=\"Account\"><field name=\"Ext_Id__c\" isExternalId=\"true\"/><field name=\"NumberOfEmployees\" xmlType=\"int\"/></sObject>"
      + "<sObject name=\"Contact\"><field name=\"Ext_Id__c\" isExternalId=\"true\"/><field name=\"AccountId\" fkExternalId=\"true\"/></sObject>"
      + "<sObject name=\"Invoice__c\"><field name=\"Invoice_Number__c\" isExternalId=\"true\"/>"
      + "<field name=\"Account__c\" fkObjectType=\"Account\" fkExternalIdName=\"Ext_Id__c\"/></sObject>"
      + "</sObjects>";

  /**
   * The defaults log in against the stub's base url with fixed credentials. kv is read as key,
   * value pairs, so it must hold an even count. A later pair replaces a default with the same key;
   * the wrong-password test uses this to swap in a bad password.
   */
  private static Properties params(String... kv) {
    Properties p = new Properties();
    p.setProperty("SFORCE_AUTH_END_POINT", sf.url());
    p.setProperty("SFORCE_LOGIN", "user@example.com");
    p.setProperty("SFORCE_UNCRYPTED_PASSWORD", "secret");
    for (int i = 0; i < kv.length; i += 2) {
      p.setProperty(kv[i], kv[i + 1]);
    }
    return p;
  }

  private static Map<String, Object> run(String action, Properties p, String text) throws Exception {
    // The action is named by its simple class name within this package; the text is the descriptor
    // or the query list, and only the run's variables are returned.
    return ActionRunner.run("com.zenriza.engine.addons.salesforce." + action, p, text).variables;
  }

  /** Runs XmlToSForceActionCodeI on the given input records; returns the output file's text and the counters. */
  private Map<String, Object> toSForce(String mode, String records, String... kv) throws Exception {
    return toSForceWith(DESCRIPTOR, mode, records, kv);
  }

  /**
   * The records are wrapped in an SForceExchange root and written to "<mode>-in.xml". Mode and
   * file names are set after kv, so kv cannot change them. The variables are copied into a new
   * HashMap so the output file's text can be added under the key "out".
   */
  private Map<String, Object> toSForceWith(String descriptor, String mode, String records, String... kv) throws Exception {
    Path in = Files.writeString(dir.resolve(mode + "-in.xml"), "<SForceExchange>" + records + "</SForceExchange>");
    Properties p = params(kv);
    p.setProperty("SFORCE_INTEGRATION_MODE", mode);
    p.setProperty("IN_FILE_NAME", in.toString());
    p.setProperty("OUT_FILE_NAME", dir.resolve(mode + "-out.xml").toString());
    Map<String, Object> vars = new HashMap<>(run("XmlToSForceActionCodeI", p, descriptor));
    vars.put("out", Files.readString(dir.resolve(mode + "-out.xml")));
    return vars;
  }

  private static Store store() {
    return sf.stub().store();
  }

  /**
   * Writes one record straight into the Store, bypassing the actions. If the Store refuses it, the
   * test fails with the first error message; otherwise the new Id is returned.
   */
  private static String create(String type, String... kv) {
    Map<String, Object> v = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      v.put(kv[i], kv[i + 1]);
    }
    Store.Result r = store().create(type, v);
    assertTrue(r.success(), () -> r.errors.get(0).message);
    return r.id;
  }

  /**
   * Queries the Store directly with SOQL and returns each row as a field-to-string map, so the
   * checks do not depend on the action under test.
   */
  private static List<Map<String, String>> rows(String soql) throws Exception {
    return store().query(soql).rows;
  }

  /**
   * Counts the occurrences of part in text. quote makes regex characters in part literal, and the
   * -1 limit keeps trailing empty strings, so a match at the very end still counts. For example,
   * count("a<b<", "<") splits into "a", "b" and "", which is 3 - 1 = 2.
   */
  private static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  void toFileWritesOneDelimitedFilePerSObject() throws Exception {
    // The quotes in the name exercise CSV escaping: the field is wrapped in quotes and each inner
    // quote is doubled, giving "Say ""hi""".
    create("Account", "Name", "Say \"hi\"", "Ext_Id__c", "F-1", "Founded__c", "2001-02-03", "LastCall__c", "2024-05-06T07:08:09Z",
        "OpenAt__c", "08:30:00Z", "Active__c", "true");
    create("Contact", "LastName", "Filer", "Email", "filer@example.com", "Ext_Id__c", "F-C1");
    // Each query lists its fields, with an xmlType for the typed ones, and then the SOQL text;
    // sObjectName gives the name for the file pattern.
    String text = "<queries>\n"
        + " <query sObjectName=\"Account\">\n  <field name=\"Name\"/><field name=\"Founded__c\" xmlType=\"date\"/>"
        + "<field name=\"LastCall__c\" xmlType=\"datetime\"/><field name=\"OpenAt__c\" xmlType=\"time\"/><field name=\"Active__c\" xmlType=\"boolean\"/>\n"
        + "  select Name, Founded__c, LastCall__c, OpenAt__c, Active__c from Account where Ext_Id__c = 'F-1'\n </query>\n"
        + " <query sObjectName=\"Contact\"><field name=\"LastName\"/><field name=\"Email\"/>select LastName, Email from Contact where Ext_Id__c = 'F-C1'</query>\n"
        + "</queries>";
    // [SObjectName] in the pattern is replaced per query, giving one gzip file each for Account
    // and Contact, named after the sObjectName.
    Map<String, Object> vars = run("SForceToFileActionCodeI", params("OUT_FILE_DIR", dir.toString(), "OUT_FILE_PATTERN", "sf_[SObjectName].csv.gz",
        "SFORCE_FILE_ZIP_MODE", "gzip", "OUT_FILE_FIELD_SEPARATOR", ";", "OUT_FILE_DATE_FORMAT", "dd/MM/yyyy",
        "OUT_FILE_DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm", "OUT_FILE_TIME_FORMAT", "HH'h'mm"), text);

    // The expected datetime and time go through SimpleDateFormat in the JVM's default time zone,
    // like the action's output, so the assertions hold in any zone.
    String lastCall = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date.from(Instant.parse("2024-05-06T07:08:09Z")));
    String openAt = new SimpleDateFormat("HH'h'mm").format(javax.xml.bind.DatatypeConverter.parseTime("08:30:00.000Z").getTime());
    // Every field is quoted and separated by ";". The date 2001-02-03 prints as 03/02/2001 under
    // dd/MM/yyyy, the boolean true prints as 1, and the line ends with \n.
    assertEquals("\"Say \"\"hi\"\"\";\"03/02/2001\";\"" + lastCall + "\";\"" + openAt + "\";\"1\"\n", gunzip(dir.resolve("sf_Account.csv.gz")));
    assertEquals("\"Filer\";\"filer@example.com\"\n", gunzip(dir.resolve("sf_Contact.csv.gz")));
    // Both queries count as selects, and SFORCE_LAST_QUERY keeps the text of the one that ran
    // last, the Contact query.
    assertEquals("2", String.valueOf(vars.get("SFORCE_NB_SELECT")));
    assertEquals("select LastName, Email from Contact where Ext_Id__c = 'F-C1'", vars.get("SFORCE_LAST_QUERY"));
  }

  private static String gunzip(Path p) throws Exception {
    // Reads the whole gzip file into memory and decodes it as UTF-8.
    try (InputStream in = new GZIPInputStream(Files.newInputStream(p))) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      in.transferTo(bo);
      return bo.toString(StandardCharsets.UTF_8);
    }
  }

  @Test
  void toXmlWritesQueryResultsAndDeletedRecords() throws Exception {
    // One account carries the checked values; four more make the query return five rows.
    String acc = create("Account", "Name", "Xml One", "Ext_Id__c", "X-1", "NumberOfEmployees", "5");
    for (int i = 0; i < 4; i++) {
      create("Account", "Name", "Xml page " + i, "Ext_Id__c", "X-P" + i);
    }
    // The contact is deleted in the Store at once, so it can only come back from the
    // deleted-records lookup.
    String gone = create("Contact", "LastName", "Gone", "Ext_Id__c", "X-C1");
    assertTrue(store().delete(gone).success());
    // The SOQL matches no Contact, so any Contact in the output must come from getDeletedRow. %s
    // takes the deletion window: a relative offset here, absolute start and end dates further
    // down.
    String deleted = "<query sObjectName=\"Contact\" getDeletedRow=\"true\" %s>select Id from Contact where Ext_Id__c = 'none'</query>";

    Path attr = dir.resolve("attr.xml");
    Map<String, Object> vars = run("SForceToXmlActionCodeI", params("OUT_FILE_NAME", attr.toString()), "<queries>"
        + "<query sObjectName=\"Account\">select Id, Name, NumberOfEmployees from Account where Ext_Id__c = 'X-1' or Name in ('Xml page 0', 'Xml page 1', 'Xml page 2', 'Xml page 3')</query>"
        + String.format(deleted, "deletionDateOffset=\"1\" deletionDateOffsetUnit=\"HOUR\"") + "</queries>");
    // With no SFORCE_NODE_TYPE, each field is written as an attribute of the record element.
    String out = Files.readString(attr);
    assertTrue(out.contains("Id=\"" + acc + "\"") && out.contains("NumberOfEmployees=\"5\"") && out.contains("Name=\"Xml One\""), out);
    // five accounts come back over query and queryMore, then the deleted contact
    assertEquals(5, count(out, "<Account "));
    assertTrue(out.contains("<Contact Id=\"" + gone + "\" IsDeleted=\"true\"></Contact>"), out);
    assertTrue(Integer.parseInt(String.valueOf(vars.get("SFORCE_NB_SELECT"))) >= 6);

    Path elem = dir.resolve("elem.xml");
    // With SFORCE_NODE_TYPE element, fields become child elements, and the deleted record carries
    // Id and IsDeleted.
    run("SForceToXmlActionCodeI", params("OUT_FILE_NAME", elem.toString(), "SFORCE_NODE_TYPE", "element"),
        "<queries>" + String.format(deleted, "deletetionStartDate=\"2020-01-01T00:00:00Z\" deletetionEndDate=\"2099-01-01T00:00:00Z\"") + "</queries>");
    assertTrue(Files.readString(elem).contains("<Contact><Id>" + gone + "</Id><IsDeleted>true</IsDeleted></Contact>"));
  }

  @Test
  void insertAndUpsertWithForeignKeysAndKeywords() throws Exception {
    // An attribute-form insert. Both returned Ids start with 001, the prefix the stub gives
    // Account ids.
    Map<String, Object> vars = toSForce("insert", "<Account Name=\"Ups\" Ext_Id__c=\"U-1\" NumberOfEmployees=\"12\"/>\n<Account Name=\"Ups Two\" Ext_Id__c=\"U-2\"/>");
    assertEquals("2", String.valueOf(vars.get("SFORCE_NB_INSERT")));
    assertEquals(2, count((String) vars.get("out"), "<SForceExchangeOutput Id=\"001"));
    // a record of another type, with no whitespace before it, goes in its own call with its own external id; an entity in a field's text is read whole
    vars = toSForce("upsert", "<Account><Name>Smith &amp; Co</Name><Ext_Id__c>U-3</Ext_Id__c></Account><Invoice__c><Invoice_Number__c>U-I0</Invoice_Number__c></Invoice__c>",
        "SFORCE_NODE_TYPE", "element", "SFORCE_BATCH_SIZE", "3");
    // One Account and one Invoice__c are created, each in its own call, so the insert count is 2.
    assertEquals("2", String.valueOf(vars.get("SFORCE_NB_INSERT")));
    assertEquals("Smith & Co", rows("select Name from Account where Ext_Id__c = 'U-3'").get(0).get("Name"));
    // The contact is seeded with FirstName and Phone so the next upsert can show the keywords at
    // work: #SKIP# leaves FirstName as "Kept", and #NULL# clears Phone.
    create("Contact", "LastName", "Before", "FirstName", "Kept", "Phone", "555", "Ext_Id__c", "U-C1");

    // With a batch size of 3, U-C1 matches the seeded contact and is updated, while U-C2 and U-I1
    // are new, giving 1 update and 2 inserts. AccountId U-1 is an Ext_Id__c value resolved through
    // fkExternalId; Account__c U-2 is resolved through fkObjectType and fkExternalIdName.
    vars = toSForce("upsert", "<Contact><LastName>After</LastName><FirstName>#SKIP#</FirstName><Phone>#NULL#</Phone>"
        + "<Ext_Id__c>U-C1</Ext_Id__c><AccountId>U-1</AccountId></Contact>"
        + "<Contact><LastName>New</LastName><Ext_Id__c>U-C2</Ext_Id__c><AccountId>U-2</AccountId></Contact>\n"
        + "<Invoice__c><Invoice_Number__c>U-I1</Invoice_Number__c><Account__c>U-2</Account__c></Invoice__c>",
        "SFORCE_NODE_TYPE", "element", "NULL_VALUE_KEYWORD", "#NULL#", "DISABLE_FIELD_KEYWORD", "#SKIP#", "SFORCE_BATCH_SIZE", "3");
    assertEquals("2", String.valueOf(vars.get("SFORCE_NB_INSERT")));
    assertEquals("1", String.valueOf(vars.get("SFORCE_NB_UPDATE")));
    // In element mode each result is an element with no attributes; the updated contact reports
    // IsCreated false.
    assertEquals(3, count((String) vars.get("out"), "<SForceExchangeOutput>"));
    assertTrue(((String) vars.get("out")).contains("<Status>success</Status><IsSuccess>true</IsSuccess><IsCreated>false</IsCreated>"));

    String u1 = rows("select Id from Account where Ext_Id__c = 'U-1'").get(0).get("Id");
    String u2 = rows("select Id from Account where Ext_Id__c = 'U-2'").get(0).get("Id");
    Map<String, String> c1 = rows("select LastName, FirstName, Phone, AccountId from Contact where Ext_Id__c = 'U-C1'").get(0);
    assertEquals(Map.of("LastName", "After", "FirstName", "Kept", "AccountId", u1), Map.of("LastName", c1.get("LastName"),
        "FirstName", c1.get("FirstName"), "AccountId", c1.get("AccountId")));
    assertNull(c1.get("Phone"));
    assertEquals(u2, rows("select AccountId from Contact where Ext_Id__c = 'U-C2'").get(0).get("AccountId"));
    assertEquals(u2, rows("select Account__c from Invoice__c where Invoice_Number__c = 'U-I1'").get(0).get("Account__c"));
  }

  @Test
  void updateDeleteHardDeleteAndRecycleBin() throws Exception {
    // Three accounts, one per operation: d1 is updated, d2 is soft-deleted and then purged from
    // the recycle bin, and d3 is hard-deleted.
    String d1 = create("Account", "Name", "Del One", "Ext_Id__c", "D-1");
    String d2 = create("Account", "Name", "Del Two", "Ext_Id__c", "D-2");
    String d3 = create("Account", "Name", "Del Three", "Ext_Id__c", "D-3");

    Map<String, Object> vars = toSForce("update", "<Account Id=\"" + d1 + "\" Type=\"Partner\"/>");
    assertEquals("1", String.valueOf(vars.get("SFORCE_NB_UPDATE")));
    assertEquals("Partner", rows("select Type from Account where Id = '" + d1 + "'").get(0).get("Type"));

    assertEquals("1", String.valueOf(toSForce("delete", "<Account Id=\"" + d2 + "\"/>").get("SFORCE_NB_DELETE")));
    // After the soft delete, d2 shows up in the Store's deleted list for the last minute.
    assertTrue(store().getDeleted("Account", Instant.now().minusSeconds(60), Instant.now()).stream().anyMatch(d -> d[0].equals(d2)));
    assertEquals("1", String.valueOf(toSForce("deleteFromRecycleBin", "<Account Id=\"" + d2 + "\"/>").get("SFORCE_NB_DELETE")));
    assertEquals("1", String.valueOf(toSForce("hardDelete", "<Account Id=\"" + d3 + "\"/>").get("SFORCE_NB_DELETE")));

    // Only D-1 is still queryable after the three operations.
    assertEquals(List.of(Map.of("Name", "Del One")), rows("select Name from Account where Ext_Id__c in ('D-1', 'D-2', 'D-3')"));
    // neither is left in the recycle bin
    assertFalse(store().emptyRecycleBin(d2).success());
    assertFalse(store().emptyRecycleBin(d3).success());
  }

  @Test
  void retrieveByIdAndByExternalIdAndQuery() throws Exception {
    String r1 = create("Account", "Name", "Ret One", "Ext_Id__c", "R-1");
    create("Contact", "LastName", "Retro", "Ext_Id__c", "R-C1");

    // without an external id in the descriptor, records are retrieved by Id
    String out = (String) toSForceWith("<sObjects/>", "retrieve", "<Account Id=\"" + r1 + "\"/>").get("out");
    assertTrue(out.contains("Name=\"Ret One\"") && out.contains("Id=\"" + r1 + "\""), out);
    // With DESCRIPTOR, a Contact is looked up by its Ext_Id__c value instead of an Id.
    out = (String) toSForce("retrieve", "<Contact Ext_Id__c=\"R-C1\"/>").get("out");
    assertTrue(out.contains("LastName=\"Retro\""), out);
    // In query mode the record's attributes act as the filter, and the output line carries the
    // matched Id and a success status.
    out = (String) toSForce("query", "<Account Name=\"Ret One\"/>").get("out");
    assertTrue(out.contains("<SForceExchangeOutput Id=\"" + r1 + "\" Status=\"success\""), out);
  }

  @Test
  void rejectedRecordsCountAgainstTheErrorAcceptance() throws Exception {
    // The second record's Industry value is refused by the restricted picklist, so exactly one
    // record fails.
    String records = "<Account Name=\"Fine\" Ext_Id__c=\"E-1\"/><Account Name=\"Bad\" Ext_Id__c=\"E-2\" Industry=\"Mining\"/>";
    // A limit of 1 tolerates that single error. The run succeeds, counts it, and writes the status
    // code, message and field into the output file.
    Map<String, Object> vars = toSForce("upsert", records, "SFORCE_ERROR_ACCEPTANCE_NUMBER", "1");
    assertEquals("1", String.valueOf(vars.get("SFORCE_NB_ERROR")));
    assertTrue(((String) vars.get("out")).contains("<Error StatusCode=\"INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST\" "
        + "Message=\"Industry: bad value for restricted picklist field: Mining\" FieldName=\"Industry\">"));

    // A limit of 0 tolerates none, so the same single error stops the run. The exception message
    // gives the count and the first status code.
    Exception e = assertThrows(Exception.class, () -> toSForce("upsert", records, "SFORCE_ERROR_ACCEPTANCE_NUMBER", "0"));
    assertTrue(e.getMessage().contains("1 record(s) in error; first error: StatusCode=INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST"), e.getMessage());
  }

  @Test
  void oauth2LoginByJsonAndByProperties() throws Exception {
    // Neither login uses params: the password flow goes to the stub's token endpoint with client
    // credentials, and instance_url comes from the settings.
    String token = sf.url() + "/services/oauth2/token";
    Properties json = new Properties();
    json.setProperty("SFORCE_AUTH_JSON", "{\"security\":{\"flowType\":\"password\",\"username\":\"user@example.com\",\"password\":\"secret\","
        + "\"clientId\":\"stub-client-id\",\"clientSecret\":\"stub-client-secret\",\"tokenEndpoint\":\"" + token + "\","
        + "\"properties\":{\"instance_url\":\"" + sf.url() + "\"}}}");
    json.setProperty("OUT_FILE_NAME", dir.resolve("oauth.xml").toString());
    create("Account", "Name", "OAuth One", "Ext_Id__c", "O-1");
    run("SForceToXmlActionCodeI", json, "<queries><query sObjectName=\"Account\">select Name from Account where Ext_Id__c = 'O-1'</query></queries>");
    assertTrue(Files.readString(dir.resolve("oauth.xml")).contains("Name=\"OAuth One\""));

    Properties props = new Properties();
    // The properties form carries the same settings. The map entry is written as properties.1.key
    // for the name and properties.1 for the value.
    props.setProperty("SFORCE_AUTH_PROPERTIES", "flowType=password\nusername=user@example.com\npassword=secret\nclientId=stub-client-id\n"
        + "clientSecret=stub-client-secret\ntokenEndpoint=" + token + "\nproperties.1.key=instance_url\nproperties.1=" + sf.url() + "\n");
    props.setProperty("SFORCE_INTEGRATION_MODE", "insert");
    // The input root is r rather than SForceExchange, and the insert still succeeds.
    props.setProperty("IN_FILE_NAME", Files.writeString(dir.resolve("o.xml"), "<r><Account Name=\"OAuth Two\"/></r>").toString());
    props.setProperty("OUT_FILE_NAME", dir.resolve("o-out.xml").toString());
    assertEquals("1", String.valueOf(run("XmlToSForceActionCodeI", props, DESCRIPTOR).get("SFORCE_NB_INSERT")));
    assertEquals(1, rows("select Id from Account where Name = 'OAuth Two'").size());
  }

  @Test
  void reverserListsObjectsAndLoadsFields() throws Exception {
    // The reverser connects with login, password and the stub url; try-with-resources closes the
    // connection after the checks.
    try (ISalesForceConnection con = new SalesForceReverser().connect("user@example.com", "secret", null, sf.url())) {
      con.login();
      // listAvailableObjects(true) leaves EventLogFile out, while listAvailableObjects(false)
      // includes it with its key prefix from the stub schema.
      assertFalse(con.listAvailableObjects(true).stream().anyMatch(e -> e.name.equals("EventLogFile")));
      SFEntity log = con.listAvailableObjects(false).stream().filter(e -> e.name.equals("EventLogFile")).findFirst().orElseThrow();
      assertEquals("0AT", log.keyprefix);
      SFField account = con.loadEntityFields("Contact").stream().filter(f -> f.name.equals("AccountId")).findFirst().orElseThrow();
      assertEquals(List.of("Account"), account.references);
      // The list form returns fields keyed by object name. Each field exposes its external id
      // flag, its picklist values and its restriction flags.
      Map<String, List<SFField>> many = con.loadEntityFields(List.of("Account", "Invoice__c"));
      assertEquals("Ext_Id__c", many.get("Account").stream().filter(f -> f.externalId).findFirst().orElseThrow().name);
      assertTrue(many.get("Invoice__c").stream().anyMatch(f -> f.name.equals("Status__c") && f.authorizedValues.containsKey("Paid")));
      SFField industry = many.get("Account").stream().filter(f -> f.name.equals("Industry")).findFirst().orElseThrow();
      assertTrue(industry.restrictedPicklist);
      assertFalse(industry.restrictedDelete);
    }
  }

  @Test
  void oauthConnectionWithoutInstanceUrlSharesItsSessionUntilTheLastLogout() throws Exception {
    // The first connection logs in by OAuth without an instance_url. The endpoint count check
    // shows the SOAP path segment appears exactly once in the service endpoint.
    SalesForceConnection first = new SalesForceConnection(null, null, null, sf.url());
    first.setAuthenticationProperties("flowType=password\nusername=user@example.com\npassword=secret\nclientId=stub-client-id\n"
        + "clientSecret=stub-client-secret\ntokenEndpoint=" + sf.url() + "/services/oauth2/token\n");
    first.login();
    assertEquals(1, count(first.getPartnerConnection().getConfig().getServiceEndpoint(), "/services/Soap/u/"));
    // The second connection reuses the first one's endpoint and session id instead of logging in
    // itself.
    SalesForceConnection second = new SalesForceConnection(null, null, null, sf.url());
    second.setServiceEndpoint(sf.url());
    second.setSessionId(first.getPartnerConnection().getConfig().getSessionId());
    second.login();
    // After the first logout, a second logout on the same connection throws, yet the second
    // connection still lists objects, so the session stays usable while the second holds it. The
    // first then logs in and out once more before the second logs out last.
    first.logout();
    assertThrows(Exception.class, first::logout);
    assertFalse(second.listAvailableObjects(true).isEmpty());
    first.login();
    first.logout();
    second.logout();
  }

  @Test
  void wrongPasswordAndEmptyActionTextFail() {
    // A wrong password fails the login, and the message contains the bundle text for
    // SForceBaseActionCodeI.4.
    Exception e = assertThrows(Exception.class, () -> run("SForceToXmlActionCodeI",
        params("SFORCE_UNCRYPTED_PASSWORD", "wrong", "OUT_FILE_NAME", dir.resolve("x.xml").toString()),
        "<queries><query sObjectName=\"Account\">select Id from Account</query></queries>"));
    assertTrue(e.getMessage().contains(Messages.getString("SForceBaseActionCodeI.4")), e.getMessage());
    // Empty action text fails with exactly the bundle text for SForceBaseActionCodeI.5.
    e = assertThrows(Exception.class, () -> run("SForceToFileActionCodeI",
        params("OUT_FILE_DIR", dir.toString(), "OUT_FILE_PATTERN", "[SObjectName].csv", "OUT_FILE_FIELD_SEPARATOR", ","), ""));
    assertEquals(Messages.getString("SForceBaseActionCodeI.5"), e.getMessage());
  }
}
