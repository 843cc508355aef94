// Stand-in for the runtime engine: XML Schema data types, their JDBC types, and text <-> value
// conversion in the XML Schema lexical forms.
package com.zenriza.engine.actionCodes.utils;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.xml.datatype.DatatypeFactory;

public class XmlDataTypeProvider {

    public static final int STRING = 0, INT = 1, LONG = 2, SHORT = 3, DECIMAL = 4, DOUBLE = 5, FLOAT = 6,
            BOOLEAN = 7, DATE = 8, DATETIME = 9, TIME = 10, BASE64 = 11;

    private static final List<String> NAMES = List.of("string", "int", "long", "short", "decimal", "double",
            "float", "boolean", "date", "datetime", "time", "base64binary");
    private static final int[] JDBC = { Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.DECIMAL,
            Types.DOUBLE, Types.REAL, Types.BOOLEAN, Types.DATE, Types.TIMESTAMP, Types.TIME, Types.VARBINARY };

    public interface Parser {
        Object doParse(String text) throws Exception;
    }

    public class ParserProvider {
        public Parser getParser(int id) {
            return text -> parse(text, id);
        }
    }

    public class Unparser {
        public String print(Object value, int id) throws Exception {
            return format(value, id);
        }
    }

    private final ParserProvider parserProvider = new ParserProvider();
    private final Unparser unparser = new Unparser();

    /**
     * The id of an XML Schema type name, with or without prefix ("xsd:int"), in any case. integer
     * counts as int; a name not listed is read as string.
     */
    public int getDataType(String xmlTypeName) {
        String name = xmlTypeName.substring(xmlTypeName.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        int id = name.equals("integer") ? INT : NAMES.indexOf(name);
        return id < 0 ? STRING : id;
    }

    /** The java.sql.Types code of an id. */
    public int getJavaDataType(int id) {
        return JDBC[id];
    }

    public ParserProvider getParserProvider() {
        return parserProvider;
    }

    public Unparser getUnparser() {
        return unparser;
    }

    private static Object parse(String text, int id) throws Exception {
        String t = text.trim();
        switch (id) {
        case INT: return Integer.valueOf(t);
        case LONG: return Long.valueOf(t);
        case SHORT: return Short.valueOf(t);
        case DECIMAL: return new BigDecimal(t);
        case DOUBLE: return t.equals("INF") ? Double.POSITIVE_INFINITY : t.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.valueOf(t);
        case FLOAT: return t.equals("INF") ? Float.POSITIVE_INFINITY : t.equals("-INF") ? Float.NEGATIVE_INFINITY : Float.valueOf(t);
        case BOOLEAN:
            if (t.equals("true") || t.equals("1")) return Boolean.TRUE;
            if (t.equals("false") || t.equals("0")) return Boolean.FALSE;
            throw new IllegalArgumentException("not an xsd:boolean: " + text);
        case DATE: return new java.sql.Date(calendar(t).getTimeInMillis());
        case DATETIME: return new java.sql.Timestamp(calendar(t).getTimeInMillis());
        case TIME: return new java.sql.Time(calendar(t).getTimeInMillis());
        case BASE64: return Base64.getMimeDecoder().decode(t);
        default: return text;
        }
    }

    /** Values without a zone are read in the JVM's zone. */
    private static GregorianCalendar calendar(String text) throws Exception {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar();
    }

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /** Dates and times are printed in the JVM's zone (date-times in UTC, with Z). */
    private static String format(Object value, int id) {
        if (value == null) {
            return null;
        }
        switch (id) {
        case DECIMAL: return value instanceof BigDecimal b ? b.toPlainString() : value.toString();
        case BOOLEAN: return value instanceof Boolean || value instanceof String ? value.toString().toLowerCase(Locale.ROOT)
                : String.valueOf(((Number) value).intValue() != 0);
        case DATE: return value instanceof String ? (String) value : LocalDate.from(temporal(value)).toString();
        case TIME: return value instanceof String ? (String) value
                : LocalTime.from(temporal(value)).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
        case DATETIME: return value instanceof String ? (String) value
                : LocalDateTime.from(temporal(value)).atZone(java.time.ZoneId.systemDefault())
                        .withZoneSameInstant(ZoneOffset.UTC).format(DATE_TIME);
        case BASE64: return value instanceof byte[] b ? Base64.getEncoder().encodeToString(b) : value.toString();
        default: return value.toString();
        }
    }

    /** java.util.Date (and the java.sql kinds), Calendar, or a java.time value as local date-time. */
    private static TemporalAccessor temporal(Object value) {
        if (value instanceof java.sql.Date d) return d.toLocalDate().atStartOfDay();
        if (value instanceof java.sql.Time t) return LocalDateTime.of(LocalDate.of(1970, 1, 1), t.toLocalTime());
        if (value instanceof java.sql.Timestamp ts) return ts.toLocalDateTime();
        if (value instanceof java.util.Date d) return LocalDateTime.ofInstant(d.toInstant(), java.time.ZoneId.systemDefault());
        if (value instanceof Calendar c) return LocalDateTime.ofInstant(c.toInstant(), java.time.ZoneId.systemDefault());
        if (value instanceof java.time.Instant i) return LocalDateTime.ofInstant(i, java.time.ZoneId.systemDefault());
        if (value instanceof java.time.OffsetDateTime o) return o.atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
        return (TemporalAccessor) value;
    }
}
