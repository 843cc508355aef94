// Stands in for Salesforce Bulk API 2.0 ingest at /services/data/v<version>/jobs/ingest...: jobs, CSV upload, processing in the background, result CSVs.
package sfstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A job goes Open, UploadComplete (PATCH), InProgress, then JobComplete, or Failed with an error
 * message when its CSV can't be read; the setting bulkDelayMs (default 100) is how long each
 * waiting state lasts. Each row is written with the Store's rules, as over SOAP.
 */
public class Bulk2Handler implements HttpHandler {

  private static final Pattern JSON_MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");
  private static final Map<String, Character> DELIMITERS = Map.of("COMMA", ',', "TAB", '\t', "SEMICOLON", ';', "PIPE", '|', "CARET", '^', "BACKQUOTE", '`');
  private static final List<String> OPERATIONS = List.of("insert", "update", "upsert", "delete", "hardDelete");

  private static final class Job {
    final Map<String, Object> info = new LinkedHashMap<>();
    String csv;
    List<String> header = new ArrayList<>();
    final List<List<String>> success = new ArrayList<>();
    final List<List<String>> failed = new ArrayList<>();
    final List<List<String>> unprocessed = new ArrayList<>();

    String state() {
      return (String) info.get("state");
    }

    char delimiter() {
      return DELIMITERS.get((String) info.get("columnDelimiter"));
    }
  }

