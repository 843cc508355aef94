// Stand-in for the designer's reference resolver hook (host program API, not rebuilt here).
package com.torrimex.md.custom;

import java.util.List;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;

/** Gives the element(s) a reference attribute of a node should point to after a reverse, or null. */
public interface AttributeRefResolver {
	List<Object> resolve(MdNode context, Attribute attribute);
}
