/*
 * Exports the results of the configured Salesforce queries into delimited text files, one file per
 * sObject, optionally gzip-compressed. prepare reads the output directory, file-name pattern,
 * delimiters, separators, date formats and zip mode from bound parameters, and must run before
 * executeSimpleCode. executeSimpleCode opens one bulk connection and one shared SFQueryToFile,
 * then for each sObject builds a file name with getFileName, wraps the file stream in a
 * DelimitedFileWriter configured from those fields and dumps the query into it. A running record
 * count and the current query are published as variables while the export runs.
 */
package com.zenriza.engine.addons.salesforce;

import com.zenriza.runtime.file.DelimitedFileWriter;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.sforce.soap.partner.fault.ApiFault;
import com.torrimex.salesforce.connector.SalesForceBulkConnection;
import com.torrimex.salesforce.connector.util.SFQueryToFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * This action code dump the specified salesforce queries results into file (CSV, TXT ...)
 * 
 **/
public class SForceToFileActionCodeI extends SForceBaseActionCodeI {
  
  /**
   * Output directory and file mask, combined per sObject in executeSimpleCode; the mask goes
   * through getFileName.
   */
  private String outDirectory;
  
  private String patternOutFile;
  
  /**
   * Either ZIP_MODE_NONE or ZIP_MODE_GZIP, chosen in prepare.
   */
  private int zipMode;  
  
  /**
   * Fixed buffer size for both the gzip and the plain buffered stream; no parameter changes it.
   */
  private int fileBufferSize = 8192;
  
  /**
   * These defaults are overwritten in prepare, which reads each value again from the bound
   * parameters.
   */
  String encoding = "UTF-8";
  
  String stringDelimiter = "\"";
  
  String stringDelimiterReplacment = "\"\"";
  
  String rowSeparator = "\n";
  
  String rowSeparatorReplacment = null;
  
  String fieldSeparator = ",";
  
  String dateFormat = "yyyy/MM/dd";
  
  String dateTimeFormat = "yyyy/MM/dd HH:mm:ss.SSS";
  
  String timeFormat = "HH:mm:ss.SSS";
  
  private static final int ZIP_MODE_NONE = 0;
  
  private static final int ZIP_MODE_GZIP = 1;
  
