// Stands in for what Salesforce's Bulk API 1.0 and 2.0 share: CSV data, applying one record with the Store's rules, error texts.
package sfstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Helpers of Bulk1Handler and Bulk2Handler. */
final class BulkSupport {

  private static final AtomicLong COUNTER = new AtomicLong();

  private BulkSupport() {
  }

  /** An 18-character id with the key prefix (750 job, 751 batch, 752 result). */
  static String newId(String prefix) {
    return prefix + "0" + String.format("%011d", COUNTER.incrementAndGet()) + "AAA";
  }

  /** Rows of a CSV text: quoted values may hold the delimiter, doubled quotes and line breaks; CR LF and LF both end a row. */
  static List<List<String>> parseCsv(String text, char delim) {
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          cur.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          cur.append(c);
        }
      } else if (c == '"') {
        quoted = true;
        any = true;
      } else if (c == delim) {
        row.add(cur.toString());
        cur.setLength(0);
        any = true;
      } else if (c == '\n' || c == '\r') {
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          i++;
        }
        if (any || cur.length() > 0) {
          row.add(cur.toString());
          rows.add(row);
        }
        row = new ArrayList<>();
        cur.setLength(0);
        any = false;
      } else {
        cur.append(c);
        any = true;
      }
    }
    if (any || cur.length() > 0) {
      row.add(cur.toString());
      rows.add(row);
    }
    return rows;
  }

  /** One CSV line, every value quoted (null as ""). */
  static String csvLine(List<String> values, char delim) {
    StringBuilder sb = new StringBuilder();
    for (String v : values) {
      if (sb.length() > 0) {
        sb.append(delim);
      }
      sb.append('"').append(v == null ? "" : v.replace("\"", "\"\"")).append('"');
    }
    return sb.toString();
  }

  /** The first header column the object does not know (a field, or Relationship.ExternalIdField), or null. */
  static String unknownColumn(Store store, String object, List<String> header) {
    Store.SObjectType t = store.type(object);
    for (String h : header) {
      int dot = h.indexOf('.');
      Store.FieldDef rel = dot > 0 ? t.relationship(h.substring(0, dot)) : null;
      boolean known = dot > 0 ? rel != null && store.type(rel.referenceTo) != null && store.type(rel.referenceTo).field(h.substring(dot + 1)) != null
          : t.field(h) != null;
      if (!known) {
        return h;
      }
    }
    return null;
  }

  /** A CSV row as record values: an empty value leaves the field as it is, #N/A sets it to null. */
  static Map<String, Object> rowValues(List<String> header, List<String> row) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < header.size() && i < row.size(); i++) {
      String v = row.get(i);
      if (v.equals("#N/A")) {
        m.put(header.get(i), null);
      } else if (!v.isEmpty()) {
        m.put(header.get(i), v);
      }
    }
    return m;
  }

  /** Applies one record of a job with the same rules as the SOAP calls. */
  static Store.Result apply(Store store, String operation, String object, String extField, Map<String, Object> values) {
    switch (operation) {
      case "insert":
        return store.create(object, values);
      case "update":
        return store.update(object, values);
      case "upsert":
        return store.upsert(object, extField, values);
      case "delete":
      case "hardDelete":
        Object id = null;
        for (Map.Entry<String, Object> e : values.entrySet()) {
          if (e.getKey().equalsIgnoreCase("Id")) {
            id = e.getValue();
          }
        }
        if (!(id instanceof String)) {
          return Store.Result.fail(null, "MISSING_ARGUMENT", "Id not specified in a delete call", "Id");
        }
        if (store.type(object) == null || !((String) id).startsWith(store.type(object).keyPrefix)) {
          return Store.Result.fail(null, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id");
        }
        return operation.equals("delete") ? store.delete((String) id) : store.hardDelete((String) id);
      default:
        return Store.Result.fail(null, "INVALID_OPERATION", "Unknown operation " + operation);
    }
  }

  /** The errors of a failed result as the bulk APIs write them: CODE:message:field1,field2 -- */
  static String errorText(Store.Result r) {
    StringBuilder sb = new StringBuilder();
    for (Store.Error e : r.errors) {
      sb.append(e.statusCode).append(':').append(e.message).append(':').append(String.join(",", e.fields)).append(" --");
    }
    return sb.toString();
  }

  static String xml(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
