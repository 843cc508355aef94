package com.zenriza.addons.salesforce.core;

import java.util.List;

/**
 * Read side of a Salesforce field description.
 */
public interface ISFField {

  String getName();

  String getType();

  boolean isExternalId();

  boolean isUnique();

  List<String> getReferences();
}
