/*
 * Streams rows from a JDBC result set into a Snowflake ingest channel in batches, tagging each
 * batch with the current offset token. processResultSet maps the column labels, leaving out the
 * offset column. When comparison is on, it skips rows until the offset manager reports the
 * committed offset. It collects row maps and flushes them through executeBatch every batchSize
 * rows and once more at the end. Rejected rows go to the error statement when processErrors is
 * set, and insert and error counts are published after each flush. Finally it closes the channel
 * and checks that the last sent token was committed.
 */
package com.drarara.xdi.component.snowflake.runtime;

import com.zenriza.engine.core.jdbc.IPreparedStatementToResultSet;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.snowflake.ingest.streaming.InsertValidationResponse;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestChannel;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClient;

public class SnowpipeStreamingChannelHandler {

	private int batchSize;
	private String offsetColumnName;

	// Variable to publish, with its name, value and type
	record VariableEntry(String name, Object value, String type) {
	}

	record StatEntry(String name, Long value) {
	}

	/**
	 * When true, no row is sent until offsetManager.isLatestComittedOffsetReached() first returns
	 * true; every row after that point is sent.
	 */
	private boolean offsetTokenComparison = true;

	/**
	 * The batch counters reset after each flush, while the totals grow across the whole run.
	 */
	private int batchRowCount;
	private int batchErrorCount;
	private long totalErrorCount;
	private long totalRowCount;

	private List<Map<String, Object>> rows;
	private SnowflakeStreamingIngestClient client;
	private SnowflakeStreamingIngestChannel channel;
	private SnowpipeStreamingOffsetManager offsetManager;

	private IPreparedStatementToResultSet errorPreparedStatement;
	private boolean processErrors = false;
	/**
	 * Maps a source column index to the quoted label used as the row-map key; the offset column
	 * has no entry.
	 */
	private Map<Integer, String> columnLabels;
	private Consumer<StatEntry> statisticPublisher;
	private Consumer<VariableEntry> variablePublisher;

	public SnowpipeStreamingChannelHandler(SnowpipeStreamingChannelHandlerBuilder builder) {
		this.client = builder.getClient();
		this.channel = builder.getChannel();
		this.offsetColumnName = builder.getOffsetColumnName();
		this.offsetTokenComparison = builder.getOffsetTokenComparison();

		this.processErrors = builder.getProcessErrors();
		this.errorPreparedStatement = builder.getErrorPreparedStatement();

		this.statisticPublisher = builder.getStatisticPublisher();
		this.variablePublisher = builder.getVariablePublisher();

		this.offsetManager = new SnowpipeStreamingOffsetManager(this.channel);

		this.batchSize = builder.getBatchSize();

	}
	
	/**
	 * columnNum counts only the columns that are sent, so error columns have no gaps. For example,
	 * source ID, SNOWPIPE_OFFSET_TOKEN, NAME gives labels {1:"ID", 3:"NAME"} and error columns 1
	 * ID, 2 NAME, 3 REJECT_MESSAGE.
	 */
	private void getColumnLabelsFromResultSet(ResultSetMetaData sourceResultSetMetaData) throws Exception {
		columnLabels = new HashMap<>();

		int columnCount = sourceResultSetMetaData.getColumnCount();
		int columnNum = 1;
		for (int i = 1; i <= columnCount; i++) {
			if (!sourceResultSetMetaData.getColumnLabel(i).equals(offsetColumnName)) {
				columnLabels.put(i, addQuotes(sourceResultSetMetaData.getColumnLabel(i)));

				if (processErrors) {
					errorPreparedStatement.setColumn(columnNum, sourceResultSetMetaData.getColumnLabel(i),
							sourceResultSetMetaData.getColumnType(i));
				}
				columnNum++;
			}
		}

		if (processErrors) {
			errorPreparedStatement.setColumn(columnNum, "REJECT_MESSAGE");
		}
	}

