/*
 * Runs XmlToSForceBulkV2ActionCodeI end to end against the Salesforce stub. run() writes the
 * records into an SForceExchange input file, sets authentication and options, and starts the
 * action through ActionRunner with the Contact field list. It then returns the output XML, and the
 * tests check that XML and the records in the stub's store. The cases cover insert, upsert, update
 * and delete, limits on rejected records, the work folder's files, and a run without
 * authentication.
 */
package com.zenriza.engine.addons.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.runner.ActionRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** XmlToSForceBulkV2ActionCodeI over Bulk API 2.0, run as the engine runner runs it. */
class Bulk2JobsTest {

	/**
	 * The stub is static and shared by every test; each test uses its own Ext_Id__c prefix, and
	 * contact() looks records up by that id.
	 */
	@RegisterExtension
	static SalesforceStubExtension sf = new SalesforceStubExtension();

	/**
	 * Ext_Id__c is flagged as the external id, which upsert uses to match existing contacts.
	 */
	static final String FIELDS = "<sObjects><sObject name=\"Contact\"><field name=\"Id\"/><field name=\"LastName\"/><field name=\"Email\"/>"
			+ "<field name=\"Ext_Id__c\" isExternalId=\"true\"/></sObject></sObjects>";

	@TempDir
	Path dir;

	/** Runs the action on the records with properties or JSON authentication (auth = "json", "properties" or "none"); returns the output XML. */
	private String run(String auth, String records, String... keyValues) throws Exception {
		// Login properties and a 50 ms poll interval; the poll value is passed straight through.
		Properties p = new Properties();
		p.setProperty("SFORCE_AUTH_END_POINT", sf.url());
		p.setProperty("SFORCE_LOGIN", "user@example.com");
		p.setProperty("SFORCE_UNCRYPTED_PASSWORD", "secret");
		p.setProperty("SF_BULK_AWAIT_POLLINT", "50");
		// Both authentication forms name the stub's OAuth token endpoint.
		String token = sf.url() + "/services/oauth2/token";
		if (auth.equals("json")) {
			// The JSON form nests clientId, clientSecret and tokenEndpoint under a security
			// object.
			p.setProperty("SFORCE_AUTH_JSON", "{\"security\": {\"clientId\": \"stub-client-id\", \"clientSecret\": \"stub-client-secret\", \"tokenEndpoint\": \"" + token + "\"}}");
		} else if (auth.equals("properties")) {
			// The properties form is one key=value per line. An auth of "none", or any other
			// value, sets neither, so the action has no authentication properties.
			p.setProperty("SFORCE_AUTH_PROPERTIES", "clientId=stub-client-id\nclientSecret=stub-client-secret\ntokenEndpoint=" + token);
		}
		// The records sit on their own line between the root tags.
		p.setProperty("IN_FILE_NAME", Files.writeString(dir.resolve("in.xml"), "<SForceExchange>\n" + records + "\n</SForceExchange>").toString());
		p.setProperty("OUT_FILE_NAME", dir.resolve("out.xml").toString());
		// Extra pairs are applied after the defaults, so they can override any of them; an odd
		// count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		// No Result is passed. If the action throws, the exception reaches the caller and the
		// output file is not read.
		ActionRunner.run(XmlToSForceBulkV2ActionCodeI.class.getName(), p, FIELDS);
		return Files.readString(dir.resolve("out.xml"));
	}

	private static String contact(String ext, String field) throws Exception {
		// rows.get(0) throws if no contact has that external id, so callers pass only ids that
		// exist.
		return sf.stub().store().query("select " + field + " from Contact where Ext_Id__c = '" + ext + "'").rows.get(0).get(field);
	}

	private Stream<String> workFiles(Path folder) throws Exception {
		// Names are sorted so that assertions on the listing do not depend on the file system's
		// order.
		return Files.list(folder).map(f -> f.getFileName().toString()).sorted();
	}

	@Test
	void insertWithAuthPropertiesInJobsOfTwoOneAtATimeReportsTheRejectedRecord() throws Exception {
		Path work = Files.createDirectory(dir.resolve("work"));
		// Three records in jobs of two give two jobs, run one at a time. The second record's
		// invalid email is the only rejection, and an acceptance of 1 lets the run succeed. The
		// entities decode to a name holding a comma and quotes.
		String out = run("properties", "<Contact LastName=\"Ins A\" Email=\"a@example.com\" Ext_Id__c=\"I2-1\"/><Contact LastName=\"Ins B\" Email=\"not-an-address\" "
				+ "Ext_Id__c=\"I2-2\"/><Contact LastName=\"Ins, &quot;C&quot;\" Ext_Id__c=\"I2-3\"/>", "SFORCE_INTEGRATION_MODE", "insert", "SFORCE_BATCH_SIZE", "2",
				"SF_BULK_MAX_CONCURRENT_BATCHES", "1", "SFORCE_ERROR_ACCEPTANCE_NUMBER", "1", "SF_WORK_FOLDER", work.toString(), "SF_FILE_PATTERN", "ins");
		// A created record reports its new Id and IsCreated true.
		assertTrue(out.contains("Ext_Id__c=\"I2-1\"><SForceExchangeOutput Id=\"" + contact("I2-1", "Id") + "\" Status=\"success\" IsCreated=\"true\">"), out);
		// The rejected record reports an empty Id and an error status, and its message begins with
		// the status code.
		assertTrue(out.contains("Ext_Id__c=\"I2-2\"><SForceExchangeOutput Id=\"\" Status=\"error\" IsCreated=\"false\"><Error Message=\"INVALID_EMAIL_ADDRESS:"), out);
		// The comma and quotes reach the store intact through the CSV job file.
		assertEquals("Ins, \"C\"", contact("I2-3", "LastName"));
		// a run with an error keeps its work files: two jobs, each with its input and its three result files
		assertEquals(8, workFiles(work).filter(f -> f.matches("ins_[01]_(input|success|fail|unprocessed)\\.csv")).count());
	}

