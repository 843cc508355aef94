package com.zenriza.engine.addons.salesforce;

/**
 * Shared exchange names for the Salesforce actions; this class is only a holder.
 */
public final class SForceConstants {

	public static final String SFEXCHANGEOUTPUT="SForceExchangeOutput";

	public static final String SFEXCHANGE="SForceExchange";

	private SForceConstants(){
		  // Constants holder, not meant to be instantiated
	}
}
