/*
 * Runs a bind round trip against the Salesforce stub through BindRunner. A writer upserts the rows
 * of a CSV file into Account, matching on the external id field. A reader then runs a bulk query
 * and returns each record as a typed Object array, in the order of READ_FIELDS. The stub extension
 * is a static field shared by both tests, while each test gets its own temporary folder; the
 * runner is handed that folder along with ROWS_FILE. The second test only reads, and it expects a
 * batch without results to end in a TimeoutException once TIME_OUT has passed.
 */
package com.torrimex.salesforce.connector.bind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.addons.salesforce.SalesforceStubExtension;
import com.zenriza.engine.runner.BindRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** SalesForceBindWriter (into an upsert job) then SalesForceBindReader, driven by the engine's part of a bind (BindRunner). */
class BindJobsTest {

	/**
	 * One stub serves every test in the class; params() takes its base URL from the stub, so
	 * requests go to the stub.
	 */
	@RegisterExtension
	static SalesforceStubExtension sf = new SalesforceStubExtension();

	@TempDir
	Path dir;

	/**
	 * The defaults point at the stub with fixed test credentials and Account as the object.
	 * keyValues are read as key, value pairs that add to or override them, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private Properties params(String... keyValues) {
		Properties p = new Properties();
		p.setProperty("SF_URL", sf.url());
		p.setProperty("SF_CLIENT_ID", "stub-client-id");
		p.setProperty("SF_CLIENT_SECRET", "stub-client-secret");
		p.setProperty("SF_LOGIN", "user@example.com");
		p.setProperty("SF_PASSWORD", "secret");
		p.setProperty("SOBJECT", "Account");
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	@Test
	void writerUpsertsTypedRowsAndReaderReadsThemBackTyped() throws Exception {
		// two rows per query result, so the reader's batch has several results
		sf.stub().store().settings.put("bulkQueryResultRows", "2");
		// BW-1 already exists, so the writer's upsert updates it rather than creating it; BW-4 is
		// never written, so the reader must return it exactly as seeded.
		sf.stub().store().create("Account", java.util.Map.of("Name", "Old oak", "Ext_Id__c", "BW-1", "NumberOfEmployees", "1"));
		// A name holding a newline, a comma and quotes checks that the reader splits the bulk
		// result on records, not on raw lines.
		sf.stub().store().create("Account", java.util.Map.of("Name", "Elm\nrow, \"two\"", "Ext_Id__c", "BW-4", "NumberOfEmployees", "4"));
		// Columns follow the WRITE_FIELDS order. Pine leaves AnnualRevenue and Founded__c empty,
		// and its row checks how empty values come back.
		Files.writeString(dir.resolve("rows.csv"), "Oak \"Quoted\",BW-1,2500.75,21,true,2004-05-06\nPine,BW-2,,8,false,\nYarrow Caf\u00e9,BW-3,1,2,true,2019-09-09\n");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The query matches four external ids: three written here and one only seeded.
		List<Object[]> rows = BindRunner.run(params("WRITE_FIELDS", "Name:string,Ext_Id__c:string,AnnualRevenue:decimal,NumberOfEmployees:int,Active__c:boolean,"
				+ "Founded__c:date", "ROWS_FILE", "rows.csv", "BATCH_SIZE", "2", "EXTERNAL_ID", "Ext_Id__c", "QUERY", "select Name, AnnualRevenue, NumberOfEmployees, Active__c, Founded__c "
						+ "from Account where Ext_Id__c in ('BW-1', 'BW-2', 'BW-3', 'BW-4')",
				"READ_FIELDS", "Name:string,AnnualRevenue:decimal,NumberOfEmployees:int,Active__c:boolean,Founded__c:date", "TIME_OUT", "20000"), dir,
				new PrintStream(log));
		// Four rows come back, BW-1 to BW-4; the log is the failure message so a miss shows what
		// the runner printed.
		assertEquals(4, rows.size(), log.toString());
		// Typed values come back as BigDecimal, Integer, Boolean and java.sql.Date, and the quoted
		// name is kept literally.
		assertArrayEquals(new Object[] { "Oak \"Quoted\"", new BigDecimal("2500.75"), 21, true, Date.valueOf("2004-05-06") }, rows.get(0));
		// Fields never set on the seeded record read back as null.
		assertArrayEquals(new Object[] { "Elm\nrow, \"two\"", null, 4, null, null }, rows.get(1));
		// Empty CSV values come back as null, not as an empty string or zero.
		assertArrayEquals(new Object[] { "Pine", null, 8, false, null }, rows.get(2));
		assertTrue(log.toString().startsWith("wrote 3 rows"), log.toString());
		// The non-ASCII name is checked straight in the stub's store, since the assertions above
		// skip that row.
		assertEquals("Yarrow Caf\u00e9", sf.stub().store().query("select Name from Account where Ext_Id__c = 'BW-3'").rows.get(0).get("Name"));
	}

	@Test
	void readerOfABatchWithoutResultsEndsInTheTimeout() {
		long start = System.currentTimeMillis();
		// Without WRITE_FIELDS or ROWS_FILE only the reader runs.
		assertThrows(TimeoutException.class, () -> BindRunner.run(params("QUERY", "select Name, Revenue__c from Account", "READ_FIELDS",
				"Name:string,Revenue__c:decimal", "TIME_OUT", "1500"), dir, new PrintStream(new ByteArrayOutputStream())));
		// The reader waits out the whole timeout before it throws.
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}
}
