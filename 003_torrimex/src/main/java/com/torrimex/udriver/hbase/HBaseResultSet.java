/*
 * Turns an HBase scan into a forward-only, read-only JDBC result set. Callers declare the columns
 * with the add methods and call setMetadata, then setQueryResult opens the tables and the scanner.
 * next() advances, raw() picks a column's stored bytes, getObject() decodes them by the metadata's
 * SQL type, and the typed getters convert from that object. The connection's time range is applied
 * to data-table lookups, and close() releases the scanner and the tables.
 */
package com.torrimex.udriver.hbase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

import com.torrimex.udriver.jdbc.ResultSetMetaDataImpl;

/**
 * Rows of a scan: the columns added by addRowKey / addTimeStamp / addColumn, in order. When the data table is not
 * the scan table, each scanned row key is looked up in the data table (inner join on row_key) and the values come
 * from there. Values are decoded by the declared type of their column.
 */
public class HBaseResultSet implements ResultSet
{
  /**
   * Marker arrays for the row key and time stamp pseudo-columns. raw() tells them apart from each
   * other and from real families by reference (==), not by contents. They must therefore stay
   * distinct objects; they are never handed out.
   */
  private static final byte[] ROW_KEY = new byte[0];

  /**
   * A second new array rather than a shared constant, so that == on column[0] can tell TIME_STAMP
   * from ROW_KEY.
   */
  private static final byte[] TIME_STAMP = new byte[0];

  /** family and qualifier of each column, or ROW_KEY / TIME_STAMP */
  private final List<byte[][]> columns = new ArrayList<byte[][]>();

  /**
   * Gives each column's SQL type and label. getObject, findColumn and the error messages read it,
   * so setMetadata must come before any getter, and its column order must match the order of the
   * add calls.
   */
  private ResultSetMetaDataImpl metadata;

  /**
   * Source of the time range applied in lookup(); set by setQueryResult.
   */
  private HBaseConnection connection;

  /**
   * The table the scanner runs on; closed in close().
   */
  private Table scanTable;

  /**
   * Stays null when the data table is the scan table; next() then uses the scanned rows as they
   * are.
   */
  private Table dataTable;

  /**
   * Opened once in setQueryResult and read only forward, by next().
   */
  private ResultScanner scanner;

  /**
   * Options applied to each per-row Get against the data table.
   */
  private Map<String, String> getOptions;

  /**
   * Key of the current scanned row. The ROW_KEY column returns it, and it is also the key the
   * data-table lookup used.
   */
  private byte[] rowKey;

  /**
   * The current row, taken from the data table when there is one. It is null before the first
   * next() and after the last one, and raw() then throws.
   */
  private Result row;

  /**
   * Set by every raw() call, and again by getObject for empty stored values, so wasNull() reports
   * on the last column read.
   */
  private boolean wasNull;

  /**
   * Only read back by isClosed(); the other methods do not consult it.
   */
  private boolean closed;

  /**
   * Each add call appends one column, so the call order fixes the JDBC indexes. For example,
   * addRowKey(), addColumn(f, q), addTimeStamp() puts the row key at 1, f:q at 2 and the time
   * stamp at 3.
   */
  public void addRowKey()
  {
    columns.add(new byte[][] { ROW_KEY });
  }

  public void addTimeStamp()
  {
    columns.add(new byte[][] { TIME_STAMP });
  }

  /**
   * The family and qualifier arrays are kept as given and passed to Result.getValue for every row.
   */
  public void addColumn(byte[] family, byte[] qualifier)
  {
    columns.add(new byte[][] { family, qualifier });
  }

  public void setMetadata(ResultSetMetaDataImpl metadata)
  {
    this.metadata = metadata;
  }

  /**
   * Opens the scan table, then the data table only when its descriptor is a different object
   * (compared by reference), then the scanner. An IOException on the way becomes an SQLException.
   * This must be called before next().
   */
  public void setQueryResult(HBaseConnection connection, Scan scan, HBasePreparedStatement.TableDescriptor scanTableDescriptor, HBasePreparedStatement.TableDescriptor dataTableDescriptor, Map<String, String> getOptions) throws SQLException
  {
    this.connection = connection;
    this.getOptions = getOptions;
    try
    {
      scanTable = connection.getHbaseConnection().getTable(scanTableDescriptor.tableName);
      if (dataTableDescriptor != scanTableDescriptor)
        dataTable = connection.getHbaseConnection().getTable(dataTableDescriptor.tableName);
      scanner = scanTable.getScanner(scan);
    }
    catch (IOException e)
    {
      throw new SQLException(Messages.getString("HBaseResultSet.0"), e); //$NON-NLS-1$
    }
  }

