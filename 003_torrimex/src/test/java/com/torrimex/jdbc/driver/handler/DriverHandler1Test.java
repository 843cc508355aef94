/*
 * Exercises DriverHandler1 end to end through DriverManager, with H2 in-memory databases behind
 * URLs of the form prefix, original driver class, then that driver's own URL. Every test goes
 * through createInsertSelect, which creates a table, commits and reads back the row name and
 * CURRENT_USER, so the returned string shows which user the H2 connection finally got.
 * JDBC_HANDLER.* properties choose a handler class, a script, extra class-loader paths or debug
 * logging. The scripts and RecordingDriver append to the shared EVENTS list, which tests clear
 * before connecting and compare afterwards.
 */
package com.torrimex.jdbc.driver.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DriverHandler1 used as a JDBC client uses it: through DriverManager, with H2 as the original driver. */
public class DriverHandler1Test { // public: the javascript test reaches EVENTS through Rhino
	/**
	 * The text after the driver class is the URL handed to that driver; tests append a database
	 * name, so URL + "plain" reaches H2 as jdbc:h2:mem:plain.
	 */
	private static final String URL = "jdbc:torrimex:handler1:org.h2.Driver:jdbc:h2:mem:";
	/** What the test scripts and drivers saw, in order. */
	public static final List<Object> EVENTS = Collections.synchronizedList(new ArrayList<>());

	/** An original driver that keeps the properties it was given. */
	public static class RecordingDriver extends org.h2.Driver {
		@Override
		public Connection connect(String url, Properties info) throws SQLException {
			// Stores the Properties object exactly as the original driver receives it, so a test
			// can check which keys got through.
			EVENTS.add(info);
			return super.connect(url, info);
		}
	}

