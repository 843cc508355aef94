package endolabs.salesforce.bulkv2.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * <p>
 * This enum lists the job operations, each with its name in the Bulk API 2.0 JSON
 * </p>
 */
public enum OperationEnum {
    INSERT("insert"),
    UPDATE("update"),
    UPSERT("upsert"),
    DELETE("delete"),
    HARD_DELETE("hardDelete"),
    QUERY("query"),
    QUERY_ALL("queryAll");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return value;
    }

    /**
     * @param value an operation name as the API and the integration modes spell it, e.g. "hardDelete"
     * @throws IllegalArgumentException for any other name
     */
    @JsonCreator
    public static OperationEnum fromValue(String value) {
        for (OperationEnum operation : values()) {
            if (operation.value.equals(value)) {
                return operation;
            }
        }
        throw new IllegalArgumentException("Unsupported Bulk API 2.0 operation: " + value);
    }
}
