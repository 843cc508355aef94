// A user's JdbcHandler for the DriverHandler1 example, packed into a jar outside the class path (see the README).
package sample;

import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.Callable;

import com.torrimex.jdbc.driver.handler.JdbcHandler;

public class UserHandler implements JdbcHandler {

	@Override
	public Connection handleConnection(Callable<Connection> connect, Properties copyInfo, Properties handlerProperties) throws Exception {
		System.out.println("UserHandler: handler properties " + handlerProperties.stringPropertyNames());
		copyInfo.setProperty("user", handlerProperties.getProperty("user"));
		copyInfo.setProperty("password", handlerProperties.getProperty("password"));
		return connect.call();
	}
}
