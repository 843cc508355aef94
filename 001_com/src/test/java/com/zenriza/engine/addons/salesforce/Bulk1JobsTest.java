package com.zenriza.engine.addons.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sforce.async.BulkConnection;
import com.sforce.ws.ConnectorConfig;
import com.torrimex.salesforce.connector.object.BatchResultStreamIterator;
import com.zenriza.engine.runner.ActionRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import sfstub.Store;

/** The Bulk API 1.0 jobs of SForceToXmlActionCodeI and XmlToSForceActionCodeI, run as the engine runner runs them. */
class Bulk1JobsTest {

	@RegisterExtension
	static SalesforceStubExtension sf = new SalesforceStubExtension();

	static final String FIELDS = "<sObjects><sObject name=\"Account\"><field name=\"Name\"/><field name=\"Ext_Id__c\" isExternalId=\"true\"/>"
			+ "<field name=\"AnnualRevenue\"/></sObject></sObjects>";

	@TempDir
	Path dir;

	private Properties params(String... keyValues) {
		Properties p = new Properties();
		p.setProperty("SFORCE_AUTH_END_POINT", sf.url() + "/services/Soap/u/64.0");
		p.setProperty("SFORCE_LOGIN", "user@example.com");
		p.setProperty("SFORCE_UNCRYPTED_PASSWORD", "secret");
		p.setProperty("SF_BULK_ENABLE", "true");
		p.setProperty("SF_BULK_AWAIT_POLLINT", "100");
		p.setProperty("SF_READ_BULK_WAIT_POLL_INT", "100");
		p.setProperty("OUT_FILE_NAME", dir.resolve("out.xml").toString());
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	/** Runs XmlToSForceActionCodeI on the records (one line, so that batches follow SFORCE_BATCH_SIZE) and returns the output XML. */
	private String load(String records, ActionRunner.Result result, String... keyValues) throws Exception {
		Path in = Files.writeString(dir.resolve("in.xml"), "<SForceExchange>" + records + "</SForceExchange>");
		Properties p = params(keyValues);
		p.setProperty("IN_FILE_NAME", in.toString());
		try {
			ActionRunner.run(XmlToSForceActionCodeI.class.getName(), p, FIELDS, result);
		} finally {
			result.variables.putIfAbsent("output", Files.readString(dir.resolve("out.xml")));
		}
		return (String) result.variables.get("output");
	}

	private static String id(String ext) throws Exception {
		List<Map<String, String>> rows = sf.stub().store().query("select Id from Account where Ext_Id__c = '" + ext + "'").rows;
		return rows.isEmpty() ? null : rows.get(0).get("Id");
	}

	private static Map<String, String> account(String ext) throws Exception {
		return sf.stub().store().query("select Name, AnnualRevenue from Account where Ext_Id__c = '" + ext + "'").rows.get(0);
	}

	@ParameterizedTest
	@CsvSource({ "Serial, 1, true, false, attribute", "Parallel, 0, false, true, element" })
	void bulkQueryWritesEveryRecordToOneXmlFile(String mode, int chunk, boolean tmpFile, boolean clean, String nodeType) throws Exception {
		Store store = sf.stub().store();
		store.create("Account", Map.of("Name", "Query " + mode + " 1", "Ext_Id__c", "Q-" + mode + "-1", "Description", "bell\u0007 inside"));
		store.create("Account", Map.of("Name", "Query " + mode + " 2", "Ext_Id__c", "Q-" + mode + "-2"));
		String query = "<queries><query sObjectName=\"Account\">select Id, Name, Description from Account where Ext_Id__c in ('Q-" + mode + "-1', 'Q-"
				+ mode + "-2')</query></queries>";
		ActionRunner.Result r = ActionRunner.run(SForceToXmlActionCodeI.class.getName(), params("SF_BULK_CONCURRENCY_MODE", mode,
				"SF_READ_BULK_CHUNK_SIZE", String.valueOf(chunk), "SFORCE_RESPONSE_USE_TMP_FILE", String.valueOf(tmpFile), "SF_CLEAN_INVALID_CHAR",
				String.valueOf(clean), "SFORCE_NODE_TYPE", nodeType), query);
		String out = Files.readString(dir.resolve("out.xml"));
		assertEquals(2L, ((Number) r.variables.get("SFORCE_NB_SELECT")).longValue());
		assertTrue(out.contains(nodeType.equals("element") ? "<Name>Query Parallel 2</Name>" : "Name=\"Query Serial 2\""), out);
		assertEquals(!clean, out.contains("bell\u0007 inside"));
		assertTrue(out.contains("bell inside") || !clean);
	}

	@Test
	void insertInXmlBatchesReportsEachRecordAndToleratesOneError() throws Exception {
		ActionRunner.Result r = new ActionRunner.Result();
		String out = load("<Account Name=\"Ins 1\" Ext_Id__c=\"I-1\" AnnualRevenue=\"10\"/><Account Name=\"Ins 2\" Ext_Id__c=\"I-2\" AnnualRevenue=\"lots\"/>"
				+ "<Account Name=\"Ins 3\" Ext_Id__c=\"I-3\"/>", r, "SFORCE_INTEGRATION_MODE", "insert", "SF_CONTENT_TYPE", "XML", "SFORCE_BATCH_SIZE", "2",
				"SF_BULK_MAX_CONCURRENT_BATCHES", "1", "SF_READ_RESULT", "true", "SFORCE_ERROR_ACCEPTANCE_NUMBER", "1");
		assertEquals(2, r.variables.get("SFORCE_NB_BATCH"));
		assertEquals(2, r.variables.get("SFORCE_NB_INSERT"));
		assertEquals(1, r.variables.get("SFORCE_NB_ERROR"));
		assertTrue(out.contains("<SForceExchangeOutput Id=\"" + id("I-1") + "\" Status=\"success\""), out);
		assertTrue(out.contains("StatusCode=\"INVALID_TYPE_ON_FIELD_IN_RECORD\""), out);
		assertNull(id("I-2"));
	}

	@Test
	void upsertInZipXmlUpdatesOrCreatesInParallelBatches() throws Exception {
		sf.stub().store().create("Account", Map.of("Name", "Ups old", "Ext_Id__c", "U-1"));
		ActionRunner.Result r = new ActionRunner.Result();
		String out = load("<Account Name=\"Ups new\" Ext_Id__c=\"U-1\"/><Account Name=\"Ups 2\" Ext_Id__c=\"U-2\"/><Account Name=\"Ups 3\" Ext_Id__c=\"U-3\"/>", r,
				"SFORCE_INTEGRATION_MODE", "upsert", "SF_CONTENT_TYPE", "ZIP_XML", "SF_BULK_CONCURRENCY_MODE", "Parallel", "SFORCE_BATCH_SIZE", "2",
				"SF_BULK_MAX_CONCURRENT_BATCHES", "2");
		assertEquals(1, r.variables.get("SFORCE_NB_UPDATE"));
		assertEquals(2, r.variables.get("SFORCE_NB_INSERT"));
		assertEquals("Ups new", account("U-1").get("Name"));
		assertTrue(out.contains("Id=\"" + id("U-3") + "\" Status=\"success\" IsSuccess=\"true\" IsCreated=\"true\""), out);
	}

	@Test
	void updateInCsvAndDeleteInZipCsvWithoutReadingResults() throws Exception {
		String a = sf.stub().store().create("Account", Map.of("Name", "Csv 1", "Ext_Id__c", "V-1")).id;
		String b = sf.stub().store().create("Account", Map.of("Name", "Csv 2", "Ext_Id__c", "V-2")).id;
		ActionRunner.Result r = new ActionRunner.Result();
		String out = load("<Account Id=\"" + a + "\" AnnualRevenue=\"5.5\"/><Account Id=\"" + b + "\" Name=\"Csv &quot;two&quot;, renamed\"/>", r,
				"SFORCE_INTEGRATION_MODE", "update", "SF_CONTENT_TYPE", "CSV", "SF_READ_RESULT", "false");
		assertEquals("5.5", account("V-1").get("AnnualRevenue"));
		assertEquals("Csv \"two\", renamed", account("V-2").get("Name"));
		assertTrue(out.contains("<Account Id=\"" + a + "\" AnnualRevenue=\"5.5\"></Account>"), out);

		load("<Account Id=\"" + a + "\"/>", new ActionRunner.Result(), "SFORCE_INTEGRATION_MODE", "delete", "SF_CONTENT_TYPE", "ZIP_CSV", "SF_READ_RESULT", "false");
		assertNull(id("V-1"));
	}

	@Test
	void queryModeReadsTheRecordsBackThroughABulkQuery() throws Exception {
		String a = sf.stub().store().create("Account", Map.of("Name", "Read me", "Ext_Id__c", "R-1", "AnnualRevenue", "42")).id;
		ActionRunner.Result r = new ActionRunner.Result();
		String out = load("<Account Id=\"" + a + "\"/>", r, "SFORCE_INTEGRATION_MODE", "query");
		assertTrue(out.matches(".*<Account [^>]*Name=\"Read me\"[^>]*><SForceExchangeOutput Id=\"" + a + "\" Status=\"success\".*"), out);
		assertTrue(out.contains("AnnualRevenue=\"42\""), out);
		assertEquals(1, r.variables.get("SFORCE_NB_BATCH_COMPLETED"));
	}

	@Test
	void aBatchResultThatCannotBeReadWholeIsNotReturned() throws Exception {
		ConnectorConfig config = new ConnectorConfig();
		config.setSessionId("session");
		config.setRestEndpoint(sf.url());
		BulkConnection connection = new BulkConnection(config) {
			@Override
			public InputStream getBatchResultStream(String jobId, String batchId) {
				return new ByteArrayInputStream("<results><result><errors><statusCode>NEWER_CODE</statusCode></errors><id>1</id></result></results>".getBytes());
			}
		};
		BatchResultStreamIterator results = new BatchResultStreamIterator(connection, "job", "batch", LogManager.getLogger());
		assertTrue(results.hasNext());
		assertThrows(IllegalStateException.class, results::next);
	}

	@Test
	void hardDeleteFailsPastTheErrorAcceptance() throws Exception {
		String a = sf.stub().store().create("Account", Map.of("Name", "Hard", "Ext_Id__c", "H-1")).id;
		ActionRunner.Result r = new ActionRunner.Result();
		Exception e = assertThrows(Exception.class, () -> load("<Account Id=\"" + a + "\"/><Account Id=\"001000000000999AAA\"/>", r,
				"SFORCE_INTEGRATION_MODE", "hardDelete", "SF_CONTENT_TYPE", "XML", "SFORCE_ERROR_ACCEPTANCE_NUMBER", "0"));
		assertTrue(e.getMessage().contains("1" + com.torrimex.salesforce.connector.util.Messages.getString("XmlToSForce.14") + "Id=001000000000999AAA"),
				e.getMessage());
		assertEquals(1, r.variables.get("SFORCE_NB_DELETE"));
		assertTrue(((String) r.variables.get("output")).contains("StatusCode=\"INVALID_CROSS_REFERENCE_KEY\""));
		assertNull(id("H-1"));
	}
}
