/*
 * Turns statement text into HBase work behind the JDBC prepared-statement interface. A statement
 * is either "script:" text, which is run by a javax.script engine with the connection bound in, or
 * "descriptor:properties" text, which is parsed as Java properties into a scan, truncate, drop,
 * createTable, put or delete. prepareStatement clears the previous result set and writer, then
 * fills either the scan descriptor, the DML/DDL descriptor or the script descriptor and sets the
 * query type. Parameter setters store each value as a byte array by position, and the writer maps
 * those positions onto the declared columns, with the row_key column giving the row key. Execution
 * dispatches on the query type; only a scan leaves a result set whose column metadata comes from
 * the declared data types.
 */
package com.torrimex.udriver.hbase;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.io.ByteStreams;
import com.torrimex.udriver.hbase.sql.parser.VerySimpleSqlParser;
import com.torrimex.udriver.jdbc.ParameterMetaDataImpl;
import com.torrimex.udriver.jdbc.PreparedStatementImpl;
import com.torrimex.udriver.jdbc.ResultSetMetaDataImpl;
import com.torrimex.udriver.jdbc.tools.ScriptManagerUtil;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ParseFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * State lives across calls: the query type, the three descriptors, the writer, the parameter bytes
 * and the last result set. Each new statement text replaces the descriptors and the writer, but
 * not the parameter array.
 */
public class HBasePreparedStatement extends PreparedStatementImpl
{

  /**
   * Supplies the HBase connection, the startTimeStamp/stopTimeStamp bounds used by scans and
   * deletes, and the object bound into scripts as __connection__.
   */
  private HBaseConnection jdbcConnection;

  /**
   * No text is prepared here, so execute() without arguments fails until execute(String) or
   * executeQuery has supplied a statement.
   */
  public HBasePreparedStatement(HBaseConnection jdbcConnection)
  {
    super();
    this.jdbcConnection = jdbcConnection;
    this.hbaseConnection = jdbcConnection.getHbaseConnection();
  }

  /**
   * Parses the text at construction, so any syntax or descriptor error surfaces as an SQLException
   * from the constructor.
   */
  public HBasePreparedStatement(HBaseConnection jdbcConnection, String paramQuery) throws SQLException
  {
    super();
    this.jdbcConnection = jdbcConnection;
    this.hbaseConnection = jdbcConnection.getHbaseConnection();
    prepareStatement(paramQuery);
  }

  /**
   * Charset for family, qualifier and table-name bytes. ColumnInfo encodes with it at
   * construction, so a new value only affects statements prepared after it is set.
   */
  private String metadataEncoding = "UTF-8";

  /**
   * Charset used by setString; when null, String.getBytes() with the platform default charset is
   * used instead.
   */
  private String dataEncoding = "UTF-8";

  /**
   * Taken from the JDBC connection in the constructors and used for every table handle and admin
   * call.
   */
  Connection hbaseConnection;

  /**
   * Set only by a scan; prepareStatement and execute() close and null it first, so after any other
   * statement type it stays null and execute returns false.
   */
  ResultSet rs;

  /**
   * Set to true by prepareStatement whenever it receives non-null text; execute() refuses to run
   * while it is false.
   */
  boolean prepared;

  public void setMetadataEncoding(String encoding)
  {
    this.metadataEncoding = encoding;
  }

  /**
   * Holders that parseTable and parseColumn fill from descriptor text; the annotation lets Jackson
   * see their fields whatever their visibility.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static final class Query
  {
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static final class Table
    {
      String name;

      String alias;

      String namespace;

      /**
       * Gives the qualified name used as the map key for a table with no alias; with name "users"
       * and no namespace this returns "default:users".
       */
      public String getName()
      {
        if (this.namespace == null)
          return "default:" + this.name; // Default HBASE
        return this.namespace + ":" + this.name;
      }

