/*
 * Maps each field's declared type name to an XML data type code, then to a JDBC-style type code,
 * and stores both in parallel arrays. Index i of each array is the i-th key of the field map in
 * iteration order, so a map of Name then Amount puts Name at 0. Subclasses set the map first, then
 * call prepareDataTypes before any type getter is used.
 */
package com.torrimex.salesforce.connector.bind;

import com.zenriza.engine.actionCodes.utils.XmlDataTypeProvider;

import java.util.LinkedHashMap;

public abstract class AbstractTypeBinder {

	private int[] xmlDataType;
	private int[] jdbcDataType;
	private LinkedHashMap<String, String> fieldTypes;
	private XmlDataTypeProvider dataTypeProvider;

	protected void setFieldTypes(LinkedHashMap<String, String> fieldTypes) {
		this.fieldTypes = fieldTypes;
	}

	/**
	 * Throws if no map was set or if any field has a null type name; calling it again replaces the
	 * earlier arrays and provider.
	 */
	protected final void prepareDataTypes() throws Exception {
		if (fieldTypes == null) {
			throw new Exception(Messages.getString("AbstractTypeBinder.0")); //$NON-NLS-1$
		}
		
		dataTypeProvider = new XmlDataTypeProvider();
		xmlDataType = new int[fieldTypes.size()];
		jdbcDataType = new int[fieldTypes.size()];
		int i = 0;

		for (String fieldName : fieldTypes.keySet()) {
			if (fieldTypes.get(fieldName) == null) {
				throw new Exception(Messages.getString("AbstractTypeBinder.1")  //$NON-NLS-1$
						+ fieldName);
			}
			xmlDataType[i] = dataTypeProvider.getDataType(fieldTypes.get(fieldName));
			jdbcDataType[i] = dataTypeProvider.getJavaDataType(xmlDataType[i]);
			i++;
		}
	}

	protected XmlDataTypeProvider getDataProvider() {
		return dataTypeProvider;
	}

	public int[] getDataType() throws Exception {
		return jdbcDataType;
	}

	public int getDataType(int index) throws Exception {
		return jdbcDataType[index];
	}

	protected int getXmlDataType(int index) throws Exception {
		return xmlDataType[index];
	}
}
