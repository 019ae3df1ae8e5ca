/*
 * A Vector of key/value pairs that ksoap2 writes as one repeated DOUBLE element per item, filled
 * by appending each element read.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSDoubleDataVector extends Vector<OWSDoubleData> implements KvmSerializable {

	public static final String DOUBLE = "double";

	private String namespace;

	public OWSDoubleDataVector(String namespace) {
		super();
		this.namespace = namespace;
	}

	public OWSDoubleDataVector() {
		super();
		this.namespace = "http://duke.example.org";
	}

	@Override
	public Object getProperty(int index) {
		// The envelope passes indexes in 0..size-1; outside that range Vector.get throws
		// ArrayIndexOutOfBoundsException.
		return this.get(index);
	}

	@Override
	public int getPropertyCount() {
		// An empty vector reports 0 properties, so no child element is written for it.
		return this.size();
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		info.name = DOUBLE;
		info.type = OWSDoubleData.class;
		info.namespace = this.namespace;

	}

	@Override
	public void setProperty(int index, Object value) {
		// Index is ignored; elements are appended in the order they are read.
		this.add((OWSDoubleData) value);
	}

}
