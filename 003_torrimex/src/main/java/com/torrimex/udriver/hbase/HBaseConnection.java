/*
 * Adapts an HBase client connection to java.sql.Connection for the HBase driver. Statement
 * creation, close, isClosed, and the auto-commit and warning queries work; each other method
 * throws, in most cases a SQLFeatureNotSupportedException. Statements are handed this object. The
 * result sets read the package-private time stamp fields directly when they look rows up in a data
 * table.
 */
package com.torrimex.udriver.hbase;

import java.io.IOException;
import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection over an HBase client connection. HBase writes at once: the connection is in auto-commit mode.
 * startTimeStamp / stopTimeStamp (-1 when not set) are the time range the statements read.
 */
public class HBaseConnection implements Connection
{
  /**
   * The client connection that all statements share; closing this JDBC connection closes it.
   */
  private final org.apache.hadoop.hbase.client.Connection hbaseConnection;

  /**
   * Package-private so that HBaseResultSet.lookup can read both fields directly. -1 means unset,
   * and the driver turns an unset end with a set start into Long.MAX_VALUE.
   */
  long startTimeStamp = -1;

  long stopTimeStamp = -1;

  /**
   * Takes the time range as given; the driver parses and defaults it before calling this.
   */
  public HBaseConnection(org.apache.hadoop.hbase.client.Connection hbaseConnection, long startTimeStamp, long stopTimeStamp)
  {
    this.hbaseConnection = hbaseConnection;
    this.startTimeStamp = startTimeStamp;
    this.stopTimeStamp = stopTimeStamp;
  }

  /**
   * Result sets open their scan and data tables through this client connection.
   */
  public org.apache.hadoop.hbase.client.Connection getHbaseConnection()
  {
    return hbaseConnection;
  }

  public long getStartTimeStamp()
  {
    return startTimeStamp;
  }

  public long getStopTimeStamp()
  {
    return stopTimeStamp;
  }

  /**
   * Builds the exception but does not throw it, so each unsupported method can write throw
   * notSupported(...) and the compiler still sees the method end there.
   */
  private SQLException notSupported(String method)
  {
    return new SQLFeatureNotSupportedException(method);
  }

  /**
   * Called by the two statement factories, so no statement is made on a closed client connection;
   * the HBase client is asked on each call.
   */
  private void checkOpen() throws SQLException
  {
    if (hbaseConnection.isClosed())
      throw new SQLException("Connection is closed");
  }

  /**
   * A statement with no SQL yet, given only this connection.
   */
  @Override
  public Statement createStatement() throws SQLException
  {
    checkOpen();
    return new HBasePreparedStatement(this);
  }