  /**
   * Builds the Get for one row key of the data table. A time range is set only when the connection
   * has an end, and the start falls back to 0. For example, stop 5000 with no start reads [0,
   * 5000); a start of 1000 alone arrives here as [1000, Long.MAX_VALUE) because the driver fills
   * in the end.
   */
  private Get lookup(byte[] key) throws SQLException, IOException
  {
    Get get = new Get(key);
    if (connection.stopTimeStamp > -1)
      get.setTimeRange(connection.startTimeStamp > -1 ? connection.startTimeStamp : 0, connection.stopTimeStamp);
    HBasePreparedStatement.setOptions(get, getOptions);
    return get;
  }

  /**
   * Pulls scanned rows until one has data. Without a data table, a scanned row is used as it is.
   * With one, the row key is looked up there, and a key with no data row is skipped, so only keys
   * found in both tables come back. When the scanner runs out it returns false and clears the
   * current row.
   */
  @Override
  public boolean next() throws SQLException
  {
    try
    {
      while (true)
      {
        // scanner.next() returns null at the end of the scan.
        Result scanned = scanner.next();
        if (scanned == null)
        {
          row = null;
          return false;
        }
        rowKey = scanned.getRow();
        row = dataTable == null ? scanned : dataTable.get(lookup(rowKey));
        if (!row.isEmpty())
          return true;
      }
    }
    catch (IOException e)
    {
      throw new SQLException(Messages.getString("HBaseResultSet.0"), e); //$NON-NLS-1$
    }
  }

  /** The stored bytes of a column of the current row, null when the row has no such cell. */
  private byte[] raw(int columnIndex) throws SQLException
  {
    // Reading before next(), or after next() returned false, fails here instead of returning stale
    // data.
    if (row == null)
      throw new SQLException(Messages.getString("HBaseResultSet.2")); //$NON-NLS-1$
    // Indexes are 1-based; with three declared columns, both 0 and 4 throw.
    if (columnIndex < 1 || columnIndex > columns.size())
      throw new SQLException(Messages.getString("HBaseResultSet.4") + columnIndex); //$NON-NLS-1$
    byte[][] column = columns.get(columnIndex - 1);
    byte[] value;
    if (column[0] == ROW_KEY)
      value = rowKey;
    else if (column[0] == TIME_STAMP)
    {
      // The time stamp column is the newest cell time stamp of the row, encoded as an 8-byte long;
      // cells at 100 and 250 give 250. next() keeps only non-empty rows, so there is always at
      // least one cell and Long.MIN_VALUE never comes out.
      long max = Long.MIN_VALUE;
      for (Cell cell : row.rawCells())
        max = Math.max(max, cell.getTimestamp());
      value = Bytes.toBytes(max);
    }
    else
      value = row.getValue(column[0], column[1]);
    // An absent cell is SQL NULL. An empty stored value is not null at this point; getObject
    // decides that by type.
    wasNull = value == null;
    return value;
  }

  /**
   * Decodes by the column's declared type: text as UTF-8, binary as stored, and the other listed
   * types through the HBase Bytes decoders. A type outside the switch, such as DATE, comes back as
   * the raw byte array.
   */
  @Override
  public Object getObject(int columnIndex) throws SQLException
  {
    byte[] v = raw(columnIndex);
    if (v == null)
      return null;
    int type = metadata.getColumnType(columnIndex);
    // Text and binary are checked before the empty-value test, so an empty text cell reads as ""
    // and an empty binary cell as a zero-length array, not null.
    if (type == Types.VARCHAR || type == Types.LONGVARCHAR)
      return new String(v, StandardCharsets.UTF_8);
    if (type == Types.VARBINARY || type == Types.LONGVARBINARY)
      return v;
    // Only numeric, boolean and other types reach this point. A zero-length value is turned into
    // NULL, and wasNull is set again because raw() saw a non-null array.
    if (v.length == 0)
    {
      // stored by setNull
      wasNull = true;
      return null;
    }
    // A decoder fails on a value of the wrong size, e.g. 2 stored bytes read as INTEGER; the
    // RuntimeException becomes an SQLException naming the column label.
    try
    {
      // SMALLINT reads 2 bytes, INTEGER and FLOAT 4, BIGINT and DOUBLE 8, and BOOLEAN 1. DECIMAL
      // uses Bytes.toBigDecimal, which reads a scale ahead of the unscaled value.
      switch (type)
      {
        case Types.INTEGER:
          return Bytes.toInt(v);
        case Types.FLOAT:
          return Bytes.toFloat(v);
        case Types.DOUBLE:
          return Bytes.toDouble(v);
        case Types.BIGINT:
          return Bytes.toLong(v);
        case Types.BOOLEAN:
          return Bytes.toBoolean(v);
        case Types.DECIMAL:
          return Bytes.toBigDecimal(v);
        case Types.SMALLINT:
          return Bytes.toShort(v);
        default:
          return v;
      }
    }
    catch (RuntimeException e)
    {
      throw new SQLException(Messages.getString("HBaseResultSet.3") + metadata.getColumnLabel(columnIndex), e); //$NON-NLS-1$
    }
  }