  @Override
  public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
    super.prepare(sourceRSet);
    parseQueries();
    outDirectory = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_DIR");
    patternOutFile = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_PATTERN");
    encoding = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_ENCODING", "UTF-8");
    stringDelimiter = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_STRING_DELIMITER", "\"");
    stringDelimiterReplacment = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_STRING_DELIMITER_REPLACEMENT", "auto");
    // The value "auto" doubles the delimiter, so a delimiter of ' gets the replacement ''.
    if(stringDelimiterReplacment.equals("auto")){
      stringDelimiterReplacment = stringDelimiter + stringDelimiter;
    }
    rowSeparator = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_ROW_SEPARATOR", "\n");
    // Parameters hold escapes as typed text, so a backslash followed by n, t or r is turned into
    // the real newline, tab or carriage return, e.g. the two characters \t become a tab.
    rowSeparator = rowSeparator.replace("\\n", "\n");
    rowSeparator = rowSeparator.replace("\\t", "\t");
    rowSeparator = rowSeparator.replace("\\r", "\r");
    rowSeparatorReplacment = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_ROW_SEPARATOR_REPLACEMENT", null);
    // Unlike the other settings, the field separator is read without a default value.
    fieldSeparator = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_FIELD_SEPARATOR");
    fieldSeparator = fieldSeparator.replace("\\n", "\n");
    fieldSeparator = fieldSeparator.replace("\\t", "\t");
    fieldSeparator = fieldSeparator.replace("\\r", "\r");
    dateFormat = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_DATE_FORMAT", "yyyy/MM/dd");
    dateTimeFormat = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_DATE_TIME_FORMAT", "yyyy/MM/dd HH:mm:ss.SSS");
    timeFormat = getLocalStringBindedParameter(sourceRSet, "OUT_FILE_TIME_FORMAT", "HH:mm:ss.SSS");
    try {
      // Only "gzip", in any case, enables compression; any other value, or a failure reading the
      // parameter, leaves output uncompressed.
      String currentZipMode = getLocalStringBindedParameter(sourceRSet, "SFORCE_FILE_ZIP_MODE", "disable");
      if (currentZipMode.equalsIgnoreCase("gzip")) {
        zipMode = ZIP_MODE_GZIP;
      }
      else {
        zipMode = ZIP_MODE_NONE;
      }
    }
    catch (EngineExceptionI e) {
      zipMode = ZIP_MODE_NONE;
    }
    return 0;
  }
  
  @Override
  public int executeSimpleCode() throws EngineExceptionI {
    try (SalesForceBulkConnection con = connect()) {
      SFQueryToFile sfQueryToFile = new SFQueryToFile(con);
      sfQueryToFile.setDateFormat(dateFormat);
      sfQueryToFile.setDateTimeFormat(dateTimeFormat);
      sfQueryToFile.setTimeFormat(timeFormat);
      // A one-element array lets the lambda add to the count, since captured locals must be
      // effectively final; the total keeps growing across all queries.
      int dataNb[] = new int [1];
      sfQueryToFile.setHandler((int nbRecord) -> {
        dataNb[0] += nbRecord;
        publishVariable("SFORCE_NB_SELECT", dataNb[0], "Long");
      });
      // startDocument and endDocument run once around the whole loop, while each sObject gets its
      // own file.
      sfQueryToFile.startDocument();
      int i = 1;
      for (String sObject : sObjectList) {
        // File names are derived per sObject, e.g. mask "[SOBJECTNAME].csv" for Account gives
        // "Account.csv".
        File file = new File(outDirectory, getFileName(sObject, patternOutFile));
        SForceBaseActionCodeI.QueryInf query = getQuery(sObject);
        publishVariable("SFORCE_QUERY_NB", i++, "Integer");
        publishVariable("SFORCE_LAST_QUERY", query.query, "String");
        try (OutputStream fileOut = new FileOutputStream(file);
            OutputStream bufferedOut = 
                zipMode == ZIP_MODE_GZIP ? 
                    new GZIPOutputStream(fileOut, fileBufferSize) : 
                    new BufferedOutputStream(fileOut, fileBufferSize)) {
          // The writer is closed in the finally block before try-with-resources closes the
          // buffered stream and then the file stream.
          DelimitedFileWriter writer = null;
          try {
            writer = new DelimitedFileWriter(bufferedOut);
            writer.setEncoding(encoding);
            writer.setFieldSeparator(fieldSeparator);
            writer.setRowSeparator(rowSeparator, rowSeparatorReplacment);
            writer.setStringDelimiter(stringDelimiter, stringDelimiterReplacment); 
            Map<String, String> map = query.getXmlTypes();
            // Field names and their XML types are passed in the query's sorted order.
            for (String name : query.getSortedFieldNames()) {
              sfQueryToFile.addSortedFieldName(name);
              sfQueryToFile.addXmlType(name, map.get(name));
            }
            sfQueryToFile.dump(
                query.query, query.sObjectType, writer, query.getDeletedData, 
                query.deletetionStartDate, query.deletetionEndDate, query.offsetUnit, query.offset);
          }
          finally {
            if (writer != null) {
              writer.close();
            }
          }
        }
      }
      sfQueryToFile.endDocument();
    }
    catch (ApiFault e) {
      // API faults keep their own exception message; every other failure is wrapped as is.
      throw new EngineExceptionI(e.getExceptionMessage(), e);
    }
    catch (Exception e) {
      throw new EngineExceptionI(e);
    }
    return 0;
  }
  
  /**
   * Scans the mask for bracketed alphanumeric tokens, copying the text between them; [SOBJECTNAME]
   * in any case becomes the sObject name and any other token is dropped, so
   * "x[FOO][sobjectname].txt" with Account yields "xAccount.txt". Brackets holding other
   * characters, such as "[A_B]", don't match and stay literal.
   */
  private static String getFileName(String sObjectName, String fileMask) {
    Pattern pattern = Pattern.compile("(\\[[A-Za-z0-9]+\\])");
    Matcher matcher = pattern.matcher(fileMask);
    int last = 0;
    String ret = "";
    while(matcher.find()) {
      String word = matcher.group(1);
      if (word != null) {
        if (matcher.start(1) > last) {
          ret += fileMask.substring(last, matcher.start(1));
        }
        if(word.equalsIgnoreCase("[SOBJECTNAME]")) {
          ret += sObjectName;
        }
        last = matcher.end(1);
      }
    }
    if (last < fileMask.length()) {
      ret += fileMask.substring(last);
    }
    return ret;
  }
  
  @Override
  public int prepareSimpleExecuteCode() throws EngineExceptionI {
    // Delegates to prepare with a null result set.
    return prepare(null);
  }
  
}
