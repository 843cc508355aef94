/*
 * Registers itself with DriverManager when the class loads. connect() turns a jdbc:torrimex:hbase:
 * URL and its properties into an HBase configuration, opens the client connection, and wraps it
 * with the time range in an HBaseConnection.
 */
package com.torrimex.udriver.hbase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * JDBC driver for HBase. URL: jdbc:torrimex:hbase:QUORUM[:PORT], QUORUM being the ZooKeeper hosts separated by
 * commas and PORT their client port (2181 when left out). The connection properties go to the HBase configuration,
 * except startTimeStamp / stopTimeStamp: the time range (milliseconds) the statements read.
 */
public class HBaseDriver implements Driver
{
  public static final String URL_PREFIX = "jdbc:torrimex:hbase:";

  /**
   * Loading the class registers one instance. If registration fails, this surfaces as an
   * ExceptionInInitializerError and the class cannot be used.
   */
  static
  {
    try
    {
      DriverManager.registerDriver(new HBaseDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    // Returns null, not an exception, for URLs meant for other drivers, as DriverManager expects
    // when it tries each driver in turn.
    if (!acceptsURL(url))
      return null;
    String quorum = url.substring(URL_PREFIX.length()).trim();
    String port = null;
    // The port is split off at the last colon, so jdbc:torrimex:hbase:zk1,zk2:2182 gives quorum
    // zk1,zk2 and port 2182. Without a colon no port is set and the HBase configuration's own
    // value applies.
    int colon = quorum.lastIndexOf(':');
    if (colon > -1)
    {
      port = quorum.substring(colon + 1);
      quorum = quorum.substring(0, colon);
    }
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", quorum);
    if (port != null)
      conf.set("hbase.zookeeper.property.clientPort", port);
    long startTimeStamp = -1;
    long stopTimeStamp = -1;
    if (info != null)
    {
      // Properties are applied after the quorum and port, so a property named
      // hbase.zookeeper.quorum replaces the value from the URL. A time stamp that is not a whole
      // number throws NumberFormatException, which is not caught here.
      for (String name : info.stringPropertyNames())
      {
        if (name.equals("startTimeStamp"))
          startTimeStamp = Long.parseLong(info.getProperty(name).trim());
        else if (name.equals("stopTimeStamp"))
          stopTimeStamp = Long.parseLong(info.getProperty(name).trim());
        else
          conf.set(name, info.getProperty(name));
      }
    }
    if (startTimeStamp > -1 && stopTimeStamp == -1)
      stopTimeStamp = Long.MAX_VALUE; // the statements read a range only when its end is set: no end is the newest
    try
    {
      // An IOException from ConnectionFactory becomes an SQLException whose message ends with the
      // URL.
      return new HBaseConnection(ConnectionFactory.createConnection(conf), startTimeStamp, stopTimeStamp);
    }
    catch (IOException e)
    {
      throw new SQLException(Messages.getString("HBaseDriver.0") + url, e); //$NON-NLS-1$
    }
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException
  {
    return url != null && url.startsWith(URL_PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    // Lists only the two time stamp properties, each with the value already present in info. The
    // other HBase settings are passed through without being listed.
    DriverPropertyInfo start = new DriverPropertyInfo("startTimeStamp", info == null ? null : info.getProperty("startTimeStamp"));
    start.description = "Start of the time range read (milliseconds, inclusive)";
    DriverPropertyInfo stop = new DriverPropertyInfo("stopTimeStamp", info == null ? null : info.getProperty("stopTimeStamp"));
    stop.description = "End of the time range read (milliseconds, exclusive); deletes are made at this time";
    return new DriverPropertyInfo[] { start, stop };
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  /**
   * getParentLogger always throws SQLFeatureNotSupportedException.
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
