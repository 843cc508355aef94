package com.torrimex.jdbc.driver.handler.internal;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A Connection which hands every call to the wrapped connection; subclasses override the calls they
 * watch.
 */
public class ConnectionWrapper implements Connection {
	private final Connection wrapped;

	public ConnectionWrapper(final Connection connection) {
		this.wrapped = connection;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return wrapped.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(final String arg0) throws SQLException {
		return wrapped.prepareStatement(arg0);
	}

	@Override
	public CallableStatement prepareCall(final String arg0) throws SQLException {
		return wrapped.prepareCall(arg0);
	}

	@Override
	public String nativeSQL(final String arg0) throws SQLException {
		return wrapped.nativeSQL(arg0);
	}

	@Override
	public void setAutoCommit(final boolean arg0) throws SQLException {
		wrapped.setAutoCommit(arg0);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return wrapped.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		wrapped.commit();
	}

	@Override
	public void rollback() throws SQLException {
		wrapped.rollback();
	}

	@Override
	public void close() throws SQLException {
		wrapped.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return wrapped.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return wrapped.getMetaData();
	}

	@Override
	public void setReadOnly(final boolean arg0) throws SQLException {
		wrapped.setReadOnly(arg0);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return wrapped.isReadOnly();
	}

	@Override
	public void setCatalog(final String arg0) throws SQLException {
		wrapped.setCatalog(arg0);
	}

	@Override
	public String getCatalog() throws SQLException {
		return wrapped.getCatalog();
	}

	@Override
	public void setTransactionIsolation(final int arg0) throws SQLException {
		wrapped.setTransactionIsolation(arg0);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return wrapped.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return wrapped.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		wrapped.clearWarnings();
	}

	@Override
	public Statement createStatement(final int arg0, final int arg1) throws SQLException {
		return wrapped.createStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(final String arg0, final int arg1, final int arg2) throws SQLException {
		return wrapped.prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(final String arg0, final int arg1, final int arg2) throws SQLException {
		return wrapped.prepareCall(arg0, arg1, arg2);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return wrapped.getTypeMap();
	}

	@Override
	public void setTypeMap(final Map<String, Class<?>> arg0) throws SQLException {
		wrapped.setTypeMap(arg0);
	}

	@Override
	public void setHoldability(final int arg0) throws SQLException {
		wrapped.setHoldability(arg0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return wrapped.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return wrapped.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(final String arg0) throws SQLException {
		return wrapped.setSavepoint(arg0);
	}

	@Override
	public void rollback(final Savepoint arg0) throws SQLException {
		wrapped.rollback(arg0);
	}

	@Override
	public void releaseSavepoint(final Savepoint arg0) throws SQLException {
		wrapped.releaseSavepoint(arg0);
	}

	@Override
	public Statement createStatement(final int arg0, final int arg1, final int arg2) throws SQLException {
		return wrapped.createStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(final String arg0, final int arg1, final int arg2, final int arg3) throws SQLException {
		return wrapped.prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public CallableStatement prepareCall(final String arg0, final int arg1, final int arg2, final int arg3) throws SQLException {
		return wrapped.prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(final String arg0, final int arg1) throws SQLException {
		return wrapped.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(final String arg0, final int[] arg1) throws SQLException {
		return wrapped.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(final String arg0, final String[] arg1) throws SQLException {
		return wrapped.prepareStatement(arg0, arg1);
	}

	@Override
	public Clob createClob() throws SQLException {
		return wrapped.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return wrapped.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return wrapped.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return wrapped.createSQLXML();
	}

	@Override
	public boolean isValid(final int arg0) throws SQLException {
		return wrapped.isValid(arg0);
	}

	@Override
	public void setClientInfo(final String arg0, final String arg1) throws SQLClientInfoException {
		wrapped.setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(final Properties arg0) throws SQLClientInfoException {
		wrapped.setClientInfo(arg0);
	}

	@Override
	public String getClientInfo(final String arg0) throws SQLException {
		return wrapped.getClientInfo(arg0);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return wrapped.getClientInfo();
	}

	@Override
	public Array createArrayOf(final String arg0, final Object[] arg1) throws SQLException {
		return wrapped.createArrayOf(arg0, arg1);
	}

	@Override
	public Struct createStruct(final String arg0, final Object[] arg1) throws SQLException {
		return wrapped.createStruct(arg0, arg1);
	}

	@Override
	public void setSchema(final String arg0) throws SQLException {
		wrapped.setSchema(arg0);
	}

	@Override
	public String getSchema() throws SQLException {
		return wrapped.getSchema();
	}

	@Override
	public void abort(final Executor arg0) throws SQLException {
		wrapped.abort(arg0);
	}

	@Override
	public void setNetworkTimeout(final Executor arg0, final int arg1) throws SQLException {
		wrapped.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return wrapped.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(final Class<T> arg0) throws SQLException {
		return wrapped.unwrap(arg0);
	}

	@Override
	public boolean isWrapperFor(final Class<?> arg0) throws SQLException {
		return wrapped.isWrapperFor(arg0);
	}
}