  /**
   * Both factory methods build the same class, so plain and prepared statements share one
   * implementation.
   */
  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    checkOpen();
    return new HBasePreparedStatement(this, sql);
  }

  /**
   * An IOException from the client close becomes an SQLException that keeps it as the cause.
   */
  @Override
  public void close() throws SQLException
  {
    try
    {
      hbaseConnection.close();
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return hbaseConnection.isClosed();
  }

  /**
   * Writes take effect at once, so true is the only answer that matches the store.
   */
  @Override
  public boolean getAutoCommit() throws SQLException
  {
    return true;
  }

  /**
   * Turning auto-commit on is accepted as a no-op; turning it off throws
   * SQLFeatureNotSupportedException.
   */
  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    if (!autoCommit)
      throw notSupported("setAutoCommit(false)");
  }

  /**
   * No warnings are kept, so getWarnings returns null and clearWarnings does nothing.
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
   * Transactions, savepoints, metadata, catalogs and schemas, the typed statement factories,
   * callable statements, LOB creation and wrapper access all throw
   * SQLFeatureNotSupportedException, with the method name as the message.
   */
  public void abort(Executor p1) throws SQLException { throw notSupported("abort"); }
  /**
   * commit throws rather than doing nothing even though auto-commit is always on; JDBC also treats
   * commit in auto-commit mode as an error.
   */
  public void commit() throws SQLException { throw notSupported("commit"); }
  public Array createArrayOf(String p1, Object[] p2) throws SQLException { throw notSupported("createArrayOf"); }
  public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
  public Clob createClob() throws SQLException { throw notSupported("createClob"); }
  public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
  public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
  public Statement createStatement(int p1, int p2) throws SQLException { throw notSupported("createStatement"); }
  public Statement createStatement(int p1, int p2, int p3) throws SQLException { throw notSupported("createStatement"); }
  public Struct createStruct(String p1, Object[] p2) throws SQLException { throw notSupported("createStruct"); }
  public String getCatalog() throws SQLException { throw notSupported("getCatalog"); }
  public Properties getClientInfo() throws SQLException { throw notSupported("getClientInfo"); }
  public String getClientInfo(String p1) throws SQLException { throw notSupported("getClientInfo"); }
  public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
  /**
   * getMetaData throws, so callers cannot get a DatabaseMetaData from this connection.
   */
  public DatabaseMetaData getMetaData() throws SQLException { throw notSupported("getMetaData"); }
  public int getNetworkTimeout() throws SQLException { throw notSupported("getNetworkTimeout"); }
  public String getSchema() throws SQLException { throw notSupported("getSchema"); }
  public int getTransactionIsolation() throws SQLException { throw notSupported("getTransactionIsolation"); }
  public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported("getTypeMap"); }
  public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
  /**
   * isValid throws, so isClosed is the only state query that answers.
   */
  public boolean isValid(int p1) throws SQLException { throw notSupported("isValid"); }
  public boolean isWrapperFor(Class<?> p1) throws SQLException { throw notSupported("isWrapperFor"); }
  public String nativeSQL(String p1) throws SQLException { throw notSupported("nativeSQL"); }
  public CallableStatement prepareCall(String p1) throws SQLException { throw notSupported("prepareCall"); }
  public CallableStatement prepareCall(String p1, int p2, int p3) throws SQLException { throw notSupported("prepareCall"); }
  public CallableStatement prepareCall(String p1, int p2, int p3, int p4) throws SQLException { throw notSupported("prepareCall"); }
  public PreparedStatement prepareStatement(String p1, int[] p2) throws SQLException { throw notSupported("prepareStatement"); }
  public PreparedStatement prepareStatement(String p1, String[] p2) throws SQLException { throw notSupported("prepareStatement"); }
  public PreparedStatement prepareStatement(String p1, int p2) throws SQLException { throw notSupported("prepareStatement"); }
  public PreparedStatement prepareStatement(String p1, int p2, int p3) throws SQLException { throw notSupported("prepareStatement"); }
  public PreparedStatement prepareStatement(String p1, int p2, int p3, int p4) throws SQLException { throw notSupported("prepareStatement"); }
  public void releaseSavepoint(Savepoint p1) throws SQLException { throw notSupported("releaseSavepoint"); }
  public void rollback() throws SQLException { throw notSupported("rollback"); }
  public void rollback(Savepoint p1) throws SQLException { throw notSupported("rollback"); }
  public void setCatalog(String p1) throws SQLException { throw notSupported("setCatalog"); }
  /**
   * By their signatures the client info setters may only throw SQLClientInfoException, so they use
   * it instead of notSupported.
   */
  public void setClientInfo(Properties p1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(String p1, String p2) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setHoldability(int p1) throws SQLException { throw notSupported("setHoldability"); }
  public void setNetworkTimeout(Executor p1, int p2) throws SQLException { throw notSupported("setNetworkTimeout"); }
  public void setReadOnly(boolean p1) throws SQLException { throw notSupported("setReadOnly"); }
  public Savepoint setSavepoint() throws SQLException { throw notSupported("setSavepoint"); }
  public Savepoint setSavepoint(String p1) throws SQLException { throw notSupported("setSavepoint"); }
  public void setSchema(String p1) throws SQLException { throw notSupported("setSchema"); }
  public void setTransactionIsolation(int p1) throws SQLException { throw notSupported("setTransactionIsolation"); }
  public void setTypeMap(Map<String, Class<?>> p1) throws SQLException { throw notSupported("setTypeMap"); }
  /**
   * unwrap and isWrapperFor throw, so the HBase client is reached only through getHbaseConnection.
   */
  public <T> T unwrap(Class<T> p1) throws SQLException { throw notSupported("unwrap"); }
}