      public String getAlias()
      {
        return this.alias;
      }

    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static final class Lookup
    {
      Table table;

      List<Column> columns;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static final class Filter
    {
      String expression;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static final class Column
    {
      public String table;

      String name;

      String alias;

      String dataType;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static final class Select
    {
      Filter filter;

      Table table;

      List<Column> columns;

      Lookup lookup;

    }

    int version = -1;
    
    Select select;

  }
  /**
   * Filled by prepareWithScript and read by doExecuteScript; replaced by a fresh instance on every
   * prepareStatement.
   */
  ScriptDescriptor scriptDescriptor = new ScriptDescriptor();
  
  /**
   * The language is the engine name from the first line of a script statement; the script is
   * everything after that line, trimmed.
   */
  public class ScriptDescriptor
  {
    String language;
    
    String script;
  }
  
  /**
   * Target of truncate, drop, createTable, put and delete. The version limits are set only for
   * createTable, where -1 means the family default is kept.
   */
  public class DMLDescriptor
  {
    public Integer maxVersions;
    public int minVersions;
    TableDescriptor table;
  }

  /**
   * Scan-side state: the table the scan runs on, the table whose columns define the result, an
   * HBase filter string, and option maps stripped of their scan. or get. prefixes. With one table
   * both descriptors are the same object.
   */
  public class SelectDescriptor
  {

    /**
     * The key is later turned into a setter name by setOptions; a repeated key replaces the
     * earlier value.
     */
    public void addScanOption(String key, String value)
    {
      scanOptions.put(key, value);

    }

    public void addGetOption(String key, String value)
    {
      getOptions.put(key, value);
    }

    /**
     * Null or blank input leaves any earlier filter in place; otherwise the trimmed text is kept
     * for ParseFilter.
     */
    public void setFilter(String filter)
    {
      if (filter != null && !filter.trim().isEmpty())
        this.filter = filter.trim();
    }

    /**
     * Splits at the first colon: "ns:t" becomes ("ns", "t") and "t" becomes ("default", "t"); the
     * result is returned to the caller.
     */
    public TableDescriptor setScanTable(String name) throws IOException
    {
      if (name.contains(":"))
      {
        return setScanTable(name.substring(0,name.indexOf(":")) , name.substring(name.indexOf(":")+ 1));
      }
      else
      {
        return setScanTable("default", name);
      }
    }

    /**
     * Builds and returns a descriptor for namespace and table; installing a scan table is done by
     * the overload that takes a TableDescriptor.
     */
    public TableDescriptor setScanTable(String namespace, String paramTableName) throws IOException
    {
      TableDescriptor indexTableDescriptor = new TableDescriptor();
      indexTableDescriptor.setTableName(namespace , paramTableName);
      return indexTableDescriptor;
    }

    /**
     * Must run before setDataTable for the same query so that setDataTable can detect when both
     * name the same table.
     */
    public void setScanTable(TableDescriptor indexTableDescriptor)
    {
      scanTableDescriptor = indexTableDescriptor;
    }

    /**
     * Same colon split as setScanTable(String); the table is also installed as the data table.
     */
    public TableDescriptor setDataTable(String name) throws IOException
    {
      if (name.contains(":"))
      {
        return setDataTable(name.substring(0,name.indexOf(":")) , name.substring(name.indexOf(":")+ 1));
      }
      else
      {
        return setDataTable("default", name);
      }
    }

    /**
     * With no scan table yet, the data table also becomes the scan table. If the scan table
     * already has an equal TableName, the data table is replaced by the scan descriptor, so both
     * names point at one object and its columns.
     */
    public void setDataTable(TableDescriptor dataTableDescriptor)
    {
      this.dataTableDescriptor = dataTableDescriptor;
      if (scanTableDescriptor == null)
        scanTableDescriptor = dataTableDescriptor;
      else
      {
        if (scanTableDescriptor.tableName.equals(dataTableDescriptor.tableName))
          this.dataTableDescriptor = this.scanTableDescriptor;

      }
    }

    /**
     * Creates the descriptor, installs it through setDataTable, and returns the created object
     * even when setDataTable kept the scan descriptor instead.
     */
    public TableDescriptor setDataTable(String namespace, String paramTableName) throws IOException
    {

      TableDescriptor localDataTableDescriptor = new TableDescriptor();
      localDataTableDescriptor.setTableName(namespace , paramTableName);
      setDataTable(localDataTableDescriptor);
      return localDataTableDescriptor;
    }

    Map<String, String> scanOptions = new HashMap<String, String>();

    Map<String, String> getOptions = new HashMap<String, String>();

    String filter;

    /**
     * Set either directly for a join or implicitly by the first setDataTable.
     */
    private TableDescriptor scanTableDescriptor;
    

    private TableDescriptor dataTableDescriptor;

  }

  /**
   * key marks the row_key pseudo column, timestamp marks cells_max_timestamp, and standard marks a
   * family:qualifier cell.
   */
  enum TypeCol
  {
    standard, key, timestamp
  }

  /**
   * An HBase table name plus an ordered column list. The order is the parameter order for writes
   * and the column order of a scan's metadata.
   */
  public class TableDescriptor
  {
    /**
     * One declared column: display name, family and qualifier bytes, kind, optional alias and
     * declared data type.
     */
    class ColumnInfo
    {

      String getNameAsString()
      {
        return nameAsString;
      }

      String getAlias()
      {
        return alias;
      }

      /**
       * Builds a bare row-key column with no name bytes.
       */
      private ColumnInfo()
      {
        typeCol = TypeCol.key;
      }

      /**
       * With a family, the display name becomes "family:qualifier", e.g. ("cf", "age") gives
       * "cf:age". Without a family, only row_key and cells_max_timestamp change the kind. Throws
       * when metadataEncoding is not a supported charset.
       */
      private ColumnInfo(String familly, String columnName, String alias, String type) throws UnsupportedEncodingException
      {

        StringBuilder sb = new StringBuilder();

        if (familly != null)
        {
          familyAsString = familly;
          sb.append(familly);
          sb.append(":");
          family = familly.getBytes(metadataEncoding);
        }
        else
        {

          if (columnName.equals("row_key"))
            typeCol = TypeCol.key;
          if (columnName.equals("cells_max_timestamp"))
            typeCol = TypeCol.timestamp;
        }
        // The qualifier bytes are encoded even for the pseudo columns, where HBase does not use
        // them.
        this.columnName = columnName.getBytes(metadataEncoding);

        sb.append(columnName);
        nameAsString = sb.toString();
        this.alias = alias;
        this.dataType = type;

      }

      String nameAsString;

      String familyAsString;

      byte[] family;

      byte[] columnName;

      /**
       * Stays standard unless a constructor picks key or timestamp.
       */
      TypeCol typeCol = TypeCol.standard;

      private String alias;

      String dataType;
    }

    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    TableName tableName;

    /**
     * A null namespace calls the single-argument TableName.valueOf, which places the table in
     * HBase's default namespace; both parts are encoded with metadataEncoding.
     */
    public void setTableName(String namespace, String paramTableName) throws IOException
    {
      if (namespace != null)
        this.tableName = TableName.valueOf(namespace.getBytes(metadataEncoding), paramTableName.getBytes(metadataEncoding));
      else
        this.tableName = TableName.valueOf(paramTableName.getBytes(metadataEncoding));
    }

    // Only for DML write

    // Position ou se trouve la colonne Rowkey Si non null
    int rowKeyPosition = -1;

    /**
     * Appends the column and, for row_key, records its index; a second row_key overwrites the
     * position with the later index. With columns "row_key, cf:a" the position is 0.
     */
    private void doAddColumn(String familly, String colName, String alias, String type) throws UnsupportedEncodingException
    {
      this.columns.add(new ColumnInfo(familly, colName, alias, type));
      if (familly == null)
        if (colName.equals("row_key"))
          this.rowKeyPosition = this.columns.size() - 1;
    }

    /**
     * "Rowkey" is accepted as a spelling of row_key. Other names are split at the first colon, so
     * "cf:a:b" gives family "cf" and qualifier "a:b". A name with no colon makes substring throw,
     * which prepareWithDescriptor turns into an SQLException.
     */
    public void addColumn(String name, String alias, String type) throws UnsupportedEncodingException
    {
      if (name.equals("row_key") || name.equals("Rowkey"))
        doAddColumn(null, "row_key", alias, type);
      else if (name.equals("cells_max_timestamp"))
        doAddColumn(null, "cells_max_timestamp", alias, type);
      else
        doAddColumn(name.substring(0, name.indexOf(":")), name.substring(name.indexOf(":") + 1), alias, type);

    }
  }

  /**
   * Runs put and delete statements. The table handle is opened lazily and kept until close; a
   * single Put or Delete is built per row and can go straight to HBase or into a batch list.
   * deleteMode is set by prepareWithDescriptor for delete statements.
   */
  public class Writer
  {
    Map<String, String> deleteOptions = new HashMap<String, String>();

    boolean deleteMode = false;

    /**
     * Opened by the first execute or executeBatch and released by close, which prepareStatement
     * calls before replacing the writer.
     */
    org.apache.hadoop.hbase.client.Table table;

    List<Put> batchPut = new ArrayList<Put>();

    List<Delete> batchDelete = new ArrayList<Delete>();

    Put put;

    Delete delete;

    /**
     * Requires put to have been created by createRow for the current row.
     */
    void addValue(byte[] familly, byte[] column, byte[] value)
    {
      put.addColumn(familly, column, value);
    }

    /**
     * Moves the current operation into its batch and clears it, so each addBatch builds a fresh
     * row through createRow.
     */
    void addCurrentRowToBatch()
    {
      if (deleteMode)
      {
        batchDelete.add(delete);
        delete = null;
      }
      else
      {
        batchPut.add(put);
        put = null;
      }

    }

    /**
     * Parameter slot i feeds column i. For columns row_key, cf:name, cf:age, setBytes(1, key),
     * setString(2, s) and setInt(3, n) give a Put on key with cf:name and cf:age. Every column
     * index needs a slot, so a shorter parameters array makes the lookup throw. Without a row_key
     * column the statement cannot write.
     */
    void createRow() throws SQLException
    {
      if (dmlDdlDescriptor.table.rowKeyPosition > -1)
      {

        if (deleteMode)
        {
          // When the connection has a stop timestamp, that timestamp is passed as the delete's
          // timestamp; otherwise the plain row delete is used.
          if (jdbcConnection.stopTimeStamp > -1)
            this.delete = new Delete(parameters[dmlDdlDescriptor.table.rowKeyPosition], jdbcConnection.stopTimeStamp);
          else
            this.delete = new Delete(parameters[dmlDdlDescriptor.table.rowKeyPosition]);
        }
        else
        {

          byte[] rowKey = parameters[dmlDdlDescriptor.table.rowKeyPosition];
          put = new Put(rowKey);
        }

        if (!deleteMode)
        {

          // The row-key slot is skipped so the key is not also written as a cell value.
          for (int i = 0; i < dmlDdlDescriptor.table.columns.size(); i++)
          {
            if (i != dmlDdlDescriptor.table.rowKeyPosition)
            {

              byte[] value = parameters[i];
              TableDescriptor.ColumnInfo column = dmlDdlDescriptor.table.columns.get(i);
              addValue(column.family, column.columnName, value);
            }
          }
        }
      }
      else
      {
        throw new SQLException(Messages.getString("HBasePreparedStatement.23")); //$NON-NLS-1$
      }
    }

    /**
     * Returns the number of queued operations. An empty batch makes no put or delete call, but the
     * table is still opened if needed.
     */
    int executeBatch() throws SQLException
    {

      int ret = 0;
      try
      {
        if (table == null)
        {
          // The enabled check runs only when the handle is first opened in this method; execute
          // opens the table without it.
          if (hbaseConnection.getAdmin().isTableEnabled(dmlDdlDescriptor.table.tableName) == false)
            throw new SQLException(Messages.getString("HBasePreparedStatement.25") + dmlDdlDescriptor.table.tableName.getNameAsString() + Messages.getString("HBasePreparedStatement.26")); //$NON-NLS-1$ //$NON-NLS-2$
          table = hbaseConnection.getTable(dmlDdlDescriptor.table.tableName);
        }
        // Only the list matching the mode is sent, because addBatch fills just one of them.
        if (deleteMode == false)
        {
          ret = batchPut.size();

          if (ret > 0)
          {
            this.table.put(batchPut);
            // Each sent batch is followed by an admin flush of the table before the list is
            // cleared.
            hbaseConnection.getAdmin().flush(this.table.getName());
            batchPut.clear();
          }
        }
        else
        {
          ret = batchDelete.size();
          if (ret > 0)
          {
            this.table.delete(batchDelete);
            hbaseConnection.getAdmin().flush(this.table.getName());
            batchDelete.clear();
          }
        }
        return ret;
      }
      catch (IOException e)
      {
        throw new SQLException(e);
      }
    }

    /**
     * Builds one row from the current parameters and sends it at once, then flushes. The
     * parameters stay set, so a second call without new setters writes the same row again.
     */
    void execute() throws SQLException
    {
      try
      {
        if (table == null)
        {
          table = hbaseConnection.getTable(dmlDdlDescriptor.table.tableName);
        }
        createRow();

        if (!deleteMode)
        {
          table.put(put);
          hbaseConnection.getAdmin().flush(this.table.getName());
          put = null;
        }
        else
        {
          table.delete(delete);
          hbaseConnection.getAdmin().flush(this.table.getName());
          delete = null;
        }
      }
      catch (IOException e)
      {
        throw new SQLException(e);
      }
    }

    /**
     * Nulling the handle after closing it lets a later execute reopen the table.
     */
    void close() throws SQLException
    {
      if (this.table != null)
      {
        try
        {
          this.table.close();
          this.table = null;
        }
        catch (IOException e)
        {
          throw new SQLException(Messages.getString("HBasePreparedStatement.27"), e); //$NON-NLS-1$
        }

      }

    }

  }

  /**
   * The writer and the two descriptors below are replaced on every prepareStatement.
   */
  Writer writer = new Writer();

  DMLDescriptor dmlDdlDescriptor = new DMLDescriptor();

  SelectDescriptor selectQuery = new SelectDescriptor();

  /**
   * Set by prepareWithScript or prepareWithDescriptor; preparing null text leaves the previous
   * value in place.
   */
  QueryType type;

  /**
   * No method in this class assigns it, so getUpdateCount here reports its initial -1.
   */
  int updateCount = -1;

  @Override
  public int getUpdateCount() throws SQLException
  {
    return updateCount;
  }

  /**
   * Re-prepares from the given text and runs it; the result is true only when a scan produced a
   * result set.
   */
  @Override
  public boolean execute(String paramQuery) throws SQLException
  {
    prepareStatement(paramQuery);
    doExecute();
    return rs != null;
  }

  /**
   * A null type, for example after preparing null text, makes this do nothing.
   */
  private void doExecute() throws SQLException
  {
    if (type == QueryType.scan)
      doExecuteResultSet();
    else if (type == QueryType.truncate)
      doExecuteTruncate();
    else if (type == QueryType.createTable)
      doExecuteCreate();
    else if (type == QueryType.drop)
      doExecuteDrop();
    else if (type == QueryType.put)
      doExecutePut();
    else if (type == QueryType.delete)
      doExecuteDelete();
    else if (type == QueryType.script)
      doExecuteScript();
  }

  /**
   * The engine is looked up by the language name from the statement. An unknown name gives a null
   * engine, and the resulting exception is wrapped like any other failure.
   */
  private void doExecuteScript() throws SQLException
  {
    // The caller's context class loader is saved so the finally block can put it back whether
    // evaluation succeeds or fails.
    ClassLoader currentTCCL = Thread.currentThread().getContextClassLoader();
    // Pour les scripts on utilise le classLoader de HBaseDriver pour que les
    // script aient accès à toutes les librairies installée dans le connecteur
    Thread.currentThread().setContextClassLoader(HBaseDriver.class.getClassLoader());
    try
    {
      ScriptEngineManager manager = ScriptManagerUtil.getScriptEngineManager(HBaseDriver.class.getClassLoader());
      ScriptEngine engine = manager.getEngineByName(scriptDescriptor.language);
      // on ajoute la connexion comme variable du script
      Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
      // Scripts reach the JDBC connection through this binding name in engine scope.
      bindings.put("__connection__", jdbcConnection);
      engine.eval(scriptDescriptor.script);
    }
    catch (Exception e)
    {
      throw new SQLException(e);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(currentTCCL);
    }

  }

  private void doExecuteDelete() throws SQLException
  {
    writer.execute();

  }

  private void doExecutePut() throws SQLException
  {
    writer.execute();

  }

  /**
   * HBase only truncates a disabled table, hence the disable first; the true flag keeps the
   * existing region split points.
   */
  private void doExecuteTruncate() throws SQLException
  {
    try
    {
      hbaseConnection.getAdmin().disableTable(dmlDdlDescriptor.table.tableName);
      hbaseConnection.getAdmin().truncateTable(dmlDdlDescriptor.table.tableName, true);
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }

  }

  /**
   * deleteTable also needs the table to be disabled first.
   */
  private void doExecuteDrop() throws SQLException
  {
    try
    {
      hbaseConnection.getAdmin().disableTable(dmlDdlDescriptor.table.tableName);
      hbaseConnection.getAdmin().deleteTable(dmlDdlDescriptor.table.tableName);
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }

  }

  /**
   * Collects one family per distinct family name among the standard columns. For columns "row_key,
   * cf:a, cf:b, meta:c" it creates families cf and meta, and the row_key and timestamp pseudo
   * columns add none.
   */
  private void doExecuteCreate() throws SQLException
  {
    HTableDescriptor desc = new HTableDescriptor(dmlDdlDescriptor.table.tableName);

    Map<String, byte[]> families = new HashMap<String, byte[]>();

    for (TableDescriptor.ColumnInfo ci : dmlDdlDescriptor.table.columns)
    {
      if (ci.typeCol == TypeCol.standard)
      {
        families.put(ci.familyAsString, ci.family);
      }
    }

    // Version limits apply to every family alike; -1, the default from prepareWithDescriptor,
    // leaves HBase's own setting.
    for (byte[] family : families.values())
    {
      HColumnDescriptor fDesc = new HColumnDescriptor(family);
      if (dmlDdlDescriptor.maxVersions > -1)
        fDesc.setMaxVersions(dmlDdlDescriptor.maxVersions);
      if (dmlDdlDescriptor.minVersions > -1)
        fDesc.setMinVersions(dmlDdlDescriptor.minVersions);
      desc.addFamily(fDesc);

    }
    try
    {
      hbaseConnection.getAdmin().createTable(desc);
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }

  }

  /**
   * Only put and delete statements can be batched; the row is built from the parameters as they
   * are now, so they can be changed for the next row.
   */
  @Override
  public void addBatch() throws SQLException
  {
    if (type != QueryType.put && type != QueryType.delete)
      throw new SQLException(Messages.getString("HBasePreparedStatement.29")); //$NON-NLS-1$
    writer.createRow();
    writer.addCurrentRowToBatch();

  }

  /**
   * The returned array always has one element: the count of operations sent by this call, not a
   * per-row status.
   */
  @Override
  public int[] executeBatch() throws SQLException
  {
    int[] ret = new int[1];
    ret[0] = 0;
    if (type == QueryType.delete)
    {
      ret[0] = writer.executeBatch();
    }
    else if (type == QueryType.put)
    {
      ret[0] = writer.executeBatch();
    }
    else
      throw new SQLException(Messages.getString("HBasePreparedStatement.29")); //$NON-NLS-1$
    return ret;
  }

  @Override
  public boolean execute() throws SQLException
  {
    // Any result set from the previous run is closed before running again.
    if (rs != null)
      rs.close();
    rs = null;
    if (!prepared)
      throw new SQLException(Messages.getString("HBasePreparedStatement.30")); //$NON-NLS-1$

    doExecute();
    return rs != null;

  }

  /**
   * The descriptor's "type" property is matched against these names with valueOf, so case and
   * spelling must match exactly.
   */
  enum QueryType
  {
    scan, script, truncate, createTable, drop, put, delete
  }

  @Override
  public ResultSet getResultSet() throws SQLException
  {

    return rs;
  }

  /**
   * For anything but a scan this returns null, since only a scan sets rs.
   */
  @Override
  public ResultSet executeQuery(String sql) throws SQLException
  {
    if (rs != null)
      rs.close();
    rs = null;
    prepareStatement(sql);
    doExecute();
    return rs;

  }

  /**
   * Builds the result set in three steps: it registers each data-table column in declared order
   * with matching metadata, configures a Scan from the connection's time bounds, the filter and
   * the scan options, then hands the Scan, both table descriptors and the get options to the
   * result set.
   */
  private void doExecuteResultSet() throws SQLException
  {
    this.rs = new HBaseResultSet();

    List<ResultSetMetaDataImpl.ColumnMetadata> list = new ArrayList<ResultSetMetaDataImpl.ColumnMetadata>();
    for (int i = 0; i < selectQuery.dataTableDescriptor.columns.size(); i++)
    {
      TableDescriptor.ColumnInfo column = selectQuery.dataTableDescriptor.columns.get(i);
      // Pseudo columns are registered by kind; standard columns by family and qualifier bytes.
      if (column.typeCol == TypeCol.key)
        ((HBaseResultSet) this.rs).addRowKey();
      else if (column.typeCol == TypeCol.timestamp)
        ((HBaseResultSet) this.rs).addTimeStamp();
      else
        ((HBaseResultSet) this.rs).addColumn(column.family, column.columnName);

      ResultSetMetaDataImpl.ColumnMetadata cm = new ResultSetMetaDataImpl.ColumnMetadata();
      cm.columnName = column.getNameAsString();
      // The label is the alias when one was given, otherwise the full "family:qualifier" or
      // pseudo-column name.
      cm.columnLabel = column.getAlias() != null ? column.getAlias() : column.getNameAsString();
      // Type names from columns.dataTypes or columns.defaultDataType are compared
      // case-insensitively; an unknown name fails the whole scan.
      if (column.dataType != null)
      {
        if (column.dataType.equalsIgnoreCase("string"))
        {
          cm.columnTypeName = "VARCHAR";
          cm.columnType = Types.VARCHAR;
        }
        else if (column.dataType.equalsIgnoreCase("longstring"))
        {
          cm.columnTypeName = "LONGVARCHAR";
          cm.columnType = Types.LONGVARCHAR;
        }
        else if (column.dataType.equalsIgnoreCase("integer"))
        {
          cm.columnTypeName = "INTEGER";
          cm.columnType = Types.INTEGER;
        }
        else if (column.dataType.equalsIgnoreCase("float"))
        {
          cm.columnTypeName = "FLOAT";
          cm.columnType = Types.FLOAT;
        }
        else if (column.dataType.equalsIgnoreCase("double"))
        {
          cm.columnTypeName = "DOUBLE";
          cm.columnType = Types.DOUBLE;
        }
        else if (column.dataType.equalsIgnoreCase("long"))
        {
          cm.columnTypeName = "LONG";
          cm.columnType = Types.BIGINT;
        }
        else if (column.dataType.equalsIgnoreCase("boolean"))
        {
          cm.columnTypeName = "BOOLEAN";
          cm.columnType = Types.BOOLEAN;
        }
        else if (column.dataType.equalsIgnoreCase("bytes"))
        {
          cm.columnTypeName = "VARBINARY";
          cm.columnType = Types.VARBINARY;
        }
        else if (column.dataType.equalsIgnoreCase("longbytes"))
        {
          cm.columnTypeName = "LONGVARBINARY";
          cm.columnType = Types.LONGVARBINARY;
        }
        else if (column.dataType.equalsIgnoreCase("decimal"))
        {
          cm.columnTypeName = "DECIMAL";
          cm.columnType = Types.DECIMAL;
        }
        else if (column.dataType.equalsIgnoreCase("short"))
        {
          cm.columnTypeName = "SMALLINT";
          cm.columnType = Types.SMALLINT;
        }
        else
          throw new SQLException(Messages.getString("HBasePreparedStatement.31")); //$NON-NLS-1$
      }
      else
      {
        // A column with no declared type is reported as LONGVARBINARY.
        cm.columnTypeName = "LONGVARBINARY";
        cm.columnType = Types.LONGVARBINARY;
      }
      list.add(cm);
    }

    Scan scan = new Scan();

    // A time range is set only when a stop timestamp exists; a missing start becomes 0. With start
    // -1 and stop 1000 the range is [0, 1000), the upper bound being exclusive in HBase.
    if (jdbcConnection.stopTimeStamp > -1)
    {
      try
      {
        if (jdbcConnection.startTimeStamp > -1)
          scan.setTimeRange(jdbcConnection.startTimeStamp, jdbcConnection.stopTimeStamp);
        else
          scan.setTimeRange(0, jdbcConnection.stopTimeStamp);
      }
      catch (IOException e)
      {
        throw new SQLException(Messages.getString("HBasePreparedStatement.32")); //$NON-NLS-1$
      }
    }

    // ParseFilter reads HBase's filter-language text, such as "PrefixFilter('a')".
    ParseFilter pf = new ParseFilter();

    try
    {
      if (selectQuery.filter != null)
        scan.setFilter(pf.parseFilterString(selectQuery.filter));
    }
    catch (IOException e)
    {
      throw new SQLException(Messages.getString("HBasePreparedStatement.33"), e); //$NON-NLS-1$
    }

    // Options are applied after the time range and filter, so an option that calls the same setter
    // replaces what was set above.
    setOptions(scan, selectQuery.scanOptions);
    ((HBaseResultSet) this.rs).setQueryResult(jdbcConnection, scan, this.selectQuery.scanTableDescriptor, this.selectQuery.dataTableDescriptor, this.selectQuery.getOptions);
    ResultSetMetaDataImpl rsmi = new ResultSetMetaDataImpl(list);
    ((HBaseResultSet) rs).setMetadata(rsmi);

  }

  /** Calls target.set<option>(values) for each option: the scan.* options on the Scan, the get.* options on each join lookup. */
  static void setOptions(Object target, Map<String, String> options) throws SQLException
  {
    // The option key picks a setter by case-insensitive name "set" + key and by argument count,
    // and the value supplies the arguments. Example: "caching" = "100" calls setCaching(int) with
    // 100; "startRow" = "string:abc" passes the bytes of "abc".
    for (Map.Entry<String, String> entry : options.entrySet())
    {
      Method method = null;
      // on calcule l'overloading
      String[] values = entry.getValue().split(",");
      int nb = values.length;

      // The first match wins; getMethods returns methods in no set order, so two setters with the
      // same name and arity may be chosen either way.
      for (Method search : target.getClass().getMethods())
      {
        if (search.getName().equalsIgnoreCase("set" + entry.getKey()) && search.getParameterTypes().length == nb)
        {

          method = search;
          break;
        }
      }
      if (method == null)
        throw new SQLException(Messages.getString("HBasePreparedStatement.34") + entry.getKey() + Messages.getString("HBasePreparedStatement.35")); //$NON-NLS-1$ //$NON-NLS-2$
      Object[] paramValues = new Object[nb];

      int i = 0;
      for (Class clazz : method.getParameterTypes())
      {
        String value = values[i];
        // Byte-array arguments need a type prefix that says how to encode the text; only the
        // decimal prefix is matched regardless of case.
        if (clazz == byte[].class)
        {
          if (value.startsWith("base64Binary:"))
            paramValues[i] = DatatypeConverter.parseBase64Binary(value.substring("base64Binary:".length()));
          else if (value.startsWith("string:"))
            paramValues[i] = Bytes.toBytes(value.substring("string:".length()));
          else if (value.startsWith("integer:"))
            paramValues[i] = Bytes.toBytes(Integer.valueOf(value.substring("integer:".length())));
          else if (value.startsWith("boolean:"))
            paramValues[i] = Bytes.toBytes(Boolean.valueOf(value.substring("boolean:".length())));
          else if (value.startsWith("double:"))
            paramValues[i] = Bytes.toBytes(Double.valueOf(value.substring("double:".length())));
          else if (value.startsWith("short:"))
            paramValues[i] = Bytes.toBytes(Short.valueOf(value.substring("short:".length())));
          else if (value.startsWith("long:"))
            paramValues[i] = Bytes.toBytes(Long.valueOf(value.substring("long:".length())));
          else if (value.toLowerCase().startsWith("decimal:"))
            paramValues[i] = Bytes.toBytes(new BigDecimal(value.substring("decimal:".length())));
          else
          {
            // A value with an unknown prefix and a value with no prefix give different error
            // messages.
            if (value.contains(":"))
              throw new SQLException(Messages.getString("HBasePreparedStatement.36") + value + Messages.getString("HBasePreparedStatement.37")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
              throw new SQLException(Messages.getString("HBasePreparedStatement.38") + value + Messages.getString("HBasePreparedStatement.39")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

          }
        }
        else if (clazz == boolean.class)
        {
          // Boolean.valueOf yields false for any text other than "true" in any case. The numeric
          // conversions throw NumberFormatException on bad text, which this method does not
          // convert.
          paramValues[i] = Boolean.valueOf(value);
        }
        else if (clazz == int.class)
          paramValues[i] = Integer.valueOf(value);
        else if (clazz == double.class)
          paramValues[i] = Double.valueOf(value);
        else if (clazz == long.class)
          paramValues[i] = Long.valueOf(value);
        else if (clazz == float.class)
          paramValues[i] = Float.valueOf(value);
        else if (clazz == short.class)
          paramValues[i] = Short.valueOf(value);
        else if (clazz == String.class)
          paramValues[i] = value;
        else
          throw new SQLException(Messages.getString("HBasePreparedStatement.40") + clazz.getName() + Messages.getString("HBasePreparedStatement.41")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        i++;
      }
      try
      {
        // Failures from the call itself are wrapped with the setter's name.
        method.invoke(target, paramValues);
      }
      catch (IllegalArgumentException e)
      {
        throw new SQLException(Messages.getString("HBasePreparedStatement.42") + method.getName(), e); //$NON-NLS-1$
      }
      catch (IllegalAccessException e)
      {
        throw new SQLException(Messages.getString("HBasePreparedStatement.43") + method.getName(), e); //$NON-NLS-1$
      }
      catch (InvocationTargetException e)
      {
        throw new SQLException(Messages.getString("HBasePreparedStatement.44") + method.getName(), e); //$NON-NLS-1$
      }

    }
  }

  /**
   * Encoded parameter values: slot i holds the value for setter index i + 1. The array grows on
   * demand, survives re-preparing, and clearParameters only nulls its slots.
   */
  byte[][] parameters = new byte[0][];

  @Override
  public void setInt(int parameterIndex, int v) throws SQLException
  {
    // Bytes.toBytes gives big-endian encodings: four bytes for int, two for short, eight for long
    // and double.
    doSetValue(parameterIndex, Bytes.toBytes(v));

  }

  @Override
  public void setShort(int parameterIndex, short v) throws SQLException
  {
    doSetValue(parameterIndex, Bytes.toBytes(v));

  }

  @Override
  public void setLong(int parameterIndex, long v) throws SQLException
  {
    doSetValue(parameterIndex, Bytes.toBytes(v));

  }

  @Override
  public void setDouble(int parameterIndex, double v) throws SQLException
  {
    doSetValue(parameterIndex, Bytes.toBytes(v));

  }

  /**
   * Grows the array to exactly parameterIndex slots, so with length 2, index 5 gives length 5 with
   * slots 2 and 3 left null. An index of 0 or less makes the store throw.
   */
  private void doSetValue(int parameterIndex, byte[] v)
  {

    if (parameterIndex > this.parameters.length)
    {
      // On agrandit le tableau
      int newSize = parameterIndex;
      this.parameters = Arrays.copyOf(parameters, newSize);
    }

    this.parameters[parameterIndex - 1] = v;

  }

  /**
   * A null string is stored as a null slot; anything else is encoded with dataEncoding.
   */
  @Override
  public void setString(int parameterIndex, String x) throws SQLException
  {
    if (x == null)
    {
      doSetValue(parameterIndex, null);
    }
    else

  if (dataEncoding == null)
    {
      doSetValue(parameterIndex, x.getBytes());
    }
    else
    {
      try
      {
        doSetValue(parameterIndex, x.getBytes(dataEncoding));
      }
      catch (UnsupportedEncodingException e)
      {
        throw new SQLException(Messages.getString("HBasePreparedStatement.45"), e); //$NON-NLS-1$
      }
    }

  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
  {
    if (x == null)
    {
      doSetValue(parameterIndex, null);
    }
    else

  {
      // Bytes.toBytes(BigDecimal) encodes the scale followed by the unscaled value.
      doSetValue(parameterIndex, Bytes.toBytes(x));
    }

  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException
  {
    // A boolean becomes a single byte.
    doSetValue(parameterIndex, Bytes.toBytes(x));

  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException
  {
    // The array is stored as passed.
    doSetValue(parameterIndex, x);

  }

  /**
   * The whole stream is read into memory before it is stored; a read error becomes an SQLException
   * carrying only the message.
   */
  @Override
  public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException
  {
    if (x == null)
    {
      doSetValue(parameterIndex, null);
    }
    else

  {

      try
      {
        byte[] inputAsBytes = ByteStreams.toByteArray(x);
        doSetValue(parameterIndex, inputAsBytes);
      }
      catch (IOException e)
      {
        throw new SQLException(e.getMessage());
      }

    }

  }

  /**
   * The array keeps its length, so later writes see null in every slot until values are set again.
   */
  @Override
  public void clearParameters() throws SQLException
  {
    for (int i = 0; i < parameters.length; i++)
    {
      parameters[i] = null;
    }
  }

  /**
   * Every new statement starts from fresh descriptors and a fresh writer. Null text only resets
   * this state and leaves prepared and type as they were.
   */
  private void prepareStatement(String paramQuery) throws SQLException
  {
    if (rs != null)
      rs.close(); // a new statement text closes the current result set and the writer's table
    rs = null;
    // Closing the old writer first releases the table handle it may hold before the reference is
    // replaced.
    writer.close();
    writer = new Writer();
    dmlDdlDescriptor = new DMLDescriptor();
    selectQuery = new SelectDescriptor();
    this.scriptDescriptor = new ScriptDescriptor();
    if (paramQuery != null)
    {
      prepared = true;
      String trimmed = paramQuery.trim();

      // The prefixes are matched case-sensitively after trimming; any other text is rejected.
      if (trimmed.startsWith("script:"))
      {
        prepareWithScript(trimmed);
      }
      else if (trimmed.startsWith("descriptor:properties"))
      {
        prepareWithDescriptor(trimmed);
      }
      else
        throw new SQLException(Messages.getString("HBasePreparedStatement.0") + paramQuery); //$NON-NLS-1$
    }
  }

  /**
   * Strips the seven-character "script:" prefix and splits at the first newline.
   * "script:groovy\nprintln 1" gives language "groovy" and script "println 1".
   */
  private void prepareWithScript(String statement) throws SQLException
  {
    String text = statement.trim();

    // on vire le script: du debut
    text = text.substring(7);

    // on cherche le premier retour a la ligne
    int index = text.indexOf("\n");
    // A script statement needs a newline separating the language from the body.
    if (index == -1)
      throw new SQLException(Messages.getString("HBasePreparedStatement.24") + statement); //$NON-NLS-1$
    type = QueryType.script;

    String queryToExecute = text.substring(index).trim();
    // The language is kept untrimmed, so a trailing space or a carriage return from a CRLF line
    // end stays in the engine name.
    String scriptLanguage = text.substring(0, index);
    this.scriptDescriptor.language = scriptLanguage;
    this.scriptDescriptor.script = queryToExecute;

  }

  /**
   * Reads "[table.]name [alias]". "t1.cf:name n" gives table "t1", name "cf:name" and alias "n";
   * more than one dot or more than two words is rejected.
   */
  private Query.Column parseColumn(String colExp) throws SQLException
  {
    Query.Column column = new Query.Column();
    colExp = colExp.trim();
    // Runs of spaces are collapsed so the later split on a single space yields one or two words;
    // tabs are not collapsed.
    while (colExp.contains("  "))
    {
      colExp = colExp.replace("  ", " ");

    }
    String[] parts = colExp.split("\\.");
    String str = null;
    if (parts.length == 1)
      str = parts[0];
    else if (parts.length == 2)
    {
      column.table = parts[0];
      str = parts[1];
    }
    else
      throw new SQLException(Messages.getString("HBasePreparedStatement.1")); //$NON-NLS-1$

    str = str.trim();
    parts = str.split(" ");

    if (parts.length == 1)
      column.name = parts[0];
    else if (parts.length == 2)
    {
      column.name = parts[0];
      column.alias = parts[1];
    }
    else
      throw new SQLException(Messages.getString("HBasePreparedStatement.2")); //$NON-NLS-1$

    return column;

  }

  static public interface StreamHandler
  {
    void readInputStream(InputStream is);
  }

  static public interface CloseHandler
  {
    void close();
  }

  /**
   * The writer is closed before the result set, and super.close runs in the finally block even
   * when either close fails.
   */
  @Override
  public void close() throws SQLException
  {
    try
    {
      // SQLExceptions pass through unchanged and other exceptions are wrapped.
      if (writer != null)
        writer.close();
      if (rs != null)
        rs.close();

    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(e);
    }
    finally
    {
      super.close();
    }
  }

  /**
   * Reads the descriptor as Java properties. The first line "descriptor:properties" itself loads
   * as key "descriptor" with value "properties", because a colon separates key and value in that
   * format. Any non-SQL exception, including runtime errors from parsing, comes back as one
   * SQLException.
   */
  private void prepareWithDescriptor(String paramStatement) throws SQLException
  {

    try
    {
      String statement = VerySimpleSqlParser.removeComment(paramStatement);

      Properties prop = new Properties();
      prop.load(new java.io.StringReader(statement));

      // Tout d'abord contrôle de version

      String version = (String) prop.get("descriptor.version");
      // descriptor.version must be present and equal to "1".
      if (version == null)
        throw new SQLException(Messages.getString("HBasePreparedStatement.3")); //$NON-NLS-1$

      if (!version.equals("1"))
        throw new SQLException(Messages.getString("HBasePreparedStatement.4") + version); //$NON-NLS-1$

      // et on récupère le type
      String localType = (String) prop.get("type"); // scan, delete, put
      if (localType == null)
        throw new SQLException(Messages.getString("HBasePreparedStatement.5")); //$NON-NLS-1$

      // An unknown type name throws IllegalArgumentException, which the outer catch wraps.
      type = QueryType.valueOf(localType);

      if (type == QueryType.scan)
      {
        // A scan needs a "tables" property. Each comma-separated entry is keyed by its alias, or
        // else by its qualified name: "default:users u, orders" gives keys "u" and
        // "default:orders". Two entries with the same key leave only the last one.
        String tables = (String) prop.get("tables");
        Map<String, TableDescriptor> tableMap = new HashMap<String, TableDescriptor>();
        for (String _table : tables.trim().split(","))
        {
          Query.Table table = parseTable(_table);

          TableDescriptor td = new TableDescriptor();
          td.setTableName(table.namespace,table.name);

          tableMap.put(table.alias != null ? table.alias : table.getName(), td);

        }
        // When given, scanTable must match a key of the table map exactly, alias or qualified
        // name.
        String scanTable = (String) prop.get("scanTable");
        if (scanTable != null)
          scanTable = scanTable.trim();

        if(scanTable != null && scanTable.contains(","))
        {
          throw new SQLException(Messages.getString("HBasePreparedStatement.6")); //$NON-NLS-1$
        }
        
        String dataTable = null; // si join

        // With one table the data table doubles as the scan table. dataTable takes the scanTable
        // value, which may be null.
        if (tableMap.size() == 1)
        {
          String alias = tableMap.keySet().iterator().next();
          TableDescriptor td = tableMap.values().iterator().next();
          // 1 seule table
          // pas de join
          if (scanTable != null && !alias.equals(scanTable))
            throw new SQLException(Messages.getString("HBasePreparedStatement.7")); //$NON-NLS-1$
          dataTable = scanTable;       
          this.selectQuery.setDataTable(td);

        }
        else if (tableMap.size() == 2)
        {
          // With two tables the scan table must be named, and the remaining table becomes the data
          // table. Any other count is rejected.
          if (scanTable == null)
            throw new SQLException(Messages.getString("HBasePreparedStatement.8")); //$NON-NLS-1$
          TableDescriptor td = tableMap.get(scanTable);
          if (td == null)
            throw new SQLException(Messages.getString("HBasePreparedStatement.9") + scanTable); //$NON-NLS-1$
          // The scan table is installed before the data table so that setDataTable can compare the
          // two.
          this.selectQuery.setScanTable(td);
          for (String key : tableMap.keySet())
          {
            if (!key.equals(scanTable))
            {
              dataTable = key;
              this.selectQuery.setDataTable(tableMap.get(dataTable));
            }
          }
        }
        else
          throw new SQLException(Messages.getString("HBasePreparedStatement.10")); //$NON-NLS-1$

        // Columns are parsed after the tables so a "table." prefix can be resolved against the
        // map.
        parseColumns(prop, tableMap);

        String filter = (String) prop.get("filters");
        if (filter != null)
        {
          selectQuery.setFilter(filter);
        }

        // A join is only accepted between the scan table and the data table on their row keys.
        String joins = (String) prop.get("joins");
        if (joins != null)
        {
          // Si une jointure existe on doit avoir une table principale et une table
          // secondaire
          if (scanTable == null || dataTable == null)
            throw new SQLException(Messages.getString("HBasePreparedStatement.11")); //$NON-NLS-1$

          // on verifie que le test est correcte
          // ie qu'il soit du type table1.row_key = table2.row_key en ignorant
          // les espaces
          joins = joins.replace("\n", "");
          // All whitespace is removed before comparing, so "u.row_key = o.row_key" matches for
          // scan table u and data table o, in either order.
          joins = joins.replace("\t", "");
          joins = joins.replace(" ", "");
          joins = joins.trim();
          // on verifie que l'expression de jointure est correcte
          String test1 = scanTable + ".row_key=" + dataTable + ".row_key";
          String test2 = dataTable + ".row_key=" + scanTable + ".row_key";
          if (!test1.equals(joins) && !test2.equals(joins))
            throw new SQLException(Messages.getString("HBasePreparedStatement.12")); //$NON-NLS-1$
        }

        // Only a single join type, "inner", is accepted.
        String joinsTypes = (String) prop.get("joins.types");
        if (joinsTypes != null)
        {
          if (joinsTypes != null && joinsTypes.contains(","))
          {
            throw new SQLException(Messages.getString("HBasePreparedStatement.13")); //$NON-NLS-1$
          }
          if (!joinsTypes.equalsIgnoreCase("inner"))
          {
            throw new SQLException(Messages.getString("HBasePreparedStatement.14")); //$NON-NLS-1$
          }

        }

        // scan.
        for (Map.Entry<Object, Object> entry : prop.entrySet())
        {
          // "scan.caching=100" becomes scan option "caching" with value "100", applied by
          // setOptions when the scan runs.
          if ((entry.getKey() instanceof String) && (entry.getKey().toString().startsWith("scan.")))
            selectQuery.addScanOption(entry.getKey().toString().substring("scan.".length()), entry.getValue().toString());
        }

        // get.
        for (Map.Entry<Object, Object> entry : prop.entrySet())
        {
          // get. options are stored the same way and handed to the result set with the scan.
          if ((entry.getKey() instanceof String) && (entry.getKey().toString().startsWith("get.")))
            selectQuery.addGetOption(entry.getKey().toString().substring("get.".length()), entry.getValue().toString());
        }

      }
      else if (type == QueryType.truncate || type == QueryType.drop)
      {
        // c'est donc du ddl

        String table = (String) prop.get("table");
        // Truncate and drop need a "table" property; a missing one fails with an SQLException that
        // has no message.
        if (table == null)
          throw new SQLException();

        Query.Table t = parseTable(table);
        this.dmlDdlDescriptor.table = new TableDescriptor();
        dmlDdlDescriptor.table.setTableName(t.namespace,t.name);

      }
      else if (type == QueryType.createTable || type == QueryType.put || type == QueryType.delete)
      {
        // DML ou CREATE

        String table = (String) prop.get("table");
        // A missing "table" property here makes parseTable throw, which the outer catch wraps.
        Query.Table t = parseTable(table);
        this.dmlDdlDescriptor.table = new TableDescriptor();
        this.dmlDdlDescriptor.table.setTableName(t.namespace,t.name);
        Map<String, TableDescriptor> map = new HashMap<String, TableDescriptor>();
        // The map is keyed by the raw table text. Because it holds one table, a column prefix that
        // matches no key still falls back to that table.
        map.put(table, this.dmlDdlDescriptor.table);
        parseColumns(prop, map);

        if (type == QueryType.delete)
        {
          // A delete needs exactly one column, and it must be the row key; its value comes from
          // the row-key parameter slot.
          writer.deleteMode = true;

          if (this.dmlDdlDescriptor.table.columns.size() != 1)
            throw new SQLException(Messages.getString("HBasePreparedStatement.16")); //$NON-NLS-1$
          for (final TableDescriptor.ColumnInfo column : dmlDdlDescriptor.table.columns)
            if (column.typeCol != TypeCol.key)
              throw new SQLException(Messages.getString("HBasePreparedStatement.15")); //$NON-NLS-1$
        }
        else if (type == QueryType.put)
        {
          // Creation du metdadata
          List<ParameterMetaDataImpl.Parameter> list = new ArrayList<ParameterMetaDataImpl.Parameter>();
          // Parameter metadata follows column order, so position i describes setter index i + 1,
          // using the same type names as the scan metadata.
          for (final TableDescriptor.ColumnInfo column : dmlDdlDescriptor.table.columns)
          {
            ParameterMetaDataImpl.Parameter cm = new ParameterMetaDataImpl.Parameter();
            list.add(cm);
            if (column.dataType != null)
            {
              if (column.dataType.equalsIgnoreCase("string"))
              {
                cm.typeName = "VARCHAR";
                cm.type = Types.VARCHAR;
              }
              else if (column.dataType.equalsIgnoreCase("longstring"))
              {
                cm.typeName = "LONGVARCHAR";
                cm.type = Types.LONGVARCHAR;
              }
              else if (column.dataType.equalsIgnoreCase("integer"))
              {
                cm.typeName = "INTEGER";
                cm.type = Types.INTEGER;
              }
              else if (column.dataType.equalsIgnoreCase("float"))
              {
                cm.typeName = "FLOAT";
                cm.type = Types.FLOAT;
              }
              else if (column.dataType.equalsIgnoreCase("double"))
              {
                cm.typeName = "DOUBLE";
                cm.type = Types.DOUBLE;
              }
              else if (column.dataType.equalsIgnoreCase("long"))
              {
                cm.typeName = "LONG";
                cm.type = Types.BIGINT;
              }
              else if (column.dataType.equalsIgnoreCase("boolean"))
              {
                cm.typeName = "BOOLEAN";
                cm.type = Types.BOOLEAN;
              }
              else if (column.dataType.equalsIgnoreCase("bytes"))
              {
                cm.typeName = "VARBINARY";
                cm.type = Types.VARBINARY;
              }
              else if (column.dataType.equalsIgnoreCase("longbytes"))
              {
                cm.typeName = "LONGVARBINARY";
                cm.type = Types.LONGVARBINARY;
              }
              else if (column.dataType.equalsIgnoreCase("decimal"))
              {
                cm.typeName = "DECIMAL";
                cm.type = Types.DECIMAL;
              }
              else if (column.dataType.equalsIgnoreCase("short"))
              {
                cm.typeName = "SMALLINT";
                cm.type = Types.SMALLINT;
              }
              else
                throw new SQLException(Messages.getString("HBasePreparedStatement.17")); //$NON-NLS-1$
            }
            else
            {

              // Typage par defaut
              cm.typeName = "LONGVARBINARY";
              cm.type = Types.LONGVARBINARY;

            }
          }
          setMetadata(new ParameterMetaDataImpl(list));

        }
        else if (type == QueryType.createTable)
        {
          // Missing version properties become -1; non-numeric text throws and is wrapped by the
          // outer catch.
          String mv = (String) prop.get("create.maxVersions");
          this.dmlDdlDescriptor.maxVersions = Integer.valueOf(mv != null ? mv : "-1");
          mv = (String) prop.get("create.minVersions");
          this.dmlDdlDescriptor.minVersions = Integer.valueOf(mv != null ? mv : "-1");
        }

      }

    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(Messages.getString("HBasePreparedStatement.18"), e);
    }

  }

  /**
   * The i-th entry of columns.dataTypes applies to the i-th column, and later columns fall back to
   * columns.defaultDataType, which may be null. For columns "row_key, cf:a, cf:b" and dataTypes
   * "bytes,string", cf:b gets the default.
   */
  private void parseColumns(Properties prop, Map<String, TableDescriptor> tableMap) throws SQLException, UnsupportedEncodingException
  {
    String columns = (String) prop.get("columns");
    String defaultDataType = (String) prop.get("columns.defaultDataType");
    String dataTypes = (String) prop.get("columns.dataTypes");
    if (columns != null)
    {
      List<String> dataTypesList = new ArrayList<String>();

      if (dataTypes != null)
      {
        for (String dt : dataTypes.trim().split(","))
        {
          dataTypesList.add(dt.trim());
        }
      }
      int i = 0;
      // puis les colonnes
      for (String _column : columns.trim().split(","))
      {
        Query.Column col = parseColumn(_column);
        // Si on a pas de table il faut une seule table
        // dans la map
        if (col.table == null)
        {

          // A column without a table prefix is allowed only when there is exactly one table.
          if (tableMap.size() != 1)
            throw new SQLException(Messages.getString("HBasePreparedStatement.19") + col.name); //$NON-NLS-1$
          // dans ce cas on connait le nom de la table
          col.table = tableMap.values().iterator().next().tableName.getNameAsString();
        }

        if (col.table != null)
        {
          TableDescriptor t = tableMap.get(col.table);
          // A prefix that names no table is rejected with two tables; with one table it falls back
          // to that table.
          if (t == null)
          {
            if (tableMap.size() != 1)
              throw new SQLException(Messages.getString("HBasePreparedStatement.20") + col.table); //$NON-NLS-1$
            else
            {
              // Cas ou l'ont a pas mis de table et qu'il y a une seule
              // table principale
              t = tableMap.values().iterator().next();
            }
          }

          if (dataTypesList.size() > i)
            t.addColumn(col.name, col.alias, dataTypesList.get(i));

          else
            t.addColumn(col.name, col.alias, defaultDataType);

        }

        i++;
      }
    }
  }

  /**
   * Reads "[namespace(.|:)]name [alias]". "ns:t a" gives namespace "ns", name "t" and alias "a",
   * and "ns.t" is read like "ns:t"; more than one separator is rejected.
   */
  private Query.Table parseTable(String table) throws SQLException
  {
    while (table.contains("  "))
    {
      table = table.replace("  ", " ");

    }
    Query.Table ttable = new Query.Table();

    // The namespace part is trimmed here, and the name part after the split below.
    String[] parts = table.split("\\.|:");
    String str = null;
    if (parts.length == 1)
      str = parts[0];
    else if (parts.length == 2)
    {
      ttable.namespace = parts[0].trim();
      str = parts[1];
    }
    else
      throw new SQLException(Messages.getString("HBasePreparedStatement.21")); //$NON-NLS-1$

    str = str.trim();
    parts = str.split(" ");

    if (parts.length == 1)
      ttable.name = parts[0];
    else if (parts.length == 2)
    {
      ttable.name = parts[0];
      ttable.alias = parts[1];
    }
    else
      throw new SQLException(Messages.getString("HBasePreparedStatement.22")); //$NON-NLS-1$

    return ttable;

  }

  /**
   * The SQL type is ignored; the slot is simply set to null.
   */
  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException
  {
    doSetValue(parameterIndex, null);

  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    setNull(parameterIndex,sqlType);

  }

}
