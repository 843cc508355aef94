/*
 * Sends an XML input file to Salesforce through the Bulk API v2 converter XmlToSForceBulkV2.
 * prepare reads the descriptor and collects the sObject name, the field names and the external-id
 * fields. It then fills the OAuth metadata object otmd with the action's login and password under
 * a password grant and builds the converter around a work folder and file pattern.
 * executeSimpleCode only streams inFile through that converter into outFile, so prepare must
 * succeed first.
 */
package com.zenriza.engine.addons.salesforce;

import com.drarara.xdi.base.core.auth.OAuth2;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.torrimex.salesforce.bulk.configuration.SfBulkConfiguration;
import com.torrimex.salesforce.connector.util.XmlToSForceBulkV2;

import endolabs.salesforce.bulkv2.type.OperationEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlToSForceBulkV2ActionCodeI extends CommonXmlToSF {

    private static final String WORK_FOLDER = "SF_WORK_FOLDER";
    private static final String FILE_PATTERN = "SF_FILE_PATTERN";
    private static final String FLOW_TYPE ="Resource Owner Password Credentials Grant";
    XmlToSForceBulkV2 xmlToSForceBulkV2;


    @Override
    public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
        super.prepare(sourceRSet);
        // Here the parameter defaults to -1, not 10 as in XmlToSForceActionCodeI, and the value is
        // passed unchanged to the bulk configuration.
        bulkMaxConcurrentBatch = getLocalIntegerBindedParameter(sourceRSet, "SF_BULK_MAX_CONCURRENT_BATCHES", -1);

        //load the integration mode
        OperationEnum operation = OperationEnum.fromValue(rawIntegrationMode);

        
        // A blank pattern is trimmed to empty, and the sObject loop below then replaces it with
        // the name of the first sObject that supplies one.
        String filePattern = getLocalStringBindedParameter(sourceRSet, FILE_PATTERN, "").trim(); //$NON-NLS-1$
        //read metadata file

        XMLEventReader reader = null;
        Path defaultFolderPath=null;
        try {
            // The random temporary directory is only the default work folder. The run still needs it
            // after prepare, so it is removed when the JVM exits, if it is empty by then.
            defaultFolderPath = Files.createTempDirectory(UUID.randomUUID().toString());
            // A configured SF_WORK_FOLDER replaces the temporary directory, which is still created
            // and then marked for deletion on exit.
            final String folderPath = getLocalStringBindedParameter(sourceRSet, WORK_FOLDER, defaultFolderPath.toString()).trim(); //$NON-NLS-1$
            final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty("javax.xml.stream.supportDTD", false);
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            try (InputStream is = new ByteArrayInputStream(inputXmlContent.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {

                reader = inputFactory.createXMLEventReader(is, "UTF-8");


                String sfObjectName = null;
                List<String> fieldsNames = new ArrayList<>();
                Set<String> externalIdFieldNames = new HashSet<>();
                while (reader.hasNext()) {
                    final XMLEvent event = reader.nextEvent();
                    if (event.isStartElement()) {
                        final StartElement startElement = event.asStartElement();
                        final String localName = startElement.getName().getLocalPart();
                        if (localName != null) {
                            Attribute attribute = startElement.getAttributeByName(Q_NAME);
                            // A missing name attribute gives null, which is stored as is for the
                            // object name or the field.
                            String name = attribute != null ? attribute.getValue() : null;
                            switch (localName) {
                                case "sObject": { //$NON-NLS-1$
                                    // All fields go into one list, whatever sObject holds them,
                                    // and the object name from a later sObject overwrites an
                                    // earlier one.
                                    sfObjectName = name;
                                    if (filePattern == null || filePattern.isEmpty()) {
                                        filePattern = name;
                                    }
                                    break;
                                }
                                case "field": { //$NON-NLS-1$
                                    fieldsNames.add(name);
                                    attribute = startElement.getAttributeByName(Q_IS_EXTERNAL_ID);
                                    // Boolean.valueOf ignores case, so "TRUE" also marks an
                                    // external id here, unlike the exact match in
                                    // XmlToSForceActionCodeI.
                                    boolean isExternalId = attribute != null ? Boolean.valueOf(attribute.getValue()) : false;
                                    if (isExternalId) {
                                        externalIdFieldNames.add(name);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // otmd has to be set up before this point, otherwise prepare stops with the
                // localized message.
                if(otmd==null){
                    throw new EngineExceptionI(Messages.getString("SForceBaseActionCodeI.6"));
                }

                // The action's own credentials overwrite whatever otmd held and select client id
                // and secret given as parameters.
                otmd.login = this.login;
                otmd.password = this.password;
                otmd.clientCredentialPolicy= OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
                otmd.flowType= FLOW_TYPE;



                final SfBulkConfiguration.SalesforceParameter salesforceParameter = new SfBulkConfiguration.SalesforceParameter(
                        authenticationEndPoint, operation, sfObjectName, fieldsNames, externalIdFieldNames,
                        sForceBulkAwaitPolling.intValue(),sForceBatchSize,errorAcceptance, bulkMaxConcurrentBatch, sForceReadTimeout, sForceConnectionTimeout
                );

                // The converter keeps inFile, folderPath and filePattern, so executeSimpleCode
                // needs no further settings.
                xmlToSForceBulkV2 = new XmlToSForceBulkV2(otmd, salesforceParameter, folderPath, filePattern, getLogger(), inFile);
            }

        } catch (Exception ex) {
            // Every failure is wrapped, including the EngineExceptionI thrown above for a missing
            // otmd.
            throw new EngineExceptionI(ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException ex) {
                    logger.warn("unexpected", ex); //$NON-NLS-1$
                }
            }
            if (defaultFolderPath!=null){
                defaultFolderPath.toFile().deleteOnExit();
            }
        }
        return 0;
    }

    /**
     * Deletes depth-first, children before their directory, because a non-empty directory cannot
     * be deleted. A failed delete is only logged, and the walk continues with the next entry.
     */
    private void deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        try {
            java.nio.file.Files.delete(directoryToBeDeleted.toPath());
        } catch (IOException ex) {
            logger.warn("unexpected", ex); //$NON-NLS-1$
        }

    }

    @Override
    public int executeSimpleCode() throws EngineExceptionI {
        try {
            // Both streams are buffered and closed automatically after readWrite, also when it
            // throws.
            try (InputStream is = new BufferedInputStream(new FileInputStream(inFile));
                 OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))
            ) {
                xmlToSForceBulkV2.readWrite(is, os);


            }
        } catch (Exception ex) {
            // The failure is logged before it is wrapped and rethrown, so it is recorded even if
            // the caller drops it.
            logger.warn("unexpected", ex); //$NON-NLS-1$
            throw new EngineExceptionI(ex);
        }

        return 0;
    }
}
