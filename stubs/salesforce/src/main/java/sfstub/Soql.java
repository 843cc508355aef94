// Stands in for Salesforce's SOQL engine: select <fields> from <object> [where ...] over the Store.
package sfstub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sfstub.Store.FieldDef;
import sfstub.Store.QueryResult;
import sfstub.Store.Rec;
import sfstub.Store.SObjectType;
import sfstub.Store.SoqlException;

/** Where clauses: =, !=, &lt;&gt;, &lt;, &gt;, &lt;=, &gt;=, [not] in (...), and, or, not, parentheses, null, quoted strings with escapes. */
final class Soql {

  private static final Pattern TOKEN = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|[(),]|!=|<>|<=|>=|=|<|>|[^\\s(),'=<>!]+");

  interface Cond {
    boolean test(Rec r);
  }

  private final Store store;
  private final String soql;
  private final List<String> tokens = new ArrayList<>();
  private int pos;
  private SObjectType type;

  Soql(Store store, String soql) throws SoqlException {
    this.store = store;
    this.soql = soql;
    Matcher m = TOKEN.matcher(soql);
    int end = 0;
    while (m.find()) {
      if (!soql.substring(end, m.start()).isBlank()) {
        throw bad("unexpected '" + soql.substring(end, m.start()).trim() + "'");
      }
      tokens.add(m.group());
      end = m.end();
    }
  }

  QueryResult run() throws SoqlException {
    expect("select");
    List<String> items = new ArrayList<>();
    do {
      items.add(next());
    } while (accept(","));
    expect("from");
    String name = next();
    type = store.type(name);
    if (type == null || !type.queryable) {
      throw new SoqlException("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
    }
    QueryResult q = new QueryResult();
    q.object = type.name;
    for (String i : items) {
      q.fields.add(store.path(type, i));
    }
    Cond where = null;
    if (accept("where")) {
      where = or();
    }
    // Trailing clauses such as ORDER BY, LIMIT or GROUP BY fail here as unexpected tokens, whereas
    // SOQL accepts them.
    if (pos < tokens.size()) {
      throw bad("unexpected token: '" + tokens.get(pos) + "'");
    }
    // Every matching row comes back in one result, unlike the API, which hands back a batch with a
    // locator for queryMore when more rows match.
    for (Rec r : store.live(type)) {
      if (where == null || where.test(r)) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String p : q.fields) {
          row.put(p, store.value(r, p));
        }
        q.rows.add(row);
      }
    }
    return q;
  }

  private Cond or() throws SoqlException {
    Cond c = and();
    while (accept("or")) {
      Cond a = c, b = and();
      c = r -> a.test(r) || b.test(r);
    }
    return c;
  }

  private Cond and() throws SoqlException {
    Cond c = factor();
    while (accept("and")) {
      Cond a = c, b = factor();
      c = r -> a.test(r) && b.test(r);
    }
    return c;
  }

  private Cond factor() throws SoqlException {
    if (accept("not")) {
      Cond c = factor();
      return r -> !c.test(r);
    }
    if (accept("(")) {
      Cond c = or();
      expect(")");
      return c;
    }
    String path = store.path(type, next());
    FieldDef f = leaf(path);
    boolean not = accept("not");
    if (accept("in")) {
      expect("(");
      List<String> vals = new ArrayList<>();
      do {
        vals.add(literal(f));
      } while (accept(","));
      expect(")");
      return r -> {
        String v = store.value(r, path);
        boolean in = false;
        for (String x : vals) {
          in |= compare(f, v, x) == 0;
        }
        return in != not;
      };
    }
    if (not) {
      throw bad("expecting 'in' after 'not'");
    }
    String op = next();
    // LIKE fails here as an unexpected operator, though SOQL supports it.
    if (!op.matches("=|!=|<>|<|>|<=|>=")) {
      throw bad("unexpected operator '" + op + "'");
    }
    String lit = literal(f);
    return r -> {
      String v = store.value(r, path);
      if (lit == null || v == null) {
        boolean same = lit == v;
        return op.equals("=") ? same : (op.equals("!=") || op.equals("<>")) && !same;
      }
      int c = compare(f, v, lit);
      switch (op) {
        case "=":
          return c == 0;
        case "<":
          return c < 0;
        case ">":
          return c > 0;
        case "<=":
          return c <= 0;
        case ">=":
          return c >= 0;
        default:
          return c != 0;
      }
    };
  }

  private FieldDef leaf(String path) {
    SObjectType t = type;
    int dot = path.indexOf('.');
    if (dot > 0) {
      t = store.type(t.relationship(path.substring(0, dot)).referenceTo);
      path = path.substring(dot + 1);
    }
    return t.field(path);
  }

  private static int compare(FieldDef f, String v, String lit) {
    if (v == null || lit == null) {
      return v == lit ? 0 : 1;
    }
    switch (f.type) {
      case "int":
      case "double":
      case "currency":
      case "percent":
        return new BigDecimal(v).compareTo(new BigDecimal(lit));
      case "id":
      case "reference":
        return v.substring(0, 15).compareTo(lit.length() >= 15 ? lit.substring(0, 15) : lit);
      default:
        return v.compareToIgnoreCase(lit);
    }
  }

  /** A literal in canonical form for the field, or null for null. */
  private String literal(FieldDef f) throws SoqlException {
    String t = next();
    if (t.equalsIgnoreCase("null")) {
      return null;
    }
    String s = t;
    // Quotes are optional and stripped for any field type, whereas SOQL requires them around
    // strings and rejects them around numbers and dates; date literals such as TODAY end in
    // INVALID_FIELD in this stub.
    if (t.startsWith("'")) {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i < t.length() - 1; i++) {
        char c = t.charAt(i);
        if (c == '\\') {
          char e = t.charAt(++i);
          int k = "nrtbf".indexOf(e);
          sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
        } else {
          sb.append(c);
        }
      }
      s = sb.toString();
    }
    if (f.type.equals("id") || f.type.equals("reference")) {
      return s;
    }
    Store.Result res = new Store.Result();
    String c = store.canonical(f, s, res);
    if (c == null && !f.type.matches("string|textarea|email|phone|url|picklist")) {
      throw new SoqlException("INVALID_FIELD", "value of filter criterion for field '" + f.name + "' must be of type " + f.type + ": " + t);
    }
    return c == null ? s : c;
  }

  private String next() throws SoqlException {
    if (pos >= tokens.size()) {
      throw bad("unexpected end of query");
    }
    return tokens.get(pos++);
  }

  private boolean accept(String kw) {
    if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(kw)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String kw) throws SoqlException {
    if (!accept(kw)) {
      throw bad("expecting '" + kw + "'" + (pos < tokens.size() ? ", found '" + tokens.get(pos) + "'" : ""));
    }
  }

  private SoqlException bad(String what) {
    return new SoqlException("MALFORMED_QUERY", soql + "\n" + what);
  }
}
