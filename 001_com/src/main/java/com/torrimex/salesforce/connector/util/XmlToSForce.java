/*
 * Streams an XML document through StAX and turns each element two levels deep into a Salesforce
 * record built from its attributes and child elements. It sends the records in batches, either
 * through the partner SOAP calls or through a bulk job, and copies the document to the output with
 * an SForceExchangeOutput element written just before each record's end tag. The reading loop, the
 * batch senders and the result writer share instance state: the writer, the pending batch, the
 * record under construction with its buffered XML events, and the error count. A caller builds the
 * object, may call checkDescriptors and setHandler, runs readWrite once per stream, and ends with
 * dispose so a bulk job is released.
 */
package com.torrimex.salesforce.connector.util;

import com.zenriza.addons.salesforce.core.ISFField;
import com.zenriza.addons.salesforce.core.SFField;
import com.zenriza.engine.addons.salesforce.SForceErrorAcceptance;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.OperationEnum;
import com.sforce.async.Result;
import com.sforce.async.StatusCode;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XmlObject;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;
import com.torrimex.salesforce.connector.SalesForceConnection;
import com.torrimex.salesforce.connector.exceptions.EntityProcessingException;
import com.torrimex.salesforce.connector.object.Batch;
import com.torrimex.salesforce.connector.object.BulkJob;
import com.torrimex.salesforce.connector.util.api.AsynchSObject;
import com.torrimex.salesforce.connector.util.api.ResultWrapper;
import com.torrimex.salesforce.connector.util.api.SObjectWrapper;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.Logger;

/**
 * Holds the configuration and the mutable state of one streaming run; readWrite reinitialises only
 * the factories and the writer, so batch, depth-related and error fields carry over if it is
 * called again.
 */
public class XmlToSForce {
	
	/**
	 * Maps an element (object) name to the external ID field used by upsert, retrieve and the bulk
	 * job; upsert and the bulk job fall back to "Id" when a name has no entry.
	 */
	private Map<String, String> externalIds;
    /**
     * A batch is sent when it holds exactly this many records; with 0 or a negative value the size
     * test never matches, so batches go out only on a type change or at root-level events.
     */
    private int batchSize;
    private IntegrationMode mode;
    private SForceErrorAcceptance errorAcceptance;
    private SalesForceConnection conn;
    /**
     * Object name to field name to property map; addField reads xmlType, fkExternalIdName,
     * fkObjectType and fkExternalIdType, and checkDescriptors fills or removes the fk* entries
     * beforehand.
     */
    private Map<String, Map<String, Map<String, String>>> descriptors;
    /**
     * Turns field text into Java values by XML Schema type name for the SOAP path.
     */
    private TypeMapper typeMapper;
    
    /**
     * Record wrapper for the SOAP path: values go straight into a partner SObject, while fields to
     * null are collected and applied only in endObject.
     */
    static class SynchSObject implements SObjectWrapper<SObject>{

    	SObject wrapp = new SObject();
    	
		@Override
		public SObject getSObject() {
			return wrapp;
		}

		@Override
		public void setType(String currentEntityName) {
			wrapp.setType(currentEntityName);			
		}

		@Override
		public void addField(String fieldName, Object value) {
			wrapp.addField(fieldName, value);			
		}

		@Override
		public void setFieldsToNull(String[] names) {
			wrapp.setFieldsToNull(names);	
		}

		@Override
		public String[] getFieldsToNull() {
			return wrapp.getFieldsToNull();
		}
		
		/**
		 * Created on the first null field; a name nulled twice appears twice in the list.
		 */
		List<String> setFieldsToNull = null;
		
		@Override
		public void setFieldToNull(String name) {
			if (setFieldsToNull==null)
			{
				setFieldsToNull = new ArrayList<String>();
			}
			setFieldsToNull.add(name);
		}

		@Override
		public void endObject() {
			if (setFieldsToNull!=null)
			{
				// Must run before the record is sent, otherwise the collected names never reach
				// the SObject.
				wrapp.setFieldsToNull(setFieldsToNull.toArray(new String[setFieldsToNull.size()]));
			}			
		}

		@Override
		public Object getId() {
			return wrapp.getId();
		}

		@Override
		public void setFieldReference(String name, SObjectWrapper ref) {
			// Stores the nested object as the field value, so the reference is resolved on the
			// server by the nested object's external ID field.
			wrapp.addField(name, ref.getSObject());			
		}

		@Override
		public boolean writeXmlStringRawData() {
			// False makes addField deserialize values with the TypeMapper instead of passing raw
			// strings.
			return false;
		}
		
	    @Override
	    public String getFieldAsString(String name) {
	    	// Fills the cache first; the cache is built on the first call and later field
	    	// additions are not seen by it.
	    	getFieldNames();
	        Object value = fields.get(name);
	        if (value!=null)
	        {
	        	return value.toString();
	        }
	        return null;
	    }
	    
	    /**
	     * Name of the child that carries the object type; it is skipped so only real fields are
	     * listed.
	     */
	    javax.xml.namespace.QName typeQN = new javax.xml.namespace.QName("urn:sobject.partner.soap.sforce.com","type");
	    Map<String, Object> fields ;

	    @Override
	    public Set<String> getFieldNames() {
	    	if (fields==null)
	    	{
	    		fields = new HashMap<>();
	    		Iterator<XmlObject> it = wrapp.getChildren();
	    		while (it.hasNext()) {
					XmlObject xo = it.next();
					if (!xo.getName().equals(typeQN))
					{
						// Keyed by local name, so a later child with the same local name replaces
						// the earlier value.
						fields.put(xo.getName().getLocalPart(), xo.getValue());
					}
				}
	    	}
	    	return fields.keySet();
	    }		
    }

	/**
	 * Each constant's flags are insert, update, delete and get, in the constructor's order; upsert
	 * sets insert and update, the three delete modes share the delete flag, and retrieve and query
	 * set get.
	 */
	public static enum IntegrationMode {
        insert(true, false, false, false),
        update(false, true, false, false),
        upsert(true, true, false, false),
        delete(false, false, true, false),
        hardDelete(false, false, true, false),
        deleteFromRecycleBin(false, false, true, false),
        retrieve(false, false, false, true),
        query(false, false, false, true);
        
        boolean _update;
        boolean _insert;
        boolean _delete;
		public boolean isUpdate() {
			return _update;
		}
		public boolean isInsert() {
			return _insert;
		}
		public boolean isDelete() {
			return _delete;
		}

		/**
		 * Parameter order differs from the field declaration order, so a new constant must follow
		 * this signature.
		 */
		private IntegrationMode(boolean insertFlag, boolean updateFlag, boolean deleteFlag, boolean getFlag)
		{
			_insert = insertFlag;
			_update = updateFlag;
			_delete = deleteFlag;
			_get = getFlag;
		}
		boolean _get;
		public boolean isGet()
		{
			return _get;
		}


    }

