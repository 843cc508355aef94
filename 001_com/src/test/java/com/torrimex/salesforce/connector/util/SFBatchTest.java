/*
 * Tests how SFBatch turns header names and row values into quoted CSV and posts it as Bulk 1.0
 * batches. Calls must come in order: every addHeader, then addRow before each row's values, then
 * end. Each test starts a loopback HttpServer that stores every request body in batches, in
 * arrival order. The server answers each request with a batchInfo id of B plus the running count,
 * so end()'s comma-joined ids can be checked against the bodies received.
 */
package com.torrimex.salesforce.connector.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * How the bind writer's rows become Bulk 1.0 CSV batches. The batches are caught by a loopback
 * listener that answers each with a batch id, as Salesforce does.
 */
class SFBatchTest {

	private HttpServer server;
	/**
	 * The handler runs on the server's thread while the test thread reads the list, hence a
	 * concurrent list.
	 */
	private final List<String> batches = new CopyOnWriteArrayList<>();
	private String endpoint;

	@BeforeEach
	void listen() throws IOException {
		// Port 0 takes a free ephemeral port, and backlog 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The context matches this path prefix. An SFBatch built with job J1 and an endpoint
		// ending in /async posts here.
		server.createContext("/async/job/J1/batch", exchange -> {
			batches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The id is taken after the body is added, so the first batch gets B1 and the second
			// B2.
			byte[] answer = ("<batchInfo><id>B" + batches.size() + "</id></batchInfo>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// The endpoint is built from the port actually bound, which is known only after start.
		endpoint = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/async";
	}

	@AfterEach
	void stop() {
		// A delay of 0 stops at once and frees the port for the next test.
		server.stop(0);
	}

	@Test
	void rowsAreQuotedAndCutIntoBatchesOfBatchSize() throws Exception {
		// A batch size of 2 rows; the header line does not count toward it.
		SFBatch batch = new SFBatch("S1", "J1", endpoint, 2);
		batch.addHeader("Name");
		batch.addHeader("Description");
		// The rows cover doubled quotes, a comma inside a value, a null and an empty string. Both
		// the null and the empty string are written as "".
		String[][] rows = { { "a", "say \"hi\"" }, { "b,c", null }, { "d", "" } };
		for (String[] row : rows) {
			batch.addRow();
			batch.addValue(row[0]);
			batch.addValue(row[1]);
		}
		// Three rows at two per batch give batches of 2 and 1, and the ids are joined with a comma
		// in posting order.
		assertEquals("B1,B2", batch.end());
		// every batch starts with the header row
		assertEquals(List.of(
				"\"Name\",\"Description\"\n\"a\",\"say \"\"hi\"\"\"\n\"b,c\",\"\"",
				"\"Name\",\"Description\"\n\"d\",\"\""), batches);
	}

	@Test
	void malformedUseIsRefusedBeforeAnythingIsSent() throws Exception {
		// A batch size of zero is rejected by the constructor.
		assertThrows(Exception.class, () -> new SFBatch("S1", "J1", endpoint, 0));

		SFBatch headerLate = new SFBatch("S1", "J1", endpoint, 5);
		headerLate.addHeader("Name");
		headerLate.addRow();
		// Once a row has started, the header is fixed.
		assertThrows(Exception.class, () -> headerLate.addHeader("Late"));

		SFBatch shortRow = new SFBatch("S1", "J1", endpoint, 5);
		shortRow.addHeader("Name");
		shortRow.addHeader("Description");
		shortRow.addRow();
		shortRow.addValue("only one");
		// A row with fewer values than headers can be neither followed by a new row nor ended.
		assertThrows(Exception.class, shortRow::addRow);
		assertThrows(Exception.class, shortRow::end);

		// no row, no batch
		SFBatch empty = new SFBatch("S1", "J1", endpoint, 5);
		empty.addHeader("Name");
		// With a header but no rows, end returns an empty string and posts nothing.
		assertEquals("", empty.end());
		// The list is still empty, so none of the rejected calls above sent a batch either.
		assertEquals(List.of(), batches);
	}
}