  /** The value as a number: typed values as they are, text parsed, binary values decoded as the getter's type. */
  private Number number(int columnIndex, Class<?> getterType) throws SQLException
  {
    // getObject has already applied the column type, so byte arrays reach the binary branch only
    // for VARBINARY, LONGVARBINARY and the types outside getObject's switch.
    Object v = getObject(columnIndex);
    try
    {
      if (v == null || v instanceof Number)
        return (Number) v;
      // BOOLEAN converts to 1 or 0, so getInt on true gives 1.
      if (v instanceof Boolean)
        return ((Boolean) v) ? 1 : 0;
      // Text is parsed as a decimal after trimming: " 12.7" gives 12.7, which getInt then
      // truncates to 12. Text that is not a number throws NumberFormatException, reported as an
      // SQLException.
      if (v instanceof String)
        return new BigDecimal(((String) v).trim());
      // Binary values are decoded by the width of the getter: getInt reads 4 bytes, getLong 8,
      // getShort 2, getFloat 4 and getDouble 8. getBigDecimal falls through to Bytes.toBigDecimal.
      byte[] b = (byte[]) v;
      if (getterType == Integer.class)
        return Bytes.toInt(b);
      if (getterType == Long.class)
        return Bytes.toLong(b);
      if (getterType == Short.class)
        return Bytes.toShort(b);
      if (getterType == Float.class)
        return Bytes.toFloat(b);
      if (getterType == Double.class)
        return Bytes.toDouble(b);
      return Bytes.toBigDecimal(b);
    }
    catch (RuntimeException e)
    {
      throw new SQLException(Messages.getString("HBaseResultSet.3") + metadata.getColumnLabel(columnIndex), e); //$NON-NLS-1$
    }
  }

  /**
   * Binary values are decoded as UTF-8 text; other values use toString, so a BIGINT 42 gives "42"
   * and a DECIMAL gives BigDecimal.toString.
   */
  @Override
  public String getString(int columnIndex) throws SQLException
  {
    Object v = getObject(columnIndex);
    if (v instanceof byte[])
      return new String((byte[]) v, StandardCharsets.UTF_8);
    return v == null ? null : v.toString();
  }

  /**
   * Text is true only for "true" in any case after trimming, so "1" is false. Numbers are true
   * when not 0, binary uses Bytes.toBoolean, and null is false.
   */
  @Override
  public boolean getBoolean(int columnIndex) throws SQLException
  {
    Object v = getObject(columnIndex);
    if (v instanceof byte[])
      return Bytes.toBoolean((byte[]) v);
    if (v instanceof String)
      return Boolean.parseBoolean(((String) v).trim());
    if (v instanceof Number)
      return ((Number) v).doubleValue() != 0;
    return v != null && (Boolean) v;
  }

  /**
   * Narrowing follows Number.shortValue, so an INTEGER 70000 reads as 4464 (70000 − 65536). A null
   * cell gives 0 with wasNull() true.
   */
  @Override
  public short getShort(int columnIndex) throws SQLException
  {
    Number n = number(columnIndex, Short.class);
    return n == null ? 0 : n.shortValue();
  }

  /**
   * Null gives 0; wasNull() tells it apart from a stored 0. A BIGINT above Integer.MAX_VALUE keeps
   * only its low 32 bits.
   */
  @Override
  public int getInt(int columnIndex) throws SQLException
  {
    Number n = number(columnIndex, Integer.class);
    return n == null ? 0 : n.intValue();
  }

