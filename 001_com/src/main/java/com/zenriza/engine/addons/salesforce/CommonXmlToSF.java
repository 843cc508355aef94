/*
 * Holds the settings shared by actions that send XML content to Salesforce, read from the source
 * row set after the base class's own setup. prepare calls super.prepare first, so the connection
 * and proxy settings are in place before the batch, mode, polling, error and file settings. It
 * always returns 0.
 */
package com.zenriza.engine.addons.salesforce;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;

import javax.xml.namespace.QName;

public abstract class CommonXmlToSF extends SForceBaseActionCodeI {

    private static final int DEFAULT_BATCH_SIZE = 100;

	private static final long DEFAULT_AWAIT_POLLING = 10 * 1000; // 10 secondes

    protected static final String SF_BATCH_SIZE = "SFORCE_BATCH_SIZE";

    protected static final String INTEGRATION_MODE="SFORCE_INTEGRATION_MODE";
    protected static final String UPSERT="upsert";
    protected static final String SF_BULK_AWAIT_POLLINT = "SF_BULK_AWAIT_POLLINT";

    private static final String ERROR_ACCEPTANCE_NUMBER = "SFORCE_ERROR_ACCEPTANCE_NUMBER";

    protected static final String SF_BULK_MAX_CONCURRENT_BATCHES = "SF_BULK_MAX_CONCURRENT_BATCHES";

    protected static final String ENCODING="UTF-8";
    protected static final String EMPTY="";
    protected static final String S_OBJECT="sObject";
    protected static final String FIELD="field";

    protected static final QName Q_NAME=new QName("name");
    protected static final QName Q_IS_EXTERNAL_ID=new QName("isExternalId");

    protected String inFile;
	protected String outFile;

    protected Integer sForceBatchSize;

    protected String rawIntegrationMode;

    protected Long sForceBulkAwaitPolling;

    protected String inputXmlContent;
    protected SForceErrorAcceptance errorAcceptance;

    protected Integer bulkMaxConcurrentBatch;

    @Override
    public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
        super.prepare(sourceRSet);
        sForceBatchSize=getLocalIntegerBindedParameter(sourceRSet, SF_BATCH_SIZE, DEFAULT_BATCH_SIZE);
        rawIntegrationMode =getLocalStringBindedParameter(sourceRSet, INTEGRATION_MODE, "upsert");
	    sForceBulkAwaitPolling = getLocalLongBindedParameter(sourceRSet, SF_BULK_AWAIT_POLLINT, DEFAULT_AWAIT_POLLING);
        // An empty action text is treated the same as none, so later code only has to check for
        // null.
        inputXmlContent = actionTxtCode == null || actionTxtCode.equals("")?null:actionTxtCode;
        // With the default of 0, a run counts as over its limit as soon as one error occurs,
        // because SForceErrorAcceptance compares errors with a strict greater-than.
        errorAcceptance = new SForceErrorAcceptance(getLocalIntegerBindedParameter(sourceRSet, ERROR_ACCEPTANCE_NUMBER, 0));
        inFile=this.getLocalStringBindedParameter(sourceRSet,"IN_FILE_NAME");
        outFile=this.getLocalStringBindedParameter(sourceRSet,"OUT_FILE_NAME");
        return 0;
    }

}
