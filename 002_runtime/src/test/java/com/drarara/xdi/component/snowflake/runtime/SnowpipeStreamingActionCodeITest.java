/*
 * Runs the streaming action through ActionRunner with H2 on both sides. The source query reads
 * table SRC, and SNOWFLAKE_ACCOUNT_URL points the ingest client at an H2 database holding
 * PUBLIC.TARGET, whose row count shows what was sent. One RSA key pair is made per class and
 * written as PEM files. Both databases are rebuilt for each test in a new directory. The tests
 * check the SNOWPIPE_INSERT and SNOWPIPE_ERROR statistics and the target count. Re-runs on the
 * same channel show how the offset token column and its comparison skip rows already committed.
 */
package com.drarara.xdi.component.snowflake.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.runner.ActionRunner;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.FileWriter;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the action through the engine runner: an H2 source table, an H2 database as the ingest url. */
class SnowpipeStreamingActionCodeITest {

	static final String ACTION = SnowpipeStreamingActionCodeI.class.getName();
	/**
	 * For row 3 the name becomes a 20-character string, longer than TARGET.NAME's VARCHAR(10), so
	 * only that row is rejected. ID also serves as the offset token.
	 */
	static final String BAD_NAME = "SELECT ID, CASE WHEN ID = 3 THEN 'Edsger Wybe Dijkstra' ELSE NAME END AS NAME,"
			+ " ID AS SNOWPIPE_OFFSET_TOKEN FROM SRC ORDER BY ID";

	@TempDir
	static Path keys;
	static Path encryptedKey;
	static Path plainKey;
	static Path publicKey;

	@TempDir
	Path dir;
	String sourceUrl;
	String targetUrl;

