/*
 * Creates a SalesForceConnection from the given credentials without logging in; the caller must
 * still call login() before using it.
 */
package com.torrimex.salesforce.connector;

import com.zenriza.addons.salesforce.core.IReverser;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;

public class SalesForceReverser implements IReverser {
  public ISalesForceConnection connect(String login, String password, String securityToken, String authenticationEndPoint) throws Exception {
    return new SalesForceConnection(login, password, securityToken, authenticationEndPoint);
  }
}
