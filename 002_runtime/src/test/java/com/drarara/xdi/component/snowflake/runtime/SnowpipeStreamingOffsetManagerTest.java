/*
 * Checks how SnowpipeStreamingOffsetManager compares the current row's offset with the channel's
 * latest committed token. One ingest client and one channel on an in-memory H2 table are built
 * once; each test then gets a new manager on that channel. Integers, longs and timestamps compare
 * by value against the token; strings compare lexicographically; and a token that does not fit the
 * offset's type, or an unsupported offset type, throws EngineExceptionI.
 */
package com.drarara.xdi.component.snowflake.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.math.BigDecimal;
import java.security.KeyPairGenerator;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Properties;

import net.snowflake.ingest.streaming.OpenChannelRequest;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestChannel;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClient;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClientFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SnowpipeStreamingOffsetManagerTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection is dropped,
	 * so the ingest client finds table T.
	 */
	static final String URL = "jdbc:h2:mem:offsets;DB_CLOSE_DELAY=-1";
	static SnowflakeStreamingIngestClient client;
	static SnowflakeStreamingIngestChannel channel;
	SnowpipeStreamingOffsetManager manager;

	@BeforeAll
	static void channel() throws Exception {
		DriverManager.getConnection(URL, "sa", "").createStatement().execute("CREATE TABLE T (ID INT)");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Properties props = new Properties();
		props.put("url", URL);
		props.put("user", "sa");
		// The client takes the private key as the Base64 of its encoded bytes.
		props.put("private_key", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
		client = SnowflakeStreamingIngestClientFactory.builder("test").setProperties(props).build();
		channel = client.openChannel(
				OpenChannelRequest.builder("C").setDBName("OFFSETS").setSchemaName("PUBLIC").setTableName("T").build());
	}

	/** A fresh manager per test: no test sees the committed token another one set. */
	@BeforeEach
	void manager() {
		manager = new SnowpipeStreamingOffsetManager(channel);
	}

	@AfterAll
	static void close() throws Exception {
		client.close();
	}

	/** Asserts whether offset is past the committed token and whether it is the committed one. */
	void assertOffset(Object offset, String committed, boolean reached, boolean isCommitted) throws Exception {
		// The committed token is set before the offset. "Reached" means strictly past the token,
		// and "committed" means equal to it.
		manager.setLatestCommittedOffsetToken(committed);
		manager.setCurrentOffset(offset);
		assertEquals(reached, manager.isLatestComittedOffsetReached(), offset + " vs " + committed);
		assertEquals(isCommitted, manager.isCurrentOffsetComitted(), offset + " vs " + committed);
	}

	@Test
	void withoutCommittedTokenEveryOffsetIsNew() throws Exception {
		assertTrue(manager.getLatestCommittedOffsetToken() == null);
		// A null or empty token makes every offset new.
		assertOffset(1, null, true, false);
		assertOffset("A", "", true, false);
	}

	@Test
	void typedOffsetsCompareByValue() throws Exception {
		// 9 against "10" compares as numbers, not as text; equal to the token counts as committed,
		// not reached.
		assertOffset(9, "10", false, false);
		assertOffset(10, "10", false, true);
		assertOffset(11, "10", true, false);
		// A long past the int range is read the same way.
		assertOffset(3000000001L, "3000000000", true, false);
		assertOffset(3000000000L, "3000000000", false, true);
		Timestamp ts = Timestamp.valueOf("2026-01-01 10:00:00.000000001");
		manager.setCurrentOffset(ts);
		// The token keeps all nine fraction digits, so a timestamp one nanosecond later counts as
		// reached.
		String token = manager.getCurrentOffsetToken();
		assertEquals("2026-01-01T10:00:00.000000001", token);
		assertOffset(ts, token, false, true);
		assertOffset(Timestamp.valueOf("2026-01-01 10:00:00.000000002"), token, true, false);
		assertOffset(Timestamp.valueOf("2025-12-31 23:59:59"), token, false, false);
	}

	@Test
	void stringOffsetsCompareLexicographically() throws Exception {
		assertOffset("A02", "A01", true, false);
		assertOffset("A01", "A01", false, true);
		// As text "10" sorts before "9", because '1' < '9', so it is not reached.
		assertOffset("10", "9", false, false);
	}

	@Test
	void tokenOfAnotherTypeOrUnsupportedOffsetFails() {
		// "3000000000" does not fit an Integer offset, which gives the .1 text; a BigDecimal
		// offset is not supported and gives the .0 text.
		manager.setLatestCommittedOffsetToken("3000000000");
		manager.setCurrentOffset(1);
		EngineExceptionI e = assertThrows(EngineExceptionI.class, manager::isCurrentOffsetComitted);
		assertEquals(Messages.getString("SnowpipeStreamingOffsetManager.1"), e.getMessage());
		manager.setCurrentOffset(BigDecimal.ONE);
		e = assertThrows(EngineExceptionI.class, manager::isLatestComittedOffsetReached);
		assertEquals(Messages.getString("SnowpipeStreamingOffsetManager.0"), e.getMessage());
	}
}
