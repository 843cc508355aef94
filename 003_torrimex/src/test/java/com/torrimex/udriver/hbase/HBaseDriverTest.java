/*
 * Runs each statement type of the HBase driver through DriverManager against a mini cluster
 * provided by MiniHBaseExtension, whose url every connection uses. Statements are properties
 * descriptors built by d, where a type line picks createTable, put, scan, delete, truncate or
 * drop, and lines such as columns, dataTypes, filters and joins shape them. A fresh connection is
 * opened before each test and closed after it. Helpers create a one-family table, write rows in
 * one batch and list row keys through a scan, and tests check results through these helpers or the
 * HBase Admin API.
 */
package com.torrimex.udriver.hbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Each statement type through DriverManager against the HBase mini cluster. */
@ExtendWith(MiniHBaseExtension.class)
class HBaseDriverTest
{
  /**
   * Opened by open before each test and closed by close after it; keys instead takes a connection
   * as an argument so that other connections can scan too.
   */
  Connection conn;

  static String d(String... lines)
  {
    // Adds the two header lines every descriptor here starts with, then joins the rest with
    // newlines; d("type=drop", "table=t") gives four lines.
    return "descriptor:properties\ndescriptor.version=1\n" + String.join("\n", lines);
  }

  /** creates a table with family f */
  void create(String table) throws SQLException
  {
    // The column list is row_key plus f:a; the family is the part before the colon, as
    // createTableMakesFamiliesOfTheColumns checks.
    conn.createStatement().execute(d("type=createTable", "table=" + table, "columns=row_key, f:a"));
  }

  /** puts rows of (row key, f:a) strings with addBatch / executeBatch */
  int[] putBatch(String table, String... keyValues) throws SQLException
  {
    // Parameter 1 is the row key and 2 is f:a; defaultDataType makes both strings.
    PreparedStatement ps = conn.prepareStatement(d("type=put", "table=" + table, "columns=row_key, f:a", "columns.defaultDataType=string"));
    for (int i = 0; i < keyValues.length; i += 2)
    {
      ps.setString(1, keyValues[i]);
      ps.setString(2, keyValues[i + 1]);
      ps.addBatch();
    }
    // The tests expect a single count for the whole batch, e.g. {3} for three rows, not one entry
    // per row.
    return ps.executeBatch();
  }

  /** the row keys of a scan of the table, as strings */
  List<String> keys(Connection c, String table, String... lines) throws SQLException
  {
    List<String> l = new ArrayList<String>();
    // Four fixed lines come first, then the caller's extra lines; with none, the descriptor just
    // scans row keys as strings.
    String[] all = new String[lines.length + 4];
    all[0] = "type=scan";
    all[1] = "tables=" + table;
    all[2] = "columns=row_key";
    all[3] = "columns.dataTypes=string";
    System.arraycopy(lines, 0, all, 4, lines.length);
    // HBase returns rows in row-key order, which the expected lists such as a, b, c depend on.
    ResultSet rs = c.createStatement().executeQuery(d(all));
    while (rs.next())
      l.add(rs.getString(1));
    rs.close();
    return l;
  }

  @BeforeEach
  void open() throws SQLException
  {
    conn = DriverManager.getConnection(MiniHBaseExtension.url);
  }

  @AfterEach
  void close() throws SQLException
  {
    conn.close();
  }

  @Test
  void createTableMakesFamiliesOfTheColumns() throws Exception
  {
    // Three columns in two families give two family descriptors; the test reads maxVersions from
    // f1 and minVersions from f2.
    conn.createStatement().execute(d("type=createTable", "table=created", "columns=row_key, f1:a, f1:b, f2:c", "create.maxVersions=5", "create.minVersions=1"));
    Admin admin = ((HBaseConnection) conn).getHbaseConnection().getAdmin();
    ColumnFamilyDescriptor[] families = admin.getDescriptor(TableName.valueOf("created")).getColumnFamilies();
    assertEquals(2, families.length);
    assertEquals("f1", families[0].getNameAsString());
    assertEquals(5, families[0].getMaxVersions());
    assertEquals(1, families[1].getMinVersions());
  }

