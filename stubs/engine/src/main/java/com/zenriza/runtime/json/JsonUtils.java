// Stand-in for the runtime engine: JSON text to plain Java values (through Jackson).
package com.zenriza.runtime.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /** Objects become Maps (in order), arrays Lists, scalars their text, null null. */
    public static Object jsonNodeToObject(String json) throws Exception {
        return toObject(MAPPER.readTree(json));
    }

    private static Object toObject(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            node.fields().forEachRemaining(e -> map.put(e.getKey(), toObject(e.getValue())));
            return map;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(n -> list.add(toObject(n)));
            return list;
        }
        return node.asText();
    }
}
