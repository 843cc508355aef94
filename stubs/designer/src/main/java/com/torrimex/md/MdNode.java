// Stand-in for the designer's metadata node (host program API, not rebuilt here): only the members callers use.
package com.torrimex.md;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** A node of a metadata tree: a def type, a name, an id, attributes and child nodes. */
public class MdNode extends MinimalEObjectImpl.Container {
	private static final AtomicInteger IDS = new AtomicInteger();

	private final String id = "n" + IDS.incrementAndGet();
	private final String defType;
	private String name;
	private final List<MdNode> nodes = new ArrayList<>();
	private final List<Attribute> attributes = new ArrayList<>();
	private MdNode substituteContainer;

	public MdNode(String defType, String name) {
		this.defType = defType;
		this.name = name;
	}

	public String getId() { return id; }
	public String getDefType() { return defType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** The child nodes, in order (the live list). */
	public List<MdNode> getNode() { return nodes; }

	/** Appends a child, taking it from its former container. */
	public MdNode addNode(MdNode child) {
		if (child.eContainer() instanceof MdNode) {
			((MdNode) child.eContainer()).nodes.remove(child);
		}
		nodes.add(child);
		child.eBasicSetContainer(this, -1);
		return child;
	}

	public void removeNode(MdNode child) {
		if (nodes.remove(child)) {
			child.eBasicSetContainer(null, -1);
		}
	}

	/** First child with this def type and name, or null. */
	public MdNode getNodeByName(String defType, String name) {
		for (MdNode n : nodes) {
			if (n.defType.equals(defType) && n.name.equals(name)) {
				return n;
			}
		}
		return null;
	}

	public List<Attribute> getAttributes() { return attributes; }

	public Attribute addAttribute(Attribute attribute) {
		attributes.add(attribute);
		return attribute;
	}

	public Attribute getAttributeByFullCode(String fullCode) {
		for (Attribute a : attributes) {
			if (a.getFullCode().equals(fullCode)) {
				return a;
			}
		}
		return null;
	}

	/** First attribute whose code ends with this short code (the part after the last dot). */
	public Attribute getAttributeByShortCode(String shortCode) {
		for (Attribute a : attributes) {
			if (a.getShortCode().equals(shortCode)) {
				return a;
			}
		}
		return null;
	}

	/** Evaluates "@shortCode": the value of that attribute, or null when the node has none. */
	public String evaluate(String expression) {
		if (!expression.startsWith("@")) {
			throw new IllegalArgumentException("Only @attribute expressions are supported: " + expression);
		}
		Attribute a = getAttributeByShortCode(expression.substring(1));
		return a == null ? null : a.getValue();
	}

	/** Makes a node of another tree count as contained by the given node (its file) until it is merged. */
	public void setSubstituteContainer(MdNode container) { this.substituteContainer = container; }
	public MdNode getSubstituteContainer() { return substituteContainer; }
}
