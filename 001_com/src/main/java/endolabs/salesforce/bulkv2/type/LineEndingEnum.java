package endolabs.salesforce.bulkv2.type;

/**
 * <p>
 * This enum list possible line ending in job creation
 * </p>
 */
public enum LineEndingEnum {
    /**
     * LF is a newline alone; CRLF is carriage return plus newline.
     */
    LF,
    CRLF
}
