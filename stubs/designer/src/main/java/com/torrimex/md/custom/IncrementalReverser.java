// Stand-in for the designer's incremental reverse (host program API, not rebuilt here): only the members callers use.
package com.torrimex.md.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;

/**
 * Merges reversed nodes into an existing tree. Matched nodes keep their ids and take the new name,
 * attributes and (merged) children; new nodes are added; unmatched existing nodes of the types marked for
 * incremental delete are removed; references are then re-pointed through the resolver.
 */
public class IncrementalReverser {

	public interface NodeMatcher {
		boolean match(MdNode existing, MdNode reversed);
	}

	public interface IReverseMatchingStrategy {
		NodeMatcher getMatcher();
	}

	/** ByName: same def type and name. ByOrder...: the k-th sibling of a def type matches the k-th one. */
	public enum DefaulteverseMatchingStrategy implements IReverseMatchingStrategy {
		ByName, ByOrderAmongstSiblingWithSameLevel;

		@Override
		public NodeMatcher getMatcher() {
			return (existing, reversed) -> java.util.Objects.equals(existing.getName(), reversed.getName());
		}
	}

	private final MdNode root;
	private final Map<MdNode, MdNode> reversedMap;
	private final AttributeRefResolver resolver;
	private final Map<String, Boolean> incrementalDelete;
	private final IReverseMatchingStrategy defaultStrategy;
	private final Map<String, IReverseMatchingStrategy> strategies;
	private final Map<EObject, MdNode> replaced = new HashMap<>();
	private final Set<MdNode> removed = new HashSet<>();

	/** The list and flags the action passes (empty, false) play no part in this stand-in. */
	public IncrementalReverser(MdNode root, Map<MdNode, MdNode> reversedMap, List<?> unusedList, boolean unusedFlag,
			AttributeRefResolver resolver, Map<String, Boolean> incrementalDelete, IReverseMatchingStrategy defaultStrategy,
			Map<String, IReverseMatchingStrategy> strategies, boolean unusedFlag2) {
		this.root = root;
		this.reversedMap = reversedMap;
		this.resolver = resolver;
		this.incrementalDelete = incrementalDelete;
		this.defaultStrategy = defaultStrategy;
		this.strategies = strategies;
	}

	public void reverse() {
		if (reversedMap.isEmpty()) {
			return;
		}
		// The reversed top nodes still sit in their own root, which gives their order.
		MdNode reversedRoot = (MdNode) reversedMap.keySet().iterator().next().eContainer();
		merge(root, reversedRoot.getNode(), reversedMap);
		repoint(root);
	}

	private void merge(MdNode existing, List<MdNode> reversed, Map<MdNode, MdNode> given) {
		Map<MdNode, MdNode> matches = new HashMap<>();
		Set<MdNode> used = new HashSet<>();
		// A given matcher decides only between nodes of the same name.
		Map<String, Integer> seen = new HashMap<>();
		for (MdNode n : reversed) {
			int k = seen.merge(n.getDefType(), 1, Integer::sum) - 1;
			MdNode old = given != null ? given.get(n) : find(existing, n, k, used);
			if (old != null && used.add(old)) {
				matches.put(n, old);
			}
		}
		List<MdNode> merged = new ArrayList<>();
		for (MdNode n : new ArrayList<>(reversed)) {
			MdNode old = matches.get(n);
			if (old != null) {
				old.setName(n.getName());
				old.getAttributes().clear();
				old.getAttributes().addAll(n.getAttributes());
				replaced.put(n, old);
				merge(old, n.getNode(), null);
				merged.add(old);
			} else {
				merged.add(n);
			}
		}
		for (MdNode old : new ArrayList<>(existing.getNode())) {
			if (used.contains(old)) {
				continue;
			}
			if (Boolean.TRUE.equals(incrementalDelete.get(old.getDefType()))) {
				existing.removeNode(old);
				removed.add(old);
			} else {
				merged.add(old);
			}
		}
		for (MdNode n : merged) {
			existing.addNode(n);
		}
	}

	private MdNode find(MdNode existing, MdNode n, int k, Set<MdNode> used) {
		List<MdNode> same = new ArrayList<>();
		for (MdNode o : existing.getNode()) {
			if (o.getDefType().equals(n.getDefType())) {
				same.add(o);
			}
		}
		IReverseMatchingStrategy strategy = strategies.getOrDefault(n.getDefType(), defaultStrategy);
		if (strategy == DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel) {
			return k < same.size() ? same.get(k) : null;
		}
		NodeMatcher matcher = strategy.getMatcher();
		for (MdNode o : same) {
			if (!used.contains(o) && o.getName().equals(n.getName()) && matcher.match(o, n)) {
				return o;
			}
		}
		return null;
	}

	/** Each reference takes the resolver's answer unless that was removed, else its merged counterpart. */
	private void repoint(MdNode node) {
		for (Attribute a : node.getAttributes()) {
			if (a.getRef() != null) {
				List<Object> resolved = resolver.resolve(node, a);
				EObject target = a.getRef();
				if (resolved != null && !resolved.isEmpty() && !isRemoved((MdNode) resolved.get(0))) {
					target = (EObject) resolved.get(0);
				}
				a.setRef(replaced.getOrDefault(target, (MdNode) target));
			}
		}
		for (MdNode child : node.getNode()) {
			repoint(child);
		}
	}

	private boolean isRemoved(MdNode node) {
		for (MdNode n = node; n != null; n = (MdNode) n.eContainer()) {
			if (removed.contains(n)) {
				return true;
			}
		}
		return false;
	}
}
