package endolabs.salesforce.bulkv2.type;

/**
 * <p>
 * This enum lists possible column delimiters in job creation
 * </p>
 */
public enum ColumnDelimiterEnum {
    /**
     * Each constant names a delimiter; the character itself isn't stored.
     */
    BACKQUOTE,
    CARET,
    COMMA,
    PIPE,
    SEMICOLON,
    TAB
}
