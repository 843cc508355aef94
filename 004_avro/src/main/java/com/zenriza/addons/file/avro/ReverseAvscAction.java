/*
 * Loads an Avro schema and merges it into an existing metadata model. run reads the reverse mode
 * from params, defaulting to AVSC. reverse(MdNode, String) reads the matching URL attribute from
 * the root node and loads a Schema, either by parsing an .avsc file or from the header of an Avro
 * data file. reverse(MdNode, Schema) builds a fresh node tree with AVROReverser and merges its
 * top-level nodes into the existing root through IncrementalReverser. AvroRefResolver captures the
 * existing model's type references before the merge, and RefMatchingStrategy pairs existing and
 * reversed reference nodes by their typeRef target.
 */
package com.zenriza.addons.file.avro;

import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.AttributeRefResolver;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.eclipse.emf.ecore.EObject;

@SuppressWarnings("restriction")
public class ReverseAvscAction implements IExecute {

	private static final String AVSC_MODE = "AVSC";
	private static final String AVRO_MODE = "AVRO";

	/**
	 * Node def types whose typeReference attribute is collected by
	 * AvroRefResolver.storeReferencedNodes; nodes of any other type are skipped there.
	 */
	private static final Set<String> REFERENCE_TYPES = new HashSet<>();

	static {
		REFERENCE_TYPES.add("com.torrimex.avro.record");
		REFERENCE_TYPES.add("com.torrimex.avro.fixed");
		REFERENCE_TYPES.add("com.torrimex.avro.enum");
	}

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		// The cast sits outside the try in reverse, so a non-MdNode argument fails with
		// ClassCastException rather than ExecuteException.
		MdNode inputTorrimexRootNode = (MdNode) object;
		/* Based on the reverse mode, use the right link to be reversed */
		String reverseMode = params.getOrDefault("reverseMode", AVSC_MODE);
		reverse(inputTorrimexRootNode, reverseMode);
		// The result is always null; the only effect is the in-place change to the given root
		// node.
		return null;
	}

	/**
	 * Modes are matched exactly and case-sensitively, so "avro" falls to the default branch and
	 * throws.
	 */
	public static void reverse(MdNode torrimexRootNode, String reverseMode) throws ExecuteException {
		try {
			Schema avroSchema = null;
			switch (reverseMode) {
			case AVRO_MODE:
				String avroPath = torrimexRootNode.evaluate("@avroReverseURL");
				// A null, empty or whitespace-only path counts as missing and aborts the reverse.
				if (avroPath != null && !avroPath.trim().isEmpty()) {
					avroSchema = getSchemaFromAvro(avroPath);
				}
				else {
					throw new RuntimeException(Messages.ReverseAvscAction_0);
				}
				break;
			case AVSC_MODE:
				String avscPath = torrimexRootNode.evaluate("@avscReverseURL");
				if (avscPath != null && !avscPath.trim().isEmpty()) {
					avroSchema = getSchemaFromAvsc(avscPath);
				} 
				else {
					throw new RuntimeException("Please give path to an avro schema (*.AVSC)");
				}
				break;
			default:
				throw new RuntimeException(Messages.ReverseAvscAction_10);
			}
			reverse(torrimexRootNode, avroSchema);
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}

	/**
	 * Retrieve the AVRO Schema from AVSC's link
	 * 
	 * @param avscPath -
	 *            url of avsc file
	 * @return avroSchema
	 * @throws IOException
	 */
	static Schema getSchemaFromAvsc(String avscPath) throws IOException {

		// The path must be a full URL such as file:/dir/x.avsc; a bare filesystem path has no
		// protocol and throws MalformedURLException.
		URL url = new URL(avscPath);
		try (InputStream is = url.openStream()) {
			// A new Parser is used on each call because a Parser remembers the named types it has
			// defined and rejects redefinitions.
			return new Schema.Parser().parse(is);
		}
	}

	/**
	 * Retrieve the AVRO Schema from AVRO's path
	 * 
	 * @param avroPath -
	 *            url of avro file
	 * @return avroSchema
	 * @throws IOException
	 */
	private static Schema getSchemaFromAvro(String avroPath) throws IOException {

		URL url = new URL(avroPath);
		try (InputStream is = url.openStream();) {
			// DataFileStream reads the container header when constructed, so the writer schema is
			// available without reading any record; both streams close on return.
			try (DataFileStream<GenericRecord> dataFileReader = new DataFileStream<GenericRecord>(is,
					new GenericDatumReader<GenericRecord>())) {
				return dataFileReader.getSchema();
			}
		}
	}

	private static void reverse(MdNode existingDesignerRootNode, Schema avroSchema) throws Exception {
		// The resolver is built from the existing root before reversing or merging, so it captures
		// the references as they were before the merge.
		AvroRefResolver avroRefResolver = new AvroRefResolver(existingDesignerRootNode);
		AVROReverser reverser = new AVROReverser(avroSchema, existingDesignerRootNode);
		MdNode newTorrimexRootNode = reverser.reverse();
		// A null tree means nothing is merged and the existing model is left untouched.
		if (newTorrimexRootNode != null) {
			List<MdNode> newNodesToMerge = new ArrayList<>();
			Map<MdNode, MdNode> reversedMap = new HashMap<>();

			for (MdNode n : newTorrimexRootNode.getNode()) {
				n.setSubstituteContainer(existingDesignerRootNode);
				newNodesToMerge.add(n);
			}
			/* Old Nodes */
			for (MdNode nodeToMerge : newNodesToMerge) {
				if (nodeToMerge != null) {
					// Each reversed top-level node is paired with the existing node of the same
					// def type and name as found by getNodeByName; these pairs seed the
					// incremental merge.
					reversedMap.put(nodeToMerge,
							existingDesignerRootNode.getNodeByName(nodeToMerge.getDefType(), nodeToMerge.getName()));
				}
			}
			/* Node types deleted incrementally */
			Map<String, Boolean> incrementalDelete = new HashMap<String, Boolean>();
			// Only these five node types are flagged for incremental deletion in the merge.
			incrementalDelete.put("com.torrimex.avro.primitiveRef", true);
			incrementalDelete.put("com.torrimex.avro.complexTypeRef", true);
			incrementalDelete.put("com.torrimex.avro.array", true);
			incrementalDelete.put("com.torrimex.avro.index", true);
			incrementalDelete.put("com.torrimex.avro.map", true);
			/* Reverse matching map */
			Map<String, IncrementalReverser.IReverseMatchingStrategy> nodeMatchingMap = new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
			// Reference nodes use RefMatchingStrategy, and arrays and maps are matched by their
			// order among siblings; any type without an entry here, index included, uses the
			// ByName default passed below.
			nodeMatchingMap.put("com.torrimex.avro.primitiveRef", new RefMatchingStrategy());
			nodeMatchingMap.put("com.torrimex.avro.complexTypeRef", new RefMatchingStrategy());
			nodeMatchingMap.put("com.torrimex.avro.array", IncrementalReverser.DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);
			nodeMatchingMap.put("com.torrimex.avro.map", IncrementalReverser.DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);

			IncrementalReverser ir = new IncrementalReverser(existingDesignerRootNode, reversedMap, Collections.emptyList(),
					false, avroRefResolver, incrementalDelete, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, nodeMatchingMap,
					false);
			ir.reverse();
		}
	}

	/**
	 * A class to resolve all the AttributeRef.
	 */
	static private class AvroRefResolver implements AttributeRefResolver {
		/**
		 * Keyed by the id of a direct child of the root whose "type" attribute holds a reference;
		 * the value is the referenced node. The by-name maps keep the first node seen for each
		 * name because they use putIfAbsent.
		 */
		Map<String, MdNode> referenceableNodesById = new HashMap<String, MdNode>();
		Map<String, MdNode> referenceableNodesByName = new HashMap<String, MdNode>();

		Map<String, MdNode> referencedNodesById = new HashMap<String, MdNode>();
		Map<String, MdNode> referencedNodesByName = new HashMap<String, MdNode>();

		AvroRefResolver(MdNode rootMdNode) {
			storeReferenceableNodes(rootMdNode);
			storeReferencedNodes(rootMdNode);
		}

		/* Method to store and separate the referenceable nodes */
		private void storeReferenceableNodes(MdNode rootMdNode) {
			// Only the root's direct children are scanned here, while storeReferencedNodes walks
			// the whole tree recursively.
			List<MdNode> childNodes = rootMdNode.getNode();
			if (childNodes != null) {
				for (MdNode childNode : childNodes) {
					String childId = childNode.getId();
					/*
					 * Check if there is a reference between the Object and his reference
					 * (complex/primitive)
					 */
					Attribute referenceAttribute = childNode.getAttributeByShortCode("type");

					if (referenceAttribute != null && referenceAttribute.getRef() != null) {
						MdNode referenceNode = (MdNode) referenceAttribute.getRef();
						referenceableNodesById.put(childId, referenceNode);
						String name = referenceNode.getName();
						referenceableNodesByName.putIfAbsent(name, referenceNode);

					}
				}
			}
		}

		private void storeReferencedNodes(MdNode mdNode) {
			String id = mdNode.getId();
			String defType = mdNode.getDefType();
			Attribute referenceAttribute = mdNode.getAttributeByShortCode("typeReference");

			// A typeReference is recorded only for record, fixed and enum nodes and only when it
			// actually points at a node.
			if (REFERENCE_TYPES.contains(defType) && referenceAttribute != null && referenceAttribute.getRef() != null) {
				MdNode referenceNode = (MdNode) referenceAttribute.getRef();
				referencedNodesById.put(id, referenceNode);
				String name = referenceNode.getName();
				referencedNodesByName.putIfAbsent(name, referenceNode);
			}

			List<MdNode> childNodes = mdNode.getNode();
			if (childNodes != null) {
				for (MdNode childNode : childNodes) {
					storeReferencedNodes(childNode);
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<Object> resolve(MdNode context, Attribute attribute) {
			/* Context is the node holding the referenceAttribute */
			String id = context.getId();
			String name = context.getName();

			Attribute typeAttribute = context.getAttributeByShortCode("type");
			Attribute typeReferenceAttribute = context.getAttributeByShortCode("typeReference");

			MdNode referenceNode = null;

			// A node with a "type" attribute is resolved only from the referenceable maps, even if
			// it also has typeReference. The id lookup comes first, so a node whose id changed but
			// whose name stayed the same still resolves through the name map.
			if (typeAttribute != null) {
				if (referenceableNodesById.containsKey(id)) {
					referenceNode = referenceableNodesById.get(id);
				}
				/*
				 * If the node is not referenceable by his id , trying to find it by his name
				 * .
				 */
				else if (referenceableNodesByName.containsKey(name)) {
					referenceNode = referenceableNodesByName.get(name);
				}
			}

			else if (typeReferenceAttribute != null) {
				if (referencedNodesById.containsKey(id)) {
					referenceNode = referencedNodesById.get(id);
				}

				else if (referencedNodesByName.containsKey(name)) {
					referenceNode = referencedNodesByName.get(name);
				}
			}
			// When nothing is found, the result is null rather than an empty list.
			List<Object> resolvedNodes = null;
			if (referenceNode != null) {
				resolvedNodes = new ArrayList<>();
				resolvedNodes.add(referenceNode);
			}
			return resolvedNodes;
		}
	}

	// Classes to override the nodematcher
	
	private static class RefMatchingStrategy implements IncrementalReverser.IReverseMatchingStrategy {

		/**
		 * Each call returns a new stateless matcher.
		 */
		@SuppressWarnings("restriction")
		@Override
		public IncrementalReverser.NodeMatcher getMatcher() {

			return new IncrementalReverser.NodeMatcher() {
				public boolean match(MdNode existing, MdNode reversed) {
					
					// The primitiveRef typeRef code is read even for complexTypeRef nodes, since
					// this strategy is registered for both types; a node without that attribute
					// yields null for all three keys.
					Attribute att1 = existing.getAttributeByFullCode("com.torrimex.avro.primitiveRef.typeRef");
					Attribute att2 = reversed.getAttributeByFullCode("com.torrimex.avro.primitiveRef.typeRef");
					String fileId1 =  null;
					String eltId1 =  null;
					String eltName1 =  null;
					if (att1!=null) {
						EObject ref1 = att1.getRef();
						if (ref1!=null) {
							fileId1 =  CacheHelper.extractFileID(ref1);
							eltId1 = CacheHelper.extractEltID(ref1);	
							eltName1 = CacheHelper.extractEltName(ref1);	
						
						}
					}
					String fileId2 =  null;
					String eltId2 =  null;
					String eltName2 =  null;
					if (att2!=null) {
						EObject ref2 = att2.getRef();	
						if (ref2!=null) {
							fileId2 =  CacheHelper.extractFileID(ref2);	
							eltId2 = CacheHelper.extractEltID(ref2);	
							eltName2 = CacheHelper.extractEltName(ref2);	
						
						}
					}

					// File id, element id and element name must each be null on both sides or
					// equal. For example, an existing ref to file F, element E, name N matches a
					// reversed ref to F, E, N. An existing node without a ref does not match a
					// reversed node that has one, while two nodes without refs do match.
					if ((fileId1 == null && fileId2 == null) || (fileId1 != null && fileId1.equals(fileId2)))
						if ((eltId1 == null && eltId2 == null) || (eltId1 != null && eltId1.equals(eltId2)))
							if ((eltName1 == null && eltName2 == null) || (eltName1 != null && eltName1.equals(eltName2)))
								return true;
					return false;
				}
			};
		}

	};
}