	/**
	 * For example, Name becomes "Name", and that quoted form is the key used in every row map.
	 */
	private String addQuotes(String columnLabel) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\"");
		stringBuilder.append(columnLabel);
		stringBuilder.append("\"");
		return stringBuilder.toString();
	}
	/**
	 * Sends the rows of the result set to the channel, then checks that they were committed.
	 *
	 * @param resultSet source result set, positioned on its first row
	 * @param resultSetMetaData metadata of the source result set
	 * @return error code
	 * @throws Exception exception
	 */
	protected int processResultSet(java.sql.ResultSet resultSet, ResultSetMetaData resultSetMetaData) throws Exception {
		var ret = 0;

		this.getColumnLabelsFromResultSet(resultSetMetaData);
		rows = new ArrayList<>();

		// With comparison off, every row is sent from the first one.
		boolean processRows = !offsetTokenComparison;

		int columnCount = resultSetMetaData.getColumnCount();

		batchRowCount = 0;
		batchErrorCount = 0;
		totalRowCount = 0;
		totalErrorCount = 0;

		// Publishes zero counts before any row is sent.
		publishActionStatistics();

		// The loop uses do-while because the result set already sits on its first row, so that row
		// is handled before next() is called.
		do {
			// The offset is updated for skipped rows too, so the current token always belongs to
			// the last row read.
			offsetManager.setCurrentOffset(resultSet.getObject(offsetColumnName));

			if (!processRows && offsetManager.isLatestComittedOffsetReached()) {
				processRows = true;
			}

			if (processRows) {
				addRow(resultSet, resultSetMetaData, columnCount);
			}
		} while (resultSet.next());

		finalizeProcessing();

		// Waits for the channel close to finish before the commit check reads the offset state.
		channel.close().get();
		verifyIfDataCommittedAndWithoutErrors();
		return ret;
	}

	private void finalizeProcessing() throws SQLException{
		// Sends the remaining rows, even if there are fewer than batchSize or none, tagged with
		// the last row's token.
		executeBatch(offsetManager.getCurrentOffsetToken());

		if (processErrors && batchErrorCount > 0) {
			errorPreparedStatement.executeBatch();
			batchErrorCount = 0;
		}

		if (processErrors) {
			errorPreparedStatement.end();
		}
	}

	private void addRow(ResultSet resultSet, ResultSetMetaData resultSetMetaData, int columnCount) throws SQLException {
		// A LinkedHashMap keeps the source column order. logErrorsToResultSet depends on that
		// order to put a rejected row's values at error columns 1..n.
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 1; i <= columnCount; i++) {
			if (!resultSetMetaData.getColumnLabel(i).equals(offsetColumnName)) {
				Object columnValue = convertColumnValue(resultSet.getObject(i));
				row.put(columnLabels.get(i), columnValue);
			}
		}
		rows.add(row);
		batchRowCount++;
		// The batch is tagged with the token of the row just added, which is the last row in the
		// batch.
		if (batchRowCount == batchSize) {
			executeBatch(offsetManager.getCurrentOffsetToken());
		}
	}
	
	private Object convertColumnValue(Object columnValue) {
		if (columnValue instanceof Timestamp timestamp) {
			// The conversion goes through the JVM default time zone, so the local wall-clock value
			// is kept rather than a UTC value.
			return timestamp.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		} else if (columnValue instanceof Time time) {
			return time.toLocalTime();
		} else if (columnValue instanceof Date date) {
			return date.toLocalDate();
		}
		return columnValue;
	}

	private void logErrorsToResultSet(List<InsertValidationResponse.InsertError> insertErrors) throws SQLException {
		for (InsertValidationResponse.InsertError insertError : insertErrors) {
			// The row content is one of the maps built in addRow, so its entries follow the same
			// order as the error statement's columns.
			Map<String, Object> errorRowData = (Map<String, Object>) insertError.getRowContent();

			int columnNum = 1;
			for (Map.Entry<String, Object> entry : errorRowData.entrySet()) {
				errorPreparedStatement.setObject(columnNum, entry.getValue());
				columnNum++;
			}

			// The message goes in the column after the last data column, which matches the
			// REJECT_MESSAGE column.
			errorPreparedStatement.setString(columnNum, insertError.getMessage());

			errorPreparedStatement.addBatch();
			batchErrorCount++;

			// Rejected rows are flushed in groups of the same batchSize; finalizeProcessing
			// flushes any remainder.
			if (batchErrorCount == batchSize) {
				errorPreparedStatement.executeBatch();
				batchErrorCount = 0;
			}
		}
	}


	private void publishTokenVariables() {
		variablePublisher.accept(
				new VariableEntry("SNOWPIPE_LAST_SENT_OFFSET_TOKEN", offsetManager.getCurrentOffsetToken(), "String"));
		variablePublisher.accept(new VariableEntry("SNOWPIPE_LAST_COMMITTED_OFFSET_TOKEN",
				offsetManager.getLatestCommittedOffsetToken(), "String"));
	}

	private void verifyIfDataCommittedAndWithoutErrors() throws EngineExceptionI {

		// Verify data has actually been committed
		if (totalRowCount > 0 && !offsetManager.isCurrentOffsetComitted()) {
			Map<String, String> latestCommittedOffsetTokens = client
					.getLatestCommittedOffsetTokens(Collections.singletonList(channel));
			offsetManager.setLatestCommittedOffsetToken(latestCommittedOffsetTokens.get(channel.getFullyQualifiedName()));
			if (!offsetManager.isCurrentOffsetComitted()) {
				publishTokenVariables();
				throw new EngineExceptionI(String.format(Messages.getString("SnowpipeStreamingActionCodeI.4"),
						offsetManager.getCurrentOffsetToken(), offsetManager.getLatestCommittedOffsetToken()));
			}
		}

		// Verify no error occured
		if (totalErrorCount > 0 && processErrors) {
			throw new EngineExceptionI(Messages.getString("SnowpipeStreamingActionCodeI.2"));
		}
	}

	private void executeBatch(String offsetToken) throws SQLException {
		InsertValidationResponse response = channel.insertRows(rows, offsetToken);
		// The same list is reused for the next batch.
		rows.clear();
		// Every sent row is counted, even one that was rejected. For example, 1000 sent with 3
		// rejected publishes SNOWPIPE_ERROR 3 and SNOWPIPE_INSERT 997.
		totalRowCount += batchRowCount;
		totalErrorCount += response.getErrorRowCount();
		batchRowCount = 0;

		if (processErrors && response.hasErrors()) {
			logErrorsToResultSet(response.getInsertErrors());
		}

		publishActionStatistics();
	}

	private void publishActionStatistics() {
		statisticPublisher.accept(new StatEntry("SNOWPIPE_ERROR", totalErrorCount));
		statisticPublisher.accept(new StatEntry("SNOWPIPE_INSERT", totalRowCount - totalErrorCount));
	}

	/**
	 * The client is closed first. The error statement is closed only when one was given, even
	 * when closing the client fails.
	 */
	public void close() throws Exception {
		try {
			client.close();
		} finally {
			if (errorPreparedStatement != null) {
				errorPreparedStatement.close();
			}
		}
	}

}
