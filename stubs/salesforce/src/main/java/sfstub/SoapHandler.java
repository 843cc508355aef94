// Stands in for the Salesforce SOAP partner API (/services/Soap/u/<version>) over the Store.
package sfstub;

import com.sforce.soap.partner.*;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidQueryLocatorFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.soap.partner.fault.MalformedQueryFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import sfstub.Store.FieldDef;
import sfstub.Store.SObjectType;
import sfstub.Store.SoqlException;

/**
 * Reads each call with the partner API's own element classes and answers with its result classes:
 * login, logout, describeGlobal, describeSObject(s), query, queryMore, retrieve, create, update,
 * upsert, delete, emptyRecycleBin, getDeleted, getServerTimestamp.
 */
class SoapHandler implements HttpHandler {

  static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  static final String PARTNER_NS = "urn:partner.soap.sforce.com";
  static final String FAULT_NS = "urn:fault.partner.soap.sforce.com";
  static final String SOBJECT_NS = "urn:sobject.partner.soap.sforce.com";
  static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

  private final SalesforceStub stub;
  private final Store store;
  private final Map<String, List<SObject>> locators = new ConcurrentHashMap<>();

  SoapHandler(SalesforceStub stub) {
    this.stub = stub;
    this.store = stub.store();
  }

  /** Failure of a whole call, sent as a SOAP fault. */
  static final class Fault extends Exception {
    final ApiFault fault;

    Fault(ApiFault f, ExceptionCode code, String msg) {
      super(msg);
      f.setExceptionCode(code);
      f.setExceptionMessage(msg);
      fault = f;
    }
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    TypeMapper tm = new TypeMapper();
    XMLizable answer;
    String op = null;
    try {
      XmlInputStream in = new XmlInputStream();
      in.setInput(new ByteArrayInputStream(Http.readBody(ex)), "UTF-8");
      String session = null;
      while (in.next() != XmlInputStream.END_DOCUMENT) {
        if (in.getEventType() == XmlInputStream.START_TAG && in.getName().equals("sessionId")) {
          session = in.nextText();
        } else if (in.getEventType() == XmlInputStream.START_TAG && in.getName().equals("Body")) {
          break;
        }
      }
      in.peekTag();
      op = in.getName();
      String cls = "com.sforce.soap.partner." + Character.toUpperCase(op.charAt(0)) + op.substring(1) + "_element";
      XMLizable req = (XMLizable) Class.forName(cls).getDeclaredConstructor().newInstance();
      req.load(in, tm);
      if (!op.equals("login") && !stub.validSession(session)) {
        throw new Fault(new UnexpectedErrorFault(), ExceptionCode.INVALID_SESSION_ID, "Invalid Session ID found in SessionHeader: Illegal Session");
      }
      answer = call(op, req, session);
    } catch (Fault f) {
      sendFault(ex, f, tm);
      return;
    } catch (ClassNotFoundException e) {
      sendFault(ex, new Fault(new UnexpectedErrorFault(), ExceptionCode.UNKNOWN_EXCEPTION, "operation not supported by the stand-in: " + op), tm);
      return;
    } catch (Exception e) {
      sendFault(ex, new Fault(new UnexpectedErrorFault(), ExceptionCode.UNKNOWN_EXCEPTION, String.valueOf(e)), tm);
      return;
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    XmlOutputStream out = start(bo);
    answer.write(new QName(PARTNER_NS, op + "Response"), out, tm);
    end(out);
    Http.send(ex, 200, "text/xml;charset=UTF-8", bo.toByteArray());
  }

