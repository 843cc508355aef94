// Stand-in for the Snowflake Streaming Ingest client factory: the Snowflake service can't be had here, so the
// client it builds stores into a local JDBC database (the "url" property) instead of a Snowflake account.
package net.snowflake.ingest.streaming;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Properties;

public class SnowflakeStreamingIngestClientFactory {

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public static class Builder {
		private final String name;
		private Properties props;

		private Builder(String name) {
			this.name = name;
		}

		public Builder setProperties(Properties props) {
			this.props = props;
			return this;
		}

		/** Checks that private_key is a Base64 PKCS#8 RSA key, then connects to the url as user. */
		public SnowflakeStreamingIngestClient build() {
			String url = props.getProperty("url");
			String user = props.getProperty("user");
			String key = props.getProperty("private_key");
			if (url == null || user == null || key == null) {
				throw new IllegalArgumentException("url, user and private_key are required");
			}
			try {
				KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
			} catch (Exception e) {
				throw new IllegalArgumentException("private_key is not a Base64 PKCS#8 RSA private key", e);
			}
			try {
				return new SnowflakeStreamingIngestClient(name, DriverManager.getConnection(url, user, ""));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot connect client " + name + " to " + url, e);
			}
		}
	}
}