	@Test
	void upsertWithAuthJsonWithoutWorkFolderOrConcurrencyCap() throws Exception {
		// U2-1 exists beforehand, so the upsert updates it.
		sf.stub().store().create("Contact", Map.of("LastName", "Old", "Ext_Id__c", "U2-1"));
		// A batch size of 1 makes one job per record; no concurrency cap and no work folder are
		// set.
		String out = run("json", "<Contact LastName=\"New\" Ext_Id__c=\"U2-1\"/><Contact LastName=\"Two\" Ext_Id__c=\"U2-2\"/><Contact LastName=\"Three\" Ext_Id__c=\"U2-3\"/>",
				"SFORCE_INTEGRATION_MODE", "upsert", "SFORCE_BATCH_SIZE", "1");
		assertEquals("New", contact("U2-1", "LastName"));
		// A match on the external id updates the existing record, so the Id stays and IsCreated is
		// false.
		assertTrue(out.contains("Ext_Id__c=\"U2-1\"><SForceExchangeOutput Id=\"" + contact("U2-1", "Id") + "\" Status=\"success\" IsCreated=\"false\">"), out);
		assertTrue(out.contains("Ext_Id__c=\"U2-3\"><SForceExchangeOutput Id=\"" + contact("U2-3", "Id") + "\" Status=\"success\" IsCreated=\"true\">"), out);
	}

	@Test
	void updateAndDeleteByIdRemoveTheirWorkFilesAfterARunWithoutErrors() throws Exception {
		String a = sf.stub().store().create("Contact", Map.of("LastName", "Upd", "Ext_Id__c", "D2-1")).id;
		Path work = Files.createDirectory(dir.resolve("work"));
		// The update matches by Id and sets a work folder, but no SF_FILE_PATTERN.
		run("properties", "<Contact Id=\"" + a + "\" Email=\"upd@example.com\"/>", "SFORCE_INTEGRATION_MODE", "update", "SF_WORK_FOLDER", work.toString());
		assertEquals("upd@example.com", contact("D2-1", "Email"));
		// A run without errors leaves the work folder empty.
		assertEquals(0, workFiles(work).count());

		// Delete needs only the Id.
		String out = run("properties", "<Contact Id=\"" + a + "\"/>", "SFORCE_INTEGRATION_MODE", "delete");
		assertTrue(out.contains("<SForceExchangeOutput Id=\"" + a + "\" Status=\"success\""), out);
		assertTrue(sf.stub().store().query("select Id from Contact where Ext_Id__c = 'D2-1'").rows.isEmpty());
	}

	@Test
	void aResultFileThatCannotBeSavedFailsTheActionAfterItsRetries() throws Exception {
		Path work = Files.createDirectory(dir.resolve("work"));
		// a folder stands where job 0's success results are saved, so every download attempt fails
		Files.createDirectory(work.resolve("blocked_0_success.csv"));
		// An acceptance of 5 means the failure cannot come from rejected records; it comes from
		// saving the result file.
		Exception e = assertThrows(Exception.class, () -> run("properties", "<Contact LastName=\"Blocked\" Ext_Id__c=\"B2-1\"/>", "SFORCE_INTEGRATION_MODE",
				"insert", "SFORCE_ERROR_ACCEPTANCE_NUMBER", "5", "SF_WORK_FOLDER", work.toString(), "SF_FILE_PATTERN", "blocked"));
		// The message names the file that could not be written.
		assertTrue(e.getMessage().contains("blocked_0_success.csv"), e.getMessage());
	}

	@Test
	void rejectedRecordsPastTheErrorAcceptanceFailTheAction() {
		// The second contact has no LastName, and an acceptance of 0 allows no rejection.
		Exception e = assertThrows(Exception.class, () -> run("properties", "<Contact LastName=\"Ok\" Ext_Id__c=\"R2-1\"/><Contact Email=\"r@example.com\" "
				+ "Ext_Id__c=\"R2-2\"/>", "SFORCE_INTEGRATION_MODE", "insert", "SFORCE_ERROR_ACCEPTANCE_NUMBER", "0"));
		// The message holds the error count, the localized text, and then the error as
		// code:message:fields followed by --.
		assertTrue(e.getMessage().contains("1" + com.torrimex.salesforce.connector.util.Messages.getString("XmlToSForceBulkV2.1")
				+ "REQUIRED_FIELD_MISSING:Required fields are missing: [LastName]:LastName --"), e.getMessage());
	}

	@Test
	void withoutAuthenticationPropertiesTheActionFails() throws Exception {
		// Neither SFORCE_AUTH_JSON nor SFORCE_AUTH_PROPERTIES is set.
		Exception e = assertThrows(Exception.class, () -> run("none", "<Contact LastName=\"No auth\"/>", "SFORCE_INTEGRATION_MODE", "insert"));
		assertTrue(e.getMessage().contains(Messages.getString("SForceBaseActionCodeI.6")), e.getMessage());
		// The action fails before it creates the output file.
		assertFalse(Files.exists(dir.resolve("out.xml")));
	}
}