  private XMLizable call(String op, XMLizable req, String session) throws Fault, Exception {
    switch (op) {
      case "login": {
        Login_element e = (Login_element) req;
        String id = stub.login(e.getUsername(), e.getPassword());
        if (id == null) {
          throw new Fault(new LoginFault(), ExceptionCode.INVALID_LOGIN, "Invalid username, password, security token; or user locked out.");
        }
        LoginResult r = new LoginResult();
        r.setSessionId(id);
        r.setServerUrl(stub.baseUrl() + "/services/Soap/u/64.0/00D000000000001");
        r.setMetadataServerUrl(stub.baseUrl() + "/services/Soap/m/64.0/00D000000000001");
        r.setUserId("005000000000001AAA");
        GetUserInfoResult ui = new GetUserInfoResult();
        ui.setUserName(e.getUsername());
        ui.setUserId("005000000000001AAA");
        ui.setOrganizationId("00D000000000001AAA");
        ui.setUserTimeZone("GMT");
        r.setUserInfo(ui);
        LoginResponse_element a = new LoginResponse_element();
        a.setResult(r);
        return a;
      }
      case "logout":
        stub.logout(session);
        return new LogoutResponse_element();
      case "getServerTimestamp": {
        GetServerTimestampResult r = new GetServerTimestampResult();
        r.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        GetServerTimestampResponse_element a = new GetServerTimestampResponse_element();
        a.setResult(r);
        return a;
      }
      case "describeGlobal": {
        List<DescribeGlobalSObjectResult> l = new ArrayList<>();
        for (SObjectType t : store.types()) {
          DescribeGlobalSObjectResult g = new DescribeGlobalSObjectResult();
          g.setName(t.name);
          g.setLabel(t.label);
          g.setLabelPlural(t.label + "s");
          g.setKeyPrefix(t.keyPrefix);
          g.setCustom(t.custom);
          g.setQueryable(t.queryable);
          g.setCreateable(true);
          g.setUpdateable(true);
          g.setDeletable(true);
          g.setRetrieveable(true);
          g.setUndeletable(true);
          g.setReplicateable(true);
          g.setLayoutable(true);
          g.setSearchable(true);
          g.setTriggerable(true);
          l.add(g);
        }
        DescribeGlobalResult r = new DescribeGlobalResult();
        r.setEncoding("UTF-8");
        r.setMaxBatchSize(200);
        r.setSobjects(l.toArray(new DescribeGlobalSObjectResult[0]));
        DescribeGlobalResponse_element a = new DescribeGlobalResponse_element();
        a.setResult(r);
        return a;
      }
      case "describeSObject": {
        DescribeSObjectResponse_element a = new DescribeSObjectResponse_element();
        a.setResult(describe(((DescribeSObject_element) req).getSObjectType()));
        return a;
      }
      case "describeSObjects": {
        List<DescribeSObjectResult> l = new ArrayList<>();
        for (String n : ((DescribeSObjects_element) req).getSObjectType()) {
          l.add(describe(n));
        }
        DescribeSObjectsResponse_element a = new DescribeSObjectsResponse_element();
        a.setResult(l.toArray(new DescribeSObjectResult[0]));
        return a;
      }
      case "query": {
        Store.QueryResult q;
        try {
          q = store.query(((Query_element) req).getQueryString());
        } catch (SoqlException e) {
          throw fault(e);
        }
        List<SObject> rows = new ArrayList<>();
        for (Map<String, String> row : q.rows) {
          rows.add(toSObject(q.object, q.fields, row));
        }
        QueryResponse_element a = new QueryResponse_element();
        a.setResult(page(rows, rows.size()));
        return a;
      }
      case "queryMore": {
        String loc = ((QueryMore_element) req).getQueryLocator();
        List<SObject> rest = loc == null ? null : locators.remove(loc);
        if (rest == null) {
          throw new Fault(new InvalidQueryLocatorFault(), ExceptionCode.INVALID_QUERY_LOCATOR, "invalid query locator");
        }
        QueryMoreResponse_element a = new QueryMoreResponse_element();
        a.setResult(page(rest, Integer.parseInt(loc.substring(loc.lastIndexOf('-') + 1))));
        return a;
      }
      case "retrieve": {
        Retrieve_element e = (Retrieve_element) req;
        List<String> fields = Arrays.asList(e.getFieldList().split(","));
        List<SObject> l = new ArrayList<>();
        for (String id : e.getIds()) {
          Map<String, String> row;
          try {
            row = store.retrieve(e.getSObjectType(), id, fields);
          } catch (SoqlException x) {
            throw fault(x);
          }
          l.add(row == null ? null : toSObject(store.type(e.getSObjectType()).name, new ArrayList<>(row.keySet()), row));
        }
        RetrieveResponse_element a = new RetrieveResponse_element();
        a.setResult(l.toArray(new SObject[0]));
        return a;
      }
      case "create":
      case "update": {
        SObject[] in = op.equals("create") ? ((Create_element) req).getSObjects() : ((Update_element) req).getSObjects();
        List<SaveResult> l = new ArrayList<>();
        for (SObject so : in) {
          Map<String, Object> v = values(so);
          Store.Result r = op.equals("create") ? store.create(so.getType(), v) : store.update(so.getType(), v);
          SaveResult s = new SaveResult();
          s.setId(r.success() ? r.id : null);
          s.setSuccess(r.success());
          s.setErrors(errors(r));
          l.add(s);
        }
        if (op.equals("create")) {
          CreateResponse_element a = new CreateResponse_element();
          a.setResult(l.toArray(new SaveResult[0]));
          return a;
        }
        UpdateResponse_element a = new UpdateResponse_element();
        a.setResult(l.toArray(new SaveResult[0]));
        return a;
      }
      case "upsert": {
        Upsert_element e = (Upsert_element) req;
        List<UpsertResult> l = new ArrayList<>();
        for (SObject so : e.getSObjects()) {
          Store.Result r = store.upsert(so.getType(), e.getExternalIDFieldName(), values(so));
          UpsertResult s = new UpsertResult();
          s.setId(r.success() ? r.id : null);
          s.setSuccess(r.success());
          s.setCreated(r.created);
          s.setErrors(errors(r));
          l.add(s);
        }
        UpsertResponse_element a = new UpsertResponse_element();
        a.setResult(l.toArray(new UpsertResult[0]));
        return a;
      }
      case "delete": {
        List<DeleteResult> l = new ArrayList<>();
        for (String id : ((Delete_element) req).getIds()) {
          Store.Result r = store.delete(id);
          DeleteResult s = new DeleteResult();
          s.setId(r.success() ? r.id : null);
          s.setSuccess(r.success());
          s.setErrors(errors(r));
          l.add(s);
        }
        DeleteResponse_element a = new DeleteResponse_element();
        a.setResult(l.toArray(new DeleteResult[0]));
        return a;
      }
      case "emptyRecycleBin": {
        List<EmptyRecycleBinResult> l = new ArrayList<>();
        for (String id : ((EmptyRecycleBin_element) req).getIds()) {
          Store.Result r = store.emptyRecycleBin(id);
          EmptyRecycleBinResult s = new EmptyRecycleBinResult();
          s.setId(r.success() ? r.id : null);
          s.setSuccess(r.success());
          s.setErrors(errors(r));
          l.add(s);
        }
        EmptyRecycleBinResponse_element a = new EmptyRecycleBinResponse_element();
        a.setResult(l.toArray(new EmptyRecycleBinResult[0]));
        return a;
      }
      case "getDeleted": {
        GetDeleted_element e = (GetDeleted_element) req;
        if (store.type(e.getSObjectType()) == null) {
          throw new Fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE, "sObject type '" + e.getSObjectType() + "' is not supported.");
        }
        List<DeletedRecord> l = new ArrayList<>();
        for (Object[] d : store.getDeleted(e.getSObjectType(), e.getStartDate().toInstant(), e.getEndDate().toInstant())) {
          DeletedRecord dr = new DeletedRecord();
          dr.setId((String) d[0]);
          dr.setDeletedDate(cal((Instant) d[1]));
          l.add(dr);
        }
        GetDeletedResult r = new GetDeletedResult();
        r.setDeletedRecords(l.toArray(new DeletedRecord[0]));
        r.setEarliestDateAvailable(e.getStartDate());
        r.setLatestDateCovered(e.getEndDate());
        GetDeletedResponse_element a = new GetDeletedResponse_element();
        a.setResult(r);
        return a;
      }
      default:
        throw new Fault(new UnexpectedErrorFault(), ExceptionCode.UNKNOWN_EXCEPTION, "operation not supported by the stand-in: " + op);
    }
  }

