// Stands in for a JDBC client program (the drivers of 003_torrimex are libraries): it opens one connection
// through DriverManager with a URL and properties, runs the statements of a file and prints what comes back.
package jdbcclient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Usage: JdbcExample &lt;url&gt; &lt;properties file or -&gt; &lt;statements file&gt; [value...]
 * <p>
 * Statements in the file end with a line holding only "/" (the last one may omit it). A statement
 * "commit" calls Connection.commit(). Every statement runs as a PreparedStatement; it takes as many of
 * the values as it has parameters, in order. A value "+" adds the bound values as a batch row and binds
 * the same statement again; the batch then runs with executeBatch. Values are typed by a prefix:
 * string:x, int:5, long:5, double:1.5, decimal:1.50, boolean:true, date:2024-01-31,
 * timestamp:2024-01-31 10:00:00, bytes:BASE64, null (or null:SQLTYPE such as null:INTEGER); a value
 * without a known prefix is a string.
 */
public class JdbcExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: JdbcExample <url> <properties file or -> <statements file> [value...]");
			System.exit(2);
		}
		Properties info = new Properties();
		if (!"-".equals(args[1])) {
			try (InputStream in = new FileInputStream(args[1])) {
				info.load(in);
			}
		}
		List<String> statements = readStatements(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
		List<String> values = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
		try (Connection connection = DriverManager.getConnection(args[0], info)) {
			for (String sql : statements) {
				System.out.println("> " + sql);
				if ("commit".equalsIgnoreCase(sql)) {
					connection.commit();
					System.out.println("committed");
					continue;
				}
				try (PreparedStatement ps = connection.prepareStatement(sql)) {
					run(ps, sql, values);
				}
			}
		}
	}

	static List<String> readStatements(String text) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (String line : text.split("\r?\n", -1)) {
			if (line.trim().equals("/")) {
				add(statements, current);
			} else {
				current.append(line).append('\n');
			}
		}
		add(statements, current);
		return statements;
	}

	private static void add(List<String> statements, StringBuilder current) {
		String sql = current.toString().trim();
		if (!sql.isEmpty()) {
			statements.add(sql);
		}
		current.setLength(0);
	}

	private static void run(PreparedStatement ps, String sql, List<String> values) throws SQLException {
		int count = parameterCount(ps, sql);
		boolean batch = false;
		while (true) {
			for (int i = 1; i <= count; i++) {
				if (values.isEmpty()) {
					throw new IllegalArgumentException("no value left for parameter " + i);
				}
				bind(ps, i, values.remove(0));
			}
			if (count > 0 && !values.isEmpty() && values.get(0).equals("+")) {
				values.remove(0);
				ps.addBatch();
				batch = true;
			} else {
				break;
			}
		}
		if (batch) {
			ps.addBatch();
			System.out.println("batch update counts: " + Arrays.toString(ps.executeBatch()));
			return;
		}
		boolean isResultSet = ps.execute();
		while (true) {
			if (isResultSet) {
				try (ResultSet rs = ps.getResultSet()) {
					print(rs);
				}
			} else {
				int updates = ps.getUpdateCount();
				if (updates == -1) {
					break;
				}
				System.out.println("update count: " + updates);
			}
			isResultSet = ps.getMoreResults();
		}
	}

	/** The driver's parameter metadata, else the '?' outside quotes in the text. */
	private static int parameterCount(PreparedStatement ps, String sql) {
		try {
			ParameterMetaData md = ps.getParameterMetaData();
			if (md != null) {
				return md.getParameterCount();
			}
		} catch (SQLException | RuntimeException e) {
			// counted from the text below
		}
		int count = 0;
		char quote = 0;
		for (char c : sql.toCharArray()) {
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '?') {
				count++;
			}
		}
		return count;
	}

	static void bind(PreparedStatement ps, int index, String value) throws SQLException {
		int colon = value.indexOf(':');
		String type = colon < 0 ? value : value.substring(0, colon);
		String text = colon < 0 ? null : value.substring(colon + 1);
		switch (type) {
		case "null":
			ps.setNull(index, text == null ? Types.NULL : typeCode(text));
			break;
		case "string":
			ps.setString(index, text);
			break;
		case "int":
			ps.setInt(index, Integer.parseInt(text));
			break;
		case "long":
			ps.setLong(index, Long.parseLong(text));
			break;
		case "double":
			ps.setDouble(index, Double.parseDouble(text));
			break;
		case "decimal":
			ps.setBigDecimal(index, new BigDecimal(text));
			break;
		case "boolean":
			ps.setBoolean(index, Boolean.parseBoolean(text));
			break;
		case "date":
			ps.setDate(index, Date.valueOf(text));
			break;
		case "timestamp":
			ps.setTimestamp(index, Timestamp.valueOf(text));
			break;
		case "bytes":
			ps.setBytes(index, Base64.getDecoder().decode(text));
			break;
		default:
			ps.setString(index, value);
		}
	}

	private static int typeCode(String name) {
		try {
			return Types.class.getField(name.toUpperCase()).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("unknown java.sql.Types name: " + name);
		}
	}

	private static void print(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int columns = md.getColumnCount();
		StringBuilder header = new StringBuilder();
		for (int i = 1; i <= columns; i++) {
			header.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
		}
		System.out.println(header);
		int rows = 0;
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= columns; i++) {
				Object value = rs.getObject(i);
				row.append(i > 1 ? "\t" : "").append(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value);
			}
			System.out.println(row);
			rows++;
		}
		System.out.println("(" + rows + " rows)");
	}
}
