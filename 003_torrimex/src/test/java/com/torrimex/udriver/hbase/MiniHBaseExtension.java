package com.torrimex.udriver.hbase;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import hbasestub.MiniHBase;

/** Starts the HBase mini cluster of stubs/hbase once for all test classes; it stops when the test run ends. */
public class MiniHBaseExtension implements BeforeAllCallback
{
  static String url;

  @Override
  public void beforeAll(ExtensionContext context)
  {
    context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent("hbase-mini-cluster", k -> {
      try
      {
        Class.forName(HBaseDriver.class.getName());
        HBaseTestingUtility util = MiniHBase.start();
        url = HBaseDriver.URL_PREFIX + "localhost:" + util.getZkCluster().getClientPort();
        return (ExtensionContext.Store.CloseableResource) util::shutdownMiniCluster;
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
  }
}
