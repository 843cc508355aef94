package com.zenriza.engine.addons.salesforce;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * When rejected records stop a Salesforce load: a limit of n tolerates n errors; -1 tolerates any
 * number; -2 goes on to the end and then fails if there was any.
 */
class SForceErrorAcceptanceTest {

	@Test
	void limitIsExceededOnlyPastItsValue() {
		SForceErrorAcceptance three = new SForceErrorAcceptance(3);
		assertFalse(three.toleratedErrorReached(3));
		assertTrue(three.toleratedErrorReached(4));
		assertFalse(three.shouldRaiseAnExceptionFor(3));
		assertTrue(three.shouldRaiseAnExceptionFor(4));

		SForceErrorAcceptance none = new SForceErrorAcceptance(0);
		assertFalse(none.shouldRaiseAnExceptionFor(0));
		assertTrue(none.shouldRaiseAnExceptionFor(1));
	}

	@Test
	void negativeModesNeverStopTheLoad() {
		SForceErrorAcceptance infinite = new SForceErrorAcceptance(SForceErrorAcceptance.TOLERATE_INFINITE_ERRORS);
		assertFalse(infinite.toleratedErrorReached(Integer.MAX_VALUE));
		assertFalse(infinite.shouldRaiseAnExceptionFor(Integer.MAX_VALUE));

		SForceErrorAcceptance continueOnError = new SForceErrorAcceptance(SForceErrorAcceptance.CONTINUE_ON_ERROR);
		assertFalse(continueOnError.toleratedErrorReached(Integer.MAX_VALUE));
		assertTrue(continueOnError.shouldRaiseAnExceptionFor(1));
	}
}
