/*
 * Holds the settings for a bulk job in three groups: OAuth2 metadata, the parameters of the
 * Salesforce object and job, and a working folder with a file name pattern, plus the logger to
 * use. Callers build SalesforceParameter and WorkingFolder first. They pass these with the
 * metadata into the outer constructor and read them back through the getters. No value is checked
 * or copied on the way in.
 */
package com.torrimex.salesforce.bulk.configuration;

import com.zenriza.engine.addons.salesforce.SForceErrorAcceptance;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;

import endolabs.salesforce.bulkv2.type.OperationEnum;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public final class SfBulkConfiguration {

	private final OAuth2Metadata oAuth2Parameter;

	private final SalesforceParameter salesforceParameter;

	private final WorkingFolder workingFolder;

	private final Logger logger;

	/**
	 * Stores each argument by reference exactly as given; nulls are accepted and only show up when
	 * a getter's result is used.
	 */
	public SfBulkConfiguration(final OAuth2Metadata oAuth2Metadata, final SalesforceParameter sfObject, final WorkingFolder workingFolder, final Logger logger) {
		this.oAuth2Parameter = oAuth2Metadata;
		this.salesforceParameter = sfObject;
		this.workingFolder = workingFolder;
		this.logger = logger;
	}

	public final OAuth2Metadata getOAuth2Parameter() {
		return oAuth2Parameter;
	}

	public final SalesforceParameter getSalesforceParameter() {
		return salesforceParameter;
	}

	public final WorkingFolder getWorkingFolder() {
		return workingFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Groups what describes one job: endpoint, operation, object name, field list, external id
	 * fields, polling interval, job size limit, error acceptance, concurrent batch limit and the
	 * read and connection timeouts.
	 */
	public static final class SalesforceParameter {

		private final String endpoint;

		private final OperationEnum operation;

		private final String name;

		private final List<String> fieldsNames;

		private final Set<String> externalIdFieldNames;

		private final int pollInterval;

		private final int jobMaximumSize;

		private SForceErrorAcceptance errorAcceptance;

		private int bulkMaxConcurrentBatch;
		
		private final Integer readTimeout;

		private final Integer connectionTimeout;

		public SalesforceParameter(final String endpoint, final OperationEnum operation, final String name, final List<String> fieldsNames, final Set<String> externalIdFieldNames, final int pollInterval, final int jobMaximumSize) {
			// Delegates to the full constructor with defaults: an SForceErrorAcceptance built from
			// 0, a concurrent batch value of -1 and null read and connection timeouts, so callers
			// of getReadTimeout and getConnectionTimeout must handle null.
			this(endpoint, operation, name, fieldsNames, externalIdFieldNames, pollInterval, jobMaximumSize, new SForceErrorAcceptance(0), -1, null, null);
		}

		public SalesforceParameter(final String endpoint, final OperationEnum operation, final String name, final List<String> fieldsNames, final Set<String> externalIdFieldNames, final int pollInterval, final int jobMaximumSize, final SForceErrorAcceptance errorAcceptance, int bulkMaxConcurrentBatch, Integer readTimeout,  Integer connectionTimeout) {
			this.endpoint = endpoint;
			this.operation = operation;
			this.name = name;
			// The caller's list and set are kept as the same objects, so later changes made by the
			// caller are seen through the getters.
			this.fieldsNames = fieldsNames;
			this.externalIdFieldNames = externalIdFieldNames;
			this.pollInterval = pollInterval;
			this.jobMaximumSize = jobMaximumSize;
			this.errorAcceptance = errorAcceptance;
			this.bulkMaxConcurrentBatch = bulkMaxConcurrentBatch;
			this.readTimeout = readTimeout;
			this.connectionTimeout = connectionTimeout;
		}

		public final String getEndpoint() {
			return endpoint;
		}

		public final OperationEnum getOperation() {
			return operation;
		}

		public final String getName() {
			return name;
		}

		public final List<String> getFieldsNames() {
			return fieldsNames;
		}

		public final Set<String> getExternalIdFieldNames() {
			return externalIdFieldNames;
		}

		public final int getPollInterval() {
			return pollInterval;
		}

		public final int getJobMaximumSize() {
			return jobMaximumSize;
		}

		public SForceErrorAcceptance getErrorAcceptance() {
			return errorAcceptance;
		}

		public int getBulkMaxConcurrentBatch() {
			return bulkMaxConcurrentBatch;
		}

		public Integer getReadTimeout() {
			return readTimeout;
		}

		public Integer getConnectionTimeout() {
			return connectionTimeout;
		}

	}


	/**
	 * Pairs a folder path with a file name pattern, both held as plain strings.
	 */
	public static final class WorkingFolder {

		private final String folderPath;

		private final String fileNamePattern;

		public WorkingFolder(final String folderPath, final String fileNamePattern) {
			this.folderPath = folderPath;
			this.fileNamePattern = fileNamePattern;

		}

		public final String getFolderPath() {
			return folderPath;
		}

		public final String getFileNamePattern() {
			return fileNamePattern;
		}
	}

}
