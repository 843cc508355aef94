// Stands in for the Salesforce data layer: sObject metadata, records, write rules, recycle bin and SOQL.
package sfstub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory org. Every write answers a {@link Result} (success or errors with status code and
 * message) instead of throwing; SOAP and the bulk handlers share these rules.
 */
public class Store {

  /** An sObject as the schema file declares it. */
  public static final class SObjectType {
    public String name, label, keyPrefix;
    public boolean queryable = true, custom;
    public final Map<String, FieldDef> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final List<FieldDef> fieldList = new ArrayList<>();

    public FieldDef field(String n) {
      return fields.get(n);
    }

    /** The reference field whose relationship name is n (Account for AccountId, X__r for X__c). */
    public FieldDef relationship(String n) {
      for (FieldDef f : fieldList) {
        if (n.equalsIgnoreCase(f.relationshipName)) {
          return f;
        }
      }
      return null;
    }
  }

  /** A field: type is one of id, string, textarea, email, phone, url, picklist, boolean, int, double, currency, percent, date, datetime, time, reference. */
  public static final class FieldDef {
    public String name, label, type, referenceTo, relationshipName;
    public int length;
    public boolean nillable = true, externalId, unique, restricted, createable = true, updateable = true, custom;
    public final List<String> picklist = new ArrayList<>();
  }

  /** One error of a write, as the API reports it. */
  public static final class Error {
    public final String statusCode, message;
    public final String[] fields;

    Error(String statusCode, String message, String... fields) {
      this.statusCode = statusCode;
      this.message = message;
      this.fields = fields;
    }
  }

  /** Result of one record's write: id, created (upsert/create) or the errors. */
  public static final class Result {
    public String id;
    public boolean created;
    public final List<Error> errors = new ArrayList<>();

    public boolean success() {
      return errors.isEmpty();
    }

    static Result fail(String id, String code, String msg, String... fields) {
      Result r = new Result();
      r.id = id;
      r.errors.add(new Error(code, msg, fields));
      return r;
    }
  }

  /** A query's answer: object name, selected paths (schema case) and the rows keyed by path. */
  public static final class QueryResult {
    public String object;
    public final List<String> fields = new ArrayList<>();
    public final List<Map<String, String>> rows = new ArrayList<>();
  }

  /** A malformed query or an unknown object/field in a query: code is MALFORMED_QUERY, INVALID_TYPE or INVALID_FIELD. */
  public static final class SoqlException extends Exception {
    public final String code;

    public SoqlException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  static final class Rec {
    final SObjectType type;
    final Map<String, String> values = new LinkedHashMap<>();
    Instant deletedAt;

    Rec(SObjectType type) {
      this.type = type;
    }
  }

  static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  static final DateTimeFormatter TM = DateTimeFormatter.ofPattern("HH:mm:ss.SSS'Z'");

  private final Map<String, SObjectType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final List<SObjectType> typeList = new ArrayList<>();
  /** Live and recycle-bin records by 15-character id, in creation order. */
  private final Map<String, Rec> records = new LinkedHashMap<>();
  /** getDeleted log: object, id, deleted date (kept after the bin is emptied). */
  private final List<Object[]> deletedLog = new ArrayList<>();
  /** Id counters per object, so a type's ids do not depend on writes to other types. */
  private final Map<String, Long> counters = new TreeMap<>();
  public final Map<String, String> settings = new LinkedHashMap<>();

