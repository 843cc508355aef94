// Stands in for the HBase cluster the HBase JDBC driver (003_torrimex) talks to: it starts the real
// mini cluster of hbase-testing-util (ZooKeeper, master, one region server, mini HDFS) on loopback.
package hbasestub;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;

public final class MiniHBase
{
  private MiniHBase()
  {
  }

  /** Starts a mini cluster on loopback; its ZooKeeper port is getZkCluster().getClientPort(). */
  public static HBaseTestingUtility start() throws Exception
  {
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", "localhost");
    conf.set("hbase.master.hostname", "localhost");
    conf.set("hbase.unsafe.regionserver.hostname", "localhost");
    HBaseTestingUtility util = new HBaseTestingUtility(conf);
    util.startMiniCluster();
    return util;
  }

  /** Starts the cluster, prints the ZooKeeper port (and writes it to the file args[0] if given), runs until stopped. */
  public static void main(String[] args) throws Exception
  {
    HBaseTestingUtility util = start();
    int port = util.getZkCluster().getClientPort();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try
      {
        util.shutdownMiniCluster();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }));
    if (args.length > 0 && !args[0].isEmpty())
      Files.write(Paths.get(args[0]), String.valueOf(port).getBytes());
    System.out.println("HBase mini cluster started, ZooKeeper port: " + port);
    System.out.println("JDBC URL: jdbc:torrimex:hbase:localhost:" + port);
    Thread.currentThread().join();
  }
}
