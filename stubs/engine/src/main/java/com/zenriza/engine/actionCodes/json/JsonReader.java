// Stand-in for the runtime engine: reads JSON and reports it as SAX events (through Jackson). Each
// object key is an element holding its value as characters; the document and each array entry are
// elements named by the item name, array entries carrying their 1-based position as an attribute.
package com.zenriza.engine.actionCodes.json;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonReader {

    private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();
    private final String positionAttribute;
    private final String itemName;
    private ContentHandler handler;

    public JsonReader(String positionAttribute, String itemName) {
        this.positionAttribute = positionAttribute;
        this.itemName = itemName;
    }

    public void setContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    public void parse(InputSource input) throws IOException, SAXException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = input.getCharacterStream() != null ? mapper.readTree(input.getCharacterStream())
                : input.getByteStream() != null ? mapper.readTree(input.getByteStream())
                : mapper.readTree(new java.net.URL(input.getSystemId()));
        handler.startDocument();
        element(itemName, NO_ATTRIBUTES, root);
        handler.endDocument();
    }

    private void element(String name, AttributesImpl attributes, JsonNode node) throws SAXException {
        handler.startElement("", name, name, attributes);
        if (node.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                element(e.getKey(), NO_ATTRIBUTES, e.getValue());
            }
        } else if (node.isArray()) {
            int position = 1;
            for (JsonNode item : node) {
                AttributesImpl atts = new AttributesImpl();
                atts.addAttribute("", positionAttribute, positionAttribute, "CDATA", String.valueOf(position++));
                element(itemName, atts, item);
            }
        } else if (!node.isNull()) {
            char[] text = node.asText().toCharArray();
            handler.characters(text, 0, text.length);
        }
        handler.endElement("", name, name);
    }
}
