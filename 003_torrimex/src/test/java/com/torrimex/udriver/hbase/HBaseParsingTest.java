/*
 * Checks that the HBase driver refuses malformed descriptors with the expected message and accepts
 * well-formed ones, and that typed scan options select the expected rows. Each test gets a fresh
 * connection to the mini cluster address that MiniHBaseExtension stores before any test runs, and
 * closes it afterwards. Expected texts come from the HBasePreparedStatement.N keys, some with the
 * offending token appended. typedScanValues writes three rows whose keys are an int, a long and a
 * string, then reads them back through scan, which puts fixed table and column lines ahead of the
 * options under test.
 */
package com.torrimex.udriver.hbase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The descriptor rules, grouped: tables, columns and aliases, joins, typed scan option values. */
@ExtendWith(MiniHBaseExtension.class)
class HBaseParsingTest
{
  Connection conn;

  @BeforeEach
  void open() throws SQLException
  {
    // The static url is set by MiniHBaseExtension.beforeAll, which JUnit runs before any
    // BeforeEach method, so it is never null here.
    conn = DriverManager.getConnection(MiniHBaseExtension.url);
  }

  @AfterEach
  void close() throws SQLException
  {
    conn.close();
  }

  /** the message of the SQLException preparing the descriptor made of these lines */
  String refused(String... lines)
  {
    // The test fails if preparing succeeds; the message is returned so that callers compare its
    // whole text, not only its type.
    return assertThrows(SQLException.class, () -> conn.prepareStatement(HBaseDriverTest.d(lines))).getMessage();
  }

  static String m(int key)
  {
    // For example, key 4 reads the text stored under "HBasePreparedStatement.4".
    return Messages.getString("HBasePreparedStatement." + key);
  }

  @Test
  void tablesColumnsAndAliases() throws Exception
  {
    // The refused version value, 2, follows the message text directly.
    assertEquals(m(4) + "2", refused("descriptor.version=2", "type=scan"));
    assertEquals(m(5), refused("table=t"));
    assertEquals(m(21), refused("type=scan", "tables=a:b.c", "columns=row_key"));
    assertEquals(m(22), refused("type=scan", "tables=t x y", "columns=row_key"));
    assertEquals(m(10), refused("type=scan", "tables=a, b, c", "scanTable=a"));
    assertEquals(m(8), refused("type=scan", "tables=a x, b y", "columns=x.row_key"));
    assertEquals(m(9) + "z", refused("type=scan", "tables=a x, b y", "scanTable=z"));
    assertEquals(m(6), refused("type=scan", "tables=a x, b y", "scanTable=x,y"));
    assertEquals(m(7), refused("type=scan", "tables=a x", "scanTable=b"));
    assertEquals(m(1), refused("type=scan", "tables=a", "columns=x.y.f:z"));
    assertEquals(m(2), refused("type=scan", "tables=a", "columns=f:a b c"));
    // Two tables are declared and the column f:a carries no alias, so the message ends with that
    // column.
    assertEquals(m(19) + "f:a", refused("type=scan", "tables=a x, b y", "scanTable=x", "columns=f:a"));
    assertEquals(m(20) + "z", refused("type=scan", "tables=a x, b y", "scanTable=x", "columns=z.f:a"));
    assertEquals(m(16), refused("type=delete", "table=a", "columns=row_key, f:a"));
    assertEquals(m(15), refused("type=delete", "table=a", "columns=f:a"));
    // namespace, alias and a column named through the alias or through the single table
    PreparedStatement ps = conn.prepareStatement(HBaseDriverTest.d("type=scan", "tables=default:a x", "scanTable=x", "columns=x.row_key k, f:b"));
    // The statement is only prepared and never run, so no table named a has to exist.
    assertNotNull(ps);
  }

