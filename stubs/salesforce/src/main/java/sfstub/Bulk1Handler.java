// Stands in for Salesforce Bulk API 1.0 at /services/async/<version>/job...: jobs, batches (XML, ZIP_XML, CSV, ZIP_CSV, SOQL), processed in the background, their results and query results.
package sfstub;

import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.async.AsyncXmlOutputStream;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Batches go Queued, InProgress, then Completed (or Failed with a state message) on worker
 * threads, one at a time per job in Serial mode. The setting bulkDelayMs (default 100) is how long
 * each of the first two states lasts; bulkQueryResultRows (default 10000) the rows per query result.
 */
public class Bulk1Handler implements HttpHandler {

  static final String NS = BulkConnection.NAMESPACE;
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  // BulkConnection's own constants would load its JSON mapper, which this server does not need
  private static final TypeMapper TYPES = new TypeMapper();
  private static final QName JOB = new QName(NS, "jobInfo"), BATCH = new QName(NS, "batchInfo"), BATCH_LIST = new QName(NS, "batchInfoList"),
      ERROR = new QName(NS, "error");

  private static final class Job {
    final JobInfo info;
    final List<Batch> batches = new CopyOnWriteArrayList<>();
    final Object serial = new Object();
    int chunkSize;

    Job(JobInfo info) {
      this.info = info;
    }
  }

  private static final class Batch {
    final BatchInfo info = new BatchInfo();
    byte[] body;
    /** Ingest results, one per record in request order. */
    final List<Store.Result> results = new ArrayList<>();
    /** Query results by result id, CSV. */
    final Map<String, String> queryResults = new LinkedHashMap<>();
    /** Query rows of a PK chunk (set when the original batch created this one). */
    Store.QueryResult chunk;
  }

