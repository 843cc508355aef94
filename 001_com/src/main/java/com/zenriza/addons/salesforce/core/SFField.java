/*
 * Holds one Salesforce field's description in public, mutable fields and exposes the name, type,
 * external id flag, uniqueness and reference targets through ISFField. SFMetaData caches lists of
 * these per entity and picks one out by comparing getName while ignoring case.
 */
package com.zenriza.addons.salesforce.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Salesforce field as described by describeSObjects.
 */
public class SFField implements ISFField {
  public String name;
  public String label;
  /**
   * getType returns this value, not soapType.
   */
  public String type;
  public String soapType;
  public int length;
  public int byteLength;
  public int digits;
  public int precision;
  public int scale;
  public boolean autoNumber;
  public boolean calculated;
  public String formula;
  public boolean deleteOnCascade;
  public boolean caseSensitive;
  public boolean createable;
  public boolean updateable;
  public boolean custom;
  public boolean defaultOnCreate;
  public String defaultValueFormula;
  public boolean dependPickList;
  public boolean displayLocationInDecimal;
  public boolean externalId;
  public boolean filterable;
  public boolean groupable;
  public boolean htmlFormatted;
  public boolean idLookup;
  public String inlineHelpText;
  public boolean nameField;
  public boolean nillable;
  public String relationshipName;
  public int relationshipOrder;
  public boolean restrictedDelete;
  public boolean restrictedPicklist;
  public boolean sortable;
  public boolean unique;
  public boolean writeRequiresMasterRead;
  /** active picklist values, value to label */
  public final Map<String, String> authorizedValues = new LinkedHashMap<String, String>();
  /** names of the objects a reference field points to */
  public final List<String> references = new ArrayList<String>();

  @Override
  public String getName() {
    // SFMetaData.getField calls equalsIgnoreCase on this value, so a field that reaches its cache
    // needs a name set.
    return name;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public boolean isExternalId() {
    return externalId;
  }

  @Override
  public boolean isUnique() {
    return unique;
  }

  @Override
  public List<String> getReferences() {
    // Returns the field's own list rather than a copy, so additions made through it change this
    // field.
    return references;
  }

}