    /**
     * Copies the configuration into fields; bulkMaxConcurentBatch becomes bulkMaxSize and the
     * content type may later be forced to CSV by initBulk in query mode.
     */
    public XmlToSForce(SalesForceConnection conn, Map<String, String> externalIds, int batchSize, IntegrationMode mode, SForceErrorAcceptance errorAcceptance         
     , Map<String, Map<String, Map<String, String>>> descriptors, boolean dataAsAttribute, String nullValueKeyWord, String disableFieldKeyWord,

    		boolean bulkMode, long bulkPollint, int bulkMaxConcurentBatch, ConcurrencyMode bulkConcurrencyMode, String parentLogMsg  ,
    		ContentType sForceContentType, boolean sForceReadResult, org.apache.logging.log4j.Logger logger 	
     )     		
            throws XMLStreamException, FactoryConfigurationError {
    	// Set first because newSObject, called a few lines down, picks the wrapper class from this
    	// flag.
    	this.bulkEnable = bulkMode;
    	
        this.externalIds = externalIds;
        this.batchSize = batchSize;
        this.mode = mode;
        this.errorAcceptance = errorAcceptance;
        this.conn = conn;
        this.descriptors = descriptors;
        typeMapper = new TypeMapper();
        this.dataAsAttribute = dataAsAttribute;
        this.nullValueKeyWord = nullValueKeyWord;
        this.disableFieldKeyWord = disableFieldKeyWord;
        // The first record wrapper is created here; every later one comes from readWrite after a
        // record ends.
        this.currentObject = this.newSObject(); 
        this.bulkConcurrencyMode = bulkConcurrencyMode;
        this.bulkMaxSize = bulkMaxConcurentBatch;
        this.bulkPollint = bulkPollint;
        this.logParentMsg = parentLogMsg;
        this.logger = logger;
        type = sForceContentType;
        readResult = sForceReadResult;
    }

    /**
     * Initializer values are defaults only; the constructor overwrites them.
     */
    private boolean dataAsAttribute = true;
    private String nullValueKeyWord;
    private String disableFieldKeyWord;
    /**
     * Created in readWrite; every output event goes through it via writeXMLEvent.
     */
    XMLEventWriter writer = null;
    String currentEntityName = null;
    /**
     * Object name of the last record added to the batch; non-null whenever the batch is non-empty.
     */
    String precEntityName = null;
    Batch batch = new Batch();
    /**
     * Set when any result fails or a bulk batch returns no result; readWrite checks it at the end.
     */
    boolean hasOneOrMoreError = false;
	SObjectWrapper currentObject;
	/**
	 * XML events of the record being read, replayed with its result when the batch is written.
	 */
	SObjectEvents currentsObjectEvent = new SObjectEvents();
	XMLEventFactory eventFactory;
	/**
	 * Counts error entries written for results plus failed record counts of bulk batches without
	 * results; compared against errorAcceptance.
	 */
	int errors = 0;
	/**
	 * Text describing the first error, used in the exception thrown at the end of readWrite.
	 */
	String firstException = null;

	/**
	 * Optional listener; each notification carries counts for one batch step.
	 */
	XmlToSForceHandler handler = null;
	
	public void setHandler(XmlToSForceHandler handler)
	{
		this.handler = handler;
	}
	
	
	/**
	 * Ordered XML events buffered for one record.
	 */
	public static class SObjectEvents
	{
		List<XMLEvent> events = new ArrayList<>();
	}
	
	/**
	 * Counters for one notification; each sender fills only its own fields, for example batchSent
	 * is 1 when a batch is sent and the result counts come from writeResult.
	 */
	static public class XmlToSForceEvent
	{
		public int successUpdated;
		public int successCreated;
		public int successGet;
		public int errorNb;
		public int successDeleted;
		public int batchSent;
		public int batchEnded;
		public int batchError;		
	}

	/**
	 * Resolves every field marked as a reference: it finds the target object type and its external
	 * ID field through the metadata, stores type, name and target in the field's properties, or
	 * removes the fk entries so the field is handled as a plain value. All problems are collected
	 * and thrown together. Example: fkExternalId "true" with one reference target whose only
	 * unique external ID field is found gets all three keys filled.
	 */
	public void checkDescriptors() throws Exception {

		//check and clean ext references
		List<String> errors = new ArrayList<String>();
		for (String sObject : descriptors.keySet()) {
			for (String sField : descriptors.get(sObject).keySet()) {
				Map<String, String> fieldProps = descriptors.get(sObject).get(sField);
				String _extId = fieldProps.get("fkExternalId");
				// Only the exact text "true" counts; any other value leaves it false.
				boolean extId = _extId!=null && _extId.equals("true");
				String refExtId =  fieldProps.get("fkExternalIdName");
				String fkObjectType =  fieldProps.get("fkObjectType");
				// Giving an external ID name or a target type also marks the field as a reference.
				extId = extId ||  refExtId!=null ||fkObjectType!=null;
				if (extId) {
					if (fkObjectType==null)
					{
						// No target given: the field's metadata must list exactly one referenced
						// object type.
						SFField fi = conn.getMetaData().getField(sObject, sField);
						List<String> refs = fi.getReferences();
						if (refs.size() == 1) {
							fkObjectType = refs.get(0);
						} else if (refs.size() == 0) {
							errors.add(
									"SObject: " + sObject + Messages.getString("XmlToSForce.0") + sField + Messages.getString("XmlToSForce.1")); //$NON-NLS-1$ //$NON-NLS-2$
						} else if (refs.size() > 1) {
							errors.add("SObject: " + sObject + Messages.getString("XmlToSForce.2") + sField //$NON-NLS-1$ //$NON-NLS-2$
									+ Messages.getString("XmlToSForce.3") + refs + Messages.getString("XmlToSForce.4")); //$NON-NLS-1$ //$NON-NLS-2$
						}						
					}
					// No external ID name given: the target must have exactly one field that is
					// both external ID and unique.
					if (fkObjectType!=null && refExtId==null)
					{
						ISFField fieldInfo = null;
						List<SFField> fis = conn.getMetaData().getFields(fkObjectType);
						List<String> refs = new ArrayList<>();
						for (SFField fi:fis)
						{
							if (fi.isExternalId() && fi.isUnique())
							{
								refs.add(fi.getName());
							}
						}
						if (refs.size() == 1) {
							refExtId = refs.get(0);
						} else if (refs.size() == 0) {
							errors.add(
									"SObject: " + sObject + Messages.getString("XmlToSForce.5") + sField + Messages.getString("XmlToSForce.6") + fkObjectType +Messages.getString("XmlToSForce.7")); //$NON-NLS-1$ //$NON-NLS-2$
						} else if (refs.size() > 1) {
							errors.add("SObject: " + sObject + Messages.getString("XmlToSForce.8") + sField //$NON-NLS-1$ //$NON-NLS-2$
									+ Messages.getString("XmlToSForce.9")+ fkObjectType+ Messages.getString("XmlToSForce.10") + refs + Messages.getString("XmlToSForce.11")); //$NON-NLS-1$ //$NON-NLS-2$
						}						
						
					}
					if (fkObjectType!=null && refExtId!=null) {
						// Both known: the external ID field must exist on the target so its type
						// can be recorded.
						SFField fi = conn.getMetaData().getField(fkObjectType, refExtId);
						if (fi != null) {
							fieldProps.put("fkExternalIdType",
									fi.getType().replaceFirst("_", "")); //$NON-NLS-1$ //$NON-NLS-2$
							fieldProps.put("fkExternalIdName",
									refExtId); 
							fieldProps.put("fkObjectType",
									fkObjectType); 
						} else {
							errors.add("SObject: " + sObject + " field: " + sField + Messages.getString("XmlToSForce.12")
									 + fkObjectType + Messages.getString("XmlToSForce.13") + refExtId); //$NON-NLS-1$ //$NON-NLS-2$
							// Without these keys addField no longer builds a reference for this
							// field.
							fieldProps.remove("fkExternalIdName");
							fieldProps.remove("fkObjectType");
						}
					}
					else
					{
						fieldProps.remove("fkExternalIdName");
						fieldProps.remove("fkObjectType");
					}

				}
			}
		}
			// All errors are reported at once instead of stopping at the first one.
			if (errors.size() > 0) {
				throw new EngineExceptionI("Errors: " + errors); //$NON-NLS-1$
			}
	}