  private final SalesforceStub stub;
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
    Thread t = new Thread(r, "sfstub-bulk2");
    t.setDaemon(true);
    return t;
  });

  public Bulk2Handler(SalesforceStub stub) {
    this.stub = stub;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    // /services/data/v<version>/jobs/ingest[/<id>[/batches|/successfulResults|/failedResults|/unprocessedrecords]]
    String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
    String m = ex.getRequestMethod();
    String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    String q = Http.form(ex.getRequestURI().getRawQuery()).get("_HttpMethod");
    if (m.equals("POST") && (override != null || q != null)) {
      m = override != null ? override : q;
    }
    if (stub.checkSession(ex) == null) {
      error(ex, 401, "INVALID_SESSION_ID", "Session expired or invalid");
      return;
    }
    if (p.length < 6 || !p[3].startsWith("v") || !p[4].equals("jobs") || !p[5].equals("ingest")) {
      error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
      return;
    }
    if (p.length == 6 && m.equals("POST")) {
      createJob(ex, p[3].substring(1));
      return;
    }
    // A GET on the jobs list itself (no job id) finds no job here and gets 404, unlike Salesforce,
    // which answers that request with the list of ingest jobs.
    Job job = p.length > 6 ? jobs.get(p[6]) : null;
    if (job == null) {
      error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
      return;
    }
    String part = p.length > 7 ? p[7] : "";
    synchronized (job) {
      if (part.isEmpty() && m.equals("GET")) {
        sendJson(ex, 200, job);
      } else if (part.isEmpty() && m.equals("PATCH")) {
        patch(ex, job);
      } else if (part.isEmpty() && m.equals("DELETE")) {
        // Salesforce also deletes a job in UploadComplete; this stub rejects that state along with
        // Open and InProgress.
        if (List.of("Open", "UploadComplete", "InProgress").contains(job.state())) {
          error(ex, 400, "INVALIDJOBSTATE", "Job " + p[6] + " is not finished");
        } else {
          jobs.remove(p[6]);
          Http.send(ex, 204, null, new byte[0]);
        }
      } else if (part.equals("batches") && m.equals("PUT")) {
        upload(ex, job);
      } else if (m.equals("GET") && List.of("successfulResults", "failedResults", "unprocessedrecords").contains(part)) {
        List<String> head = new ArrayList<>(job.header);
        if (!part.equals("unprocessedrecords")) {
          head.addAll(0, List.of("sf__Id", part.equals("failedResults") ? "sf__Error" : "sf__Created"));
        }
        String nl = "CRLF".equals(job.info.get("lineEnding")) ? "\r\n" : "\n";
        StringBuilder sb = new StringBuilder(BulkSupport.csvLine(head, job.delimiter())).append(nl);
        for (List<String> row : part.equals("successfulResults") ? job.success : part.equals("failedResults") ? job.failed : job.unprocessed) {
          sb.append(BulkSupport.csvLine(row, job.delimiter())).append(nl);
        }
        Http.send(ex, 200, "text/csv; charset=UTF-8", sb.toString());
      } else {
        error(ex, 404, "NOT_FOUND", "The requested resource does not exist");
      }
    }
  }

  private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
    Http.send(ex, status, "application/json;charset=UTF-8", "[{\"errorCode\":" + Http.json(code) + ",\"message\":" + Http.json(message) + "}]");
  }

  private static void sendJson(HttpExchange ex, int status, Job job) throws IOException {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : job.info.entrySet()) {
      sb.append(sb.length() > 1 ? "," : "").append(Http.json(e.getKey())).append(':');
      sb.append(e.getValue() instanceof String ? Http.json((String) e.getValue()) : String.valueOf(e.getValue()));
    }
    Http.send(ex, status, "application/json;charset=UTF-8", sb.append('}').toString());
  }

  /** The members of a flat JSON object (strings, numbers, booleans, null) as text. */
  static Map<String, String> readJson(byte[] body) {
    Map<String, String> m = new LinkedHashMap<>();
    Matcher mt = JSON_MEMBER.matcher(new String(body, StandardCharsets.UTF_8));
    while (mt.find()) {
      String v = mt.group(3) != null ? mt.group(3).replaceAll("\\\\(.)", "$1") : mt.group(2).equals("null") ? null : mt.group(2);
      m.put(mt.group(1), v);
    }
    return m;
  }

  private static void put(Job job, Object... keyValues) {
    for (int i = 0; i < keyValues.length; i += 2) {
      job.info.put((String) keyValues[i], keyValues[i + 1]);
    }
  }

  private static String now() {
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx").format(OffsetDateTime.now(ZoneOffset.UTC));
  }

  private void createJob(HttpExchange ex, String version) throws IOException {
    Map<String, String> req = readJson(Http.readBody(ex));
    Store.SObjectType t = stub.store().type(req.get("object"));
    String op = req.getOrDefault("operation", "");
    String ext = req.get("externalIdFieldName");
    req.putIfAbsent("lineEnding", "LF");
    req.putIfAbsent("columnDelimiter", "COMMA");
    if (t == null) {
      error(ex, 400, "INVALIDENTITY", "Entity '" + req.get("object") + "' is not supported by the Bulk API.");
      return;
    }
    if (!OPERATIONS.contains(op) || !DELIMITERS.containsKey(req.get("columnDelimiter"))
        || !List.of("LF", "CRLF").contains(req.get("lineEnding")) || !req.getOrDefault("contentType", "CSV").equals("CSV")) {
      error(ex, 400, "API_ERROR", "Invalid job: " + req);
      return;
    }
    if (op.equals("upsert") && (ext == null || t.field(ext) == null)) {
      error(ex, 400, "INVALIDJOB", "InvalidJob : External ID was blank or unknown for " + t.name + ". An External ID must be specified for upsert.");
      return;
    }
    Job job = new Job();
    String id = BulkSupport.newId("750");
    // createdById is the same fixed id for every job, whatever the session; Salesforce gives the
    // id of the user who created the job.
    put(job, "id", id, "operation", op, "object", t.name, "createdById", "005000000000001AAA", "createdDate", now(), "systemModstamp", now(),
        "state", "Open", "externalIdFieldName", ext, "concurrencyMode", "Parallel", "contentType", "CSV", "apiVersion", Double.parseDouble(version),
        "jobType", "V2Ingest", "contentUrl", "services/data/v" + version + "/jobs/ingest/" + id + "/batches", "lineEnding", req.get("lineEnding"),
        "columnDelimiter", req.get("columnDelimiter"), "numberRecordsProcessed", 0, "numberRecordsFailed", 0, "retries", 0, "totalProcessingTime", 0);
    jobs.put(id, job);
    sendJson(ex, 200, job);
  }

  private void upload(HttpExchange ex, Job job) throws IOException {
    if (!job.state().equals("Open")) {
      error(ex, 400, "INVALIDJOBSTATE", "Job " + job.info.get("id") + " is not open for uploads");
    } else if (job.csv != null) {
      error(ex, 400, "INVALIDJOBSTATE", "Found multiple contents for job: " + job.info.get("id") + ", please 'Close' / 'Abort' / 'Delete' the current Job then create a new Job and make sure you only do 'PUT' once on a given Job.");
    } else {
      job.csv = new String(Http.readBody(ex), StandardCharsets.UTF_8);
      Http.send(ex, 201, null, new byte[0]);
    }
  }

  private void patch(HttpExchange ex, Job job) throws IOException {
    String state = readJson(Http.readBody(ex)).getOrDefault("state", "");
    if (state.equals("UploadComplete") && job.state().equals("Open")) {
      put(job, "state", state, "systemModstamp", now());
      workers.submit(() -> process(job));
    } else if (state.equals("Aborted") && List.of("Open", "UploadComplete").contains(job.state())) {
      put(job, "state", state, "systemModstamp", now());
    } else {
      error(ex, 400, "INVALIDJOBSTATE", "Can't change the state of job " + job.info.get("id") + " from " + job.state() + " to " + state);
      return;
    }
    sendJson(ex, 200, job);
  }

  private void process(Job job) {
    long delay = Long.parseLong(stub.store().setting("bulkDelayMs", "100"));
    try {
      Thread.sleep(delay);
      List<List<String>> rows;
      synchronized (job) {
        rows = job.csv == null ? List.of() : BulkSupport.parseCsv(job.csv, job.delimiter());
        job.header = rows.isEmpty() ? new ArrayList<>() : rows.get(0);
        if (!job.state().equals("UploadComplete")) {
          job.unprocessed.addAll(rows.isEmpty() ? List.of() : rows.subList(1, rows.size()));
          return;
        }
        String unknown = rows.isEmpty() ? null : BulkSupport.unknownColumn(stub.store(), (String) job.info.get("object"), job.header);
        if (rows.isEmpty() || unknown != null) {
          put(job, "state", "Failed", "errorMessage", rows.isEmpty() ? "InvalidBatch : No data was uploaded" : "InvalidBatch : Field name not found : " + unknown);
          if (!rows.isEmpty()) {
            job.unprocessed.addAll(rows.subList(1, rows.size()));
          }
          return;
        }
        put(job, "state", "InProgress", "systemModstamp", now());
      }
      Thread.sleep(delay);
      long start = System.currentTimeMillis();
      String op = (String) job.info.get("operation");
      for (List<String> row : rows.subList(1, rows.size())) {
        Map<String, Object> values = BulkSupport.rowValues(job.header, row);
        Store.Result r = BulkSupport.apply(stub.store(), op, (String) job.info.get("object"), (String) job.info.get("externalIdFieldName"), values);
        List<String> out = new ArrayList<>(row);
        synchronized (job) {
          if (r.success()) {
            out.addAll(0, List.of(r.id, String.valueOf(r.created)));
            job.success.add(out);
          } else {
            // a failed update or delete still names the record it was given
            String id = r.id != null ? r.id : values.get("Id") instanceof String ? (String) values.get("Id") : "";
            out.addAll(0, List.of(op.equals("insert") || op.equals("upsert") ? "" : id, BulkSupport.errorText(r)));
            job.failed.add(out);
          }
          put(job, "numberRecordsProcessed", job.success.size() + job.failed.size(), "numberRecordsFailed", job.failed.size());
        }
      }
      synchronized (job) {
        put(job, "state", "JobComplete", "systemModstamp", now(), "totalProcessingTime", System.currentTimeMillis() - start);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
