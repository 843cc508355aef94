/*
 * Runs a Snowpipe Streaming load as an engine action that reads a bound source result set.
 * prepareDirectBindedFetch reads the connection, target and behaviour parameters from the source
 * row and decrypts the key password into fields. executeDirectBindedFetch reads those fields, so
 * it must run after the prepare step. It may create a reject statement bound to the target, then
 * builds a channel handler and passes it the result set. finalizeExecuteCode closes whichever of
 * the handler or reject statement was created.
 */
package com.drarara.xdi.component.snowflake.runtime;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.logging.log4j.LogManager;

public class SnowpipeStreamingActionCodeI extends ActionCodeTypeI {
	String accountUrl;
	String user;
	String privateKeyPath;
	
	ISecretValue privateKeyPassword;
		
	private String targetTableName;
	private String targetSchemaName; 
	private String targetDbName;
	private String channelName;
	private OnErrorBehavior onErrorBehavior;

	/**
	 * Parsing matches display names exactly and is case-sensitive; any other text, such as
	 * "continue execution" in lower case, falls back to ABORT_EXECUTION.
	 */
	protected enum OnErrorBehavior {
		ABORT_EXECUTION, CONTINUE_EXECUTION;
		
		public static OnErrorBehavior parse(String displayName) {
			switch (displayName) {
			case "Continue Execution":
				return OnErrorBehavior.CONTINUE_EXECUTION;
			case "Abort Execution":
				return OnErrorBehavior.ABORT_EXECUTION;
			default:
				return OnErrorBehavior.ABORT_EXECUTION;

			}
		}
	}

	/**
	 * Only the exact text "Disable" turns comparison off; every other name gives ENABLE.
	 */
	protected enum OffsetTokenComparison {
		ENABLE, DISABLE;
		
		public static OffsetTokenComparison parse(String displayName) {
			switch (displayName) {
			case "Disable":
				return OffsetTokenComparison.DISABLE;
			case "Enable":
				return OffsetTokenComparison.ENABLE;
			default:
				return OffsetTokenComparison.ENABLE;
			}
		}
	}
	
	/**
	 * True only for CONTINUE_EXECUTION. It decides whether rejected rows go to a reject statement,
	 * and whether the source must be bound.
	 */
	private boolean processErrors = false;
	private SnowpipeStreamingChannelHandler channelHandler;
	private Integer batchSize;
	private String offsetColumnName;
	private OffsetTokenComparison offsetTokenComparison;
	private IPreparedStatementToResultSet errorPreparedStatement;
	/**
	 * Plain password, filled once in the prepare step and passed to the builder when the handler
	 * is built.
	 */
	private String privateKeyPasswordUncrypted;

	public SnowpipeStreamingActionCodeI() {
		super("Snowpipe Streaming", true);
		this.actionClassName = "SnowpipeStreamingActionCodeI";
		this.logger = LogManager.getLogger(getClass());
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		throw new EngineExceptionI(Messages.getString("SnowpipeStreamingActionCodeI.0"));
	}