	@BeforeAll
	static void keys() throws Exception {
		// One 2048-bit RSA pair yields three files. The first is the private key as PKCS#8
		// encrypted with AES-256-CBC under the password params sets. The second is the same key
		// unencrypted. The third is the public key alone, used for the failing-key test.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		encryptedKey = pem("enc.p8", new JcaPKCS8Generator(pair.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(
				JcaPKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider()).setPassword("secret".toCharArray()).build()).generate());
		plainKey = pem("plain.p8", new JcaPKCS8Generator(pair.getPrivate(), null).generate());
		publicKey = pem("key.pub", pair.getPublic());
	}

	/**
	 * Writes one object in PEM form to the named file in the shared key directory and returns its
	 * path.
	 */
	static Path pem(String name, Object object) throws Exception {
		Path file = keys.resolve(name);
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file.toFile()))) {
			writer.writeObject(object);
		}
		return file;
	}

	@BeforeEach
	void databases() throws Exception {
		// File-based H2 databases under the per-test directory, so every test starts with empty
		// tables and a channel that has no committed token.
		sourceUrl = "jdbc:h2:" + dir.resolve("source");
		targetUrl = "jdbc:h2:" + dir.resolve("sf");
		// Five rows with IDs 1 to 5. BIG_ID goes past the int range (3000000001 > 2147483647), TS
		// has nanosecond precision, and CODE sorts in the same order as ID, so each column can
		// serve as an offset of another type.
		sql(sourceUrl, "CREATE TABLE SRC (ID INT, BIG_ID BIGINT, TS TIMESTAMP(9), CODE VARCHAR(10), NAME VARCHAR(50))",
				"INSERT INTO SRC VALUES (1, 3000000001, TIMESTAMP '2026-01-01 10:00:00.000000001', 'A01', 'Ada'),"
						+ " (2, 3000000002, TIMESTAMP '2026-01-01 10:00:00.5', 'A02', 'Grace'),"
						+ " (3, 3000000003, TIMESTAMP '2026-01-02 08:30:00', 'A03', 'Edsger'),"
						+ " (4, 3000000004, TIMESTAMP '2026-01-03 00:00:00', 'A04', 'Barbara'),"
						+ " (5, 3000000005, TIMESTAMP '2026-01-04 12:00:00', 'A05', 'Donald')");
		// NAME is limited to 10 characters; this limit is what rejects BAD_NAME's row.
		sql(targetUrl, "CREATE TABLE PUBLIC.TARGET (ID INT, NAME VARCHAR(10))");
	}

	/**
	 * Runs the statements in order on one connection as sa with an empty password.
	 */
	static void sql(String url, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	int targetRows() throws Exception {
		try (Connection c = DriverManager.getConnection(targetUrl, "sa", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PUBLIC.TARGET")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The defaults: batch size 2, abort on error, offset comparison enabled, and ID aliased as the
	 * token column. keyValues are key, value pairs; a later pair overrides a default, and a null
	 * value removes the key, as the tests do to drop the key password or the source url.
	 */
	Properties params(String... keyValues) {
		Properties p = new Properties();
		p.setProperty("RUNNER.SOURCE_URL", sourceUrl);
		p.setProperty("RUNNER.SOURCE_USER", "sa");
		p.setProperty("RUNNER.SOURCE_PASSWORD", "");
		p.setProperty("RUNNER.SOURCE_QUERY", "SELECT ID, NAME, ID AS SNOWPIPE_OFFSET_TOKEN FROM SRC ORDER BY ID");
		p.setProperty("SNOWFLAKE_ACCOUNT_URL", targetUrl);
		p.setProperty("SNOWPIPE_USER", "sa");
		p.setProperty("PRIVATE_KEY_PATH", encryptedKey.toString());
		p.setProperty("PRIVATE_KEY_PASSWORD", "secret");
		p.setProperty("TARGET_DB_NAME", "SF");
		p.setProperty("TARGET_SCHEMA_NAME", "PUBLIC");
		p.setProperty("TARGET_TABLE_NAME", "TARGET");
		p.setProperty("SNOWPIPE_CHANNEL_NAME", "CH1");
		p.setProperty("ON_ERROR_BEHAVIOR", "Abort Execution");
		p.setProperty("BATCH_SIZE", "2");
		p.setProperty("OFFSET_TOKEN_COLUMN_NAME", "SNOWPIPE_OFFSET_TOKEN");
		p.setProperty("OFFSET_TOKEN_COMPARISON", "Enable");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null) {
				p.remove(keyValues[i]);
			} else {
				p.setProperty(keyValues[i], keyValues[i + 1]);
			}
		}
		return p;
	}

	static Map<String, Number> run(Properties p) throws Exception {
		// No action text is passed; only the run's statistics are returned.
		return ActionRunner.run(ACTION, p, null).statistics;
	}

	static void assertStats(long inserted, long errors, Map<String, Number> stats) {
		assertEquals(inserted, stats.get("SNOWPIPE_INSERT").longValue());
		assertEquals(errors, stats.get("SNOWPIPE_ERROR").longValue());
	}

	@Test
	void firstRunLoadsAllRowsWithEncryptedOrUnencryptedKey() throws Exception {
		// The first run on CH1 sends all 5 rows. The unencrypted key with no password on the new
		// channel CH2 finds no committed token and sends them again, so 10 rows in all.
		assertStats(5, 0, run(params()));
		assertEquals(5, targetRows());
		assertStats(5, 0, run(params("PRIVATE_KEY_PATH", plainKey.toString(), "PRIVATE_KEY_PASSWORD", null,
				"SNOWPIPE_CHANNEL_NAME", "CH2")));
		assertEquals(10, targetRows());
	}

	@Test
	void secondRunSendsOnlyUncommittedRowsUnlessComparisonDisabled() throws Exception {
		run(params());
		// The same channel now holds token 5, so a second identical run sends nothing.
		assertStats(0, 0, run(params()));
		// A run ending before the committed token leaves that token as it is.
		assertStats(0, 0, run(params("RUNNER.SOURCE_QUERY", "SELECT ID, NAME, ID AS SNOWPIPE_OFFSET_TOKEN FROM SRC WHERE ID < 4")));
		// The token is still 5 after the shorter run, so the full query again sends no row.
		assertStats(0, 0, run(params()));
		assertEquals(5, targetRows());
		// With comparison disabled, the committed token is ignored and all 5 rows go again.
		assertStats(5, 0, run(params("OFFSET_TOKEN_COMPARISON", "Disable")));
		assertEquals(10, targetRows());
	}

	@Test
	void continueExecutionSendsRejectedRowToErrorTargetThenFails() throws Exception {
		// The Result is made up front so its statistics and bound rows can be read after the run
		// throws.
		ActionRunner.Result result = new ActionRunner.Result();
		EngineExceptionI e = assertThrows(EngineExceptionI.class, () -> ActionRunner.run(ACTION, params(
				"RUNNER.SOURCE_QUERY", BAD_NAME, "ON_ERROR_BEHAVIOR", "Continue Execution",
				"RUNNER.REJECT_TARGET", "REJECTED"), null, result));
		assertEquals(Messages.getString("SnowpipeStreamingActionCodeI.2"), e.getMessage());
		assertStats(4, 1, result.statistics);
		assertEquals(1, result.boundRows.size());
		// The rejected row keeps its source columns and gains a REJECT_MESSAGE that mentions the
		// length limit.
		Map<String, Object> rejected = result.boundRows.get(0);
		assertEquals(3, rejected.get("ID"));
		assertEquals("Edsger Wybe Dijkstra", rejected.get("NAME"));
		assertTrue(rejected.get("REJECT_MESSAGE").toString().contains("too long"));
		assertEquals(4, targetRows());
	}

	@Test
	void abortExecutionStopsAtRejectedRow() throws Exception {
		ActionRunner.Result result = new ActionRunner.Result();
		assertThrows(RuntimeException.class,
				() -> ActionRunner.run(ACTION, params("RUNNER.SOURCE_QUERY", BAD_NAME), null, result));
		// The first batch (rows 1 and 2) was committed, the batch holding row 3 was not.
		assertStats(2, 0, result.statistics);
		assertEquals(2, targetRows());
	}

	@Test
	void longTimestampAndStringOffsetsSkipCommittedRows() throws Exception {
		// Each column type gets its own channel so its token never meets another type's. A first
		// run sends 5 rows and a second sends none, three times over, for 15 rows.
		for (String column : new String[] { "BIG_ID", "TS", "CODE" }) {
			Properties p = params("RUNNER.SOURCE_QUERY", "SELECT ID, NAME, " + column + " FROM SRC ORDER BY ID",
					"OFFSET_TOKEN_COLUMN_NAME", column, "SNOWPIPE_CHANNEL_NAME", "CH_" + column);
			assertStats(5, 0, run(p));
			assertStats(0, 0, run(p));
		}
		assertEquals(15, targetRows());
	}

	@Test
	void keyFileWithoutPrivateKeyFails() {
		// A PEM file holding only a public key fails with the SnowpipeStreamingConnection.0 text.
		EngineExceptionI e = assertThrows(EngineExceptionI.class,
				() -> run(params("PRIVATE_KEY_PATH", publicKey.toString())));
		assertEquals(Messages.getString("SnowpipeStreamingConnection.0"), e.getMessage());
	}

	@Test
	void failedChannelOpenClosesClient() throws Exception {
		// Opening a channel on a missing table throws. Only one H2 session is then open, the one
		// running this count, so the client the action opened has closed.
		assertThrows(IllegalStateException.class, () -> run(params("TARGET_TABLE_NAME", "MISSING")));
		try (Connection c = DriverManager.getConnection(targetUrl, "sa", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void unboundRunFails() {
		// Without a source url the run is not bound to a source and fails with the
		// SnowpipeStreamingActionCodeI.0 text.
		EngineExceptionI e = assertThrows(EngineExceptionI.class, () -> run(params("RUNNER.SOURCE_URL", null)));
		assertEquals(Messages.getString("SnowpipeStreamingActionCodeI.0"), e.getMessage());
	}
}
