/*
 * Turns an XML input file into Salesforce writes using an XML mapping descriptor, and writes the
 * outcome to an output file. prepare reads the action parameters and parses the descriptor text
 * into per-sObject field maps, so it must run before executeSimpleCode, which uses those fields.
 * executeSimpleCode opens a connection and passes every setting to an XmlToSForce converter. It
 * then streams inFile through it to outFile while a progress handler publishes running insert,
 * update, delete, error and batch totals as Integer variables.
 */
package com.zenriza.engine.addons.salesforce;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.soap.partner.fault.ApiFault;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;
import com.torrimex.salesforce.connector.util.XmlToSForce;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlToSForceActionCodeI extends CommonXmlToSF {

    private XmlToSForce.IntegrationMode integrationMode;
    /**
     * Keyed by sObject name, then by field name, then by attribute name; each innermost map holds
     * that field's non-empty descriptor attributes other than its name.
     */
    private Map<String, Map<String, Map<String, String>>> descriptor;
    /**
     * Maps each sObject to the field flagged as external id; if several fields of one sObject are
     * flagged, the last one parsed wins.
     */
    private Map<String, String> externalizedId;

    private String sForceNodeType;
    private String nullValueKeyword;
    private String disableFieldKeyword;

    //Parameters
    private static final String SF_BULK_CONCURRENCY_MODE = "SF_BULK_CONCURRENCY_MODE";
    private static final String SF_BULK_ENABLE = "SF_BULK_ENABLE";
    private static final String NODE_TYPE = "SFORCE_NODE_TYPE";
    private static final String NULL_VALUE_KEYWORD = "NULL_VALUE_KEYWORD";
    private static final String DISABLE_FIELD_KEYWORD = "DISABLE_FIELD_KEYWORD";

    //Variables
    private static final String SFORCE_NB_BATCH = "SFORCE_NB_BATCH";
    private static final String SFORCE_NB_BATCH_SUCCESSFUL = "SFORCE_NB_BATCH_COMPLETED";
    private static final String SFORCE_NB_BATCH_ERROR = "SFORCE_NB_BATCH_FAILED";
    private static final String SFORCE_NB_INSERT = "SFORCE_NB_INSERT";
    private static final String SFORCE_NB_UPDATE = "SFORCE_NB_UPDATE";
    private static final String SFORCE_NB_DELETE = "SFORCE_NB_DELETE";
    static final String SFORCE_NB_SELECT = "SFORCE_NB_SELECT";
    private static final String SFORCE_NB_ERROR = "SFORCE_NB_ERROR";

    private static final String ATTRIBUTE = "attribute";
    private static final String NAME = "name";
    private static final String TRUE = "true";

    private static final String INTEGER = "Integer";

    private Boolean sForceBulkEnable;
    private ConcurrencyMode localSForceBulkConcurrencyMode;
    private ContentType sForceContentType;
    /**
     * Defaults to true and is overwritten in prepare from SF_READ_RESULT.
     */
    private boolean sForceReadResult = true;

    /**
     * execution prepared before of start execution code example : fill a file
     * with data
     *
     * @throws EngineExceptionI
     */
    @Override
    public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
        super.prepare(sourceRSet);

        // Enum valueOf throws IllegalArgumentException for a name that matches no constant, and
        // this line is outside the try below, so such an error is not wrapped in EngineExceptionI.
        sForceContentType = ContentType.valueOf(getLocalStringBindedParameter(sourceRSet, "SF_CONTENT_TYPE", "XML"));
        sForceReadResult = getLocalBooleanBindedParameter(sourceRSet, "SF_READ_RESULT", true);

        sForceBulkEnable = getLocalBooleanBindedParameter(sourceRSet, SF_BULK_ENABLE, false);
        String currentSForceBulkConcurrencyMode = getLocalStringBindedParameter(sourceRSet, SF_BULK_CONCURRENCY_MODE, "Serial");
        localSForceBulkConcurrencyMode = ConcurrencyMode.valueOf(currentSForceBulkConcurrencyMode);

        bulkMaxConcurrentBatch = getLocalIntegerBindedParameter(sourceRSet, "SF_BULK_MAX_CONCURRENT_BATCHES", 10);

        // Only the exact value "attribute" selects attribute-style nodes; executeSimpleCode turns
        // this string into a boolean with equals.
        sForceNodeType = getLocalStringBindedParameter(sourceRSet, NODE_TYPE, ATTRIBUTE);

        integrationMode = XmlToSForce.IntegrationMode.valueOf(getLocalStringBindedParameter(sourceRSet, "SFORCE_INTEGRATION_MODE", "upsert"));

        nullValueKeyword = getLocalStringBindedParameter(sourceRSet, NULL_VALUE_KEYWORD, null);
        disableFieldKeyword = getLocalStringBindedParameter(sourceRSet, DISABLE_FIELD_KEYWORD, null);

        //read metadata file
        XMLEventReader reader = null;
        try {
            final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Switching off DTD support and external entities keeps the parser from loading
            // anything beyond the descriptor text itself.
            inputFactory.setProperty("javax.xml.stream.supportDTD", false);
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            try (InputStream is = new ByteArrayInputStream(inputXmlContent.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {

                reader = inputFactory.createXMLEventReader(is, "UTF-8");

                descriptor = new HashMap<>();
                externalizedId = new HashMap<>();
                String currentSObject = null;
                Map<String, Map<String, String>> currentMap = null;
                while (reader.hasNext()) {
                    final XMLEvent event = reader.nextEvent();
                    if (event.isStartElement()) {
                        final StartElement se = event.asStartElement();
                        // An sObject element starts a fresh field map registered under its name
                        // attribute, and the field elements that follow are stored in that map
                        // until the matching end element.
                        if (se.getName().getLocalPart().equals("sObject")) {
                            currentSObject = event.asStartElement().getAttributeByName(Q_NAME).getValue();
                            currentMap = new HashMap<>();
                            descriptor.put(currentSObject, currentMap);
                        } else if (se.getName().getLocalPart().equals("field")) {
                            final Map<String, String> desc = new HashMap<>();
                            final String fieldName = se.getAttributeByName(Q_NAME).getValue();
                            Attribute externalIdAttribute = se.getAttributeByName(Q_IS_EXTERNAL_ID);
                            // The comparison is exact and case-sensitive, so only the value "true"
                            // marks a field as external id.
                            if (externalIdAttribute != null && externalIdAttribute.getValue().equals(TRUE)) {
                                externalizedId.put(currentSObject, fieldName);
                            }
                            // list field
                            Iterator<Attribute> attrs = se.getAttributes();
                            while (attrs.hasNext()) {
                                Attribute attribute = attrs.next();
                                String value = attribute.getValue();
                                // The name attribute is skipped because it is already the map key,
                                // and empty values are dropped. For example, <field name="Email"
                                // type="string" label=""/> is stored as Email -> {type=string}.
                                if (attribute.getName().getLocalPart().equals(NAME) || value == null || value.isEmpty()) {
                                    continue;
                                }
                                desc.put(attribute.getName().getLocalPart(), value);
                            }
                            currentMap.put(fieldName, desc);
                        }
                    } else if (event.isEndElement()) {
                        // Clearing the current object at its end tag keeps the next sObject's
                        // fields from landing in the previous map.
                        if (event.asEndElement().getName().getLocalPart().equals("sObject")) {
                            currentSObject = null;
                            currentMap = null;
                        }
                    }
                }
            }

        } catch (IOException | XMLStreamException | FactoryConfigurationError ex) {
            // Parse and I/O failures are wrapped so callers only see EngineExceptionI; the finally
            // block still closes the reader.
            throw new EngineExceptionI(ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException ex) {
                    logger.warn("Error while closing reader", ex);
                }
            }
        }
        return 0;
    }

    /**
     * Execute the code. this method contains the code to execute
     *
     * @throws EngineExceptionI
     */
    @Override
    public int executeSimpleCode() throws EngineExceptionI {
        XmlToSForce xsf = null;
        // try-with-resources closes the connection once readWrite finishes or fails, and this
        // happens before the finally block disposes the converter.
        try (SalesForceBulkConnection con = connect()) {
            xsf = new XmlToSForce(con,
                    externalizedId,
                    sForceBatchSize,
                    integrationMode,
                    errorAcceptance,
                    descriptor,
                    sForceNodeType.equals(ATTRIBUTE),
                    nullValueKeyword,
                    disableFieldKeyword,
                    sForceBulkEnable,
                    sForceBulkAwaitPolling,
                    bulkMaxConcurrentBatch,
                    localSForceBulkConcurrencyMode,
                    "SessionId: " + getActionContext().getSessionId(), //$NON-NLS-1$
                    sForceContentType,
                    sForceReadResult, logger);

            // One-element arrays act as mutable counters, because the lambda below can only
            // capture effectively final locals.
            final int insert[] = new int[1];
            final int update[] = new int[1];
            final int delete[] = new int[1];
            final int error[] = new int[1];
            final int batchesSent[] = new int[1];
            final int bathEnded[] = new int[1];
            final int bathError[] = new int[1];

            // Each event carries increments, not totals, and the handler publishes the running
            // sums. For example, two events with successCreated 3 and then 2 publish
            // SFORCE_NB_INSERT as 3 and then 5. Batch counters are republished only when the
            // event's increment is positive. Insert, update and delete counts are published only
            // for the operations that integrationMode covers. The error total is published on
            // every event.
            xsf.setHandler((event) -> {
                insert[0] += event.successCreated;
                update[0] += event.successUpdated;
                delete[0] += event.successDeleted;
                error[0] += event.errorNb;
                if (event.batchSent > 0) {
                    batchesSent[0] += event.batchSent;
                    publishVariable(SFORCE_NB_BATCH, batchesSent[0], INTEGER);
                }
                if (event.batchEnded > 0) {
                    bathEnded[0] += event.batchEnded;
                    publishVariable(SFORCE_NB_BATCH_SUCCESSFUL, bathEnded[0], INTEGER);
                }
                if (event.batchError > 0) {
                    bathError[0] += event.batchError;
                    publishVariable(SFORCE_NB_BATCH_ERROR, bathError[0], INTEGER);
                }
                if (integrationMode.isInsert()) {
                    publishVariable(SFORCE_NB_INSERT, insert[0], INTEGER);
                }
                if (integrationMode.isUpdate()) {
                    publishVariable(SFORCE_NB_UPDATE, update[0], INTEGER);
                }
                if (integrationMode.isDelete()) {
                    publishVariable(SFORCE_NB_DELETE, delete[0], INTEGER);
                }
                publishVariable(SFORCE_NB_ERROR, error[0], INTEGER);
            });

            try (InputStream is = new FileInputStream(inFile);
                    OutputStream os = new FileOutputStream(outFile)) {
                // Descriptors are checked before any input is read, so a bad mapping fails before
                // records are sent.
                xsf.checkDescriptors();
                xsf.readWrite(is, os);
            }

        } catch (ApiFault ex) {
            // Salesforce API faults keep their own exception message in the wrapper, and every
            // other exception is wrapped as is.
            throw new EngineExceptionI(ex.getExceptionMessage(), ex);
        } catch (Exception ex) {
            throw new EngineExceptionI(ex);
        } finally {
            // dispose runs on success and on failure whenever the converter was built.
            if (xsf != null) {
                try {
                    xsf.dispose();
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored so code further up can still see the
                    // interruption; the error is only logged.
                    Thread.currentThread().interrupt();
                    logger.warn("Error while disposing", ex);
                }
            }
        }

        return 0;
    }

    /**
     * execution prepared before of start execution code example : fill a file
     * with data.
     *
     * @throws EngineExceptionI
     */
    @Override
    public int prepareSimpleExecuteCode() throws EngineExceptionI {
        // Without a source result set, the parameters are read with a null row, the same way as in
        // prepare(null).
        return prepare(null);
    }
}
