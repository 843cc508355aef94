package com.torrimex.jdbc.driver.handler;

import com.torrimex.jdbc.driver.handler.internal.BSFEvaluation;
import com.torrimex.jdbc.driver.handler.internal.ConnectionWrapper;
import com.torrimex.jdbc.driver.handler.internal.ScriptEngineEvaluation;
import com.torrimex.jdbc.driver.handler.internal.TorrimexSystemClassLoader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JDBC Driver which execute some code during connection.
 * 
 * URL format:
 * jdbc:torrimex:handler1:ORIGINAL_DRIVER:ORIGINAL_URL
 * 
 * ORIGINAL_DRIVER is the class name of the Driver which handles the ORIGINAL_URL.
 * 
 * Additionals properties are used to control connection code execution:
 * JDBC_HANDLER.DEBUG - "true" to log debug information
 * JDBC_HANDLER.DISABLE - "true" to skip the handler initialisation
 * JDBC_HANDLER.CLASS_LOADER1.PATTERNS - ";" separated list used to search additionals classes to include in the classpath
 * JDBC_HANDLER.CLASS_NAME - classname to instanciate when initiating new connection
 * JDBC_HANDLER.SCRIPT.LANGUAGE - language used to execute code when initiating new connection
 * JDBC_HANDLER.SCRIPT - the script to execute when initiating new connection
 * JDBC_HANDLER.SCRIPT.HANDLER_NAME - the name of the script object used as JdbcHandler
 * JDBC_HANDLER.SCRIPT.LISTENER_NAME - the name of the script object used as JdbcListener
 *  
 * In addition all properties prefixed by JDBC_HANDLER.PROPERTY. are given to JdbcHandler without this prefix.
 * Properties prefixed by JDBC_HANDLER. are not given to the original driver.
 *
 */
public class DriverHandler1 implements Driver {
	private static final Logger LOGGER = LogManager.getLogger(DriverHandler1.class);
	static {
		try {
			DriverManager.registerDriver(new DriverHandler1());
		} catch (SQLException e) {
			LOGGER.warn("Unexpected", e);
		}
	}

	public DriverHandler1() {
	}

	@Override
	public boolean acceptsURL(final String url) throws SQLException {
		return url.startsWith("jdbc:torrimex:handler1:");
	}

	/**
	 * Assumes the URL starts with the handler1 prefix; the driver class name ends at the first
	 * colon after it, e.g. "jdbc:torrimex:handler1:org.h2.Driver:jdbc:h2:mem:x" gives
	 * "org.h2.Driver".
	 */
	protected String getOriginalDriver(final String jdbcUrl) throws SQLException {
		final String url = jdbcUrl.substring("jdbc:torrimex:handler1:".length());
		final int index = url.indexOf(":");
		if (index == -1) {
			throw new SQLException(Messages.getString("DriverHandler1.0")); //$NON-NLS-1$
		}
		return url.substring(0, index);
	}

	/**
	 * Everything after the first colon is the original URL with its own colons kept, e.g.
	 * "jdbc:h2:mem:x" from the example above.
	 */
	protected String getOriginalUrl(final String jdbcUrl) throws SQLException {
		final String url = jdbcUrl.substring("jdbc:torrimex:handler1:".length());
		final int index = url.indexOf(":");
		if (index == -1) {
			throw new SQLException(Messages.getString("DriverHandler1.1")); //$NON-NLS-1$
		}
		return url.substring(index + 1);
	}

