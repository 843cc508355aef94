/*
 * Exports the results of the configured Salesforce queries into one XML file through SFQueryToXml.
 * prepare reads the bulk flag, node type, queries and output file name, and must run before
 * executeSimpleCode. executeSimpleCode opens the connection, file and dumper, then dumps each
 * sObject's query into the same document between startDocument and endDocument. The running record
 * count and current query are published as variables.
 */
package com.zenriza.engine.addons.salesforce;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.sforce.soap.partner.fault.ApiFault;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;
import com.torrimex.salesforce.connector.util.SFQueryToXml;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;

public class SForceToXmlActionCodeI extends SForceBaseActionCodeI {

  private String outFile;
  
  private boolean enableBulk;
  
  private String sForceNodeType;

  @Override
  public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
    super.prepare(sourceRSet);
    enableBulk = getLocalBooleanBindedParameter(sourceRSet, "SF_BULK_ENABLE", false);
    // Only the exact value "attribute" passes true to SFQueryToXml's constructor; any other value
    // passes false.
    sForceNodeType = getLocalStringBindedParameter(sourceRSet, "SFORCE_NODE_TYPE", "attribute");
    parseQueries();
    outFile = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_NAME");
    return 0;
  }

  @Override
  public int executeSimpleCode() throws EngineExceptionI {
    try (SalesForceBulkConnection con = connect()) {
      try (OutputStream os = new FileOutputStream(outFile)) {
        try (SFQueryToXml sfXmlDumper = new SFQueryToXml(con, os, sForceNodeType.equals("attribute"))) {
          // The one-element array lets the handler lambda add to a count that keeps growing across
          // all queries.
          int dataNb[] = new int [1];
          sfXmlDumper.setHandler((int nbRecord) -> {
            dataNb[0] += nbRecord;
            publishVariable("SFORCE_NB_SELECT", dataNb[0], "Long");
          });
          sfXmlDumper.enableBulk(enableBulk);
          // The concurrency mode comes from the base class field sForceBulkConcurrencyMode.
          sfXmlDumper.setConcurrencyMode(sForceBulkConcurrencyMode);
          sfXmlDumper.startDocument();
          int i = 1;
          for (String sObject : sObjectList) {
            SForceBaseActionCodeI.QueryInf query = getQuery(sObject);
            publishVariable("SFORCE_QUERY_NB", i++, "Integer");
            publishVariable("SFORCE_LAST_QUERY", query.query, "String");
            sfXmlDumper.dump(query.query, query.sObjectType, query.getDeletedData, query.deletetionStartDate, query.deletetionEndDate, query.offsetUnit, query.offset);
          }
          sfXmlDumper.endDocument();
        }
      }
    }
    catch (ApiFault e) {
      // API faults keep their own exception message; every other failure is wrapped as is.
      throw new EngineExceptionI(e.getExceptionMessage(), e);
    }
    catch (Exception e) {
      throw new EngineExceptionI(e);
    }
    return 0;
  }

  @Override
  public int prepareSimpleExecuteCode() throws EngineExceptionI {
    // Delegates to prepare with a null result set.
    return prepare(null);
  }

}