	@Override
	public int prepareDirectBindedFetch(ResultSet sourceRSet) throws EngineExceptionI {
		setStandardConnectionParameters(sourceRSet);
		accountUrl = getLocalStringBindedParameter(sourceRSet, "SNOWFLAKE_ACCOUNT_URL");
		user = getLocalStringBindedParameter(sourceRSet, "SNOWPIPE_USER");
		privateKeyPath = getLocalStringBindedParameter(sourceRSet, "PRIVATE_KEY_PATH");
		// The default is null, so a missing password parameter leaves this field null.
		privateKeyPassword = getLocalSecretBindedParameter(sourceRSet, "PRIVATE_KEY_PASSWORD", null);

		targetTableName = getLocalStringBindedParameter(sourceRSet, "TARGET_TABLE_NAME");
		// Parameters with a default keep working when left unset; for example, an unset BATCH_SIZE
		// gives batches of 1000 rows.
		channelName = getLocalStringBindedParameter(sourceRSet, "SNOWPIPE_CHANNEL_NAME", "Drarara xDI Channel");
		onErrorBehavior = OnErrorBehavior
				.parse(getLocalStringBindedParameter(sourceRSet, "ON_ERROR_BEHAVIOR", "Abort Execution"));
		batchSize = getLocalIntegerBindedParameter(sourceRSet, "BATCH_SIZE", 1000);
		targetSchemaName = getLocalStringBindedParameter(sourceRSet, "TARGET_SCHEMA_NAME");
		targetDbName = getLocalStringBindedParameter(sourceRSet, "TARGET_DB_NAME");
		offsetColumnName = getLocalStringBindedParameter(sourceRSet, "OFFSET_TOKEN_COLUMN_NAME", "SNOWPIPE_OFFSET_TOKEN");
		offsetTokenComparison = OffsetTokenComparison.parse(getLocalStringBindedParameter(sourceRSet, "OFFSET_TOKEN_COMPARISON", "Enable"));
						
		processErrors = onErrorBehavior == OnErrorBehavior.CONTINUE_EXECUTION;
		
		connectionName = getLocalStringBindedParameter(sourceRSet, "SQL_CONNECTION", "");
		// The decryption runs inside secret(...), and its result is cast to String before being
		// stored.
		privateKeyPasswordUncrypted = (String) secret(new ISecretStatement<String>() {
			@Override
			public String execute(ISecretContext context) throws Throwable {
				return privateKeyPassword.decryptString(context);
			}
		});
		return 0;
	}

	@Override
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
			ResultSetMetaData sourceRSMD) throws Exception {
		// Continuing past errors writes rejected rows through a bound statement, so it needs a
		// source-bound action. The check fails before any connection is opened.
		if (processErrors && !getActionContext().isSrcBindedAction()) {
			throw new EngineExceptionI(Messages.getString("SnowpipeStreamingActionCodeI.1"));
		}
		if (processErrors) {
			// The statement is bound to the target here, but its columns are only declared later,
			// when the handler reads the source metadata.
			errorPreparedStatement = getActionContext().createBindePreparedStatement();
			getActionContext().bindWithTarget(errorPreparedStatement.getNotFetchedResultSetBindI());
		}
		
		// build() connects and opens the channel; if it throws, channelHandler stays null, a case
		// finalizeExecuteCode handles.
		channelHandler = new SnowpipeStreamingChannelHandlerBuilder()
				.setAccountUrl(accountUrl)
				.setUser(user)
				.setPrivateKeyPath(privateKeyPath)
				.setPrivateKeyPassword(privateKeyPasswordUncrypted)
				.setTargetTableName(targetTableName)
				.setTargetSchemaName(targetSchemaName)
				.setTargetDatabase(targetDbName)
				.setOnErrorBehavior(onErrorBehavior)
				.setChannelName(channelName)
				.setBatchSize(batchSize)
				.setOffsetColumnName(offsetColumnName)
				.setStatisticPublisher(entry -> publishStatistic(entry.name(), entry.value(), false))
				.setVariablePublisher(entry -> publishVariable(entry.name(), entry.value(), entry.type()))
				.setErrorPreparedStatement(errorPreparedStatement)
				.setOffsetComparison(offsetTokenComparison)
				.build();
		return channelHandler.processResultSet(sourceRSet, sourceRSMD);
	}

	@Override
	public boolean isBindedAction() {
		// Binding is reported from the target side of the action context.
		return actionContext.isTrgBindedAction();
	}

	@Override
	public int finalizeExecuteCode() throws EngineExceptionI {
		// Close failures are only logged, so finalization always returns 0. If the handler was
		// never built, only the error statement (when one was made) is closed.
		try {
			if (channelHandler != null) {
				// The handler's close also closes the reject statement, which is why that
				// statement is closed directly only when no handler exists.
				channelHandler.close();
			} else if (errorPreparedStatement != null) {
				errorPreparedStatement.close();
			}
		} catch (Exception e) {
		    logger.warn("Error while closing Snowpipe Streaming Channel Handler", e);
		}
		return 0;
	}
}
