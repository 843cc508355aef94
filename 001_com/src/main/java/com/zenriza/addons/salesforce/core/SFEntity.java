package com.zenriza.addons.salesforce.core;

/**
 * A Salesforce object as listed by describeGlobal.
 */
public class SFEntity {
  public String name;
  public String label;
  public String pluralLabel;
  public String keyprefix;
  public boolean custom;
  public boolean createable;
  public boolean updatable;
  public boolean deletable;

}
