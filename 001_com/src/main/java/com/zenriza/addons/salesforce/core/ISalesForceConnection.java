package com.zenriza.addons.salesforce.core;

import java.util.HashMap;
import java.util.List;

/**
 * A connection to Salesforce as the designer and the actions use it. Closing it logs out, so it can
 * be opened in try-with-resources.
 */
public interface ISalesForceConnection extends AutoCloseable {

  void login() throws Exception;

  void logout() throws Exception;

  SFMetaData getMetaData() throws Exception;

  List<SFEntity> listAvailableObjects(boolean onlyQueryable) throws Exception;

  List<SFField> loadEntityFields(String entityName) throws Exception;

  HashMap<String, List<SFField>> loadEntityFields(List<String> toLoad) throws Exception;

  @Override
  default void close() throws Exception {
    logout();
  }
}
