/*
 * An ArrayList of key/value pairs that ksoap2 writes as one DOUBLE_DATA element per item, filled
 * by appending each element read.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSDoubleVector extends ArrayList<OWSDoubleData> implements KvmSerializable {

	public static final String DOUBLE_DATA = "doubleData";
	private String namespace;

	public OWSDoubleVector(String namespace) {
		super();
		this.namespace = namespace;
	}

	public OWSDoubleVector() {
		super();
		this.namespace = "http://duke.example.org";
	}

	@Override
	public Object getProperty(int index) {
		// Indexes outside 0..size-1 make ArrayList.get throw IndexOutOfBoundsException.
		return this.get(index);
	}

	@Override
	public int getPropertyCount() {
		// An empty list reports 0 properties, so no child element is written for it.
		return this.size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		info.name = DOUBLE_DATA;
		info.type = OWSDoubleData.class;
		info.namespace = this.namespace;
	}

	@Override
	public void setProperty(int index, Object value) {
		// Index is ignored; each element read goes to the end.
		this.add((OWSDoubleData) value);
	}

}
