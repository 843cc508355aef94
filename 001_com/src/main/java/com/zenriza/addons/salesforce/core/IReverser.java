package com.zenriza.addons.salesforce.core;

/**
 * Gives the designer a connection to reverse Salesforce objects from; it is returned before login.
 */
public interface IReverser {

  ISalesForceConnection connect(String login, String password, String securityToken, String authenticationEndPoint) throws Exception;
}