	/**
	 * bulkEnable is fixed at construction, so every record of a run uses the same wrapper kind.
	 */
	private SObjectWrapper newSObject() {
		if (bulkEnable)
		{
			return new AsynchSObject();
		}
		else
		{
			return new SynchSObject();
		}
	}
	
	/**
	 * Reads the input event by event, tracking depth: depth 1 is the root, depth 2 a record, depth
	 * 3 a field. Root-level events are written at once, record events are buffered until the
	 * record's result is written. Example: for <root><Account
	 * Name="a"><Phone>1</Phone></Account></root> the record gets Name and Phone, and the output
	 * holds the Account tags with a result element before </Account>.
	 */
	public void readWrite(InputStream is, OutputStream os) throws FactoryConfigurationError, Exception {
		XMLEventReader reader = null;
		try {
			eventFactory = XMLEventFactory.newFactory();
			XMLOutputFactory xof = XMLOutputFactory.newFactory();

			writer = xof.createXMLEventWriter(os, StandardCharsets.UTF_8.name());

			XMLInputFactory xif = XMLInputFactory.newFactory();
			// DTDs and external entities are switched off for the input.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// A field's text comes as one event, entity references and all.
			xif.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			// Lifts the attribute size limit when the Woodstox parser is in use, as record data
			// may come in attributes.
			if (xif.getClass().getName().startsWith("com.ctc.wstx.stax.WstxInputFactory")) {
				xif.setProperty("com.ctc.wstx.maxAttributeSize", Integer.MAX_VALUE);
			}
			reader = xif.createXMLEventReader(is, "UTF-8");
			int depth = 0;
			String currentFieldName = null;
			boolean filter = false;
			Map<String, Map<String, String>> currentDescriptor = null;
			while (reader.hasNext()) {
				// Thread.interrupted clears the flag while checking it, once per event.
				if (Thread.interrupted()) {
					throw new EngineExceptionI("Thread is interrupted"); //$NON-NLS-1$
				}
				XMLEvent event = reader.nextEvent();

				// An SForceExchangeOutput element in the input is dropped with all its content, so
				// only freshly written result elements appear in the output.
				if (!filter && event.isStartElement()
						&& event.asStartElement().getName().getLocalPart().equals("SForceExchangeOutput")) {
					filter = true;
				}

				// Filtered events skip depth counting entirely, both start and end, so depth stays
				// balanced.
				if (filter) {
					if (event.isEndElement()
							&& event.asEndElement().getName().getLocalPart().equals("SForceExchangeOutput")) {
						filter = false;
					}
					continue;
				}
				// Once the tolerated error count is reached, the remaining input is copied without
				// being sent.
				if (errorAcceptance.toleratedErrorReached(errors)) {
					writeXMLEvent(event);
					continue;
				}

				if (event.isStartElement()) {
					depth++;
				}
				// Without keepMessage only events at depth 2 are kept, so field elements are left
				// out of the output and the record keeps its attributes, its inner text and its
				// end tag.
				if (depth >= 2) {
					if (depth <= 2 || keepMessage) {
						currentsObjectEvent.events.add(event);
					}
				} else {// depth<2
					// Any root-level event sends the pending batch first, so its results are
					// written before that event.
					if (depth == 1 && batch.size() > 0) {
						executeBatch();
					}
					// Depth is still 1 on the root end tag, because it is decreased only after
					// processing; the bulk job is closed and finished before the root closes.
					if (depth == 1 && event.isEndElement()) {
						noMoreBatch();
					}
					writeXMLEvent(event);
				}
				if (depth == 2) {
					if (event.isStartElement()) {
						StartElement se = event.asStartElement();
						// A record of another object type first sends the pending batch, under
						// the type of its records.
						if (batch.size() > 0 && !precEntityName.equals(se.getName().getLocalPart())) {
							executeBatch();
						}
						currentEntityName = se.getName().getLocalPart();
						// The element name is the object type; for example <Contact> yields
						// records of type Contact.
						currentObject.setType(currentEntityName);
						// May be null for an unknown name, in which case addField stores raw
						// strings.
						currentDescriptor = descriptors.get(currentEntityName);
						for (Iterator<Attribute> it = se.getAttributes(); it.hasNext();) {
							Attribute attr = it.next();
							String attrFieldName = attr.getName().getLocalPart();
							// In insert mode an Id attribute is skipped.
							if (mode == IntegrationMode.insert && attrFieldName.equals("Id")) {
								attrFieldName = null;
							}
							if (attrFieldName != null) {
								addField(attrFieldName, attr.getValue(), currentDescriptor);
							}
						}
					} else if (event.isEndElement()) {
						// Applies the collected nulls before the record joins the batch.
						currentObject.endObject();
						batch.add(currentObject);
						batch.getEvents().put(currentObject, currentsObjectEvent);
						// A batch is flushed when it reaches batchSize; a change of element name
						// flushed it at the record's start.
						if (batch.size() == batchSize) {
							executeBatch();
						}
						// Remembered to detect a type change at the next record's start tag.
						precEntityName =currentEntityName;
						// Fresh wrapper and event list, since the finished ones now belong to the
						// batch.
						currentObject = this.newSObject();
						currentsObjectEvent = new SObjectEvents();
					}
				} else if (depth == 3) {
					// Only direct children of a record are fields; deeper elements are only
					// buffered.
					if (event.isStartElement()) {
						currentFieldName = event.asStartElement().getName().getLocalPart();
						if (mode == IntegrationMode.insert && currentFieldName.equals("Id")) {
							currentFieldName = null;
						}
					} else if (event.isCharacters() && currentFieldName != null) {
						// A field element with no text never reaches addField, so the field is
						// neither set nor nulled.
						addField(currentFieldName, event.asCharacters().getData(), currentDescriptor);
					} else if (event.isEndElement()) {
						// Cleared so whitespace after the field's end tag is not taken as a value.
						currentFieldName = null;
					}
				}
				// Decreased after processing, so an end tag is handled at the same depth as its
				// start tag.
				if (event.isEndElement()) {
					depth--;
				}
			}
			if (hasOneOrMoreError) {
				// errorAcceptance decides whether the errors met here end the run with an
				// exception.
				if (errorAcceptance.shouldRaiseAnExceptionFor(errors)) {
					throw new Exception(errors + Messages.getString("XmlToSForce.14") + firstException); //$NON-NLS-1$
				}
			}
		}
		catch (Exception e) {
			// Logs and rethrows; the finally block still closes both streams.
			logger.warn("unexpected", e);
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * All output goes through this one method; synchronized keeps each add whole if another thread
	 * writes too.
	 */
	private synchronized void writeXMLEvent(XMLEvent event) throws XMLStreamException
	{
		writer.add(event);
	}

	/**
	 * Decides how one value enters the current record, in this order: the disable keyword drops
	 * it, null or the null keyword nulls the field, a descriptor gives a typed value or a
	 * reference, and no descriptor keeps the raw string.
	 */
	private  void addField(String currentFieldName, String data, Map<String, Map<String, String>> currentDescriptor) {

		if (disableFieldKeyWord!=null && data!=null && data.equals(disableFieldKeyWord)) {
			return;
		}
		if (data!=null && (nullValueKeyWord == null || !data.equals(nullValueKeyWord))) {
			if (currentDescriptor != null) {
				// Fields missing from the descriptor get an empty map and so are typed as string.
				Map<String, String> desc = currentDescriptor.getOrDefault(currentFieldName, Collections.emptyMap());
				String type = desc.get("xmlType");
				// "integer" is mapped to the XML Schema name "int"; for example xmlType "integer"
				// deserializes through QName(xsd, "int").
				type = (type == null)?"string":(type.equals("integer")?"int":type);
				
				String refExtId = desc.get("fkExternalIdName");
				String fkObjectType = null;
				String refExtIdType = 
						desc.get("fkExternalIdType");
				// A reference needs a non-empty external ID name and a target type; otherwise the
				// value is set directly.
				if (refExtId != null && !refExtId.isEmpty()) {
					fkObjectType = desc.get("fkObjectType");
				}
				if (fkObjectType != null) {
					SObjectWrapper fk = this.newSObject(); 
					fk.setType(fkObjectType);
					// Bulk records take raw strings; SOAP records need typed values.
					if (currentObject.writeXmlStringRawData())
					{
						fk.addField(refExtId, data);
					}
					else
					{
						// The external ID value is typed with the type that checkDescriptors
						// stored.
						Object value = typeMapper.deserialize(data, new QName("http://www.w3.org/2001/XMLSchema", refExtIdType)); //$NON-NLS-1$			
						fk.addField(refExtId, value);
					}
					// Builds the relationship name: Account__c becomes Account__r, AccountId
					// becomes Account, other names stay unchanged.
					String mappedFieldName = currentFieldName.endsWith("__c")
							? currentFieldName.replaceAll("__c" + "$", //$NON-NLS-1$
					"__r")
							: currentFieldName.endsWith("Id") ? currentFieldName.replaceAll("Id$", "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									: currentFieldName;
					currentObject.setFieldReference(mappedFieldName, fk);
				} else {
					if (currentObject.writeXmlStringRawData())
					{
						currentObject.addField(currentFieldName, data);
					}
					else
					{
						Object value = typeMapper.deserialize(data, new QName("http://www.w3.org/2001/XMLSchema", type)); //$NON-NLS-1$			
						currentObject.addField(currentFieldName, value);
					}					
				}
			} else {
				currentObject.addField(currentFieldName, data);
			}
		} else {
			// Reached when data is null or equals the null keyword.
			currentObject.setFieldToNull(currentFieldName);
		}
	}
	
	/**
	 * Bulk batches sent and awaiting results, keyed by batch id.
	 */
	Map<String, Batch> batches = new HashMap<>();
	Logger logger;
	String logParentMsg;
	
	private void executeBatch() throws EntityProcessingException, Exception {
		if (bulkEnable)
		{
			executeASynchBatch();
		}
		else
		{
			executeSynchBatch();
		}		
	}
	
	String logMsg = "SalesForce XmlToSforce: ";
	
	private void info(String message)
	{
		logger.info(logParentMsg+logMsg+message);
	}
	private void debug(String message)
	{
		logger.debug(logParentMsg+logMsg+message);
	}
	BulkJob bulkJob;
	
	/**
	 * Bulk only: closes the job, stops its polling, checks ended batches once more with the true
	 * flag and writes their results.
	 */
	private void noMoreBatch() throws EntityProcessingException, Exception {
		if (this.bulkJob!=null)
		{
			bulkJob.closeJob();
			bulkJob.stopCheckEndbatch();
			bulkJob.checkEndBatch(true);
			checkEndedResults();
		}
	}	
	
	/**
	 * For each batch the job reports as ended, looks it up in batches, records its state, writes
	 * its results if readResult is set and then drops it. Returns whether any batch ended.
	 */
	private boolean checkEndedResults() throws EntityProcessingException, Exception {
		if (bulkJob!=null)
		{
			List<BatchInfo> list = bulkJob.getEndedBatches();
			
			String batchId = null;
			Batch batch = null;
			String jobId = null;
			XmlToSForceEvent event = null;
			
			for (BatchInfo bi:list)
			{
				batchId = bi.getId();
				batch = batches.get(batchId);
				batch.state = bi.getState();
				
				if (readResult)
				{
					Iterable<? extends Object> res = null;
					boolean emptyRes = false;
					try {
						if (mode == IntegrationMode.query)
						{
							// Query results are read under the current object name; an empty array
							// is treated like a missing result.
							Object[] resArray = bulkJob.getQueryResult(bi, currentEntityName);
							emptyRes = (resArray!=null && resArray.length==0);
							if (!emptyRes)
							{
								res = Arrays.asList(resArray);
							}
						}
						else
						{
							res = bulkJob.getResult(bi);
						}
						
					} catch (Exception e) {
						throw e;
					}
					// No result: the batch's failed record count is added to errors and the first
					// error names the job and batch.
					if (res == null || emptyRes) {
						hasOneOrMoreError = true;
						errors += bi.getNumberRecordsFailed();
						jobId = bi.getJobId();
						firstException = String.format(Messages.getString("XmlToSForce.18"), //$NON-NLS-1$
								jobId, batchId);
						if (handler!=null) {
							event = new XmlToSForceEvent();
							event.errorNb = bi.getNumberRecordsFailed();
							handler.handleBatch(event);
						}
					}
					// With a null result the buffered events are written without result elements.
					writeResult(batch, res, null);
					// Results that are Closeable are closed once written.
					if (res instanceof Closeable)
					{
						((Closeable) res).close();
					}
				}
				batches.remove(bi.getId());
				batch.clear();
			}
			if (list.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}			
		}
		return false;
	}
	
	Thread asynchThread = null;
	Runnable runnable = new Runnable() {		
		@Override
		public void run() {
		}
	};
	/**
	 * Time the bulk job was set up.
	 */
	long lastScan = 0; 	
	long bulkPollint = 100000;
	/**
	 * Highest number of batches in flight before waiting; -1 turns off the wait.
	 */
	long bulkMaxSize = 10;
	ConcurrencyMode bulkConcurrencyMode = ConcurrencyMode.Serial;
	
	/**
	 * Maps the mode to a bulk operation and creates one job for the current object name;
	 * deleteFromRecycleBin, retrieve and any other mode are rejected, and query forces CSV
	 * content. conn must be a SalesForceBulkConnection, otherwise the cast fails.
	 */
	void initBulk()throws Exception
	{		
		OperationEnum op = null;

		if ((mode == IntegrationMode.delete))
		{
			op = OperationEnum.delete;
		}
		else if ((mode == IntegrationMode.hardDelete))
		{
			op = OperationEnum.hardDelete;
		}
		else if ((mode == IntegrationMode.deleteFromRecycleBin))
		{
			throw new Exception(Messages.getString("XmlToSForce.15")); //$NON-NLS-1$
		}
		else if ((mode == IntegrationMode.insert))
		{
			op=OperationEnum.insert;
		}
		else if ((mode == IntegrationMode.upsert))
		{
			op=OperationEnum.upsert;
		}
		else if ((mode == IntegrationMode.update))
		{
			op=OperationEnum.update;
		}
		else if ((mode == IntegrationMode.query))
		{
			op=OperationEnum.query;
			type = ContentType.CSV;
		}
		else
		{
			throw new Exception(mode + Messages.getString("XmlToSForce.16")); //$NON-NLS-1$
		}
		lastScan = System.currentTimeMillis();	
		bulkJob = new BulkJob(((SalesForceBulkConnection)conn).getBulkConnection(), logParentMsg+logMsg, logger);
		bulkJob.type = this.type;
		String id = externalIds.get(currentEntityName);
		// The job's external ID field defaults to "Id" when the object name has no entry.
		bulkJob.createJob(currentEntityName, op, this.bulkConcurrencyMode,  (id!=null)?id:"Id");
		bulkJob.setBulkMaxSize(this.bulkMaxSize);
		bulkJob.setBulkPollint(this.bulkPollint);
	}

	/**
	 * Sends the pending batch as a bulk batch, creating the job on the first call. A query batch
	 * is turned into a select; other batches go as XML or CSV according to the content type. The
	 * batch is then handed to batches, and the method waits when the job has bulkMaxSize batches
	 * in flight before checking for ended ones.
	 */
	private void executeASynchBatch() throws EntityProcessingException, Exception {
		boolean bulkInit = false;
		if (bulkJob==null)
		{
			bulkInit = true;
			initBulk();
		}
		String batchId = null;
		if (mode == IntegrationMode.query)
		{
			// Address fields are left out of the select for bulk queries.
			batchId = bulkJob.createQueryBatch(createSelect(currentEntityName, batch.toWrapperArray(), true));
		}
		else
		{
			batchId = ((type!=ContentType.CSV) && (type != ContentType.ZIP_CSV))?
					bulkJob.createBatch(batch.toASynchArray())
					:bulkJob.createCsvBatch(batch.toASynchArray());
		}
		XmlToSForceEvent event = new XmlToSForceEvent();
		event.batchSent = 1;
		if (handler!=null) {
			handler.handleBatch(event);
		}
		
		batch.setId(batchId);
		batches.put(batchId, batch);
		// Without reading results, the buffered input is written at once and the events are
		// cleared.
		if (!readResult) {
			writeResult(batch, null, null);
			batch.getEvents().clear();
		}
		// A new Batch is needed because the old one is now held in batches until its results
		// arrive.
		batch = new Batch();
		if (bulkInit)
		{
			// The polling thread starts only after the first batch exists.
			bulkJob.startCheckEndbatchThread();
		}
		
		// For example, with bulkMaxSize 10 and 10 batches in the job, waitForChange blocks until
		// the job changes.
		if (bulkMaxSize!=-1 && bulkJob.size() == bulkMaxSize)
		{
			bulkJob.waitForChange();
		}	
		checkEndedResults();
	}

	/**
	 * Adapts each kind of SOAP, bulk, retrieve or select result to ResultWrapper; any other type
	 * gives null.
	 */
	private ResultWrapper toResultWrapper(Object raw) 
	{
		ResultWrapper r = null;
		if (raw instanceof SaveResult)
		{
			r = new ResultWrapper() {				
				@Override
				public boolean isSuccess() {
					return ((SaveResult)raw).isSuccess();
				}

				@Override
				public String getId() {
					return ((SaveResult)raw).getId();
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					return ((SaveResult)raw).getErrors();
				}

				@Override
				public boolean isCreated() {
					// A SaveResult never reports creation; writeResult counts inserts by mode
					// instead.
					return false;
				}
			};
		}
		else if (raw instanceof UpsertResult)
		{
			r = new ResultWrapper() {				
				@Override
				public boolean isSuccess() {
					return ((UpsertResult)raw).isSuccess();
				}

				@Override
				public boolean isCreated() {
					return ((UpsertResult)raw).isCreated();
				}

				@Override
				public String getId() {
					return ((UpsertResult)raw).getId();
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					return ((UpsertResult)raw).getErrors();
				}
			};
		}
		else if (raw instanceof DeleteResult)
		{
			r = new ResultWrapper() {				
				@Override
				public boolean isSuccess() {
					return ((DeleteResult)raw).isSuccess();
				}

				@Override
				public boolean isCreated() {
					return false;
				}

				@Override
				public String getId() {
					return ((DeleteResult)raw).getId();
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					return ((DeleteResult)raw).getErrors();
				}
			};
		}
		else if (raw instanceof ResultWrapper)
		{
			r = (ResultWrapper) raw;
		}
		else if (raw instanceof Result)
		{
			r = new ResultWrapper()
					{				
				@Override
				public boolean isSuccess() {
					return ((Result)raw).isSuccess();
				}

				@Override
				public boolean isCreated() {
					return ((Result)raw).isCreated();
				}

				@Override
				public String getId() {
					return ((Result)raw).getId();
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					// Bulk errors are copied into partner errors; the status code is matched by
					// enum name, and Enum.valueOf throws IllegalArgumentException for a name the
					// partner enum lacks.
					com.sforce.soap.partner.Error[] errors = new com.sforce.soap.partner.Error[((Result)raw).getErrors().length];
					int i = 0;
					for (com.sforce.async.Error error:((Result)raw).getErrors())
					{
						errors[i] = new com.sforce.soap.partner.Error();
						errors[i].setMessage(error.getMessage());
						errors[i].setFields(error.getFields());
						StatusCode sfAsyncStatusCode = error.getStatusCode();
						String rawStatusCode = sfAsyncStatusCode.toString();
						
						com.sforce.soap.partner.StatusCode partnerStatusCode = 
								com.sforce.soap.partner.StatusCode.valueOf(rawStatusCode);
						
						errors[i].setStatusCode(partnerStatusCode);
						i++;
					}
					return errors;
				}
			};
		}
		else if (raw instanceof EmptyRecycleBinResult)
		{
			r = new ResultWrapper() {				
				@Override
				public boolean isSuccess() {
					return ((EmptyRecycleBinResult)raw).isSuccess();
				}

				@Override
				public boolean isCreated() {
					return false;
				}

				@Override
				public String getId() {
					return ((EmptyRecycleBinResult)raw).getId();
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					return ((EmptyRecycleBinResult)raw).getErrors();
				}
			};
		}
		else if (raw instanceof RetrieveResult)
		{
			r = new ResultWrapper() {				
				@Override
				public boolean isSuccess() {
					// Success means a matching record was found.
					if (((RetrieveResult)raw).retrieve!=null)
					{
						return true;
					}
					return false;
				}

				@Override
				public boolean isCreated() {
					return false;
				}

				@Override
				public String getId() {
					// Prefers the input record's id over the fetched one.
					if (((RetrieveResult)raw).origin!=null)
					{
						return ((RetrieveResult)raw).origin.getId();
					}
					return ((RetrieveResult)raw).retrieve.getId();
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					return null;
				}
			};
		}
		else if (raw instanceof SelectResult)
		{
			r = new ResultWrapper() {				
				@Override
				public boolean isSuccess() {
					if (((SelectResult)raw).result!=null)
					{
						return true;
					}
					return false;
				}

				@Override
				public boolean isCreated() {
					return false;
				}

				@Override
				public String getId() {
					if (((SelectResult)raw).result!=null)
					{
						return ((SelectResult)raw).result.getId();
					}
					return null;
				}

				@Override
				public com.sforce.soap.partner.Error[] getErrors() {
					return null;
				}
			};
		}
		
		return r;
	}

	
	/**
	 * Merges a delete result with its recycle bin result for hardDelete: success and creation need
	 * both, the id comes from the first, and errors are joined; a null side returns the other.
	 */
	private ResultWrapper combine( ResultWrapper first, ResultWrapper second) 
	{
		if (first==null)
		{
			return second;
		}
		if (second==null)
		{
			return first;
		}

		return new ResultWrapper()
				{				
			@Override
			public boolean isSuccess() {
				if (first.isSuccess() && second.isSuccess())
				{
					return true;
				}
				return false;
			}

			@Override
			public boolean isCreated() {
				if (first.isCreated() && second.isCreated())
				{
					return true;
				}
				return false;
			}

			@Override
			public String getId() {
				return first.getId();
			}

			@Override
			public com.sforce.soap.partner.Error[] getErrors() {
				if (first.getErrors()!=null && second.getErrors()!=null)
				{
					return concat(first.getErrors(), second.getErrors());
				}
				else if (first.getErrors()!=null)
				{
					return first.getErrors();
				}
				else if (second.getErrors()!=null)
				{
					return second.getErrors();
				}
				else
				{
					return null;
				}
			}		
		};
	}



	
	/**
	 * Writes the results of one batch and notifies the handler. The i-th result is paired with the
	 * i-th record of the batch, so the results must come in record order. The result element is
	 * written just before the record's last buffered event, its end tag; for example [<Account>,
	 * </Account>] becomes <Account><SForceExchangeOutput/></Account>.
	 */
	private void writeResult(Batch batch, Iterable<? extends Object> res, Object[] secondResults) 
			throws Exception
	{
		XmlToSForceEvent event = new XmlToSForceEvent();
		// The state is set only for bulk batches, so SOAP batches count neither ended nor failed
		// batches here.
		if (batch.state != null) {
			if (batch.state ==BatchStateEnum.Completed) {
				event.batchEnded = 1;
			}
			else
			{
				event.batchError = 1;
			}			
		}
		if (res != null) {
			// batch process
			int i = 0;
			for (Object _r : res) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				ResultWrapper r = toResultWrapper(_r);
				// secondResults exists only for hardDelete and is indexed like the first results.
				if (secondResults!=null && secondResults[i]!=null)
				{
					r = combine(r, toResultWrapper(secondResults[i]));
				}
							
				if (r!=null && !r.isSuccess()) {
					hasOneOrMoreError = true;
					event.errorNb++;
				} 
				else 
				{
					// Successes are counted by mode; for upsert the result's created flag splits
					// created from updated.
					if (mode == IntegrationMode.insert) {
						event.successCreated++;
					} else if (mode.isDelete()) {
						event.successDeleted++;
					} else if (mode == IntegrationMode.update) {
						event.successUpdated++;
					} else if (mode == IntegrationMode.upsert) {					
						if (r!=null && r.isCreated()) {
							event.successCreated++;
						}
						else
						{
							event.successUpdated++;
						}
					}
					else if (mode.isGet())
					{
						event.successGet++;
					}
				}

				SObjectWrapper sObject = null;
				List<XMLEvent> events = null;
				// In get modes the output record is built from the fetched data, one attribute per
				// non-null field, instead of replaying the input.
				if (mode.isGet())
				{
					events = new ArrayList<>();
					SObject retrieve = (_r instanceof RetrieveResult) ? ((RetrieveResult)_r).retrieve 
							: ((SelectResult)_r).result;
							
					if (retrieve!=null) {
						List<Attribute> list = new ArrayList<>();
						Iterator<XmlObject> it = retrieve.getChildren();
						while (it.hasNext()) {
							XmlObject xo = it.next();
							if (xo.getValue()!=null) {
								list.add(eventFactory.createAttribute(xo.getName().getLocalPart(), xo.getValue().toString()));
							}							
						}
						events.add(eventFactory.createStartElement("", null, retrieve.getType(), list.iterator(), null));
						events.add(eventFactory.createEndElement("", null, retrieve.getType()));
					}
				}
				else {
					sObject = batch.get(i);
					XmlToSForce.SObjectEvents objectEvents = batch.getEvents().get(sObject);
					events = objectEvents.events;
				}
				// An empty event list writes nothing, not even a result element.
				for (int j = 0; j < events.size(); j++) {
					if (j == events.size()-1)
					{
						writeSForceExchangeOutput(r,sObject);
					}
					writeXMLEvent(events.get(j));
				}
				i++;
			}
		} else {
			// Without results every buffered event of the batch is written unchanged.
			for (Map.Entry<SObjectWrapper, SObjectEvents> entry : batch.getEvents().entrySet()) {
				for (XMLEvent _event : entry.getValue().events) {
					writeXMLEvent(_event);
				}
			}
		}
		if (handler!=null) {
			handler.handleBatch(event);
		}
	}

	/**
	 * Writes one result element: Id when known, Status, IsSuccess, IsCreated, then one Error per
	 * error with StatusCode, Message and field names. Each error increases errors, and the first
	 * error of the run also sets firstException, for example "Id=x, StatusCode=y, Message=z,
	 * FieldName=a".
	 */
	protected void writeSForceExchangeOutput(ResultWrapper result ,  SObjectWrapper sObject) throws Exception {
		writeXMLEvent(eventFactory.createStartElement(new QName("SForceExchangeOutput"), null, null));

		if (result.getId() != null) {
			addOutputInfo("Id", result.getId());
			
			
		}
		addOutputInfo("Status", result.isSuccess() ? "success" : "error");
		addOutputInfo("IsSuccess",String.valueOf(result.isSuccess()));
		addOutputInfo("IsCreated",String.valueOf(result.isCreated()));

		if (result.getErrors()!=null) {
			for (com.sforce.soap.partner.Error error : result.getErrors()) {
				errors++;
				// errors==1 marks the first error counted in this run.
				if (errors==1)
				{
					if (result.getId()!=null)
					{
						firstException="Id="+result.getId();
					}
					else if (sObject!=null && sObject.getId()!=null)
					{
						firstException="Id="+sObject.getId();
					}
					else
					{
						firstException="";
					}
				}
				writeXMLEvent(eventFactory.createStartElement(new QName("Error"), null, null));
				if (error.getStatusCode()!=null) {
					if (errors==1)
					{
						if (!firstException.isEmpty())
						{
							firstException=firstException+ ", ";
						}
						firstException=firstException+"StatusCode="+String.valueOf(error.getStatusCode());
					}
					addOutputInfo("StatusCode", error.getStatusCode().toString());
				}
				if (error.getMessage()!=null) {
					if (errors==1)
					{
						if (!firstException.isEmpty())
						{
							firstException=firstException+ ", ";
						}
						firstException=firstException+"Message="+error.getMessage();
					}
					
					addOutputInfo("Message", error.getMessage());
				}

				if (error.getFields() != null && error.getFields().length >0) {

					// Field names are written once as a comma-separated list and again as separate
					// Field elements.
					StringBuilder allFields = new StringBuilder();
					for (String field : error.getFields()) {
						if (allFields.length()>0)
						{
							allFields.append(',');
						}
						if (errors==1)
						{
							if (!firstException.isEmpty())
							{
								firstException=firstException+ ", ";
							}
							firstException=firstException+"FieldName="+field;
						}
						allFields.append(field);
					}
					
					addOutputInfo("FieldName", allFields.toString());
					
					
					for (String field : error.getFields()) {
						writeXMLEvent(eventFactory.createStartElement(new QName("Field"), null, null));
						addOutputInfo("FieldName", field);
						writeXMLEvent(eventFactory.createEndElement(new QName("Field"), null));
					}
				} 			
				writeXMLEvent(eventFactory.createEndElement(new QName("Error"), null));
			}			
		}
		writeXMLEvent(eventFactory.createEndElement(new QName("SForceExchangeOutput"), null));

		return;
	}

	/**
	 * Sends the pending batch through one SOAP call chosen by mode; hardDelete deletes and then
	 * empties the recycle bin for the same ids and keeps both results. The batch is written and
	 * then cleared for reuse.
	 */
	private void executeSynchBatch() throws EntityProcessingException, Exception {
		Object[] resArray = null;
		Object[] secondResults = null;
		if ((mode == IntegrationMode.delete)) 
		{
			String[] extractIds = extractIds(batch.toSynchArray());
			resArray = delete(currentEntityName, extractIds);
		} 
		else if ((mode == IntegrationMode.deleteFromRecycleBin)) 
		{
			String[] extractIds = extractIds(batch.toSynchArray());
			resArray = emptyRecycleBin(currentEntityName, extractIds);
		} 
		else if ((mode == IntegrationMode.hardDelete)) {
			SObject[] objects = batch.toSynchArray();
			String[] extractIds = extractIds(objects);
			resArray = delete(currentEntityName, extractIds);
			secondResults = emptyRecycleBin(currentEntityName, extractIds);
		} 
		else if ((mode == IntegrationMode.insert)) 
		{			
			resArray = insert(currentEntityName, batch.toSynchArray());
		} 
		else if ((mode == IntegrationMode.update)) 
		{
			resArray = update(currentEntityName, batch.toSynchArray());			
		} 
		else if ((mode == IntegrationMode.upsert)) 
		{
			String id = externalIds.get(currentEntityName);
			resArray = upsert(currentEntityName, id != null ? id : "Id", batch.toSynchArray()); //$NON-NLS-1$
		} 
		else if ((mode == IntegrationMode.retrieve)) 
		{
			String id = externalIds.get(currentEntityName);
			// A null external ID field name makes retrieve work by record Id.
			resArray = retrieve(currentEntityName, id, batch.toSynchArray()); 
		} 
		else if ((mode == IntegrationMode.query)) 
		{
			resArray = select(currentEntityName, batch.toWrapperArray()); 
		} 
		
		XmlToSForceEvent event = new XmlToSForceEvent();
		event.batchSent = 1;		
		
		if (handler!=null) {
			handler.handleBatch(event);
		}
		Iterable<? extends Object> res = Arrays.asList(resArray);
		writeResult(batch, res, secondResults);
		batch.clear();

	}

	/**
	 * With dataAsAttribute the value becomes an attribute of the element just started, which StAX
	 * accepts only right after a start element; otherwise it is written as a child element with
	 * text.
	 */
	private void addOutputInfo(String name, String data) throws XMLStreamException {
		if (dataAsAttribute) {
			writeXMLEvent(eventFactory.createAttribute(name, data));
		} else {
			writeXMLEvent(eventFactory.createStartElement(new QName(name), null, null));
			writeXMLEvent(eventFactory.createCharacters(data));
			writeXMLEvent(eventFactory.createEndElement(new QName(name), null));
		}
	}

    public UpsertResult[] upsert(String entityName, String externalIDFieldName, SObject[] toUpsert) throws EntityProcessingException, Exception {

		return getPartnerConnection().upsert(externalIDFieldName, toUpsert);
	}
    
    /**
     * Pairs an input record with the record fetched for it; retrieve stays null when none matched.
     */
    class RetrieveResult
    {
    	SObject retrieve;
    	SObject origin;
    }

    public static class SelectResult
    {
    	public SObject result;
    }
    
    // escapes a value placed inside a quoted SOQL literal
    private static String escapeSoqlValue(String value) {
    	// Backslashes are doubled before quotes are escaped, so the added backslashes are not
    	// doubled again; O'Brien becomes O\'Brien.
    	return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    /**
     * Builds a list of all fields of the object, fetches the records either by Id or by a SOQL IN
     * query on the external ID field, and returns one result per input record in input order.
     */
    public RetrieveResult[] retrieve(String entityName,String externalIDFieldName, SObject[] toGet) throws EntityProcessingException, Exception {

    	DescribeSObjectResult des = getPartnerConnection().describeSObject(entityName);
    	String fieldList = null;
    	for (Field field:des.getFields())
    	{
    		if (fieldList==null)
    		{
    			fieldList = "";
    		}
    		else
    		{
    			fieldList+=", ";
    		}
    		fieldList+=field.getName();
    	}
    	RetrieveResult[] res = new RetrieveResult[toGet.length];
    	if (externalIDFieldName==null)
		{
			String[] extractIds = extractIds(batch.toSynchArray());
			SObject[] records = getPartnerConnection().retrieve(fieldList, entityName, extractIds);
			Map<String, SObject> map = new HashMap<>();
			for (int i=0;i<records.length;i++)
			{
				// Ids with no record come back as null entries, which are skipped.
				if (records[i]!=null) {
					map.put(records[i].getId(), records[i]);
				}				
			}
			for (int i=0;i<toGet.length;i++)
			{	
				RetrieveResult rr = new RetrieveResult();
				rr.origin = toGet[i];
				rr.retrieve = map.get(toGet[i].getId());
				res[i]=rr;
			}
			return res;			
		}
		else
		{
			String[] extractIds = extractExternalIds(batch.toSynchArray(), externalIDFieldName);
			String in = " in(";
			for (int i=0;i<extractIds.length;i++)
			{
				if (i>0)
				{
					in+=",";
				}
				in+="'" + escapeSoqlValue(extractIds[i]) +"'";
			}
			in+=")";
			QueryResult result = getPartnerConnection().query("select " + fieldList + " from " + entityName +" where " + externalIDFieldName + in);
			SObject[] records = result.getRecords();
			
			Map<String, SObject> map = new HashMap<>();
			for (int i=0;i<records.length;i++)
			{
				// Keyed by the string form of the external ID so input values match it.
				map.put(records[i].getChild(externalIDFieldName).getValue().toString(), records[i]);
			}
			
			for (int i=0;i<toGet.length;i++)
			{	
				RetrieveResult rr = new RetrieveResult();
				rr.origin = toGet[i];
				rr.retrieve = map.get(toGet[i].getChild(externalIDFieldName).getValue().toString());
				res[i]=rr;
			}
		}
		return res;
	}
    
	/**
	 * Builds a SOQL select of all fields, in bulk leaving out address fields: each record becomes
	 * an AND of equality tests on its fields and the records are joined with OR. For example
	 * {Name=a} and {Name=b} give "where (Name = 'a') or (Name = 'b')"; the order of fields within
	 * a record follows HashMap order.
	 */
	private String createSelect(String entityName, SObjectWrapper[] toGet, boolean bulk) throws ConnectionException, Exception 
	{
    	QName typeQN = new QName("urn:sobject.partner.soap.sforce.com","type");
    	DescribeSObjectResult des = getPartnerConnection().describeSObject(entityName);
    	String fieldList = null;
    	Map<String, Field> fields = new HashMap<String, Field>();
    	for (Field field:des.getFields())
    	{
    		fields.put(field.getName(), field);
    		if (bulk && (field.getType()==com.sforce.soap.partner.FieldType.address))
    		{
    			continue;
    		}
    		if (fieldList==null)
    		{
    			fieldList = "";
    		}
    		else
    		{
    			fieldList+=", ";
    		}
    		fieldList+=field.getName();
    	}
    	String exps = null;
    	for (SObjectWrapper so :toGet)
    	{
    		String exp = null;
    		
			Set<String> set= so.getFieldNames();
			for (String key:set)
			{
				Field field = fields.get(key);
				// Only id, reference and string fields can be matched; any other type stops the
				// query with an exception.
				if (field.getType()!=com.sforce.soap.partner.FieldType.id
						&& field.getType()!=com.sforce.soap.partner.FieldType.reference
						&& field.getType()!=com.sforce.soap.partner.FieldType.string)
				{
					throw new Exception("Error query doesn't support datatype: "+field.getType().name());
				}
				if (exp==null)
				{
					exp = "";
				}
				else
				{
					exp+= " and ";
				}
				String value = so.getFieldAsString(key);
				if (value != null)
				{
					exp += key + " = '" + escapeSoqlValue(value) + "'";
				}
				else
				{
					// A field without a value is written as "= null".
					exp += key + " = null";
				}
			}
    		
    		if (exps==null)
    		{
    			exps = "(";
    		}
    		else
    		{
    			exps+=" or (";
    		}
    		
	    	exps+=exp + ")";
    	}

    	
    	return "select " + fieldList + " from " + entityName +" where " + exps;
	}
    
    /**
     * Runs one query for the whole batch; the result holds one entry per returned record, not per
     * input record.
     */
    public SelectResult[] select(String entityName, SObjectWrapper[] toGet) throws EntityProcessingException, Exception 
    {
    	String query = createSelect(entityName, toGet, false);
		QueryResult result = getPartnerConnection().query(query);
		SObject[] records = result.getRecords();	
    	SelectResult[] res = new SelectResult[records.length];
		
    	Map<String, SObject> map = new HashMap<>();
		
		for (int i=0;i<records.length;i++)
		{
			SelectResult rr = new SelectResult();
			rr.result = records[i];
			res[i]=rr;
		}
		
		return res;
    }

	public SaveResult[] update(String entityName, SObject[] toUpdate) throws ConnectionException, Exception {

		return getPartnerConnection().update(toUpdate);
	}

	/**
	 * Ids keep the position of their records; one record without an Id fails the whole batch.
	 */
	private String[] extractIds(SObject[] objects) throws Exception {
		String[] list = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			SObject so = objects[i];
			
			if (so.getId()==null)
			{
				throw new Exception(Messages.getString("XmlToSForce.17")+so.toString()); //$NON-NLS-1$
			}
			list[i] = so.getId();
		}
		return list;
	}

	/**
	 * Same as extractIds, but reads the named field and fails when it is absent or has no value.
	 */
	private String[] extractExternalIds(SObject[] objects,String extName) throws Exception {
		String[] list = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			SObject so = objects[i];
			
			if (so.getChild(extName)==null 
					|| so.getChild(extName).getValue()==null)
			{
				throw new Exception("Missing id:"+so.toString());
			}
			list[i] = so.getChild(extName).getValue().toString();
		}
		return list;
	}


	public DeleteResult[] delete(String entityName, String[] toDelete) throws EntityProcessingException, Exception {

		return getPartnerConnection().delete(toDelete);
	}

	public EmptyRecycleBinResult[] emptyRecycleBin(String entityName, String[] toDelete)
			throws EntityProcessingException, Exception {
		return getPartnerConnection().emptyRecycleBin(toDelete);
	}
	
	private PartnerConnection getPartnerConnection() throws Exception {
		return conn.getPartnerConnection();
	}

	public SaveResult[] insert(String entityName, SObject[] toCreate) throws ConnectionException, Exception {

		return getPartnerConnection().create(toCreate);
	}
    
	boolean bulkEnable = true;
	/**
	 * Bulk content type; initBulk forces CSV for queries and executeASynchBatch sends CSV batches
	 * for both CSV types.
	 */
	ContentType type = ContentType.ZIP_XML;

    boolean readResult = true;
    /**
     * False leaves field elements out of the output, since only depth-2 events are buffered.
     */
    boolean keepMessage = false;
    
	/**
	 * Releases the bulk job when one was created; nothing to do in SOAP mode.
	 */
	public void dispose() throws InterruptedException {
		if (bulkJob!=null)
		{
			bulkJob.dispose();
		}
		
	}

	
    /**
     * Prints aa, bb, cc, dd using concat.
     */
    public static void main(String args[]) {  
    	String[] first = new String[]{"aa", "bb"};
    	String[] second = new String[]{"cc", "dd"};
        
    	for (String s:concat(first, second))
    	{
    		System.out.println(s);
    	}
    	
    }    
    /**
     * Arrays.copyOf keeps the runtime array type of first; the result holds first's elements
     * followed by second's.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }    	    

    /**
     * Receives an XmlToSForceEvent after each batch is sent and after each batch result is
     * written.
     */
    public static interface XmlToSForceHandler
    {
    	public void handleBatch(XmlToSForceEvent event);
    }
}
