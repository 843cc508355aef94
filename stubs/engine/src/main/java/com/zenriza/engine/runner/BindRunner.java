// Stands in for the runtime engine's part of a Salesforce bind: it opens the bulk jobs through the add-on's SalesForceHelper,
// then loads the bind writer and the bind reader by class name and drives them through IBindWriter / IBindReader.
package com.zenriza.engine.runner;

import com.zenriza.engine.actionCodes.utils.XmlDataTypeProvider;
import com.zenriza.runtime.api.IBindReader;
import com.zenriza.runtime.api.IBindWriter;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * Parameters file (properties): SF_URL (instance or login URL), SF_CLIENT_ID, SF_CLIENT_SECRET, SF_LOGIN, SF_PASSWORD,
 * SF_SECURITY_TOKEN, SF_API_VERSION (default 64.0), SOBJECT; writing: WRITE_FIELDS (name:xmlType,...), ROWS_FILE (one
 * comma-separated row a line, values in XML Schema form, empty = null), BATCH_SIZE, EXTERNAL_ID (an upsert job, else
 * insert); reading: QUERY, READ_FIELDS (name:xmlType,... in the query's order), TIME_OUT (ms). A relative ROWS_FILE is
 * read next to the parameters file.
 */
public class BindRunner {

	static final String BIND = "com.torrimex.salesforce.connector.bind.";
	static final String HELPER = "com.torrimex.salesforce.connector.util.SalesForceHelper";

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: BindRunner <parameters file>");
			System.exit(2);
		}
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
			p.load(in);
		}
		run(p, Paths.get(args[0]).toAbsolutePath().getParent(), System.out);
	}

	/** Writes the rows (when WRITE_FIELDS is set) then reads the query back (when QUERY is set); returns the rows read. */
	public static List<Object[]> run(Properties p, Path baseDir, PrintStream out) throws Exception {
		Class<?> helper = Class.forName(HELPER);
		String session = (String) helper.getMethod("authenticate", String.class, String.class, String.class, String.class, String.class, String.class)
				.invoke(null, p.getProperty("SF_URL"), p.getProperty("SF_CLIENT_ID"), p.getProperty("SF_CLIENT_SECRET"), p.getProperty("SF_LOGIN"),
						p.getProperty("SF_PASSWORD"), p.getProperty("SF_SECURITY_TOKEN", ""));
		String bulk = p.getProperty("SF_URL") + "/services/async/" + p.getProperty("SF_API_VERSION", "64.0");
		XmlDataTypeProvider types = new XmlDataTypeProvider();

		if (p.getProperty("WRITE_FIELDS") != null) {
			String ext = p.getProperty("EXTERNAL_ID");
			String job = ext != null ? (String) helper.getMethod("createUpsertJob", String.class, String.class, String.class, String.class)
					.invoke(null, session, bulk, p.getProperty("SOBJECT"), ext) : createJob(helper, session, bulk, "insert", p.getProperty("SOBJECT"));
			LinkedHashMap<String, String> fields = fieldTypes(p.getProperty("WRITE_FIELDS"));
			IBindWriter w = (IBindWriter) Class.forName(BIND + "SalesForceBindWriter").getDeclaredConstructor().newInstance();
			w.setParameter(BIND + "sessionId", session);
			w.setParameter(BIND + "jobId", job);
			w.setParameter(BIND + "bulkEndPoint", bulk);
			w.setParameter(BIND + "batchSize", Integer.valueOf(p.getProperty("BATCH_SIZE", "200")));
			w.setParameter(BIND + "fieldTypeMap", fields);
			w.prepare();
			List<String> fieldTypeNames = new ArrayList<>(fields.values());
			int n = 0;
			for (String line : Files.readAllLines(baseDir.resolve(p.getProperty("ROWS_FILE")), StandardCharsets.UTF_8)) {
				if (line.isBlank()) {
					continue;
				}
				String[] v = line.split(",", -1);
				w.writeNext();
				for (int i = 0; i < fieldTypeNames.size(); i++) {
					w.setValue(i, v[i].isEmpty() ? null : types.getParserProvider().getParser(types.getDataType(fieldTypeNames.get(i))).doParse(v[i]));
				}
				n++;
			}
			w.close();
			out.println("wrote " + n + " rows to job " + job);
			awaitJob(bulk, session, job);
		}

		List<Object[]> rows = new ArrayList<>();
		if (p.getProperty("QUERY") != null) {
			String job = createJob(helper, session, bulk, "query", p.getProperty("SOBJECT"));
			String batch = (String) helper.getMethod("createBatch", String.class, String.class, String.class, String.class)
					.invoke(null, session, job, p.getProperty("QUERY"), bulk);
			LinkedHashMap<String, String> fields = fieldTypes(p.getProperty("READ_FIELDS"));
			IBindReader r = (IBindReader) Class.forName(BIND + "SalesForceBindReader").getDeclaredConstructor().newInstance();
			r.setParameter(BIND + "sessionId", session);
			r.setParameter(BIND + "jobId", job);
			r.setParameter(BIND + "batchId", batch);
			r.setParameter(BIND + "bulkEndPoint", bulk);
			r.setParameter(BIND + "timeOut", Long.valueOf(p.getProperty("TIME_OUT", "60000")));
			r.setParameter(BIND + "fieldTypeMap", fields);
			r.prepare();
			while (r.readNext()) {
				Object[] row = new Object[fields.size()];
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < row.length; i++) {
					row[i] = r.getValue(i);
					sb.append(i > 0 ? " | " : "").append(row[i]).append(row[i] == null ? "" : " (" + row[i].getClass().getSimpleName() + ")");
				}
				rows.add(row);
				out.println(sb);
			}
			r.close();
			out.println("read " + rows.size() + " rows from job " + job);
		}
		return rows;
	}

	private static String createJob(Class<?> helper, String session, String bulk, String operation, String object) throws Exception {
		Class<?> op = Class.forName(HELPER + "$Operation");
		Method m = helper.getMethod("createJob", String.class, String.class, op, String.class);
		return (String) m.invoke(null, session, bulk, op.getField(operation).get(null), object);
	}

	/** name:type,name:type in order. */
	private static LinkedHashMap<String, String> fieldTypes(String spec) {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		for (String f : spec.split(",")) {
			String[] nt = f.trim().split(":");
			m.put(nt[0], nt[1]);
		}
		return m;
	}

	/** Waits until none of the job's batches is queued or in progress, as the engine does before the next step reads. */
	private static void awaitJob(String bulk, String session, String job) throws Exception {
		for (int i = 0; i < 600; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL(bulk + "/job/" + job).openConnection();
			c.setRequestProperty("X-SFDC-Session", session);
			String info;
			try (InputStream in = c.getInputStream()) {
				info = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (info.contains("<numberBatchesQueued>0<") && info.contains("<numberBatchesInProgress>0<")) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("job " + job + " still has batches in progress");
	}
}
