/*
 * Collects connection, target and runtime settings through chained setters, then build() turns
 * them into an open ingest client and channel wrapped in a SnowpipeStreamingChannelHandler. The
 * handler constructor reads everything back through this builder's getters, so every setter must
 * be called before build(). build connects with the account URL, user and private-key settings. It
 * then opens the channel on the given database, schema and table, using an on-error option derived
 * from the error behaviour.
 */
package com.drarara.xdi.component.snowflake.runtime;

import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.drarara.xdi.component.snowflake.runtime.SnowpipeStreamingActionCodeI.OffsetTokenComparison;
import com.drarara.xdi.component.snowflake.runtime.SnowpipeStreamingActionCodeI.OnErrorBehavior;
import com.drarara.xdi.component.snowflake.runtime.SnowpipeStreamingChannelHandler.StatEntry;
import com.drarara.xdi.component.snowflake.runtime.SnowpipeStreamingChannelHandler.VariableEntry;

import java.util.function.Consumer;

import net.snowflake.ingest.streaming.OpenChannelRequest;
import net.snowflake.ingest.streaming.OpenChannelRequest.OnErrorOption;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestChannel;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClient;

public class SnowpipeStreamingChannelHandlerBuilder {

	String accountUrl;
	String user;
	String privateKeyPath;
	String privateKeyPassword;
		
	private String targetTableName;
	private String targetSchemaName; 
	private String targetDbName;
	private String channelName;
	private int batchSize;
	private String offsetColumnName;
	/**
	 * True until setOffsetComparison is called; that setter replaces the value with true only for
	 * ENABLE.
	 */
	private boolean offsetTokenComparison = true;
	/**
	 * Name given to createClient for the ingest client.
	 */
	private static final String CLIENT_NAME = "Drarara xDI";
	private SnowflakeStreamingIngestClient client;
	private SnowflakeStreamingIngestChannel channel;
	private IPreparedStatementToResultSet errorPreparedStatement;
	private boolean processErrors = false;
	private Consumer<StatEntry> statisticPublisher;
	private Consumer<VariableEntry> variablePublisher;

	private OnErrorBehavior onErrorBehavior;

	public SnowpipeStreamingChannelHandlerBuilder setAccountUrl(String accountUrl) {
		this.accountUrl = accountUrl;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setUser(String user) {
		this.user = user;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setPrivateKeyPassword(String privateKeyPasswordUncrypted) {
		this.privateKeyPassword = privateKeyPasswordUncrypted;
		return this;
	}

	public SnowpipeStreamingChannelHandlerBuilder setTargetTableName(String targetTableName) {
		this.targetTableName = targetTableName;
		return this;
	}

	public SnowpipeStreamingChannelHandlerBuilder setTargetSchemaName(String targetSchemaName) {
		this.targetSchemaName = targetSchemaName;
		return this;
	}

	public SnowpipeStreamingChannelHandlerBuilder setTargetDatabase(String targetDbName) {
		this.targetDbName = targetDbName;
		return this;
	}

	public SnowpipeStreamingChannelHandlerBuilder setOnErrorBehavior(OnErrorBehavior onErrorBehavior){
		this.onErrorBehavior = onErrorBehavior;
		// processErrors is derived here rather than set separately, so it always matches the
		// behaviour given last.
		processErrors = onErrorBehavior == OnErrorBehavior.CONTINUE_EXECUTION;
		return this;
	}

	public SnowpipeStreamingChannelHandlerBuilder setChannelName(String channelName) {
		this.channelName = channelName;
		return this;
	}

	public SnowpipeStreamingChannelHandler build() throws Exception {
		SnowpipeStreamingConnection snowpipeStreamingConnection = new SnowpipeStreamingConnection(accountUrl, user, privateKeyPath, privateKeyPassword);
		client = snowpipeStreamingConnection.createClient(CLIENT_NAME);

		// Any value other than ABORT_EXECUTION, including null, opens the channel with CONTINUE.
		OnErrorOption onErrorOption = onErrorBehavior == OnErrorBehavior.ABORT_EXECUTION ? OnErrorOption.ABORT : OnErrorOption.CONTINUE;
		
		OpenChannelRequest request = OpenChannelRequest.builder(channelName)
				.setDBName(targetDbName).setSchemaName(targetSchemaName)
				.setTableName(targetTableName)
				.setOnErrorOption(onErrorOption)
				.build();

		// If opening the channel fails, the client is closed before the exception is rethrown, so
		// no open client is left behind without a handler to close it.
		try {
			channel = client.openChannel(request);
		} catch (Exception e) {
			client.close();
			throw e;
		}

		// The handler copies the client, channel and settings through the getters below.
		return new SnowpipeStreamingChannelHandler(this);
	}
	/**
	 * The handler flushes rows when its batch count equals this value, and it flushes rejected
	 * rows at the same size.
	 */
	public SnowpipeStreamingChannelHandlerBuilder setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setOffsetColumnName(String offsetColumnName) {
		this.offsetColumnName = offsetColumnName;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setStatisticPublisher(Consumer<StatEntry> statisticPublisher) {
		this.statisticPublisher = statisticPublisher;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setVariablePublisher(Consumer<VariableEntry> variablePublisher) {
		this.variablePublisher = variablePublisher;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setErrorPreparedStatement(IPreparedStatementToResultSet errorPreparedStatement) {
		this.errorPreparedStatement = errorPreparedStatement;
		return this;
	}
	public SnowpipeStreamingChannelHandlerBuilder setOffsetComparison(OffsetTokenComparison offsetTokenComparison) {
		// Only ENABLE gives true; DISABLE or null gives false.
		this.offsetTokenComparison = offsetTokenComparison == OffsetTokenComparison.ENABLE ? true : false;
		return this;
	}
	public SnowflakeStreamingIngestClient getClient(){
		return client;
	}
	public SnowflakeStreamingIngestChannel getChannel(){
		return channel;
	}
	public String getOffsetColumnName(){
		return offsetColumnName;
	}
	public IPreparedStatementToResultSet getErrorPreparedStatement(){
		return errorPreparedStatement;
	}
	public boolean getProcessErrors() {
		return processErrors;
	}
	public Consumer<StatEntry> getStatisticPublisher() {
		return statisticPublisher;
	}
	public Consumer<VariableEntry> getVariablePublisher() {
		return variablePublisher;
	}
	public boolean getOffsetTokenComparison() {
		return offsetTokenComparison;
	}
	public int getBatchSize() {
		return batchSize;
	}

}