	/**
	 * Returns NAME/CURRENT_USER of the single inserted row, e.g. "one/SA"; H2 upper-cases the
	 * unquoted user, so hook_user reads back as HOOK_USER. The explicit commit supplies the commit
	 * events the listener tests expect.
	 */
	private static String createInsertSelect(Connection c) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T(ID INT, NAME VARCHAR(20))");
			assertEquals(1, st.executeUpdate("INSERT INTO T VALUES (1, 'one')"));
			c.commit();
			try (ResultSet rs = st.executeQuery("SELECT NAME, CURRENT_USER FROM T")) {
				assertTrue(rs.next());
				return rs.getString(1) + "/" + rs.getString(2);
			}
		}
	}

	/**
	 * Builds Properties from alternating key and value arguments; an odd count fails on the last
	 * key with ArrayIndexOutOfBoundsException.
	 */
	private static Properties props(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	@Test
	void plainUrlWithoutHandlerAndDisabled() throws Exception {
		try (Connection c = DriverManager.getConnection(URL + "plain", props("user", "sa"))) {
			// With no JDBC_HANDLER keys the connection acts like plain H2, and the user sa passes
			// straight through.
			assertEquals("one/SA", createInsertSelect(c));
		}
		// DISABLE is expected to win over CLASS_NAME, so the nonexistent handler class is never
		// needed.
		Properties disabled = props("JDBC_HANDLER.DISABLE", "true", "JDBC_HANDLER.CLASS_NAME", "no.such.Handler");
		try (Connection c = DriverManager.getConnection(URL + "disabled", disabled)) {
			// No user property is given, so CURRENT_USER comes back empty and the result is
			// "one/".
			assertEquals("one/", createInsertSelect(c));
		}
	}

	@Test
	void handlerClassAndScriptFromJarOutsideClassPath(@TempDir Path dir) throws Exception {
		// The handler is compiled at test time so that its class exists only inside a jar in the
		// temp directory, never on the test class path.
		Path src = dir.resolve("sample/UserHandler.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, "package sample;\n"
				+ "public class UserHandler implements com.torrimex.jdbc.driver.handler.JdbcHandler {\n"
				+ "  public java.sql.Connection handleConnection(java.util.concurrent.Callable<java.sql.Connection> connect,\n"
				+ "      java.util.Properties copyInfo, java.util.Properties props) throws Exception {\n"
				+ "    copyInfo.setProperty(\"user\", props.getProperty(\"user\"));\n"
				+ "    return connect.call();\n  }\n}\n");
		// Compiles against the location JdbcHandler was loaded from, so the interface resolves.
		String classes = Path.of(JdbcHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// Zero is the compiler's success status.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, src.toString()));
		Files.createDirectories(dir.resolve("lib"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("lib/handler.jar")))) {
			jar.putNextEntry(new ZipEntry("sample/UserHandler.class"));
			jar.write(Files.readAllBytes(dir.resolve("sample/UserHandler.class")));
		}
		// Proves the class is not on the normal class path, so the later connects only work
		// through CLASS_LOADER1.PATTERNS.
		assertThrows(ClassNotFoundException.class, () -> Class.forName("sample.UserHandler"));
		// PATTERNS is split on ";": the first entry is a path that does not exist and the second
		// is a glob matching lib/handler.jar, so a missing entry must not stop the search.
		// JDBC_HANDLER.PROPERTY.user reaches the handler's props as user, and the handler copies
		// it into the connection info.
		Properties p = props("JDBC_HANDLER.CLASS_NAME", "sample.UserHandler",
				"JDBC_HANDLER.CLASS_LOADER1.PATTERNS", dir.resolve("nothing") + ";" + dir.resolve("lib") + "/*.jar",
				"JDBC_HANDLER.PROPERTY.user", "hook_user");
		try (Connection c = DriverManager.getConnection(URL + "byclass", p)) {
			assertEquals("one/HOOK_USER", createInsertSelect(c));
		}
		p.remove("JDBC_HANDLER.CLASS_NAME");
		// The class-loader patterns stay in p, so the javascript can still create the jar's class
		// through Packages; HANDLER_NAME names the script variable that holds the handler.
		p.putAll(props("JDBC_HANDLER.SCRIPT.LANGUAGE", "javascript", "JDBC_HANDLER.SCRIPT.HANDLER_NAME", "h",
				"JDBC_HANDLER.SCRIPT", "var h = new Packages.sample.UserHandler();"));
		try (Connection c = DriverManager.getConnection(URL + "byscript", p)) {
			assertEquals("one/HOOK_USER", createInsertSelect(c));
		}
	}

	private static final String EVENTS_CLASS = DriverHandler1Test.class.getName();
	/**
	 * The open events surround the handler call, and the last entry requires the connection to
	 * report closed by the time afterCloseConnection runs.
	 */
	private static final List<Object> EXPECTED = List.of("before open", "handler", "after open", "before commit",
			"after commit", "before close", "after close closed=true");

	private static void runScript(String language, String script, String db) throws Exception {
		// Cleared first so that only this run's events are compared.
		EVENTS.clear();
		// Each script must define variables named handler and listener, to match HANDLER_NAME and
		// LISTENER_NAME; db doubles as the H2 database name.
		Properties p = props("user", "sa", "JDBC_HANDLER.SCRIPT.LANGUAGE", language, "JDBC_HANDLER.SCRIPT", script,
				"JDBC_HANDLER.SCRIPT.HANDLER_NAME", "handler", "JDBC_HANDLER.SCRIPT.LISTENER_NAME", "listener");
		try (Connection c = DriverManager.getConnection(URL + db, p)) {
			assertEquals("one/SA", createInsertSelect(c));
		}
		assertEquals(EXPECTED, EVENTS);
	}

	@Test
	void scriptThroughBsf() throws Exception {
		runScript("javascript", "var ev = Packages." + EVENTS_CLASS + ".EVENTS;\n"
				+ "var handler = new Packages.com.torrimex.jdbc.driver.handler.JdbcHandler({\n"
				+ "  handleConnection: function(connect, info, props) { ev.add('handler'); return connect.call(); } });\n"
				+ "var listener = new Packages.com.torrimex.jdbc.driver.handler.JdbcListener({\n"
				+ "  beforeOpenConnection: function(u, i) { ev.add('before open'); },\n"
				+ "  afterOpenConnection: function(c) { ev.add('after open'); },\n"
				+ "  beforeCommitConnection: function(c) { ev.add('before commit'); },\n"
				+ "  afterCommitConnection: function(c) { ev.add('after commit'); },\n"
				+ "  beforeCloseConnection: function(c) { ev.add('before close'); },\n"
				+ "  afterCloseConnection: function(c) { ev.add('after close closed=' + c.isClosed()); } });\n", "bsf");
	}

	@Test
	void scriptThroughJavaxScriptFallback() throws Exception {
		// Groovy coerces a closure to JdbcHandler with as, and assigns handler and listener
		// without def so they land in the script binding where they can be found by name; ev stays
		// local.
		runScript("groovy", "import com.torrimex.jdbc.driver.handler.*\nimport java.sql.Connection\n"
				+ "def ev = " + EVENTS_CLASS + ".EVENTS\n"
				+ "handler = { connect, info, props -> ev.add('handler'); connect.call() } as JdbcHandler\n"
				+ "listener = new JdbcListener() {\n"
				+ "  void beforeOpenConnection(String u, Properties i) { ev.add('before open') }\n"
				+ "  void afterOpenConnection(Connection c) { ev.add('after open') }\n"
				+ "  void beforeCommitConnection(Connection c) { ev.add('before commit') }\n"
				+ "  void afterCommitConnection(Connection c) { ev.add('after commit') }\n"
				+ "  void beforeCloseConnection(Connection c) { ev.add('before close') }\n"
				+ "  void afterCloseConnection(Connection c) { ev.add('after close closed=' + c.isClosed()) }\n}\n", "groovy");
	}

	@Test
	void handlerPropertiesStayOutOfTheDriverAndDebugLogsNamesOnly() throws Exception {
		StringWriter log = new StringWriter();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// Captures the handler class's log lines in memory at DEBUG; additivity is off so the
		// lines are not also passed to parent appenders.
		WriterAppender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, log, "capture", false, true);
		appender.start();
		org.apache.logging.log4j.core.Logger logger = ctx.getLogger(DriverHandler1.class.getName());
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		logger.setAdditive(false);
		// Cleared before connecting, because RecordingDriver appends the Properties it receives.
		EVENTS.clear();
		String url = "jdbc:torrimex:handler1:" + RecordingDriver.class.getName() + ":jdbc:h2:mem:rec";
		try (Connection c = DriverManager.getConnection(url, props("user", "sa", "JDBC_HANDLER.DEBUG", "true",
				"JDBC_HANDLER.PROPERTY.password", "s3cret"))) {
			assertEquals("one/SA", createInsertSelect(c));
		} finally {
			// Restored in finally so later tests do not keep the capture; the level is set to
			// ERROR rather than to its earlier value.
			logger.removeAppender(appender);
			logger.setLevel(Level.ERROR);
			logger.setAdditive(true);
		}
		// Only user reaches the original driver; every JDBC_HANDLER key, the PROPERTY one
		// included, is expected to be removed first.
		assertEquals(List.of(props("user", "sa")), EVENTS);
		// The debug log must show the URL and the property key, while the key's value must never
		// appear in it.
		assertTrue(log.toString().contains(url), log.toString());
		assertTrue(log.toString().contains("JDBC_HANDLER.PROPERTY.password"));
		assertFalse(log.toString().contains("s3cret"));
	}

	@Test
	void urlRules() throws Exception {
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:torrimex:handler1:", new Properties()));
		// A URL that ends right after the handler prefix fails with the message under key
		// DriverHandler1.0.
		assertEquals(Messages.getString("DriverHandler1.0"), e.getMessage());
		DriverHandler1 driver = new DriverHandler1();
		// Only URLs with the handler1 prefix are accepted; a plain H2 URL and a handler2 URL are
		// both refused.
		assertTrue(driver.acceptsURL(URL + "x"));
		assertFalse(driver.acceptsURL("jdbc:h2:mem:x"));
		assertFalse(driver.acceptsURL("jdbc:torrimex:handler2:org.h2.Driver:jdbc:h2:mem:x"));
		// the original driver refuses the original URL: no connection, so no driver takes the URL
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
				"jdbc:torrimex:handler1:org.h2.Driver:jdbc:nosuch:x", new Properties()));
		// 08001 is the state DriverManager itself uses when none of its registered drivers returns
		// a connection.
		assertEquals("08001", e.getSQLState());
		// another driver's URL is left to that driver
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:x", props("user", "sa"))) {
			assertEquals("one/SA", createInsertSelect(c));
		}
	}
}
