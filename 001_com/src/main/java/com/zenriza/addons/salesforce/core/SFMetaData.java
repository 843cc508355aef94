package com.zenriza.addons.salesforce.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-connection cache of entity fields, each entity described once through the connection.
 */
public class SFMetaData {

  private final ISalesForceConnection connection;
  private final Map<String, List<SFField>> fields = new HashMap<String, List<SFField>>();

  public SFMetaData(ISalesForceConnection connection) {
    this.connection = connection;
  }

  public synchronized List<SFField> getFields(String entityName) throws Exception {
    List<SFField> res = fields.get(entityName);
    if (res == null) {
      res = connection.loadEntityFields(entityName);
      fields.put(entityName, res);
    }
    return res;
  }

  /**
   * @return the field of that name (compared ignoring case, as Salesforce names are), or null
   */
  public SFField getField(String entityName, String fieldName) throws Exception {
    for (SFField f : getFields(entityName)) {
      if (f.getName().equalsIgnoreCase(fieldName)) {
        return f;
      }
    }
    return null;
  }

  public synchronized void dispose() {
    fields.clear();
  }
}