  @Test
  void joins() throws Exception
  {
    assertEquals(m(11), refused("type=scan", "tables=a", "columns=row_key", "joins=a.row_key=a.row_key"));
    assertEquals(m(12), refused("type=scan", "tables=a x, b y", "scanTable=x", "columns=y.row_key", "joins=x.row_key = y.f:a"));
    assertEquals(m(13), refused("type=scan", "tables=a x, b y", "scanTable=x", "columns=y.row_key", "joins=x.row_key = y.row_key", "joins.types=inner,inner"));
    assertEquals(m(14), refused("type=scan", "tables=a x, b y", "scanTable=x", "columns=y.row_key", "joins=x.row_key = y.row_key", "joins.types=left"));
    // No assertion is made: the test passes if preparing throws nothing. The join value continues
    // onto the next line after a backslash, names its sides in reverse order and gives the join
    // type in upper case.
    conn.prepareStatement(HBaseDriverTest.d("type=scan", "tables=a x, b y", "scanTable=x", "columns=y.row_key", "joins=y.row_key =\\\n  x.row_key", "joins.types=INNER"));
  }

  @Test
  void typedScanValues() throws Exception
  {
    // createTable runs as a plain statement, before any put or scan on keys.
    conn.createStatement().execute(HBaseDriverTest.d("type=createTable", "table=keys", "columns=row_key, f:a"));
    PreparedStatement put = conn.prepareStatement(HBaseDriverTest.d("type=put", "table=keys", "columns=row_key, f:a"));
    // Three batched rows with keys int 5, long 7 and string "k", each storing its type's name in
    // f:a.
    put.setInt(1, 5);
    put.setString(2, "int");
    put.addBatch();
    put.setLong(1, 7L);
    put.setString(2, "long");
    put.addBatch();
    put.setString(1, "k");
    put.setString(2, "string");
    put.addBatch();
    put.executeBatch();

    // The stop row is exclusive, so only the int row, 5, lies between 5 and 6.
    assertEquals(List.of("int"), scan("scan.startRow=integer:5", "scan.stopRow=integer:6"));
    assertEquals(List.of("long"), scan("scan.rowPrefixFilter=long:7"));
    assertEquals(List.of("string"), scan("scan.startRow=string:k"));
    // The prefix is the Base64 of the bytes of "k", so it selects the same row as string:k.
    assertEquals(List.of("string"), scan("scan.rowPrefixFilter=base64Binary:" + Base64.getEncoder().encodeToString(Bytes.toBytes("k"))));
    // Rows come back in HBase's unsigned byte order: Bytes.toBytes(7L) is seven zero bytes then 7,
    // and Bytes.toBytes(5) is three zero bytes then 5, so long sorts before int and both sort
    // before "k". A caching of 2 leaves the result unchanged.
    assertEquals(List.of("long", "int"), scan("scan.stopRow=string:k", "scan.caching=2"));
    // Each refused option appears in the message between two message parts: an untyped value, an
    // unknown type prefix and an unknown option name.
    assertEquals(m(38) + "k" + m(39), scanError("scan.startRow=k"));
    assertEquals(m(36) + "text:k" + m(37), scanError("scan.startRow=text:k"));
    assertEquals(m(34) + "nothing" + m(35), scanError("scan.nothing=1"));
  }

  List<String> scan(String... options) throws SQLException
  {
    // Four fixed lines come before the options, which arraycopy then places from index 4 on.
    String[] lines = new String[options.length + 4];
    lines[0] = "type=scan";
    lines[1] = "tables=keys";
    lines[2] = "columns=f:a";
    // Reading f:a as a string lets getString(1) return the stored type names.
    lines[3] = "columns.dataTypes=string";
    System.arraycopy(options, 0, lines, 4, options.length);
    ResultSet rs = conn.createStatement().executeQuery(HBaseDriverTest.d(lines));
    List<String> values = new ArrayList<String>();
    while (rs.next())
      values.add(rs.getString(1));
    return values;
  }

  String scanError(String option)
  {
    // The failure surfaces from executeQuery inside scan, and its message is returned for
    // comparison.
    return assertThrows(SQLException.class, () -> scan(option)).getMessage();
  }
}