  /** The first batch of rows (setting queryBatchSize, default 3); the rest stays behind a query locator. */
  private QueryResult page(List<SObject> rows, int size) {
    int batch = Integer.parseInt(store.setting("queryBatchSize", "3"));
    QueryResult r = new QueryResult();
    r.setSize(size);
    r.setRecords(rows.subList(0, Math.min(batch, rows.size())).toArray(new SObject[0]));
    r.setDone(rows.size() <= batch);
    if (rows.size() > batch) {
      String loc = "01g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "-" + size;
      locators.put(loc, new ArrayList<>(rows.subList(batch, rows.size())));
      r.setQueryLocator(loc);
    }
    return r;
  }

  private DescribeSObjectResult describe(String name) throws Fault {
    SObjectType t = store.type(name);
    if (t == null) {
      throw new Fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE, "sObject type '" + name + "' is not supported.");
    }
    DescribeSObjectResult r = new DescribeSObjectResult();
    r.setName(t.name);
    r.setLabel(t.label);
    r.setLabelPlural(t.label + "s");
    r.setKeyPrefix(t.keyPrefix);
    r.setCustom(t.custom);
    r.setQueryable(t.queryable);
    r.setCreateable(true);
    r.setUpdateable(true);
    r.setDeletable(true);
    r.setRetrieveable(true);
    r.setUndeletable(true);
    List<Field> l = new ArrayList<>();
    for (FieldDef d : t.fieldList) {
      Field f = new Field();
      f.setName(d.name);
      f.setLabel(d.label);
      f.setType(d.type.equals("int") || d.type.equals("double") || d.type.equals("boolean") ? FieldType.valueOf("_" + d.type) : FieldType.valueOf(d.type));
      f.setSoapType(soapType(d.type));
      f.setLength(d.length);
      f.setByteLength(d.length * 3);
      f.setNillable(d.nillable);
      f.setCreateable(d.createable);
      f.setUpdateable(d.updateable);
      f.setExternalId(d.externalId);
      f.setIdLookup(d.externalId || d.type.equals("id"));
      f.setUnique(d.unique);
      f.setCustom(d.custom);
      f.setFilterable(true);
      f.setSortable(true);
      f.setGroupable(true);
      f.setDefaultedOnCreate(!d.createable && !d.type.equals("id") || d.name.equals("Id"));
      f.setRestrictedPicklist(d.restricted);
      if (d.type.equals("double") || d.type.equals("currency") || d.type.equals("percent")) {
        f.setPrecision(18);
        f.setScale(2);
      }
      if (d.type.equals("int")) {
        f.setDigits(9);
      }
      if (d.referenceTo != null) {
        f.setReferenceTo(new String[] {d.referenceTo});
        f.setRelationshipName(d.relationshipName);
      }
      List<PicklistEntry> pl = new ArrayList<>();
      for (String v : d.picklist) {
        PicklistEntry p = new PicklistEntry();
        p.setValue(v);
        p.setLabel(v);
        p.setActive(true);
        pl.add(p);
      }
      f.setPicklistValues(pl.toArray(new PicklistEntry[0]));
      l.add(f);
    }
    r.setFields(l.toArray(new Field[0]));
    return r;
  }

  private static SoapType soapType(String type) {
    switch (type) {
      case "id":
      case "reference":
        return SoapType.ID;
      case "boolean":
        return SoapType._boolean;
      case "int":
        return SoapType._int;
      case "double":
      case "currency":
      case "percent":
        return SoapType._double;
      case "date":
        return SoapType.date;
      case "datetime":
        return SoapType.dateTime;
      case "time":
        return SoapType.time;
      default:
        return SoapType.string;
    }
  }

  /** A record as the partner API answers it: type, Id (nil when not selected), then the selected paths, null ones as xsi:nil. */
  private SObject toSObject(String type, List<String> paths, Map<String, String> row) {
    Row so = new Row(type);
    if (!row.containsKey("Id")) {
      so.cells.add(new Object[] {"Id", null});
    }
    Map<String, Row> parents = new LinkedHashMap<>();
    for (String p : paths) {
      int dot = p.indexOf('.');
      if (dot < 0) {
        so.cells.add(new Object[] {p, row.get(p)});
        continue;
      }
      String rel = p.substring(0, dot);
      Row parent = parents.get(rel);
      if (parent == null) {
        parent = new Row(store.type(store.type(type).relationship(rel).referenceTo).name);
        parent.cells.add(new Object[] {"Id", null});
        parents.put(rel, parent);
        so.cells.add(new Object[] {rel, parent});
      }
      parent.cells.add(new Object[] {p.substring(dot + 1), row.get(p)});
    }
    return so;
  }

  /** An answered record, written as the service writes it (every selected field present, nulls as xsi:nil). */
  static final class Row extends SObject {
    final List<Object[]> cells = new ArrayList<>();

    Row(String type) {
      setType(type);
    }

    @Override
    public void write(QName element, XmlOutputStream out, TypeMapper tm) throws IOException {
      boolean empty = true;
      for (Object[] c : cells) {
        empty &= c[1] == null;
      }
      out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
      if (empty && !element.getLocalPart().equals("records") && !element.getLocalPart().equals("result")) {
        out.writeAttribute(XSI_NS, "nil", "true");
      } else {
        cell(out, "type", getType());
        for (Object[] c : cells) {
          if (c[1] instanceof Row) {
            ((Row) c[1]).write(new QName(SOBJECT_NS, (String) c[0]), out, tm);
          } else {
            cell(out, (String) c[0], (String) c[1]);
          }
        }
      }
      out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
    }

    private static void cell(XmlOutputStream out, String name, String v) throws IOException {
      out.writeStartTag(SOBJECT_NS, name);
      if (v == null) {
        out.writeAttribute(XSI_NS, "nil", "true");
      } else {
        out.writeText(v);
      }
      out.writeEndTag(SOBJECT_NS, name);
    }
  }

  /** Field values of an incoming sObject for the Store: text, null (fieldsToNull) or a relationship map. */
  private static Map<String, Object> values(SObject so) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (Iterator<XmlObject> it = so.getChildren(); it.hasNext();) {
      XmlObject x = it.next();
      String n = x.getName().getLocalPart();
      if (n.equals("type") || n.equals("fieldsToNull") || (n.equals("Id") && x.getValue() == null)) {
        continue;
      }
      if (x.getChildren().hasNext()) {
        Map<String, Object> rel = new LinkedHashMap<>();
        for (Iterator<XmlObject> c = x.getChildren(); c.hasNext();) {
          XmlObject y = c.next();
          rel.put(y.getName().getLocalPart(), text(y.getValue()));
        }
        m.put(n, rel);
      } else {
        m.put(n, text(x.getValue()));
      }
    }
    if (so.getFieldsToNull() != null) {
      for (String n : so.getFieldsToNull()) {
        m.put(n, null);
      }
    }
    return m;
  }

  private static String text(Object v) {
    if (v instanceof Calendar) {
      return ((GregorianCalendar) v).toZonedDateTime().toOffsetDateTime().toString();
    }
    if (v instanceof Date) {
      return ((Date) v).toInstant().toString();
    }
    return v == null ? null : v.toString();
  }

  private static Calendar cal(Instant i) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTimeInMillis(i.toEpochMilli());
    return c;
  }

  private static com.sforce.soap.partner.Error[] errors(Store.Result r) {
    List<com.sforce.soap.partner.Error> l = new ArrayList<>();
    for (Store.Error e : r.errors) {
      com.sforce.soap.partner.Error x = new com.sforce.soap.partner.Error();
      x.setStatusCode(StatusCode.valueOf(e.statusCode));
      x.setMessage(e.message);
      x.setFields(e.fields);
      l.add(x);
    }
    return l.toArray(new com.sforce.soap.partner.Error[0]);
  }

  private static Fault fault(SoqlException e) {
    switch (e.code) {
      case "INVALID_TYPE":
        return new Fault(new InvalidSObjectFault(), ExceptionCode.INVALID_TYPE, e.getMessage());
      case "INVALID_FIELD":
        return new Fault(new InvalidFieldFault(), ExceptionCode.INVALID_FIELD, e.getMessage());
      case "INVALID_ID_FIELD":
        return new Fault(new InvalidIdFault(), ExceptionCode.INVALID_ID_FIELD, e.getMessage());
      default:
        return new Fault(new MalformedQueryFault(), ExceptionCode.MALFORMED_QUERY, e.getMessage());
    }
  }

  private static XmlOutputStream start(ByteArrayOutputStream bo) throws IOException {
    XmlOutputStream out = new XmlOutputStream(bo, false);
    out.setPrefix("soapenv", SOAP_NS);
    out.setPrefix("xsi", XSI_NS);
    out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
    out.startDocument();
    out.writeStartTag(SOAP_NS, "Envelope");
    out.writeStartTag(SOAP_NS, "Body");
    return out;
  }

  private static void end(XmlOutputStream out) throws IOException {
    out.writeEndTag(SOAP_NS, "Body");
    out.writeEndTag(SOAP_NS, "Envelope");
    out.endDocument();
    out.close();
  }

  private static void sendFault(HttpExchange ex, Fault f, TypeMapper tm) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    XmlOutputStream out = start(bo);
    out.setPrefix("sf", FAULT_NS);
    out.writeStartTag(SOAP_NS, "Fault");
    String code = f.fault.getExceptionCode().toString();
    out.writeStringElement("", "faultcode", "sf:" + code);
    out.writeStringElement("", "faultstring", code + ": " + f.getMessage());
    out.writeStartTag("", "detail");
    f.fault.write(new QName(FAULT_NS, f.fault.getClass().getSimpleName()), out, tm);
    out.writeEndTag("", "detail");
    out.writeEndTag(SOAP_NS, "Fault");
    end(out);
    Http.send(ex, 500, "text/xml;charset=UTF-8", bo.toByteArray());
  }
}
