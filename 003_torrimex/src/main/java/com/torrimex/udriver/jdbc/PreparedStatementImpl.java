/*
 * Implements PreparedStatement as a base for subclasses: it stores parameter metadata set from
 * outside and a closed flag, and every other method throws SQLFeatureNotSupportedException through
 * notSupported. executeQuery() calls execute() and then getResultSet(), and getMoreResults() calls
 * getResultSet(), so both work only once a subclass overrides those methods; in this class they
 * throw. close only sets the flag, and no method here checks that flag before doing its work.
 */
package com.torrimex.udriver.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;

/**
 * Base of the driver's prepared statements: keeps the parameter metadata and the closed state; the statement
 * methods a driver does not override are refused.
 */
public class PreparedStatementImpl implements PreparedStatement
{
  /**
   * Null until setMetadata is called; getParameterMetaData hands it back as is, so before that
   * call it returns null.
   */
  private ParameterMetaData parameterMetaData;

  /**
   * Set by close and never cleared; only isClosed reads it.
   */
  private boolean closed;

  /**
   * Builds the exception rather than throwing it, so callers write throw notSupported(name) and
   * the compiler sees the method end; the name becomes the exception message.
   */
  protected SQLException notSupported(String method)
  {
    return new SQLFeatureNotSupportedException(method);
  }

  /**
   * Replaces any earlier metadata; nothing checks that its parameter count matches the statement's
   * placeholders.
   */
  public void setMetadata(ParameterMetaData metadata)
  {
    this.parameterMetaData = metadata;
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    return parameterMetaData;
  }

