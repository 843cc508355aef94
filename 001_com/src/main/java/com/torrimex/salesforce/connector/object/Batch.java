/*
 * Holds an ordered list of object wrappers for one batch request. It converts the list to arrays
 * of the partner or async SObject type by unwrapping each element in list order. A separate map
 * keyed by wrapper holds events, and state is a public field set by callers.
 */
package com.torrimex.salesforce.connector.object;

import com.sforce.async.BatchRequest;
import com.sforce.async.BatchStateEnum;
import com.sforce.soap.partner.sobject.SObject;
import com.torrimex.salesforce.connector.util.XmlToSForce;
import com.torrimex.salesforce.connector.util.api.SObjectWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Batch {

	BatchRequest br;	
	List<SObjectWrapper> batch = new ArrayList<SObjectWrapper>();
	Map<SObjectWrapper,XmlToSForce.SObjectEvents> events = new HashMap<SObjectWrapper,XmlToSForce.SObjectEvents>();
	private String id;
	public BatchStateEnum state;
	
	public Batch() {
		super();
	}
	
	public Map<SObjectWrapper, XmlToSForce.SObjectEvents> getEvents() {
		return events;
	}

	
	public int size() {
		return batch.size();
	}
	
	/**
	 * Empties only the object list; the events, id and state are kept.
	 */
	public void clear() {
		batch.clear();
	}
		
	public void add(SObjectWrapper currentObject) {
		batch.add(currentObject);
	}

	public SObject[] toSynchArray() {
		SObject[] arr = new SObject[batch.size()];
		int index = 0;
		// Each wrapper's getSObject result goes to the same index as the wrapper in the list. The
		// element type is not checked at runtime, so a wrapper holding the other SObject kind
		// throws ClassCastException here.
		for (SObjectWrapper<SObject> o : batch) {
			arr[index++] = o.getSObject();
		}
		return arr;
	}

	public SObjectWrapper[] toWrapperArray() {
		SObjectWrapper[] ret = new SObjectWrapper[batch.size()];
		batch.toArray(ret);
		return ret;
	}
	
	public com.sforce.async.SObject[] toASynchArray() {
		com.sforce.async.SObject[] arr = new com.sforce.async.SObject[batch.size()];
		int index = 0;
		for (SObjectWrapper<com.sforce.async.SObject> o : batch) {
			arr[index++] = o.getSObject();
		}
		return arr;
	}

	public SObjectWrapper get(int i) {
		return batch.get(i);
	}

	public void setId(String id) {
		this.id = id;
	}
}
