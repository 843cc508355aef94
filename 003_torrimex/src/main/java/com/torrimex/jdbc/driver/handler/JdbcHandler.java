package com.torrimex.jdbc.driver.handler;

import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Decides how the real connection of DriverHandler1 is opened.
 */
public interface JdbcHandler {

	/**
	 * @param connect opens the connection through the original driver with copyInfo when called
	 * @param copyInfo the properties given to the original driver; may be changed before connect is called
	 * @param handlerProperties the JDBC_HANDLER.PROPERTY.* values without their prefix
	 * @return the connection to use, or null to use the one connect opened
	 */
	Connection handleConnection(Callable<Connection> connect, Properties copyInfo, Properties handlerProperties) throws Exception;
}
