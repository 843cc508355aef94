package com.torrimex.jdbc.driver.handler;

import java.sql.Connection;
import java.util.Properties;

/**
 * Told by DriverHandler1 about the opening, commits and closing of its connections.
 */
public interface JdbcListener {

	void beforeOpenConnection(String url, Properties info);

	void afterOpenConnection(Connection connection);

	void beforeCloseConnection(Connection connection);

	void afterCloseConnection(Connection connection);

	void beforeCommitConnection(Connection connection);

	void afterCommitConnection(Connection connection);
}
