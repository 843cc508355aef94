// Stand-in for the Snowflake Streaming Ingest channel: inserts rows into the table db.schema.table of the local
// JDBC database and commits each call's offset token with its rows (a call with no rows commits nothing).
package net.snowflake.ingest.streaming;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.snowflake.ingest.streaming.OpenChannelRequest.OnErrorOption;

public class SnowflakeStreamingIngestChannel {

	private final SnowflakeStreamingIngestClient client;
	private final OpenChannelRequest request;
	private boolean closed;

	SnowflakeStreamingIngestChannel(SnowflakeStreamingIngestClient client, OpenChannelRequest request) {
		this.client = client;
		this.request = request;
	}

	String tableName() {
		return request.dbName + "." + request.schemaName + "." + request.tableName;
	}

	public String getFullyQualifiedName() {
		return tableName() + "." + request.channelName;
	}

	/**
	 * Inserts each row (column name to value; a quoted name keeps its case) and stores offsetToken as the
	 * channel's committed token in the same transaction. With ABORT the first rejected row rolls the call back
	 * and fails it; with CONTINUE it is returned in the response.
	 */
	public InsertValidationResponse insertRows(Iterable<Map<String, Object>> rows, String offsetToken) {
		if (closed) {
			throw new IllegalStateException("Channel " + getFullyQualifiedName() + " is closed");
		}
		Connection conn = client.connection;
		InsertValidationResponse response = new InsertValidationResponse();
		if (!rows.iterator().hasNext()) {
			return response;
		}
		try {
			for (Map<String, Object> row : rows) {
				String sql = "INSERT INTO " + tableName() + " (" + String.join(", ", row.keySet()) + ") VALUES ("
						+ "?, ".repeat(row.size()).replaceAll(", $", "") + ")";
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					int i = 1;
					for (Object value : row.values()) {
						ps.setObject(i++, value);
					}
					ps.executeUpdate();
				} catch (SQLException e) {
					if (request.onErrorOption == OnErrorOption.ABORT) {
						conn.rollback();
						throw new IllegalStateException("Row rejected by " + tableName() + ": " + e.getMessage(), e);
					}
					response.addError(new InsertValidationResponse.InsertError(row, e.getMessage()));
				}
			}
			try (PreparedStatement ps = conn.prepareStatement(
					"MERGE INTO SNOWPIPE_STREAMING.CHANNEL_OFFSETS (CHANNEL_NAME, OFFSET_TOKEN) KEY (CHANNEL_NAME) VALUES (?, ?)")) {
				ps.setString(1, getFullyQualifiedName());
				ps.setString(2, offsetToken);
				ps.executeUpdate();
			}
			conn.commit();
		} catch (SQLException e) {
			throw new IllegalStateException("insertRows failed on " + getFullyQualifiedName() + ": " + e.getMessage(), e);
		}
		return response;
	}

	/** Null when nothing was committed on this channel yet. */
	public String getLatestCommittedOffsetToken() {
		try (PreparedStatement ps = client.connection.prepareStatement(
				"SELECT OFFSET_TOKEN FROM SNOWPIPE_STREAMING.CHANNEL_OFFSETS WHERE CHANNEL_NAME = ?")) {
			ps.setString(1, getFullyQualifiedName());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Every call commits before it returns, so closing only stops further inserts. */
	public CompletableFuture<Void> close() {
		closed = true;
		return CompletableFuture.completedFuture(null);
	}
}