	@Override
	public Connection connect(final String url, final Properties info) throws SQLException {
		if (!acceptsURL(url)) return null; // not a handler1 URL: DriverManager asks the next driver
		final String prefix = "JDBC_HANDLER.";
		
		/*
		 * Analyse properties
		 */
		String localDebug = info.getProperty(prefix + "DEBUG");
		// Held in a one-element array because a local boolean assigned twice is not effectively
		// final and could not be read inside the Callable below.
		final boolean debug[] = new boolean[1];
		debug[0] = false;
		// Only the exact lowercase value "true" enables debug; "TRUE" or "yes" leave it off.
		if (localDebug != null && localDebug.equals("true")) {
			debug[0] = true;
			LOGGER.debug("url: {}", url);
			// only the property names, values may hold credentials
			LOGGER.debug("properties: {}", info.stringPropertyNames());
		}
		
		String classLoaderExpression = info.getProperty(prefix + "CLASS_LOADER1.PATTERNS");
		final String language = info.getProperty(prefix + "SCRIPT.LANGUAGE");
		final String script = info.getProperty(prefix + "SCRIPT");
		final String handlerName = info.getProperty(prefix + "SCRIPT.HANDLER_NAME");
		final String listenerName = info.getProperty(prefix + "SCRIPT.LISTENER_NAME");

		final String className = info.getProperty(prefix + "CLASS_NAME"); //$NON-NLS-1$

		String localDisable = info.getProperty(prefix + "DISABLE");
		boolean disable = false;
		if (localDisable != null && localDisable.equals("true")) {
			disable = true;
		}

		/*
		 * Prepare properties 
		 * 	jdbcHandlerProp : special prop 
		 *  copyInfo : all the rest of jdbc prop without special prop
		 *  toDelete : special prop not to handle in jdbc driver
		 */
		final Properties copyInfo = new Properties();
		final Properties jdbcHandlerProp = new Properties();
		final Set toDelete = new HashSet();
		// Non-String keys are dropped entirely, and every JDBC_HANDLER. key is kept out of
		// copyInfo so the original driver never sees it.
		for (Map.Entry<Object, Object> entry : info.entrySet()) {
			if (entry.getKey() instanceof String) {
				if (((String) entry.getKey()).startsWith(prefix)) {
					toDelete.add(entry.getKey());
					if (((String) entry.getKey()).startsWith(prefix + "PROPERTY.")) {
						// Strips "JDBC_HANDLER.PROPERTY" plus the following dot, so
						// "JDBC_HANDLER.PROPERTY.user" becomes "user"; the value is cast to
						// String.
						jdbcHandlerProp.setProperty(((String)entry.getKey()).substring((prefix + "PROPERTY").length() + 1), (String)entry.getValue());				
					}
				} else {
					copyInfo.put(entry.getKey(), entry.getValue());
				}
			}
		}

		/*
		 *  Prepare objects to use
		 */
		final DriverHandlerImpl mainListener = new DriverHandlerImpl();
		// The class loader must exist before the driver and handler are resolved, since both are
		// loaded through it when set.
		mainListener.initCL(classLoaderExpression);
		mainListener.initDriver(url);
		// When disabled the driver is still loaded, but no hook or listeners exist, so the
		// connection is opened directly.
		if (!disable) {
			if (debug[0]) {
				LOGGER.debug("init Handler");
			}
			mainListener.initHandler(className, language, script, handlerName, listenerName);
		}

		/*
		 * call listener hook before open connection 
		 */
		mainListener.beforeOpenConnection(url, info);
		
		/*
		 * Execute the connection 
		 */
		final Connection[] connection = new Connection[1];
		// Deferred so the hook decides when, or whether, the real connection is opened, and may
		// change copyInfo first.
		final Callable<Connection> connect = new Callable<Connection>() {
			
			@Override
			public Connection call() throws Exception {
				if (debug[0]) {
					LOGGER.debug("init Handler");
				}
				connection[0] = mainListener.wrappedDriver.connect(getOriginalUrl(url), copyInfo);
				return connection[0];
			}
		};
		if (mainListener.hook != null) {
			try {
				if (debug[0]) {
					LOGGER.debug("jdbcProp:" + jdbcHandlerProp.stringPropertyNames());
				}
				//call the special method
				Connection ret = mainListener.hook.handleConnection(connect, copyInfo, jdbcHandlerProp);
				// A non-null result replaces whatever the Callable stored; if the hook neither
				// calls it nor returns a connection, the result stays null.
				if (ret != null) {
					connection[0] = ret;
				}
			} catch (Exception e) {
				if (connection[0] != null) { // the hook opened the connection and then failed
					try { connection[0].close(); } catch (SQLException c) { e.addSuppressed(c); }
				}
				throw new SQLException(e);
			}
		} else {
			// if not defined execute the connection
			try {
				connect.call();
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}

		/*
		 * Wrap the connection to use hook
		 */
		final Connection wrapper = new ConnectionWrapper(connection[0]) {
			
			// The before hook runs while the connection is still open, the after hook only once it
			// has closed.
			@Override
			public void close() throws SQLException {
				mainListener.beforeCloseConnection(connection[0]);
				super.close();
				mainListener.afterCloseConnection(connection[0]);
			}
			
			@Override
			public void commit() throws SQLException {
				mainListener.beforeCommitConnection(connection[0]);
				super.commit();
				mainListener.afterCommitConnection(connection[0]);
			}
		};
		
		/*
		 * After connection listener method
		 */
		mainListener.afterOpenConnection(connection[0]);
		
		return connection[0] == null ? null : wrapper; // no connection opened: DriverManager asks the next driver
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean jdbcCompliant() {
		return true;
	}

	/**
	 * Holds the per-connect state and forwards each event to every listener in registration order.
	 */
	class DriverHandlerImpl implements JdbcListener {
		public JdbcHandler hook;
		Driver wrappedDriver;
		ClassLoader cl;
		
		private void initCL(String classLoaderExpression) throws SQLException {
			// Without patterns no extra loader is built and classes come from the default loading
			// of this class.
			if (cl == null && classLoaderExpression != null) {
				try {
					// Patterns are split on ";" and searched with the system class loader as
					// parent.
					cl = new TorrimexSystemClassLoader(ClassLoader.getSystemClassLoader(), classLoaderExpression.split(";"));
				} catch (MalformedURLException | UnsupportedEncodingException e) {
					throw new SQLException(e);
				}
			}
		}
		
		private void initDriver(String url) throws SQLException {
			final String originalDriver = getOriginalDriver(url);
			try {
				Class<Driver> clazz;
				if (cl != null) {
					clazz = (Class<Driver>) Class.forName(originalDriver, true, cl);
				} else {
					clazz = (Class<Driver>) Class.forName(originalDriver);
				}
				// The driver class needs an accessible no-argument constructor.
				wrappedDriver = clazz.newInstance();
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				throw new SQLException(e);
			}
		}

		private void initHandler(final String className, 
				final String language, final String script, final String handlerName, final String listenerName) throws SQLException {
			// A class name takes precedence over a script; with neither, hook stays null and no
			// listeners are registered.
			if (className != null) {
				// Use a class
				try {
					Class<JdbcHandler> clazz;
					if (cl != null) {
						clazz = (Class<JdbcHandler>) Class.forName(className, true, cl);
					} else {
						clazz = (Class<JdbcHandler>) Class.forName(className);
					}
					// A hook loaded by class name is not added to the listeners, even if it
					// implements JdbcListener.
					hook = clazz.newInstance();
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					throw new SQLException(e);
				}
			} else if (language != null) {
				// Use a script
				try {
					final BSFEvaluation be = new BSFEvaluation();
					be.initJdbcHandler(cl, language, handlerName, script, listenerName);
					hook = be.getHandler();
					final JdbcListener listener = be.getListener();
					if (hook instanceof JdbcListener) {
						listeners.add((JdbcListener) hook);
					}
					if (listener != null) {
						listeners.add(listener);
					}
				} catch (Exception t) {
					// Any failure of the BSF evaluation falls back to the script engine, which
					// does not use the custom class loader.
					final ScriptEngineEvaluation see = new ScriptEngineEvaluation();
					see.initJdbcHandler(language, handlerName, script, listenerName);
					hook = see.getHandler();
					final JdbcListener listener = see.getListener();
					if (hook instanceof JdbcListener) {
						listeners.add((JdbcListener) hook);
					}
					if (listener != null) {
						listeners.add(listener);
					}
				}
				
			}
		}

		/**
		 * Synchronized because listeners may be added and notified from different threads using
		 * this instance.
		 */
		List<JdbcListener> listeners = Collections.synchronizedList(new ArrayList<JdbcListener>());

		@Override
		public void beforeOpenConnection(final String url, final Properties info) {
			for (JdbcListener listener : listeners) {
				listener.beforeOpenConnection(url, info);
			}
		}

		@Override
		public void afterOpenConnection(final Connection connection) {
			for (JdbcListener listener : listeners) {
				listener.afterOpenConnection(connection);
			}
		}

		@Override
		public void beforeCloseConnection(final Connection connection) {
			for (JdbcListener listener : listeners) {
				listener.beforeCloseConnection(connection);
			}
		}

		@Override
		public void afterCloseConnection(final Connection connection) {
			for (JdbcListener listener : listeners) {
				listener.afterCloseConnection(connection);
			}
		}

		@Override
		public void beforeCommitConnection(final Connection connection) {
			for (JdbcListener listener : listeners) {
				listener.beforeCommitConnection(connection);
			}
		}

		@Override
		public void afterCommitConnection(final Connection connection) {
			for (JdbcListener listener : listeners) {
				listener.afterCommitConnection(connection);
			}
		}
	}

}