  private final SalesforceStub stub;
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
    Thread t = new Thread(r, "sfstub-bulk1");
    t.setDaemon(true);
    return t;
  });

  public Bulk1Handler(SalesforceStub stub) {
    this.stub = stub;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    // /services/async/<version>/job[/<id>[/batch[/<id>[/result[/<id>]]]]]
    String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
    String m = ex.getRequestMethod();
    try {
      if (stub.checkSession(ex) == null) {
        throw new AsyncApiException("Invalid session id", AsyncExceptionCode.InvalidSessionId);
      }
      if (p.length < 5 || !p[4].equals("job")) {
        throw new AsyncApiException("Unknown URL " + ex.getRequestURI().getPath(), AsyncExceptionCode.InvalidUrl);
      }
      if (p.length == 5 && m.equals("POST")) {
        createJob(ex, p[3]);
        return;
      }
      Job job = p.length > 5 ? jobs.get(p[5]) : null;
      if (job == null) {
        throw new AsyncApiException("Unable to find job " + (p.length > 5 ? p[5] : ""), AsyncExceptionCode.InvalidJob);
      }
      if (p.length == 6) {
        if (m.equals("POST")) {
          updateJob(ex, job);
        }
        sendXml(ex, 200, JOB, jobInfo(job));
      } else if (p.length == 7 && p[6].equals("batch") && m.equals("POST")) {
        sendXml(ex, 201, BATCH, createBatch(ex, job).info);
      } else if (p.length == 7 && p[6].equals("batch")) {
        BatchInfoList l = new BatchInfoList();
        List<BatchInfo> infos = new ArrayList<>();
        job.batches.forEach(b -> infos.add(b.info));
        l.setBatchInfo(infos.toArray(new BatchInfo[0]));
        sendXml(ex, 200, BATCH_LIST, l);
      } else if (p.length >= 8 && p[6].equals("batch")) {
        Batch b = job.batches.stream().filter(x -> x.info.getId().equals(p[7])).findFirst().orElse(null);
        if (b == null) {
          throw new AsyncApiException("Unable to find batch " + p[7] + " in job " + p[5], AsyncExceptionCode.InvalidBatch);
        }
        if (p.length == 8) {
          sendXml(ex, 200, BATCH, b.info);
        } else if (p[8].equals("result")) {
          sendResult(ex, job, b, p.length > 9 ? p[9] : null);
        } else {
          throw new AsyncApiException("Unknown URL " + ex.getRequestURI().getPath(), AsyncExceptionCode.InvalidUrl);
        }
      } else {
        throw new AsyncApiException("Unknown URL " + ex.getRequestURI().getPath(), AsyncExceptionCode.InvalidUrl);
      }
    } catch (AsyncApiException e) {
      AsyncApiException err = new AsyncApiException();
      err.setExceptionCode(e.getExceptionCode());
      err.setExceptionMessage(e.getExceptionMessage());
      sendXml(ex, 400, ERROR, err);
    }
  }

  private void sendXml(HttpExchange ex, int status, QName name, XMLizable o) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    XmlOutputStream x = new AsyncXmlOutputStream(bo, false);
    o.write(name, x, TYPES);
    x.endDocument();
    x.close();
    Http.send(ex, status, "application/xml", bo.toByteArray());
  }

  /** The child elements of the request's root element, by name (a jobInfo as force-wsc or a hand-written request sends it). */
  private static Map<String, String> readElements(byte[] body) throws AsyncApiException {
    Map<String, String> m = new LinkedHashMap<>();
    try {
      XMLStreamReader r = xmlInput().createXMLStreamReader(new ByteArrayInputStream(body));
      int depth = 0;
      while (r.hasNext()) {
        int ev = r.next();
        if (ev == XMLStreamConstants.START_ELEMENT && ++depth == 2) {
          m.put(r.getLocalName(), r.getElementText().trim());
          depth--;
        } else if (ev == XMLStreamConstants.END_ELEMENT) {
          depth--;
        }
      }
    } catch (XMLStreamException e) {
      throw new AsyncApiException("Failed to parse XML: " + e.getMessage(), AsyncExceptionCode.InvalidXml);
    }
    return m;
  }

  private static XMLInputFactory xmlInput() {
    XMLInputFactory f = XMLInputFactory.newInstance();
    f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return f;
  }

  private void createJob(HttpExchange ex, String version) throws IOException, AsyncApiException {
    Map<String, String> req = readElements(Http.readBody(ex));
    JobInfo j = new JobInfo();
    try {
      j.setOperation(OperationEnum.valueOf(req.getOrDefault("operation", "")));
      j.setContentType(ContentType.valueOf(req.getOrDefault("contentType", "XML")));
      j.setConcurrencyMode(ConcurrencyMode.valueOf(req.getOrDefault("concurrencyMode", "Parallel")));
    } catch (IllegalArgumentException e) {
      throw new AsyncApiException("Invalid job: " + req, AsyncExceptionCode.InvalidJob);
    }
    Store.SObjectType t = stub.store().type(req.get("object"));
    if (t == null) {
      throw new AsyncApiException("Unable to find object: " + req.get("object"), AsyncExceptionCode.InvalidEntity);
    }
    if (j.getOperation() == OperationEnum.upsert && req.get("externalIdFieldName") == null) {
      throw new AsyncApiException("External ID was blank for " + t.name + ". An External ID must be specified for upsert.", AsyncExceptionCode.InvalidJob);
    }
    // JSON and ZIP_JSON jobs are refused here with UnsupportedContentType, whereas Salesforce Bulk
    // API 1.0 accepts both content types for ingest and query jobs.
    if (j.getContentType() == ContentType.JSON || j.getContentType() == ContentType.ZIP_JSON) {
      throw new AsyncApiException("Unsupported content type " + j.getContentType(), AsyncExceptionCode.UnsupportedContentType);
    }
    j.setId(BulkSupport.newId("750"));
    j.setObject(t.name);
    j.setExternalIdFieldName(req.get("externalIdFieldName"));
    // Every job gets this fixed creator id in this stub, whereas Salesforce records the id of the
    // user whose session created the job.
    j.setCreatedById("005000000000001AAA");
    j.setCreatedDate(Calendar.getInstance());
    j.setSystemModstamp(Calendar.getInstance());
    j.setState(JobStateEnum.Open);
    j.setApiVersion(Double.parseDouble(version));
    Job job = new Job(j);
    // Sforce-Enable-PKChunking: TRUE, chunkSize=N or FALSE; only query jobs are chunked.
    String pk = ex.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
    if (pk != null && j.getOperation() == OperationEnum.query && !pk.equalsIgnoreCase("false")) {
      // Only chunkSize is read from the header here, and any value is taken as given. Salesforce
      // documents a maximum chunk size of 250,000, which this stub does not enforce. Salesforce
      // also reads the header's parent and startRow options, which this stub ignores.
      job.chunkSize = pk.toLowerCase().contains("chunksize=") ? Integer.parseInt(pk.replaceAll("(?i).*chunksize=(\\d+).*", "$1")) : 100000;
    }
    jobs.put(j.getId(), job);
    sendXml(ex, 201, JOB, jobInfo(job));
  }

  /** Closes or aborts the job; aborting leaves queued batches NotProcessed. */
  private void updateJob(HttpExchange ex, Job job) throws IOException, AsyncApiException {
    String state = readElements(Http.readBody(ex)).get("state");
    synchronized (job) {
      JobStateEnum cur = job.info.getState();
      if ("Closed".equals(state) && cur == JobStateEnum.Open) {
        job.info.setState(JobStateEnum.Closed);
      } else if ("Aborted".equals(state) && (cur == JobStateEnum.Open || cur == JobStateEnum.Closed)) {
        job.info.setState(JobStateEnum.Aborted);
        for (Batch b : job.batches) {
          if (b.info.getState() == BatchStateEnum.Queued) {
            b.info.setState(BatchStateEnum.NotProcessed);
          }
        }
      } else if (state == null || !state.equals(cur.name())) {
        throw new AsyncApiException("Job " + job.info.getId() + " is " + cur + ", can't change it to " + state, AsyncExceptionCode.InvalidJobState);
      }
      job.info.setSystemModstamp(Calendar.getInstance());
    }
  }

  /** The job with its batch counters. */
  private static JobInfo jobInfo(Job job) {
    JobInfo j = job.info;
    int q = 0, ip = 0, c = 0, f = 0, processed = 0, failed = 0;
    for (Batch b : job.batches) {
      BatchStateEnum s = b.info.getState();
      q += s == BatchStateEnum.Queued ? 1 : 0;
      ip += s == BatchStateEnum.InProgress ? 1 : 0;
      c += s == BatchStateEnum.Completed ? 1 : 0;
      f += s == BatchStateEnum.Failed ? 1 : 0;
      processed += b.info.getNumberRecordsProcessed();
      failed += b.info.getNumberRecordsFailed();
    }
    j.setNumberBatchesQueued(q);
    j.setNumberBatchesInProgress(ip);
    j.setNumberBatchesCompleted(c);
    j.setNumberBatchesFailed(f);
    j.setNumberBatchesTotal(job.batches.size());
    j.setNumberRecordsProcessed(processed);
    j.setNumberRecordsFailed(failed);
    // Batches are never retried in this stub, so the count is always 0; Salesforce counts its
    // automatic retries of a job's batches.
    j.setNumberRetries(0);
    return j;
  }

  private Batch createBatch(HttpExchange ex, Job job) throws IOException, AsyncApiException {
    if (job.info.getState() != JobStateEnum.Open) {
      throw new AsyncApiException("Job " + job.info.getId() + " is not open (" + job.info.getState() + ")", AsyncExceptionCode.InvalidJobState);
    }
    String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
    String expected = Map.of(ContentType.XML, "application/xml", ContentType.CSV, "text/csv", ContentType.ZIP_XML, "zip/xml", ContentType.ZIP_CSV, "zip/csv")
        .get(job.info.getContentType());
    if (!ct.startsWith(expected)) {
      throw new AsyncApiException("Content type " + ct + " does not match the job's " + job.info.getContentType(), AsyncExceptionCode.InvalidBatch);
    }
    Batch b = newBatch(job);
    b.body = Http.readBody(ex);
    job.batches.add(b);
    workers.submit(() -> process(job, b));
    return b;
  }

  private static Batch newBatch(Job job) {
    Batch b = new Batch();
    b.info.setId(BulkSupport.newId("751"));
    b.info.setJobId(job.info.getId());
    b.info.setState(BatchStateEnum.Queued);
    b.info.setCreatedDate(Calendar.getInstance());
    b.info.setSystemModstamp(Calendar.getInstance());
    b.info.setNumberRecordsProcessed(0);
    b.info.setNumberRecordsFailed(0);
    return b;
  }

  private void process(Job job, Batch b) {
    long delay = Long.parseLong(stub.store().setting("bulkDelayMs", "100"));
    try {
      Thread.sleep(delay);
      Object lock = job.info.getConcurrencyMode() == ConcurrencyMode.Serial ? job.serial : new Object();
      synchronized (lock) {
        synchronized (job) {
          if (b.info.getState() != BatchStateEnum.Queued) {
            return;
          }
          state(b, BatchStateEnum.InProgress, null);
        }
        Thread.sleep(delay);
        long start = System.currentTimeMillis();
        if (job.info.getOperation() == OperationEnum.query) {
          query(job, b);
        } else {
          ingest(job, b);
        }
        b.info.setTotalProcessingTime(System.currentTimeMillis() - start);
        if (b.info.getState() == BatchStateEnum.InProgress) {
          state(b, BatchStateEnum.Completed, null);
        }
      }
    } catch (AsyncApiException e) {
      state(b, BatchStateEnum.Failed, e.getExceptionCode() + " : " + e.getExceptionMessage());
    } catch (Exception e) {
      state(b, BatchStateEnum.Failed, "InternalServerError : " + e);
    }
  }

  private static void state(Batch b, BatchStateEnum s, String message) {
    b.info.setState(s);
    if (message != null) {
      b.info.setStateMessage(message);
    }
    b.info.setSystemModstamp(Calendar.getInstance());
  }

  /** The request text; for ZIP content types the request.txt entry of the archive. */
  private static String requestText(Job job, Batch b) throws IOException, AsyncApiException {
    ContentType ct = job.info.getContentType();
    if (ct == ContentType.ZIP_CSV || ct == ContentType.ZIP_XML) {
      try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b.body))) {
        for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
          if (e.getName().equals("request.txt")) {
            return new String(z.readAllBytes(), StandardCharsets.UTF_8);
          }
        }
      }
      throw new AsyncApiException("The zip file has no request.txt", AsyncExceptionCode.InvalidBatch);
    }
    return new String(b.body, StandardCharsets.UTF_8);
  }

  private void ingest(Job job, Batch b) throws Exception {
    String text = requestText(job, b);
    List<Map<String, Object>> records = new ArrayList<>();
    ContentType ct = job.info.getContentType();
    if (ct == ContentType.CSV || ct == ContentType.ZIP_CSV) {
      List<List<String>> rows = BulkSupport.parseCsv(text, ',');
      if (rows.isEmpty()) {
        throw new AsyncApiException("Failed to read the CSV header", AsyncExceptionCode.InvalidBatch);
      }
      String unknown = BulkSupport.unknownColumn(stub.store(), job.info.getObject(), rows.get(0));
      if (unknown != null) {
        throw new AsyncApiException("Field name not found : " + unknown, AsyncExceptionCode.InvalidBatch);
      }
      for (List<String> row : rows.subList(1, rows.size())) {
        records.add(BulkSupport.rowValues(rows.get(0), row));
      }
    } else {
      records = xmlRecords(text);
    }
    if (records.size() > 10000) {
      throw new AsyncApiException("Records in a batch cannot exceed 10000", AsyncExceptionCode.InvalidBatch);
    }
    int failed = 0;
    for (Map<String, Object> rec : records) {
      Store.Result r = BulkSupport.apply(stub.store(), job.info.getOperation().name(), job.info.getObject(), job.info.getExternalIdFieldName(), rec);
      failed += r.success() ? 0 : 1;
      b.results.add(r);
      b.info.setNumberRecordsProcessed(b.results.size());
      b.info.setNumberRecordsFailed(failed);
    }
  }

  /** sObjects/sObject elements: a field's text, xsi:nil for null, a nested sObject for a relationship by external id. */
  private static List<Map<String, Object>> xmlRecords(String text) throws AsyncApiException {
    List<Map<String, Object>> list = new ArrayList<>();
    try {
      XMLStreamReader r = xmlInput().createXMLStreamReader(new java.io.StringReader(text));
      r.nextTag();
      if (!r.getLocalName().equals("sObjects")) {
        throw new AsyncApiException("Expected sObjects, found " + r.getLocalName(), AsyncExceptionCode.InvalidBatch);
      }
      while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
        list.add(xmlObject(r));
      }
    } catch (XMLStreamException e) {
      throw new AsyncApiException("Failed to parse XML: " + e.getMessage(), AsyncExceptionCode.InvalidBatch);
    }
    return list;
  }

  /** Reads one sObject element, the reader on its start tag; ends on its end tag. */
  private static Map<String, Object> xmlObject(XMLStreamReader r) throws XMLStreamException {
    Map<String, Object> m = new LinkedHashMap<>();
    while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
      String name = r.getLocalName();
      if ("true".equals(r.getAttributeValue(XSI, "nil"))) {
        m.put(name, null);
        r.getElementText();
        continue;
      }
      StringBuilder sb = new StringBuilder();
      Object v = null;
      while (r.hasNext()) {
        int ev = r.next();
        if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
          sb.append(r.getText());
        } else if (ev == XMLStreamConstants.START_ELEMENT) {
          v = xmlObject(r);
        } else if (ev == XMLStreamConstants.END_ELEMENT) {
          break;
        }
      }
      m.put(name, v != null ? v : sb.toString());
    }
    return m;
  }

  private void sendResult(HttpExchange ex, Job job, Batch b, String resultId) throws IOException, AsyncApiException {
    if (b.info.getState() != BatchStateEnum.Completed) {
      throw new AsyncApiException("Batch not completed", AsyncExceptionCode.InvalidBatch);
    }
    if (job.info.getOperation() == OperationEnum.query) {
      if (resultId == null) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result-list xmlns=\"" + NS + "\">");
        b.queryResults.keySet().forEach(id -> sb.append("<result>").append(id).append("</result>"));
        Http.send(ex, 200, "application/xml", sb.append("</result-list>").toString());
      } else if (b.queryResults.containsKey(resultId)) {
        Http.send(ex, 200, "text/csv; charset=UTF-8", b.queryResults.get(resultId));
      } else {
        throw new AsyncApiException("Unable to find result " + resultId, AsyncExceptionCode.InvalidBatch);
      }
      return;
    }
    ContentType ct = job.info.getContentType();
    if (ct == ContentType.CSV || ct == ContentType.ZIP_CSV) {
      StringBuilder sb = new StringBuilder(BulkSupport.csvLine(List.of("Id", "Success", "Created", "Error"), ',')).append('\n');
      for (Store.Result r : b.results) {
        sb.append(BulkSupport.csvLine(List.of(r.id == null ? "" : r.id, String.valueOf(r.success()), String.valueOf(r.success() && r.created),
            BulkSupport.errorText(r)), ',')).append('\n');
      }
      Http.send(ex, 200, "text/csv; charset=UTF-8", sb.toString());
      return;
    }
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results xmlns=\"" + NS + "\" xmlns:xsi=\"" + XSI + "\">");
    for (Store.Result r : b.results) {
      sb.append("<result>");
      for (Store.Error e : r.errors) {
        sb.append("<errors>");
        for (String f : e.fields) {
          sb.append("<fields>").append(BulkSupport.xml(f)).append("</fields>");
        }
        sb.append("<message>").append(BulkSupport.xml(e.message)).append("</message><statusCode>").append(e.statusCode).append("</statusCode></errors>");
      }
      sb.append(r.id == null ? "<id xsi:nil=\"true\"/>" : "<id>" + r.id + "</id>");
      sb.append("<success>").append(r.success()).append("</success><created>").append(r.success() && r.created).append("</created></result>");
    }
    Http.send(ex, 200, "application/xml", sb.append("</results>").toString());
  }

  /** Runs the batch's SOQL; with PK chunking the batch becomes NotProcessed and one new batch per chunk holds the rows. */
  private void query(Job job, Batch b) throws Exception {
    Store.QueryResult qr = b.chunk;
    if (qr == null) {
      String soql = requestText(job, b).trim();
      try {
        qr = stub.store().query(soql);
      } catch (Store.SoqlException e) {
        throw new AsyncApiException("Failed to process query: " + e.code + ": " + e.getMessage(), AsyncExceptionCode.InvalidBatch);
      }
      if (!qr.object.equalsIgnoreCase(job.info.getObject())) {
        throw new AsyncApiException("The query's object " + qr.object + " is not the job's " + job.info.getObject(), AsyncExceptionCode.InvalidBatch);
      }
      if (job.chunkSize > 0) {
        for (int i = 0; i < qr.rows.size(); i += job.chunkSize) {
          Batch c = newBatch(job);
          c.chunk = new Store.QueryResult();
          c.chunk.object = qr.object;
          c.chunk.fields.addAll(qr.fields);
          c.chunk.rows.addAll(qr.rows.subList(i, Math.min(qr.rows.size(), i + job.chunkSize)));
          job.batches.add(c);
          workers.submit(() -> process(job, c));
        }
        state(b, BatchStateEnum.NotProcessed, "Original batch, its records are in the PK chunking batches");
        return;
      }
    }
    // This stub always writes query results as CSV, whatever the job's content type, and splits
    // them by a row count. Salesforce returns query results in the job's content type, XML for an
    // XML job, and splits result files by size rather than by rows.
    int per = Integer.parseInt(stub.store().setting("bulkQueryResultRows", "10000"));
    String header = BulkSupport.csvLine(qr.fields, ',') + "\n";
    StringBuilder sb = new StringBuilder(header);
    for (int i = 0; i < qr.rows.size(); i++) {
      List<String> vals = new ArrayList<>();
      for (String f : qr.fields) {
        vals.add(qr.rows.get(i).get(f));
      }
      sb.append(BulkSupport.csvLine(vals, ',')).append('\n');
      if ((i + 1) % per == 0 && i + 1 < qr.rows.size()) {
        b.queryResults.put(BulkSupport.newId("752"), sb.toString());
        sb = new StringBuilder(header);
      }
    }
    b.queryResults.put(BulkSupport.newId("752"), sb.toString());
    b.info.setNumberRecordsProcessed(qr.rows.size());
  }
}
