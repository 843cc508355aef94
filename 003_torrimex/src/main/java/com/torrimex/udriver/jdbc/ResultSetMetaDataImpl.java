/*
 * Answers JDBC column-metadata calls from a list of ColumnMetadata records supplied by the caller,
 * indexed from 1 as JDBC requires. Name, label, type code and type name come straight from each
 * record. The two static helpers derive the Java class name and signedness from the stored
 * java.sql.Types code. All other per-column answers are fixed values, but every per-column method
 * first goes through get, so a bad index throws SQLException even where the answer ignores the
 * column.
 */
package com.torrimex.udriver.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.List;

/** Metadata of a result set: name, label and JDBC type of each column. */
public class ResultSetMetaDataImpl implements ResultSetMetaData
{
  /**
   * Plain mutable holder for one column; whoever builds the list sets the public fields, and
   * nothing here checks them.
   */
  public static class ColumnMetadata
  {
    public String columnName;

    public String columnLabel;

    public String columnTypeName;

    /**
     * A java.sql.Types code: getColumnType returns it unchanged, while className and signedType
     * derive the class name and signedness from it.
     */
    public int columnType;
  }

  /**
   * The caller's list is stored without copying, so later changes to that list show up in
   * getColumnCount and get.
   */
  private final List<ColumnMetadata> columns;

  public ResultSetMetaDataImpl(List<ColumnMetadata> columns)
  {
    this.columns = columns;
  }

  /**
   * True only for the six numeric codes listed; every other code, numeric or not, reports
   * unsigned.
   */
  static boolean signedType(int type)
  {
    return type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT || type == Types.FLOAT || type == Types.DOUBLE || type == Types.DECIMAL;
  }

  /**
   * Maps a Types code to the boxed Java class name a reader would get, e.g. Types.BIGINT gives
   * java.lang.Long. Any code not listed, such as DATE, falls to the byte array class name "[B".
   */
  static String className(int type)
  {
    switch (type)
    {
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return String.class.getName();
      case Types.INTEGER:
        return Integer.class.getName();
      case Types.FLOAT:
        return Float.class.getName();
      case Types.DOUBLE:
        return Double.class.getName();
      case Types.BIGINT:
        return Long.class.getName();
      case Types.BOOLEAN:
        return Boolean.class.getName();
      case Types.DECIMAL:
        return java.math.BigDecimal.class.getName();
      case Types.SMALLINT:
        return Short.class.getName();
      default:
        return byte[].class.getName();
    }
  }

  /**
   * Converts the 1-based JDBC index to the list's 0-based one: column 1 is element 0, and with
   * three columns both 0 and 4 throw.
   */
  private ColumnMetadata get(int column) throws SQLException
  {
    if (column < 1 || column > columns.size())
      throw new SQLException("Invalid column index: " + column);
    return columns.get(column - 1);
  }

  @Override
  public int getColumnCount() throws SQLException
  {
    return columns.size();
  }

  @Override
  public String getColumnName(int column) throws SQLException
  {
    return get(column).columnName;
  }

  @Override
  public String getColumnLabel(int column) throws SQLException
  {
    return get(column).columnLabel;
  }

  @Override
  public int getColumnType(int column) throws SQLException
  {
    return get(column).columnType;
  }

  @Override
  public String getColumnTypeName(int column) throws SQLException
  {
    return get(column).columnTypeName;
  }

  @Override
  public String getColumnClassName(int column) throws SQLException
  {
    return className(get(column).columnType);
  }

  @Override
  public boolean isSigned(int column) throws SQLException
  {
    return signedType(get(column).columnType);
  }

  @Override
  public int isNullable(int column) throws SQLException
  {
    get(column);
    // The call above only validates the index; every column is reported as nullable, using the
    // columnNullable constant inherited from ResultSetMetaData.
    return columnNullable;
  }

  @Override
  public boolean isAutoIncrement(int column) throws SQLException
  {
    get(column);
    return false;
  }

  @Override
  public boolean isCaseSensitive(int column) throws SQLException
  {
    get(column);
    return true;
  }

  @Override
  public boolean isSearchable(int column) throws SQLException
  {
    get(column);
    return false;
  }

  @Override
  public boolean isCurrency(int column) throws SQLException
  {
    get(column);
    return false;
  }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException
  {
    get(column);
    // A fixed 0 for every valid column, as in getPrecision and getScale; ColumnMetadata tracks no
    // size, precision or scale.
    return 0;
  }

  @Override
  public String getSchemaName(int column) throws SQLException
  {
    get(column);
    // An empty string is the JDBC answer when a schema name is not applicable; getTableName and
    // getCatalogName do the same.
    return "";
  }

  @Override
  public int getPrecision(int column) throws SQLException
  {
    get(column);
    return 0;
  }

  @Override
  public int getScale(int column) throws SQLException
  {
    get(column);
    return 0;
  }

  @Override
  public String getTableName(int column) throws SQLException
  {
    get(column);
    return "";
  }

  @Override
  public String getCatalogName(int column) throws SQLException
  {
    get(column);
    return "";
  }

  @Override
  public boolean isReadOnly(int column) throws SQLException
  {
    get(column);
    // Reported read-only, matching the false answers from isWritable and isDefinitelyWritable.
    return true;
  }

  @Override
  public boolean isWritable(int column) throws SQLException
  {
    get(column);
    return false;
  }

  @Override
  public boolean isDefinitelyWritable(int column) throws SQLException
  {
    get(column);
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Unwraps only to a type this object already is, such as ResultSetMetaData; any other
    // interface throws rather than returning null.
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