  /**
   * Schema file, one declaration a line ('#' starts a comment):
   * <pre>
   * set user|password|clientId|clientSecret &lt;value&gt;
   * object &lt;Name&gt; &lt;keyPrefix&gt; [notQueryable] [custom] [label=&lt;rest of line&gt;]
   * field &lt;Name&gt; &lt;type&gt; [length] [required] [externalId] [unique] [restricted] [readonly] [ref=&lt;Object&gt;] [values=a|b] [label=&lt;rest&gt;]
   * </pre>
   * Fields belong to the object above them; Id, IsDeleted, CreatedDate, LastModifiedDate and SystemModstamp are added to each object.
   */
  public static Store load(Path schema) throws IOException {
    Store s = new Store();
    SObjectType cur = null;
    for (String line : Files.readAllLines(schema, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String label = null;
      int l = line.indexOf("label=");
      if (l >= 0) {
        label = line.substring(l + 6).trim();
        line = line.substring(0, l).trim();
      }
      String[] t = line.split("\\s+");
      if (t[0].equals("set")) {
        s.settings.put(t[1], t[2]);
      } else if (t[0].equals("object")) {
        cur = new SObjectType();
        cur.name = t[1];
        cur.keyPrefix = t[2];
        cur.label = label == null ? t[1] : label;
        List<String> flags = Arrays.asList(t);
        cur.queryable = !flags.contains("notQueryable");
        cur.custom = flags.contains("custom") || cur.name.endsWith("__c");
        s.types.put(cur.name, cur);
        s.typeList.add(cur);
        // Only these five system fields are added to each object, while real objects also carry
        // fields such as CreatedById and LastModifiedById, which this stub never sets.
        s.addField(cur, "Id", "id", null).nillable = false;
        s.addField(cur, "IsDeleted", "boolean", null).nillable = false;
        s.addField(cur, "CreatedDate", "datetime", null);
        s.addField(cur, "LastModifiedDate", "datetime", null);
        s.addField(cur, "SystemModstamp", "datetime", null);
      } else if (t[0].equals("field")) {
        FieldDef f = s.addField(cur, t[1], t[2], label);
        f.createable = f.updateable = true;
        f.custom = f.name.endsWith("__c");
        for (int i = 3; i < t.length; i++) {
          String a = t[i];
          if (a.matches("\\d+")) {
            f.length = Integer.parseInt(a);
          } else if (a.equals("required")) {
            f.nillable = false;
          } else if (a.equals("externalId")) {
            f.externalId = true;
          } else if (a.equals("unique")) {
            f.unique = true;
          } else if (a.equals("restricted")) {
            f.restricted = true;
          } else if (a.equals("readonly")) {
            f.createable = f.updateable = false;
          } else if (a.startsWith("ref=")) {
            f.referenceTo = a.substring(4);
            f.relationshipName = f.name.endsWith("__c") ? f.name.substring(0, f.name.length() - 3) + "__r"
                : f.name.endsWith("Id") ? f.name.substring(0, f.name.length() - 2) : f.name;
          } else if (a.startsWith("values=")) {
            f.picklist.addAll(Arrays.asList(a.substring(7).split("\\|")));
          } else {
            throw new IOException("schema: unknown flag " + a + " on field " + f.name);
          }
        }
      } else {
        throw new IOException("schema: unknown line " + line);
      }
    }
    return s;
  }

  private FieldDef addField(SObjectType o, String name, String type, String label) {
    FieldDef f = new FieldDef();
    f.name = name;
    f.type = type;
    f.label = label == null ? name : label;
    f.createable = f.updateable = false;
    o.fields.put(name, f);
    o.fieldList.add(f);
    return f;
  }

  public List<SObjectType> types() {
    return typeList;
  }

  public SObjectType type(String name) {
    return name == null ? null : types.get(name);
  }

  public String setting(String key, String def) {
    return settings.getOrDefault(key, def);
  }

  // ---------------------------------------------------------------- ids

  private static final String B62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  private String newId(SObjectType t) {
    long n = counters.merge(t.name, 1L, Long::sum);
    char[] c = new char[9];
    for (int i = 8; i >= 0; i--) {
      c[i] = B62.charAt((int) (n % 62));
      n /= 62;
    }
    String id15 = t.keyPrefix + "000" + new String(c);
    return id15 + suffix(id15);
  }

  /** The 3-character case-safe suffix of an 18-character id. */
  private static String suffix(String id15) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      int flags = 0;
      for (int j = 0; j < 5; j++) {
        char ch = id15.charAt(i * 5 + j);
        if (ch >= 'A' && ch <= 'Z') {
          flags |= 1 << j;
        }
      }
      sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(flags));
    }
    return sb.toString();
  }

  private Rec rec(String id) {
    if (id == null || (id.length() != 15 && id.length() != 18)) {
      return null;
    }
    return records.get(id.substring(0, 15));
  }

  private static String now() {
    return DT.format(OffsetDateTime.now(ZoneOffset.UTC));
  }

  // ---------------------------------------------------------------- writes

  public synchronized Result create(String type, Map<String, Object> values) {
    SObjectType t = type(type);
    if (t == null) {
      return Result.fail(null, "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }
    Rec r = new Rec(t);
    // Only the checks in apply run here; unlike Salesforce, no triggers, validation rules or field
    // defaults take part in a write.
    Result res = apply(r, values, true);
    if (!res.success()) {
      return res;
    }
    String id = newId(t);
    String ts = now();
    r.values.put("Id", id);
    r.values.put("IsDeleted", "false");
    r.values.put("CreatedDate", ts);
    r.values.put("LastModifiedDate", ts);
    r.values.put("SystemModstamp", ts);
    records.put(id.substring(0, 15), r);
    res.id = id;
    res.created = true;
    return res;
  }

  /** values must hold the Id. */
  public synchronized Result update(String type, Map<String, Object> values) {
    String id = null;
    for (Map.Entry<String, Object> e : values.entrySet()) {
      if (e.getKey().equalsIgnoreCase("Id") && e.getValue() instanceof String) {
        id = (String) e.getValue();
      }
    }
    if (id == null || id.isEmpty()) {
      return Result.fail(null, "MISSING_ARGUMENT", "Id not specified in an update call", "Id");
    }
    Rec r = rec(id);
    Result bad = checkLive(r, id);
    if (bad != null) {
      return bad;
    }
    if (type != null && !r.type.name.equalsIgnoreCase(type)) {
      return Result.fail(id, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id");
    }
    Map<String, Object> v = new LinkedHashMap<>(values);
    v.keySet().removeIf(k -> k.equalsIgnoreCase("Id"));
    Result res = apply(r, v, false);
    res.id = r.values.get("Id");
    if (res.success()) {
      String ts = now();
      r.values.put("LastModifiedDate", ts);
      r.values.put("SystemModstamp", ts);
    }
    return res;
  }

  /** Updates the live record whose external id field matches, or creates one. */
  public synchronized Result upsert(String type, String extField, Map<String, Object> values) {
    SObjectType t = type(type);
    if (t == null) {
      return Result.fail(null, "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }
    FieldDef f = t.field(extField);
    if (f == null || !(f.externalId || f.type.equals("id"))) {
      return Result.fail(null, "INVALID_FIELD", "Field name provided, " + extField + " is not an External ID or indexed field for " + t.name, extField);
    }
    Object key = null;
    for (Map.Entry<String, Object> e : values.entrySet()) {
      if (e.getKey().equalsIgnoreCase(f.name)) {
        key = e.getValue();
      }
    }
    if (!(key instanceof String) || ((String) key).isEmpty()) {
      return Result.fail(null, "MISSING_ARGUMENT", f.name + " not specified", f.name);
    }
    if (f.type.equals("id")) {
      return rec((String) key) == null ? Result.fail(null, "NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + key, f.name)
          : update(type, values);
    }
    List<Rec> found = find(t, f, (String) key);
    if (found.size() > 1) {
      return Result.fail(null, "DUPLICATE_EXTERNAL_ID", "Duplicate external id specified: " + key, f.name);
    }
    if (found.isEmpty()) {
      return create(type, values);
    }
    Map<String, Object> v = new LinkedHashMap<>(values);
    v.put("Id", found.get(0).values.get("Id"));
    return update(type, v);
  }

  /** Moves a record to the recycle bin. */
  public synchronized Result delete(String id) {
    Rec r = rec(id);
    Result bad = checkLive(r, id);
    if (bad != null) {
      return bad;
    }
    // Only this record goes to the bin; there is no cascade to child records as with master-detail
    // deletes in Salesforce.
    r.deletedAt = Instant.now();
    r.values.put("IsDeleted", "true");
    deletedLog.add(new Object[] {r.type.name, r.values.get("Id"), r.deletedAt});
    Result res = new Result();
    res.id = r.values.get("Id");
    return res;
  }

  /** Deletes a record without keeping it in the recycle bin. */
  public synchronized Result hardDelete(String id) {
    Result res = delete(id);
    if (res.success()) {
      records.remove(id.substring(0, 15));
    }
    return res;
  }

  /** Removes a deleted record from the recycle bin for good. */
  public synchronized Result emptyRecycleBin(String id) {
    Rec r = rec(id);
    if (r == null) {
      return Result.fail(id, id != null && id.matches("[0-9A-Za-z]{15}([0-9A-Za-z]{3})?") ? "INVALID_CROSS_REFERENCE_KEY" : "MALFORMED_ID",
          "invalid record id", "Id");
    }
    if (r.deletedAt == null) {
      return Result.fail(id, "ENTITY_IS_DELETED", "Record is not in the recycle bin: " + id, "Id");
    }
    records.remove(id.substring(0, 15));
    Result res = new Result();
    res.id = r.values.get("Id");
    return res;
  }

  /** Ids and deleted dates of records of type deleted between start and end. */
  public synchronized List<Object[]> getDeleted(String type, Instant start, Instant end) {
    // Any start is accepted here, whereas the real getDeleted rejects a start more than 30 days
    // back with INVALID_REPLICATION_DATE.
    List<Object[]> l = new ArrayList<>();
    for (Object[] d : deletedLog) {
      Instant at = (Instant) d[2];
      if (((String) d[0]).equalsIgnoreCase(type) && !at.isBefore(start) && !at.isAfter(end)) {
        l.add(new Object[] {d[1], at});
      }
    }
    return l;
  }

  /** The live record's values for the fields named (schema case), or null if none has this id. */
  public synchronized Map<String, String> retrieve(String type, String id, List<String> fields) throws SoqlException {
    SObjectType t = type(type);
    if (t == null) {
      throw new SoqlException("INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }
    Rec r = rec(id);
    if (r == null || r.deletedAt != null || r.type != t) {
      return null;
    }
    Map<String, String> m = new LinkedHashMap<>();
    for (String n : fields) {
      m.put(path(t, n.trim()), value(r, n.trim()));
    }
    return m;
  }

  public synchronized QueryResult query(String soql) throws SoqlException {
    return new Soql(this, soql).run();
  }

  synchronized List<Rec> live(SObjectType t) {
    List<Rec> l = new ArrayList<>();
    for (Rec r : records.values()) {
      if (r.type == t && r.deletedAt == null) {
        l.add(r);
      }
    }
    return l;
  }

  /** Schema-case path of a select item: Name, Account.Name. */
  String path(SObjectType t, String p) throws SoqlException {
    int dot = p.indexOf('.');
    if (dot < 0) {
      FieldDef f = t.field(p);
      if (f == null) {
        throw new SoqlException("INVALID_FIELD", "No such column '" + p + "' on entity '" + t.name + "'.");
      }
      return f.name;
    }
    FieldDef rel = t.relationship(p.substring(0, dot));
    if (rel == null) {
      throw new SoqlException("INVALID_FIELD", "Didn't understand relationship '" + p.substring(0, dot) + "' in field path on entity '" + t.name + "'.");
    }
    return rel.relationshipName + "." + path(type(rel.referenceTo), p.substring(dot + 1));
  }

  /** Value of a (checked) path on a record, following one reference for Rel.Field. */
  String value(Rec r, String p) {
    int dot = p.indexOf('.');
    if (dot < 0) {
      FieldDef f = r.type.field(p);
      return r.values.get(f.name);
    }
    FieldDef rel = r.type.relationship(p.substring(0, dot));
    Rec parent = rec(r.values.get(rel.name));
    return parent == null ? null : value(parent, p.substring(dot + 1));
  }

  private Result checkLive(Rec r, String id) {
    if (r == null) {
      return id != null && id.matches("[0-9A-Za-z]{15}([0-9A-Za-z]{3})?") ? Result.fail(id, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id")
          : Result.fail(id, "MALFORMED_ID", "malformed id " + id, "Id");
    }
    if (r.deletedAt != null) {
      return Result.fail(id, "ENTITY_IS_DELETED", "entity is deleted", "Id");
    }
    return null;
  }

  private List<Rec> find(SObjectType t, FieldDef f, String value) {
    List<Rec> l = new ArrayList<>();
    for (Rec r : live(t)) {
      String v = r.values.get(f.name);
      if (v != null && v.equalsIgnoreCase(value)) {
        l.add(r);
      }
    }
    return l;
  }

  /**
   * Checks and applies values (String, null to clear, or a Map {type?, extIdField: value} under a
   * relationship name; a key Rel.Field is the same as a Map). Nothing is changed unless all pass.
   */
  private Result apply(Rec r, Map<String, Object> values, boolean create) {
    SObjectType t = r.type;
    Result res = new Result();
    Map<String, String> next = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      int dot = k.indexOf('.');
      if (dot > 0 && v instanceof String) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k.substring(dot + 1), v);
        k = k.substring(0, dot);
        v = m;
      }
      if (v instanceof Map) {
        FieldDef rel = t.relationship(k);
        if (rel == null) {
          res.errors.add(new Error("INVALID_FIELD", "No such column '" + k + "' on entity '" + t.name + "'.", k));
          continue;
        }
        String id = resolve(rel, (Map<?, ?>) v, res);
        if (id != null) {
          next.put(rel.name, id);
        }
        continue;
      }
      FieldDef f = t.field(k);
      if (f == null) {
        res.errors.add(new Error("INVALID_FIELD", "No such column '" + k + "' on entity '" + t.name + "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name.", k));
        continue;
      }
      if (create ? !f.createable : !f.updateable) {
        res.errors.add(new Error("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to " + (create ? "create" : "update") + " fields: " + f.name + ".", f.name));
        continue;
      }
      String s = v == null || v.toString().isEmpty() ? null : v.toString();
      if (s == null) {
        next.put(f.name, null);
        continue;
      }
      String c = canonical(f, s, res);
      next.put(f.name, c == null ? s : c);
    }
    if (!res.success()) {
      return res;
    }
    List<String> missing = new ArrayList<>();
    for (FieldDef f : t.fieldList) {
      if (!f.nillable && f.createable) {
        String v = next.containsKey(f.name) ? next.get(f.name) : create ? null : r.values.get(f.name);
        if (v == null) {
          missing.add(f.name);
        }
      }
    }
    if (!missing.isEmpty()) {
      res.errors.add(new Error("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, missing.toArray(new String[0])));
    }
    for (FieldDef f : t.fieldList) {
      String v = next.get(f.name);
      if ((f.unique || f.externalId) && v != null) {
        for (Rec o : find(t, f, v)) {
          if (o != r) {
            res.errors.add(new Error("DUPLICATE_VALUE", "duplicate value found: " + f.name + " duplicates value on record with id: " + o.values.get("Id"), f.name));
          }
        }
      }
    }
    if (res.success()) {
      r.values.putAll(next);
    }
    return res;
  }

  /** Id of the record a relationship map names by its external id, or null with an error added. */
  private String resolve(FieldDef rel, Map<?, ?> m, Result res) {
    SObjectType target = type(rel.referenceTo);
    Object ty = m.get("type");
    if (ty != null && !target.name.equalsIgnoreCase(ty.toString())) {
      res.errors.add(new Error("INVALID_FIELD", "Invalid type " + ty + " for relationship " + rel.relationshipName, rel.name));
      return null;
    }
    for (Map.Entry<?, ?> e : m.entrySet()) {
      String k = e.getKey().toString();
      if (k.equals("type")) {
        continue;
      }
      FieldDef f = target.field(k);
      if (f == null || !(f.externalId || f.type.equals("id"))) {
        res.errors.add(new Error("INVALID_FIELD", "Field name provided, " + k + " is not an External ID or indexed field for " + target.name, rel.name));
        return null;
      }
      String v = String.valueOf(e.getValue());
      List<Rec> found = f.type.equals("id") ? (rec(v) == null ? List.of() : List.of(rec(v))) : find(target, f, v);
      if (found.size() != 1 || found.get(0).deletedAt != null) {
        res.errors.add(new Error(found.isEmpty() ? "INVALID_FIELD" : "DUPLICATE_EXTERNAL_ID",
            "Foreign key external ID: " + v + (found.isEmpty() ? " not found" : " matches more than one record") + " for field " + f.name + " in entity " + target.name, rel.name));
        return null;
      }
      return found.get(0).values.get("Id");
    }
    res.errors.add(new Error("INVALID_FIELD", "No external id given for relationship " + rel.relationshipName, rel.name));
    return null;
  }

  /** Canonical text of a value for its field's type, or null with an error added. */
  String canonical(FieldDef f, String s, Result res) {
    try {
      switch (f.type) {
        case "boolean":
          if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return "true";
          }
          if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return "false";
          }
          throw new IllegalArgumentException();
        case "int":
          return String.valueOf(new BigDecimal(s.trim()).intValueExact());
        case "double":
        case "currency":
        case "percent":
          return new BigDecimal(s.trim()).toPlainString();
        case "date":
          return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).toString();
        case "datetime":
          return DT.format(parseDateTime(s));
        case "time":
          String tm = s.endsWith("Z") ? s.substring(0, s.length() - 1) : s;
          return TM.format(LocalTime.parse(tm));
        case "reference":
        case "id":
          Rec ref = rec(s);
          if (ref == null || ref.deletedAt != null || (f.referenceTo != null && !ref.type.name.equalsIgnoreCase(f.referenceTo))) {
            res.errors.add(new Error(s.matches("[0-9A-Za-z]{15}([0-9A-Za-z]{3})?") ? "INVALID_CROSS_REFERENCE_KEY" : "MALFORMED_ID",
                f.label + ": id value of incorrect type: " + s, f.name));
            return null;
          }
          return ref.values.get("Id");
        case "email":
          if (!s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            res.errors.add(new Error("INVALID_EMAIL_ADDRESS", f.label + ": invalid email address: " + s, f.name));
            return null;
          }
          break;
        case "picklist":
          if (f.restricted && !f.picklist.contains(s)) {
            res.errors.add(new Error("INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST", f.label + ": bad value for restricted picklist field: " + s, f.name));
            return null;
          }
          break;
        default:
          break;
      }
    } catch (RuntimeException e) {
      res.errors.add(new Error("INVALID_TYPE_ON_FIELD_IN_RECORD", f.label + ": value not of required type: " + s, f.name));
      return null;
    }
    if (f.length > 0 && s.length() > f.length) {
      res.errors.add(new Error("STRING_TOO_LONG", f.label + ": data value too large: " + s + " (max length=" + f.length + ")", f.name));
      return null;
    }
    return s;
  }

  static OffsetDateTime parseDateTime(String s) {
    if (s.matches(".*([zZ]|[+-]\\d\\d:?\\d\\d)$")) {
      return OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).withOffsetSameInstant(ZoneOffset.UTC);
    }
    return java.time.LocalDateTime.parse(s).atOffset(ZoneOffset.UTC);
  }
}
