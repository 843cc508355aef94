// Stand-in for the designer's element cache helper (host program API, not rebuilt here): only the members callers use.
package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.ecore.EObject;

import com.torrimex.md.MdNode;

/** Identifies a referenced element by its file (top node), its id and its name. */
public class CacheHelper {

	/** Id of the file holding the element: its top container, following substitute containers. */
	public static String extractFileID(EObject element) {
		MdNode node = (MdNode) element;
		while (true) {
			MdNode up = node.getSubstituteContainer() != null ? node.getSubstituteContainer() : (MdNode) node.eContainer();
			if (up == null) {
				return node.getId();
			}
			node = up;
		}
	}

	public static String extractEltID(EObject element) {
		return ((MdNode) element).getId();
	}

	public static String extractEltName(EObject element) {
		return ((MdNode) element).getName();
	}
}