  @Override
  public void close() throws SQLException
  {
    // Closing releases nothing and closes no result set; calling it again is harmless.
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  /** A statement has one result: closes the current result set. */
  @Override
  public boolean getMoreResults() throws SQLException
  {
    // In this class getResultSet throws, so this call fails with that exception unless a subclass
    // overrides getResultSet.
    ResultSet rs = getResultSet();
    if (rs != null)
      rs.close();
    // Always false, since one result is the most there can be; a null result set skips the close.
    return false;
  }

  /**
   * Batching is refused in every form, so executeBatch and clearBatch throw as well.
   */
  public void addBatch() throws SQLException { throw notSupported("addBatch"); }
  public void addBatch(String p1) throws SQLException { throw notSupported("addBatch"); }
  public void cancel() throws SQLException { throw notSupported("cancel"); }
  public void clearBatch() throws SQLException { throw notSupported("clearBatch"); }
  /**
   * Parameters cannot be reset here; a subclass that keeps bound values must override this to
   * clear them.
   */
  public void clearParameters() throws SQLException { throw notSupported("clearParameters"); }
  /**
   * Even bookkeeping calls such as clearWarnings and getWarnings throw, so generic JDBC code that
   * calls them gets SQLFeatureNotSupportedException unless a subclass overrides them.
   */
  public void clearWarnings() throws SQLException { throw notSupported("clearWarnings"); }
  public void closeOnCompletion() throws SQLException { throw notSupported("closeOnCompletion"); }
  /**
   * A subclass must override this for executeQuery() to work, because executeQuery() calls it
   * first.
   */
  public boolean execute() throws SQLException { throw notSupported("execute"); }
  /**
   * The forms inherited from Statement that take SQL text are refused too, whatever their extra
   * arguments.
   */
  public boolean execute(String p1) throws SQLException { throw notSupported("execute"); }
  public boolean execute(String p1, int[] p2) throws SQLException { throw notSupported("execute"); }
  public boolean execute(String p1, String[] p2) throws SQLException { throw notSupported("execute"); }
  public boolean execute(String p1, int p2) throws SQLException { throw notSupported("execute"); }
  public int[] executeBatch() throws SQLException { throw notSupported("executeBatch"); }
  /**
   * Runs execute() and ignores its boolean, then returns getResultSet(); in this class execute()
   * throws first, so getResultSet is never reached.
   */
  public ResultSet executeQuery() throws SQLException { execute(); return getResultSet(); }
  public ResultSet executeQuery(String p1) throws SQLException { throw notSupported("executeQuery"); }
  public int executeUpdate() throws SQLException { throw notSupported("executeUpdate"); }
  public int executeUpdate(String p1) throws SQLException { throw notSupported("executeUpdate"); }
  public int executeUpdate(String p1, int[] p2) throws SQLException { throw notSupported("executeUpdate"); }
  public int executeUpdate(String p1, String[] p2) throws SQLException { throw notSupported("executeUpdate"); }
  public int executeUpdate(String p1, int p2) throws SQLException { throw notSupported("executeUpdate"); }
  /**
   * No connection is tracked here, so the statement cannot report its owner.
   */
  public Connection getConnection() throws SQLException { throw notSupported("getConnection"); }
  public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
  public int getFetchSize() throws SQLException { throw notSupported("getFetchSize"); }
  public ResultSet getGeneratedKeys() throws SQLException { throw notSupported("getGeneratedKeys"); }
  public int getMaxFieldSize() throws SQLException { throw notSupported("getMaxFieldSize"); }
  public int getMaxRows() throws SQLException { throw notSupported("getMaxRows"); }
  /**
   * Result-set metadata is refused; parameter metadata is the separate getParameterMetaData, which
   * works once setMetadata has run.
   */
  public ResultSetMetaData getMetaData() throws SQLException { throw notSupported("getMetaData"); }
  /**
   * Unlike the no-argument form, the variant with a current-result flag always throws.
   */
  public boolean getMoreResults(int p1) throws SQLException { throw notSupported("getMoreResults"); }
  public int getQueryTimeout() throws SQLException { throw notSupported("getQueryTimeout"); }
  /**
   * Overriding this, together with execute(), makes both executeQuery() and getMoreResults()
   * usable.
   */
  public ResultSet getResultSet() throws SQLException { throw notSupported("getResultSet"); }
  public int getResultSetConcurrency() throws SQLException { throw notSupported("getResultSetConcurrency"); }
  public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
  public int getResultSetType() throws SQLException { throw notSupported("getResultSetType"); }
  public int getUpdateCount() throws SQLException { throw notSupported("getUpdateCount"); }
  public SQLWarning getWarnings() throws SQLException { throw notSupported("getWarnings"); }
  public boolean isCloseOnCompletion() throws SQLException { throw notSupported("isCloseOnCompletion"); }
  public boolean isPoolable() throws SQLException { throw notSupported("isPoolable"); }
  public boolean isWrapperFor(Class<?> p1) throws SQLException { throw notSupported("isWrapperFor"); }
  /**
   * Every setter refuses its value, so a subclass must override each one it supports; the index p1
   * is not checked against the parameter metadata here.
   */
  public void setArray(int p1, Array p2) throws SQLException { throw notSupported("setArray"); }
  public void setAsciiStream(int p1, InputStream p2) throws SQLException { throw notSupported("setAsciiStream"); }
  public void setAsciiStream(int p1, InputStream p2, int p3) throws SQLException { throw notSupported("setAsciiStream"); }
  public void setAsciiStream(int p1, InputStream p2, long p3) throws SQLException { throw notSupported("setAsciiStream"); }
  public void setBigDecimal(int p1, BigDecimal p2) throws SQLException { throw notSupported("setBigDecimal"); }
  public void setBinaryStream(int p1, InputStream p2) throws SQLException { throw notSupported("setBinaryStream"); }
  public void setBinaryStream(int p1, InputStream p2, int p3) throws SQLException { throw notSupported("setBinaryStream"); }
  public void setBinaryStream(int p1, InputStream p2, long p3) throws SQLException { throw notSupported("setBinaryStream"); }
  public void setBlob(int p1, InputStream p2) throws SQLException { throw notSupported("setBlob"); }
  public void setBlob(int p1, Blob p2) throws SQLException { throw notSupported("setBlob"); }
  public void setBlob(int p1, InputStream p2, long p3) throws SQLException { throw notSupported("setBlob"); }
  public void setBoolean(int p1, boolean p2) throws SQLException { throw notSupported("setBoolean"); }
  public void setByte(int p1, byte p2) throws SQLException { throw notSupported("setByte"); }
  public void setBytes(int p1, byte[] p2) throws SQLException { throw notSupported("setBytes"); }
  public void setCharacterStream(int p1, Reader p2) throws SQLException { throw notSupported("setCharacterStream"); }
  public void setCharacterStream(int p1, Reader p2, int p3) throws SQLException { throw notSupported("setCharacterStream"); }
  public void setCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw notSupported("setCharacterStream"); }
  public void setClob(int p1, Reader p2) throws SQLException { throw notSupported("setClob"); }
  public void setClob(int p1, Clob p2) throws SQLException { throw notSupported("setClob"); }
  public void setClob(int p1, Reader p2, long p3) throws SQLException { throw notSupported("setClob"); }
  public void setCursorName(String p1) throws SQLException { throw notSupported("setCursorName"); }
  /**
   * Date, Time and Timestamp in these signatures are the java.sql types from the wildcard import,
   * not java.util.Date.
   */
  public void setDate(int p1, Date p2) throws SQLException { throw notSupported("setDate"); }
  public void setDate(int p1, Date p2, Calendar p3) throws SQLException { throw notSupported("setDate"); }
  public void setDouble(int p1, double p2) throws SQLException { throw notSupported("setDouble"); }
  public void setEscapeProcessing(boolean p1) throws SQLException { throw notSupported("setEscapeProcessing"); }
  public void setFetchDirection(int p1) throws SQLException { throw notSupported("setFetchDirection"); }
  public void setFetchSize(int p1) throws SQLException { throw notSupported("setFetchSize"); }
  public void setFloat(int p1, float p2) throws SQLException { throw notSupported("setFloat"); }
  public void setInt(int p1, int p2) throws SQLException { throw notSupported("setInt"); }
  public void setLong(int p1, long p2) throws SQLException { throw notSupported("setLong"); }
  public void setMaxFieldSize(int p1) throws SQLException { throw notSupported("setMaxFieldSize"); }
  public void setMaxRows(int p1) throws SQLException { throw notSupported("setMaxRows"); }
  public void setNCharacterStream(int p1, Reader p2) throws SQLException { throw notSupported("setNCharacterStream"); }
  public void setNCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw notSupported("setNCharacterStream"); }
  public void setNClob(int p1, Reader p2) throws SQLException { throw notSupported("setNClob"); }
  public void setNClob(int p1, NClob p2) throws SQLException { throw notSupported("setNClob"); }
  public void setNClob(int p1, Reader p2, long p3) throws SQLException { throw notSupported("setNClob"); }
  public void setNString(int p1, String p2) throws SQLException { throw notSupported("setNString"); }
  /**
   * Binding SQL NULL is refused as well, with or without a type name.
   */
  public void setNull(int p1, int p2) throws SQLException { throw notSupported("setNull"); }
  public void setNull(int p1, int p2, String p3) throws SQLException { throw notSupported("setNull"); }
  /**
   * All three setObject forms throw, including the ones that name a target type or scale.
   */
  public void setObject(int p1, Object p2) throws SQLException { throw notSupported("setObject"); }
  public void setObject(int p1, Object p2, int p3) throws SQLException { throw notSupported("setObject"); }
  public void setObject(int p1, Object p2, int p3, int p4) throws SQLException { throw notSupported("setObject"); }
  public void setPoolable(boolean p1) throws SQLException { throw notSupported("setPoolable"); }
  /**
   * Timeouts can neither be set nor read here, because getQueryTimeout throws too.
   */
  public void setQueryTimeout(int p1) throws SQLException { throw notSupported("setQueryTimeout"); }
  public void setRef(int p1, Ref p2) throws SQLException { throw notSupported("setRef"); }
  public void setRowId(int p1, RowId p2) throws SQLException { throw notSupported("setRowId"); }
  public void setSQLXML(int p1, SQLXML p2) throws SQLException { throw notSupported("setSQLXML"); }
  public void setShort(int p1, short p2) throws SQLException { throw notSupported("setShort"); }
  public void setString(int p1, String p2) throws SQLException { throw notSupported("setString"); }
  public void setTime(int p1, Time p2) throws SQLException { throw notSupported("setTime"); }
  public void setTime(int p1, Time p2, Calendar p3) throws SQLException { throw notSupported("setTime"); }
  public void setTimestamp(int p1, Timestamp p2) throws SQLException { throw notSupported("setTimestamp"); }
  public void setTimestamp(int p1, Timestamp p2, Calendar p3) throws SQLException { throw notSupported("setTimestamp"); }
  public void setURL(int p1, URL p2) throws SQLException { throw notSupported("setURL"); }
  public void setUnicodeStream(int p1, InputStream p2, int p3) throws SQLException { throw notSupported("setUnicodeStream"); }
  public <T> T unwrap(Class<T> p1) throws SQLException { throw notSupported("unwrap"); }
}