  @Test
  void putExecuteThenScanReadsTypedValues() throws Exception
  {
    conn.createStatement().execute(d("type=createTable", "table=typed", "columns=row_key, f:s, f:i"));
    PreparedStatement ps = conn.prepareStatement(d("type=put", "table=typed", "columns=row_key, f:s, f:i, f:l, f:d, f:b, f:dec, f:by, f:bs, f:n",
        "columns.dataTypes=string, string, integer, long, double, boolean, decimal, bytes"));
    // Parameter 3 is f:i, and its declared type integer is reported as Types.INTEGER.
    assertEquals(Types.INTEGER, ps.getParameterMetaData().getParameterType(3));
    ps.setString(1, "r1");
    ps.setString(2, "text");
    ps.setInt(3, 42);
    ps.setLong(4, 1L << 40);
    ps.setDouble(5, 2.5);
    ps.setBoolean(6, true);
    ps.setBigDecimal(7, new BigDecimal("12.34"));
    ps.setBytes(8, new byte[] { 1, 2 });
    ps.setBinaryStream(9, new ByteArrayInputStream(new byte[] { 3, 4, 5 }));
    ps.setNull(10, Types.INTEGER);
    // A put yields no result set, so execute returns false.
    assertFalse(ps.execute());
    // Taken after the put, so the timestamp written by the put must be at or before this instant.
    long before = System.currentTimeMillis();

    // The line starting with -- does not break parsing; a name after a column, as in row_key id,
    // becomes its label, and cells_max_timestamp is read here as a long.
    ResultSet rs = conn.createStatement().executeQuery(d("type=scan", "tables=typed", "-- all of the row",
        "columns=row_key id, f:s, f:i, f:l, f:d, f:b, f:dec, f:by, f:bs, f:n, cells_max_timestamp ts",
        "columns.dataTypes=string, string, integer, long, double, boolean, decimal, bytes, longbytes, integer, long"));
    assertTrue(rs.next());
    assertEquals("id", rs.getMetaData().getColumnLabel(1));
    assertEquals("f:s", rs.getMetaData().getColumnLabel(2));
    assertEquals("r1", rs.getString("id"));
    assertEquals("text", rs.getObject(2));
    assertEquals(42, rs.getObject(3));
    assertEquals(1L << 40, rs.getLong(4));
    assertEquals(2.5, rs.getDouble(5));
    assertTrue(rs.getBoolean(6));
    assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(7));
    assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(8));
    assertArrayEquals(new byte[] { 3, 4, 5 }, (byte[]) rs.getObject(9));
    // f:n was written with setNull, so it reads back as null and wasNull then reports true.
    assertNull(rs.getObject(10));
    assertTrue(rs.wasNull());
    long ts = rs.getLong("ts");
    // Allows up to a minute between the cluster's cell timestamp and the local clock reading.
    assertTrue(ts > before - 60000 && ts <= before, "cells_max_timestamp " + ts);
    assertFalse(rs.next());
  }

  @Test
  void putBatchWritesAllRows() throws Exception
  {
    create("batched");
    // Three rows in one batch give the single count 3.
    assertArrayEquals(new int[] { 3 }, putBatch("batched", "a", "1", "b", "2", "c", "3"));
    assertEquals(List.of("a", "b", "c"), keys(conn, "batched"));
  }

  @Test
  void scanWithFilterAndDefaultDataType() throws Exception
  {
    create("filtered");
    putBatch("filtered", "a", "apple", "b", "b\u00e1nana", "c", "cherry");
    // Only "bánana" contains "án", so exactly row b must come back. In HBase's filter language,
    // the two trailing trues are the flags for filtering rows that lack the column and for
    // checking only the latest version.
    ResultSet rs = conn.createStatement().executeQuery(d("type=scan", "tables=filtered", "columns=row_key, f:a fruit", "columns.defaultDataType=string",
        "filters=SingleColumnValueFilter('f', 'a', =, 'substring:\u00e1n', true, true)"));
    assertTrue(rs.next());
    assertEquals("b", rs.getString(1));
    assertEquals("b\u00e1nana", rs.getString("fruit"));
    assertFalse(rs.next());
  }

  @Test
  void scanJoinLooksScannedKeysUpInTheDataTable() throws Exception
  {
    create("jindex");
    create("jdata");
    putBatch("jindex", "a", "x", "c", "x", "z", "x");
    putBatch("jdata", "a", "one", "b", "two", "c", "three");
    // jindex is scanned (scanTable=i) and each of its row keys is looked up in jdata. The inner
    // join drops z, which has no jdata row, and b never shows because it is not in the index,
    // leaving a=one and c=three.
    ResultSet rs = conn.createStatement().executeQuery(d("type=scan", "tables=jindex i, jdata t", "scanTable=i", "columns=t.row_key k, t.f:a v",
        "columns.dataTypes=string, string", "joins=t.row_key = i.row_key", "joins.types=inner", "get.maxVersions=1"));
    List<String> rows = new ArrayList<String>();
    while (rs.next())
      rows.add(rs.getString("k") + "=" + rs.getString("v"));
    assertEquals(List.of("a=one", "c=three"), rows);
  }

  @Test
  void preparedExecuteQueryJoinsNamespacedTables() throws Exception
  {
    ((HBaseConnection) conn).getHbaseConnection().getAdmin().createNamespace(NamespaceDescriptor.create("ns1").build());
    // The namespace goes before the colon, and ns1 is created above, before its tables.
    create("ns1:owners");
    create("ns1:gadgets");
    putBatch("ns1:owners", "a", "x");
    putBatch("ns1:gadgets", "a", "one", "b", "two");
    // The same kind of join as the previous test, run as a PreparedStatement with no parameters
    // set.
    ResultSet rs = conn.prepareStatement(d("type=scan", "tables=ns1:owners o, ns1:gadgets g", "scanTable=o", "columns=g.f:a",
        "columns.dataTypes=string", "joins=g.row_key = o.row_key", "joins.types=inner")).executeQuery();
    assertTrue(rs.next());
    assertEquals("one", rs.getString(1));
    assertFalse(rs.next());
  }

  @Test
  void connectionTimeRangeLimitsTheScan() throws Exception
  {
    create("timed");
    putBatch("timed", "a", "1");
    Properties p = new Properties();
    // A stop time of 1000 ends the range long before the put, and a start a minute ahead begins
    // after it; either bound alone empties the scan.
    p.setProperty("stopTimeStamp", "1000");
    try (Connection past = DriverManager.getConnection(MiniHBaseExtension.url, p))
    {
      assertEquals(List.of(), keys(past, "timed"));
    }
    p.remove("stopTimeStamp");
    p.setProperty("startTimeStamp", String.valueOf(System.currentTimeMillis() + 60000));
    try (Connection future = DriverManager.getConnection(MiniHBaseExtension.url, p))
    {
      assertEquals(List.of(), keys(future, "timed"));
    }
  }

  @Test
  void deleteByRowKey() throws Exception
  {
    create("deleted");
    putBatch("deleted", "a", "1", "b", "2");
    // With only row_key listed, the single parameter is the key of the row to remove.
    PreparedStatement ps = conn.prepareStatement(d("type=delete", "table=deleted", "columns=row_key"));
    ps.setString(1, "a");
    ps.execute();
    assertEquals(List.of("b"), keys(conn, "deleted"));
  }

  @Test
  void deleteBatch() throws Exception
  {
    create("bdeleted");
    putBatch("bdeleted", "a", "1", "b", "2", "c", "3");
    PreparedStatement ps = conn.prepareStatement(d("type=delete", "table=bdeleted", "columns=row_key"));
    ps.setString(1, "a");
    ps.addBatch();
    ps.setString(1, "c");
    ps.addBatch();
    // Two deletions report as one count of 2, like the put batch.
    assertArrayEquals(new int[] { 2 }, ps.executeBatch());
    assertEquals(List.of("b"), keys(conn, "bdeleted"));
  }

  @Test
  void truncateEmptiesTheTable() throws Exception
  {
    create("truncated");
    putBatch("truncated", "a", "1");
    // After truncate the table still accepts puts to f:a, so its family survives the truncate.
    conn.createStatement().execute(d("type=truncate", "table=truncated"));
    assertEquals(List.of(), keys(conn, "truncated"));
    putBatch("truncated", "b", "2");
    assertEquals(List.of("b"), keys(conn, "truncated"));
  }

  @Test
  void dropRemovesTheTable() throws Exception
  {
    create("dropped");
    // default:dropped names the same table that was created as plain dropped.
    conn.createStatement().execute(d("type=drop", "table=default:dropped"));
    assertFalse(((HBaseConnection) conn).getHbaseConnection().getAdmin().tableExists(TableName.valueOf("dropped")));
  }

  @Test
  void scriptRunsWithTheConnectionBound() throws Exception
  {
    create("scripted");
    // A statement starting with script:groovy runs the rest as Groovy, with the JDBC connection
    // bound as __connection__.
    conn.createStatement().execute("script:groovy\n"
        + "def t = __connection__.getHbaseConnection().getTable(org.apache.hadoop.hbase.TableName.valueOf('scripted'))\n"
        + "t.put(new org.apache.hadoop.hbase.client.Put('s1'.bytes).addColumn('f'.bytes, 'a'.bytes, 'v'.bytes))\n" + "t.close()");
    assertEquals(List.of("s1"), keys(conn, "scripted"));
  }

  @Test
  void statementErrors() throws Exception
  {
    create("errors");
    // Plain SQL is refused; the message is key HBasePreparedStatement.0 followed by the statement
    // text.
    SQLException e = assertThrows(SQLException.class, () -> conn.prepareStatement("select * from errors"));
    assertEquals(Messages.getString("HBasePreparedStatement.0") + "select * from errors", e.getMessage());
    // A descriptor with no version line and no columns is refused under key 3.
    e = assertThrows(SQLException.class, () -> conn.prepareStatement("descriptor:properties\ntype=scan\ntables=errors"));
    assertEquals(Messages.getString("HBasePreparedStatement.3"), e.getMessage());
    // The unknown data type text makes a put fail at prepare time, while a scan with the same type
    // only fails once executed.
    e = assertThrows(SQLException.class, () -> conn.prepareStatement(d("type=put", "table=errors", "columns=row_key", "columns.dataTypes=text")));
    assertEquals(Messages.getString("HBasePreparedStatement.17"), e.getMessage());
    PreparedStatement scan = conn.prepareStatement(d("type=scan", "tables=errors", "columns=row_key", "columns.dataTypes=text"));
    e = assertThrows(SQLException.class, scan::execute);
    assertEquals(Messages.getString("HBasePreparedStatement.31"), e.getMessage());
    e = assertThrows(SQLException.class, scan::executeBatch);
    // executeBatch and addBatch on a scan both fail with the same message, key 29.
    assertEquals(Messages.getString("HBasePreparedStatement.29"), e.getMessage());
    assertEquals(e.getMessage(), assertThrows(SQLException.class, scan::addBatch).getMessage());
    Statement st = conn.createStatement();
    // The cast succeeds, so createStatement returns an object that is also a PreparedStatement;
    // execute with no statement text fails under key 30.
    e = assertThrows(SQLException.class, ((PreparedStatement) st)::execute);
    assertEquals(Messages.getString("HBasePreparedStatement.30"), e.getMessage());
  }
}
