/*
 * Answers JDBC parameter metadata from a list of Parameter entries that the caller supplies, where
 * JDBC's 1-based index N maps to list position N-1. Every per-parameter method first goes through
 * get, so an index out of range throws SQLException even where the answer is a constant. The
 * constants are: every parameter is nullable, has IN mode, and reports precision and scale 0.
 * Signedness and class names are passed on to ResultSetMetaDataImpl helpers, keyed by the stored
 * type code.
 */
package com.torrimex.udriver.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

/** Parameter metadata of a prepared statement: one JDBC type per parameter. */
public class ParameterMetaDataImpl implements ParameterMetaData
{
  /**
   * One entry per parameter, with public fields filled in by the caller; type is returned as the
   * JDBC type code.
   */
  public static class Parameter
  {
    public String typeName;

    public int type;
  }

  /**
   * Held as the given reference, so later changes to the list show up here; its size is the
   * parameter count.
   */
  private final List<Parameter> parameters;

  public ParameterMetaDataImpl(List<Parameter> parameters)
  {
    this.parameters = parameters;
  }

  private Parameter get(int param) throws SQLException
  {
    // With 3 parameters, indices 1 to 3 pass; 0 or 4 throw before the list is touched.
    if (param < 1 || param > parameters.size())
      throw new SQLException("Invalid parameter index: " + param);
    return parameters.get(param - 1);
  }

  @Override
  public int getParameterCount() throws SQLException
  {
    return parameters.size();
  }

  @Override
  public int isNullable(int param) throws SQLException
  {
    get(param);
    // The get call above only checks the index, so an invalid index throws instead of returning
    // this constant.
    return parameterNullable;
  }

  @Override
  public boolean isSigned(int param) throws SQLException
  {
    return ResultSetMetaDataImpl.signedType(get(param).type);
  }

  @Override
  public int getPrecision(int param) throws SQLException
  {
    get(param);
    return 0;
  }

  @Override
  public int getScale(int param) throws SQLException
  {
    get(param);
    return 0;
  }

  @Override
  public int getParameterType(int param) throws SQLException
  {
    return get(param).type;
  }

  @Override
  public String getParameterTypeName(int param) throws SQLException
  {
    return get(param).typeName;
  }

  @Override
  public String getParameterClassName(int param) throws SQLException
  {
    return ResultSetMetaDataImpl.className(get(param).type);
  }

  @Override
  public int getParameterMode(int param) throws SQLException
  {
    get(param);
    return parameterModeIn;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLFeatureNotSupportedException("unwrap");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }
}
