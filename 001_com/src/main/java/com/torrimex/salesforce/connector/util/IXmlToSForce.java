/*
 * Declares a converter that reads XML from one stream, writes to another, takes an XmlToSForce
 * handler and has a dispose step.
 */
package com.torrimex.salesforce.connector.util;

import java.io.InputStream;
import java.io.OutputStream;

public interface IXmlToSForce {
	public void setHandler(XmlToSForce.XmlToSForceHandler handler);
	public void readWrite(InputStream xmlStream, OutputStream sForceStream) throws Exception;
	public void dispose() throws Exception;
}
