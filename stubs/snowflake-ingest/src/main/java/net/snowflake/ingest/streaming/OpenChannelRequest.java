// Stand-in for the Snowflake Streaming Ingest channel request: names the channel, its target table db.schema.table
// and what insertRows does with a rejected row.
package net.snowflake.ingest.streaming;

public class OpenChannelRequest {

	public enum OnErrorOption {
		/** A rejected row is reported in the response and the other rows are kept. */
		CONTINUE,
		/** A rejected row fails the whole insertRows call and nothing of it is kept. */
		ABORT
	}

	final String channelName;
	final String dbName;
	final String schemaName;
	final String tableName;
	final OnErrorOption onErrorOption;

	private OpenChannelRequest(OpenChannelRequestBuilder b) {
		channelName = b.channelName;
		dbName = b.dbName;
		schemaName = b.schemaName;
		tableName = b.tableName;
		onErrorOption = b.onErrorOption;
	}

	public static OpenChannelRequestBuilder builder(String channelName) {
		return new OpenChannelRequestBuilder(channelName);
	}

	public static class OpenChannelRequestBuilder {
		private final String channelName;
		private String dbName;
		private String schemaName;
		private String tableName;
		private OnErrorOption onErrorOption = OnErrorOption.CONTINUE;

		private OpenChannelRequestBuilder(String channelName) {
			this.channelName = channelName;
		}

		public OpenChannelRequestBuilder setDBName(String dbName) {
			this.dbName = dbName;
			return this;
		}

		public OpenChannelRequestBuilder setSchemaName(String schemaName) {
			this.schemaName = schemaName;
			return this;
		}

		public OpenChannelRequestBuilder setTableName(String tableName) {
			this.tableName = tableName;
			return this;
		}

		public OpenChannelRequestBuilder setOnErrorOption(OnErrorOption onErrorOption) {
			this.onErrorOption = onErrorOption;
			return this;
		}

		public OpenChannelRequest build() {
			return new OpenChannelRequest(this);
		}
	}
}
