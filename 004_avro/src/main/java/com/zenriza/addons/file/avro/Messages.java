package com.zenriza.addons.file.avro;

import java.util.ResourceBundle;

/** Texts of the Avro reverse, from messages.properties beside this class. */
public class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zenriza.addons.file.avro.messages");

	public static final String ReverseAvscAction_0 = BUNDLE.getString("ReverseAvscAction_0");
	public static final String ReverseAvscAction_10 = BUNDLE.getString("ReverseAvscAction_10");

	private Messages() {
	}
}
