// Stand-in for the designer's node attribute (host program API, not rebuilt here): only the members callers use.
package com.torrimex.md;

import org.eclipse.emf.ecore.EObject;

/** An attribute of a node: a plain value, or a reference to another element. */
public class Attribute {
	private final String fullCode;
	private String value;
	private EObject ref;

	public Attribute(String fullCode, String value) {
		this.fullCode = fullCode;
		this.value = value;
	}

	public Attribute(String fullCode, EObject ref) {
		this.fullCode = fullCode;
		this.ref = ref;
	}

	public String getFullCode() { return fullCode; }
	public String getShortCode() { return fullCode.substring(fullCode.lastIndexOf('.') + 1); }
	public String getValue() { return value; }
	public EObject getRef() { return ref; }
	public void setRef(EObject ref) { this.ref = ref; }
}
