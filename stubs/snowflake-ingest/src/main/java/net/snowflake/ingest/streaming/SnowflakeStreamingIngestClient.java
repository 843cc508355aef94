// Stand-in for the Snowflake Streaming Ingest client: holds one connection to the local JDBC database that
// replaces the Snowflake account, opens channels on its tables and reads their committed offset tokens.
package net.snowflake.ingest.streaming;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnowflakeStreamingIngestClient implements AutoCloseable {

	private final String name;
	final Connection connection;

	SnowflakeStreamingIngestClient(String name, Connection connection) throws SQLException {
		this.name = name;
		this.connection = connection;
		// Committed offset tokens are kept per channel in the database itself, so a later run sees them.
		try (Statement st = connection.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS SNOWPIPE_STREAMING");
			st.execute("CREATE TABLE IF NOT EXISTS SNOWPIPE_STREAMING.CHANNEL_OFFSETS"
					+ " (CHANNEL_NAME VARCHAR(1000) PRIMARY KEY, OFFSET_TOKEN VARCHAR(1000))");
		}
		connection.setAutoCommit(false);
	}

	/** Fails when the target table db.schema.table does not exist. */
	public SnowflakeStreamingIngestChannel openChannel(OpenChannelRequest request) {
		SnowflakeStreamingIngestChannel channel = new SnowflakeStreamingIngestChannel(this, request);
		try (Statement st = connection.createStatement()) {
			st.executeQuery("SELECT * FROM " + channel.tableName() + " WHERE 1 = 0").close();
		} catch (SQLException e) {
			throw new IllegalStateException("Client " + name + " cannot open channel " + request.channelName
					+ ": " + e.getMessage(), e);
		}
		return channel;
	}

	/** Keyed by each channel's fully qualified name. */
	public Map<String, String> getLatestCommittedOffsetTokens(List<SnowflakeStreamingIngestChannel> channels) {
		Map<String, String> tokens = new HashMap<>();
		for (SnowflakeStreamingIngestChannel channel : channels) {
			tokens.put(channel.getFullyQualifiedName(), channel.getLatestCommittedOffsetToken());
		}
		return tokens;
	}

	@Override
	public void close() throws Exception {
		connection.close();
	}
}
