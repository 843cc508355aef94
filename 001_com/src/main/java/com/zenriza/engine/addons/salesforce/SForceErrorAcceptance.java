/*
 * Holds the error threshold read from SFORCE_ERROR_ACCEPTANCE_NUMBER and answers whether an error
 * count goes beyond it; a negative threshold such as TOLERATE_INFINITE_ERRORS is never reached.
 */
package com.zenriza.engine.addons.salesforce;

public class SForceErrorAcceptance {

	public static final int TOLERATE_INFINITE_ERRORS = -1;
	public static final int CONTINUE_ON_ERROR = -2;

	private int errorAcceptance;

	public SForceErrorAcceptance(int errorAcceptance) {
		this.errorAcceptance = errorAcceptance;
	}

	public boolean toleratedErrorReached(int actualErrors) {
		// For example, with a threshold of 3, three errors return false and four errors return
		// true.
		if (errorAcceptance >= 0 && actualErrors > errorAcceptance) 
			return true;
		return false;
	}

	public boolean shouldRaiseAnExceptionFor(int actualErrors) {
		if (errorAcceptance == CONTINUE_ON_ERROR)
			return true;

		if (toleratedErrorReached(actualErrors))
			return true;

		return false;
	}
}