  @Override
  public long getLong(int columnIndex) throws SQLException
  {
    Number n = number(columnIndex, Long.class);
    return n == null ? 0 : n.longValue();
  }

  /**
   * A DOUBLE read through getFloat is rounded to float precision; a null cell gives 0.
   */
  @Override
  public float getFloat(int columnIndex) throws SQLException
  {
    Number n = number(columnIndex, Float.class);
    return n == null ? 0 : n.floatValue();
  }

  /**
   * Integer and text values widen or parse exactly into a double; a null cell gives 0.
   */
  @Override
  public double getDouble(int columnIndex) throws SQLException
  {
    Number n = number(columnIndex, Double.class);
    return n == null ? 0 : n.doubleValue();
  }

  /**
   * Non-BigDecimal numbers go through their decimal string, so a DOUBLE 0.1 becomes 0.1 rather
   * than its exact binary expansion, and an INTEGER 5 becomes 5.
   */
  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    Number n = number(columnIndex, BigDecimal.class);
    return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
  }

  /**
   * Returns the stored bytes without decoding: the 4 bytes of an INTEGER cell, the row key, or the
   * 8-byte time stamp. An empty stored value comes back as an empty array, not null.
   */
  @Override
  public byte[] getBytes(int columnIndex) throws SQLException
  {
    return raw(columnIndex);
  }

  /**
   * The stream reads the array from raw(), so it sees exactly the bytes getBytes returns.
   */
  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    byte[] v = raw(columnIndex);
    return v == null ? null : new ByteArrayInputStream(v);
  }

  /**
   * Labels are searched first, then column names, both ignoring case, and the first match wins.
   * With label "n" and name "name", "N" matches by label and "NAME" matches by name in the second
   * pass. An unknown name throws.
   */
  @Override
  public int findColumn(String columnLabel) throws SQLException
  {
    for (int i = 1; i <= metadata.getColumnCount(); i++)
      if (metadata.getColumnLabel(i).equalsIgnoreCase(columnLabel))
        return i;
    for (int i = 1; i <= metadata.getColumnCount(); i++)
      if (metadata.getColumnName(i).equalsIgnoreCase(columnLabel))
        return i;
    throw new SQLException(Messages.getString("HBaseResultSet.4") + columnLabel); //$NON-NLS-1$
  }

  /**
   * The label overloads resolve the index with findColumn on every call, then read exactly as the
   * index versions do.
   */
  @Override
  public Object getObject(String columnLabel) throws SQLException
  {
    return getObject(findColumn(columnLabel));
  }

  @Override
  public String getString(String columnLabel) throws SQLException
  {
    return getString(findColumn(columnLabel));
  }

  @Override
  public boolean getBoolean(String columnLabel) throws SQLException
  {
    return getBoolean(findColumn(columnLabel));
  }

  @Override
  public short getShort(String columnLabel) throws SQLException
  {
    return getShort(findColumn(columnLabel));
  }

  @Override
  public int getInt(String columnLabel) throws SQLException
  {
    return getInt(findColumn(columnLabel));
  }

  @Override
  public long getLong(String columnLabel) throws SQLException
  {
    return getLong(findColumn(columnLabel));
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException
  {
    return getFloat(findColumn(columnLabel));
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException
  {
    return getDouble(findColumn(columnLabel));
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException
  {
    return getBigDecimal(findColumn(columnLabel));
  }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException
  {
    return getBytes(findColumn(columnLabel));
  }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException
  {
    return getBinaryStream(findColumn(columnLabel));
  }

  /**
   * Refers to the last column read through raw(), which every getter calls.
   */
  @Override
  public boolean wasNull() throws SQLException
  {
    return wasNull;
  }

  /**
   * Returns whatever setMetadata stored, or null if it was never called.
   */
  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    return metadata;
  }

  /**
   * Marks the set closed before releasing anything, then closes the scanner, the scan table and,
   * when one was opened, the data table, in that order. An IOException is rethrown as an
   * SQLException.
   */
  @Override
  public void close() throws SQLException
  {
    closed = true;
    try
    {
      if (scanner != null)
        scanner.close();
      if (scanTable != null)
        scanTable.close();
      if (dataTable != null)
        dataTable.close();
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }
  }

  /**
   * True only after close(); a set whose scan has run out is still open.
   */
  @Override
  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  /**
   * Only next() moves the cursor, which matches the forward-only type reported here.
   */
  @Override
  public int getType() throws SQLException
  {
    return TYPE_FORWARD_ONLY;
  }

  /**
   * The update methods below all throw, in line with the read-only concurrency reported here.
   */
  @Override
  public int getConcurrency() throws SQLException
  {
    return CONCUR_READ_ONLY;
  }

  /**
   * No warnings are collected: getWarnings always returns null and clearWarnings does nothing.
   */
  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    return null;
  }

  @Override
  public void clearWarnings() throws SQLException
  {
  }

  /**
   * Builds the exception without throwing it, so each unsupported method can end with throw
   * notSupported(name).
   */
  private SQLException notSupported(String method)
  {
    return new SQLFeatureNotSupportedException(method);
  }

  /**
   * Positioning other than next(), the character, ASCII and Unicode stream getters, the LOB, date
   * and time getters, and every update method throw SQLFeatureNotSupportedException.
   */
  public boolean absolute(int p1) throws SQLException { throw notSupported("absolute"); }
  public void afterLast() throws SQLException { throw notSupported("afterLast"); }
  public void beforeFirst() throws SQLException { throw notSupported("beforeFirst"); }
  public void cancelRowUpdates() throws SQLException { throw notSupported("cancelRowUpdates"); }
  public void deleteRow() throws SQLException { throw notSupported("deleteRow"); }
  public boolean first() throws SQLException { throw notSupported("first"); }
  public Array getArray(String p1) throws SQLException { throw notSupported("getArray"); }
  public Array getArray(int p1) throws SQLException { throw notSupported("getArray"); }
  public InputStream getAsciiStream(String p1) throws SQLException { throw notSupported("getAsciiStream"); }
  public InputStream getAsciiStream(int p1) throws SQLException { throw notSupported("getAsciiStream"); }
  public BigDecimal getBigDecimal(String p1, int p2) throws SQLException { throw notSupported("getBigDecimal"); }
  public BigDecimal getBigDecimal(int p1, int p2) throws SQLException { throw notSupported("getBigDecimal"); }
  public Blob getBlob(String p1) throws SQLException { throw notSupported("getBlob"); }
  public Blob getBlob(int p1) throws SQLException { throw notSupported("getBlob"); }
  /**
   * getByte throws even though the other integer getters convert; getShort is the narrowest
   * integer getter that works.
   */
  public byte getByte(String p1) throws SQLException { throw notSupported("getByte"); }
  public byte getByte(int p1) throws SQLException { throw notSupported("getByte"); }
  public Reader getCharacterStream(String p1) throws SQLException { throw notSupported("getCharacterStream"); }
  public Reader getCharacterStream(int p1) throws SQLException { throw notSupported("getCharacterStream"); }
  public Clob getClob(String p1) throws SQLException { throw notSupported("getClob"); }
  public Clob getClob(int p1) throws SQLException { throw notSupported("getClob"); }
  public String getCursorName() throws SQLException { throw notSupported("getCursorName"); }
  public Date getDate(String p1) throws SQLException { throw notSupported("getDate"); }
  public Date getDate(int p1) throws SQLException { throw notSupported("getDate"); }
  public Date getDate(String p1, Calendar p2) throws SQLException { throw notSupported("getDate"); }
  public Date getDate(int p1, Calendar p2) throws SQLException { throw notSupported("getDate"); }
  public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
  public int getFetchSize() throws SQLException { throw notSupported("getFetchSize"); }
  public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
  public Reader getNCharacterStream(String p1) throws SQLException { throw notSupported("getNCharacterStream"); }
  public Reader getNCharacterStream(int p1) throws SQLException { throw notSupported("getNCharacterStream"); }
  public NClob getNClob(String p1) throws SQLException { throw notSupported("getNClob"); }
  public NClob getNClob(int p1) throws SQLException { throw notSupported("getNClob"); }
  public String getNString(String p1) throws SQLException { throw notSupported("getNString"); }
  public String getNString(int p1) throws SQLException { throw notSupported("getNString"); }
  /**
   * The typed and type-map overloads of getObject throw; only the plain getObject forms decode
   * values.
   */
  public <T> T getObject(String p1, Class<T> p2) throws SQLException { throw notSupported("getObject"); }
  public Object getObject(String p1, Map<String, Class<?>> p2) throws SQLException { throw notSupported("getObject"); }
  public <T> T getObject(int p1, Class<T> p2) throws SQLException { throw notSupported("getObject"); }
  public Object getObject(int p1, Map<String, Class<?>> p2) throws SQLException { throw notSupported("getObject"); }
  public Ref getRef(String p1) throws SQLException { throw notSupported("getRef"); }
  public Ref getRef(int p1) throws SQLException { throw notSupported("getRef"); }
  public int getRow() throws SQLException { throw notSupported("getRow"); }
  public RowId getRowId(String p1) throws SQLException { throw notSupported("getRowId"); }
  public RowId getRowId(int p1) throws SQLException { throw notSupported("getRowId"); }
  public SQLXML getSQLXML(String p1) throws SQLException { throw notSupported("getSQLXML"); }
  public SQLXML getSQLXML(int p1) throws SQLException { throw notSupported("getSQLXML"); }
  /**
   * The result set keeps no link to its statement, so getStatement throws.
   */
  public Statement getStatement() throws SQLException { throw notSupported("getStatement"); }
  public Time getTime(String p1) throws SQLException { throw notSupported("getTime"); }
  public Time getTime(int p1) throws SQLException { throw notSupported("getTime"); }
  public Time getTime(String p1, Calendar p2) throws SQLException { throw notSupported("getTime"); }
  public Time getTime(int p1, Calendar p2) throws SQLException { throw notSupported("getTime"); }
  public Timestamp getTimestamp(String p1) throws SQLException { throw notSupported("getTimestamp"); }
  public Timestamp getTimestamp(int p1) throws SQLException { throw notSupported("getTimestamp"); }
  public Timestamp getTimestamp(String p1, Calendar p2) throws SQLException { throw notSupported("getTimestamp"); }
  public Timestamp getTimestamp(int p1, Calendar p2) throws SQLException { throw notSupported("getTimestamp"); }
  public URL getURL(String p1) throws SQLException { throw notSupported("getURL"); }
  public URL getURL(int p1) throws SQLException { throw notSupported("getURL"); }
  public InputStream getUnicodeStream(String p1) throws SQLException { throw notSupported("getUnicodeStream"); }
  public InputStream getUnicodeStream(int p1) throws SQLException { throw notSupported("getUnicodeStream"); }
  public void insertRow() throws SQLException { throw notSupported("insertRow"); }
  public boolean isAfterLast() throws SQLException { throw notSupported("isAfterLast"); }
  public boolean isBeforeFirst() throws SQLException { throw notSupported("isBeforeFirst"); }
  public boolean isFirst() throws SQLException { throw notSupported("isFirst"); }
  public boolean isLast() throws SQLException { throw notSupported("isLast"); }
  public boolean isWrapperFor(Class<?> p1) throws SQLException { throw notSupported("isWrapperFor"); }
  public boolean last() throws SQLException { throw notSupported("last"); }
  public void moveToCurrentRow() throws SQLException { throw notSupported("moveToCurrentRow"); }
  public void moveToInsertRow() throws SQLException { throw notSupported("moveToInsertRow"); }
  public boolean previous() throws SQLException { throw notSupported("previous"); }
  public void refreshRow() throws SQLException { throw notSupported("refreshRow"); }
  public boolean relative(int p1) throws SQLException { throw notSupported("relative"); }
  public boolean rowDeleted() throws SQLException { throw notSupported("rowDeleted"); }
  public boolean rowInserted() throws SQLException { throw notSupported("rowInserted"); }
  public boolean rowUpdated() throws SQLException { throw notSupported("rowUpdated"); }
  /**
   * Fetch size and direction cannot be set or read; both setters and getters throw.
   */
  public void setFetchDirection(int p1) throws SQLException { throw notSupported("setFetchDirection"); }
  public void setFetchSize(int p1) throws SQLException { throw notSupported("setFetchSize"); }
  /**
   * unwrap and isWrapperFor both throw, so the underlying Result and scanner are not reachable
   * through JDBC.
   */
  public <T> T unwrap(Class<T> p1) throws SQLException { throw notSupported("unwrap"); }
  public void updateArray(String p1, Array p2) throws SQLException { throw notSupported("updateArray"); }
  public void updateArray(int p1, Array p2) throws SQLException { throw notSupported("updateArray"); }
  public void updateAsciiStream(String p1, InputStream p2) throws SQLException { throw notSupported("updateAsciiStream"); }
  public void updateAsciiStream(int p1, InputStream p2) throws SQLException { throw notSupported("updateAsciiStream"); }
  public void updateAsciiStream(String p1, InputStream p2, int p3) throws SQLException { throw notSupported("updateAsciiStream"); }
  public void updateAsciiStream(String p1, InputStream p2, long p3) throws SQLException { throw notSupported("updateAsciiStream"); }
  public void updateAsciiStream(int p1, InputStream p2, int p3) throws SQLException { throw notSupported("updateAsciiStream"); }
  public void updateAsciiStream(int p1, InputStream p2, long p3) throws SQLException { throw notSupported("updateAsciiStream"); }
  public void updateBigDecimal(String p1, BigDecimal p2) throws SQLException { throw notSupported("updateBigDecimal"); }
  public void updateBigDecimal(int p1, BigDecimal p2) throws SQLException { throw notSupported("updateBigDecimal"); }
  public void updateBinaryStream(String p1, InputStream p2) throws SQLException { throw notSupported("updateBinaryStream"); }
  public void updateBinaryStream(int p1, InputStream p2) throws SQLException { throw notSupported("updateBinaryStream"); }
  public void updateBinaryStream(String p1, InputStream p2, int p3) throws SQLException { throw notSupported("updateBinaryStream"); }
  public void updateBinaryStream(String p1, InputStream p2, long p3) throws SQLException { throw notSupported("updateBinaryStream"); }
  public void updateBinaryStream(int p1, InputStream p2, int p3) throws SQLException { throw notSupported("updateBinaryStream"); }
  public void updateBinaryStream(int p1, InputStream p2, long p3) throws SQLException { throw notSupported("updateBinaryStream"); }
  public void updateBlob(String p1, InputStream p2) throws SQLException { throw notSupported("updateBlob"); }
  public void updateBlob(String p1, Blob p2) throws SQLException { throw notSupported("updateBlob"); }
  public void updateBlob(int p1, InputStream p2) throws SQLException { throw notSupported("updateBlob"); }
  public void updateBlob(int p1, Blob p2) throws SQLException { throw notSupported("updateBlob"); }
  public void updateBlob(String p1, InputStream p2, long p3) throws SQLException { throw notSupported("updateBlob"); }
  public void updateBlob(int p1, InputStream p2, long p3) throws SQLException { throw notSupported("updateBlob"); }
  public void updateBoolean(String p1, boolean p2) throws SQLException { throw notSupported("updateBoolean"); }
  public void updateBoolean(int p1, boolean p2) throws SQLException { throw notSupported("updateBoolean"); }
  public void updateByte(String p1, byte p2) throws SQLException { throw notSupported("updateByte"); }
  public void updateByte(int p1, byte p2) throws SQLException { throw notSupported("updateByte"); }
  public void updateBytes(String p1, byte[] p2) throws SQLException { throw notSupported("updateBytes"); }
  public void updateBytes(int p1, byte[] p2) throws SQLException { throw notSupported("updateBytes"); }
  public void updateCharacterStream(String p1, Reader p2) throws SQLException { throw notSupported("updateCharacterStream"); }
  public void updateCharacterStream(int p1, Reader p2) throws SQLException { throw notSupported("updateCharacterStream"); }
  public void updateCharacterStream(String p1, Reader p2, int p3) throws SQLException { throw notSupported("updateCharacterStream"); }
  public void updateCharacterStream(String p1, Reader p2, long p3) throws SQLException { throw notSupported("updateCharacterStream"); }
  public void updateCharacterStream(int p1, Reader p2, int p3) throws SQLException { throw notSupported("updateCharacterStream"); }
  public void updateCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw notSupported("updateCharacterStream"); }
  public void updateClob(String p1, Reader p2) throws SQLException { throw notSupported("updateClob"); }
  public void updateClob(String p1, Clob p2) throws SQLException { throw notSupported("updateClob"); }
  public void updateClob(int p1, Reader p2) throws SQLException { throw notSupported("updateClob"); }
  public void updateClob(int p1, Clob p2) throws SQLException { throw notSupported("updateClob"); }
  public void updateClob(String p1, Reader p2, long p3) throws SQLException { throw notSupported("updateClob"); }
  public void updateClob(int p1, Reader p2, long p3) throws SQLException { throw notSupported("updateClob"); }
  public void updateDate(String p1, Date p2) throws SQLException { throw notSupported("updateDate"); }
  public void updateDate(int p1, Date p2) throws SQLException { throw notSupported("updateDate"); }
  public void updateDouble(String p1, double p2) throws SQLException { throw notSupported("updateDouble"); }
  public void updateDouble(int p1, double p2) throws SQLException { throw notSupported("updateDouble"); }
  public void updateFloat(String p1, float p2) throws SQLException { throw notSupported("updateFloat"); }
  public void updateFloat(int p1, float p2) throws SQLException { throw notSupported("updateFloat"); }
  public void updateInt(String p1, int p2) throws SQLException { throw notSupported("updateInt"); }
  public void updateInt(int p1, int p2) throws SQLException { throw notSupported("updateInt"); }
  public void updateLong(String p1, long p2) throws SQLException { throw notSupported("updateLong"); }
  public void updateLong(int p1, long p2) throws SQLException { throw notSupported("updateLong"); }
  public void updateNCharacterStream(String p1, Reader p2) throws SQLException { throw notSupported("updateNCharacterStream"); }
  public void updateNCharacterStream(int p1, Reader p2) throws SQLException { throw notSupported("updateNCharacterStream"); }
  public void updateNCharacterStream(String p1, Reader p2, long p3) throws SQLException { throw notSupported("updateNCharacterStream"); }
  public void updateNCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw notSupported("updateNCharacterStream"); }
  public void updateNClob(String p1, Reader p2) throws SQLException { throw notSupported("updateNClob"); }
  public void updateNClob(String p1, NClob p2) throws SQLException { throw notSupported("updateNClob"); }
  public void updateNClob(int p1, Reader p2) throws SQLException { throw notSupported("updateNClob"); }
  public void updateNClob(int p1, NClob p2) throws SQLException { throw notSupported("updateNClob"); }
  public void updateNClob(String p1, Reader p2, long p3) throws SQLException { throw notSupported("updateNClob"); }
  public void updateNClob(int p1, Reader p2, long p3) throws SQLException { throw notSupported("updateNClob"); }
  public void updateNString(String p1, String p2) throws SQLException { throw notSupported("updateNString"); }
  public void updateNString(int p1, String p2) throws SQLException { throw notSupported("updateNString"); }
  /**
   * updateNull throws like every other update method, since values can only be read here.
   */
  public void updateNull(String p1) throws SQLException { throw notSupported("updateNull"); }
  public void updateNull(int p1) throws SQLException { throw notSupported("updateNull"); }
  public void updateObject(String p1, Object p2) throws SQLException { throw notSupported("updateObject"); }
  public void updateObject(int p1, Object p2) throws SQLException { throw notSupported("updateObject"); }
  public void updateObject(String p1, Object p2, int p3) throws SQLException { throw notSupported("updateObject"); }
  public void updateObject(int p1, Object p2, int p3) throws SQLException { throw notSupported("updateObject"); }
  public void updateRef(String p1, Ref p2) throws SQLException { throw notSupported("updateRef"); }
  public void updateRef(int p1, Ref p2) throws SQLException { throw notSupported("updateRef"); }
  public void updateRow() throws SQLException { throw notSupported("updateRow"); }
  public void updateRowId(String p1, RowId p2) throws SQLException { throw notSupported("updateRowId"); }
  public void updateRowId(int p1, RowId p2) throws SQLException { throw notSupported("updateRowId"); }
  public void updateSQLXML(String p1, SQLXML p2) throws SQLException { throw notSupported("updateSQLXML"); }
  public void updateSQLXML(int p1, SQLXML p2) throws SQLException { throw notSupported("updateSQLXML"); }
  public void updateShort(String p1, short p2) throws SQLException { throw notSupported("updateShort"); }
  public void updateShort(int p1, short p2) throws SQLException { throw notSupported("updateShort"); }
  public void updateString(String p1, String p2) throws SQLException { throw notSupported("updateString"); }
  public void updateString(int p1, String p2) throws SQLException { throw notSupported("updateString"); }
  public void updateTime(String p1, Time p2) throws SQLException { throw notSupported("updateTime"); }
  public void updateTime(int p1, Time p2) throws SQLException { throw notSupported("updateTime"); }
  public void updateTimestamp(String p1, Timestamp p2) throws SQLException { throw notSupported("updateTimestamp"); }
  public void updateTimestamp(int p1, Timestamp p2) throws SQLException { throw notSupported("updateTimestamp"); }
}
