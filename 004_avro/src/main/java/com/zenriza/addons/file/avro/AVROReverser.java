package com.zenriza.addons.file.avro;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;

/**
 * Builds a new root whose nodes describe an Avro schema: an index entry whose "type" points to the schema's top
 * type, one root node per named type (record with its fields, enum with symbols, fixed with size), and below a
 * record one node per field, named after the field: a primitiveRef to an element of the primitive-types file, a
 * complexTypeRef to a named type, an array with its "items" or a map with its "values", and for a union one such
 * node per branch.
 */
class AVROReverser {

	private static final String AVRO = "com.torrimex.avro.";
	/** complexTypeRef inherits this attribute from primitiveRef, so both carry the same full code. */
	static final String TYPE_REF = AVRO + "primitiveRef.typeRef";

	/** The primitive-types file: one element per Avro primitive type. */
	static final MdNode PRIMITIVE_TYPES = new MdNode(AVRO + "primitiveTypes", "avro primitive types");

	static {
		for (String t : new String[] { "null", "boolean", "int", "long", "float", "double", "bytes", "string" }) {
			PRIMITIVE_TYPES.addNode(new MdNode(AVRO + "primitiveType", t));
		}
	}

	private final Schema schema;
	private final MdNode existingRoot;
	private final MdNode newRoot = new MdNode(AVRO + "root", "reverse");
	private final Map<String, MdNode> defined = new HashMap<>();

	AVROReverser(Schema schema, MdNode existingRoot) {
		this.schema = schema;
		this.existingRoot = existingRoot;
	}

	MdNode reverse() {
		String entry = isNamed(schema) ? schema.getFullName() : schema.getType().getName();
		MdNode index = add(newRoot, "index", entry);
		MdNode top = isNamed(schema) ? ref(schema) : typeNode(newRoot, entry, schema);
		if (top != null) {
			index.addAttribute(new Attribute(AVRO + "index.type", top));
		}
		return newRoot;
	}

	/** Adds to parent the node(s) for a value of type s named name; returns it (null for a union). */
	private MdNode typeNode(MdNode parent, String name, Schema s) {
		switch (s.getType()) {
		case RECORD:
		case ENUM:
		case FIXED:
			return ref(add(parent, "complexTypeRef", name), s);
		case ARRAY:
			MdNode array = add(parent, "array", name);
			typeNode(array, "items", s.getElementType());
			return array;
		case MAP:
			MdNode map = add(parent, "map", name);
			typeNode(map, "values", s.getValueType());
			return map;
		case UNION:
			for (Schema branch : s.getTypes()) {
				typeNode(parent, name, branch);
			}
			return null;
		default:
			MdNode primitive = PRIMITIVE_TYPES.getNodeByName(AVRO + "primitiveType", s.getType().getName());
			MdNode node = add(parent, "primitiveRef", name);
			node.addAttribute(new Attribute(TYPE_REF, primitive));
			return node;
		}
	}

	private MdNode ref(MdNode node, Schema s) {
		node.addAttribute(new Attribute(TYPE_REF, ref(s)));
		return node;
	}

	/**
	 * Defines the named type at the root on its first use, and returns the node references should point to: the
	 * existing tree's node of that name when there is one, so that unchanged references still match.
	 */
	private MdNode ref(Schema s) {
		String kind = s.getType().getName();
		MdNode def = defined.get(s.getFullName());
		if (def == null) {
			def = add(newRoot, kind, s.getFullName());
			defined.put(s.getFullName(), def);
			if (s.getType() == Schema.Type.RECORD) {
				for (Schema.Field f : s.getFields()) {
					typeNode(def, f.name(), f.schema());
				}
			} else if (s.getType() == Schema.Type.ENUM) {
				def.addAttribute(new Attribute(AVRO + "enum.symbols", String.join(",", s.getEnumSymbols())));
			} else {
				def.addAttribute(new Attribute(AVRO + "fixed.size", String.valueOf(s.getFixedSize())));
			}
		}
		MdNode existing = existingRoot.getNodeByName(AVRO + kind, s.getFullName());
		return existing != null ? existing : def;
	}

	private static boolean isNamed(Schema s) {
		return s.getType() == Schema.Type.RECORD || s.getType() == Schema.Type.ENUM || s.getType() == Schema.Type.FIXED;
	}

	private static MdNode add(MdNode parent, String kind, String name) {
		return parent.addNode(new MdNode(AVRO + kind, name));
	}
}
