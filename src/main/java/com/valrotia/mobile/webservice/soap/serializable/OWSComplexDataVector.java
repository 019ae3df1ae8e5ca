/*
 * A Vector of complex data that ksoap2 writes as one repeated COMPLEX element per item, and that
 * fills itself by appending each element read.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSComplexDataVector extends Vector<OWSComplexData> implements KvmSerializable {

	public static final String COMPLEX = "complex";

	private String namespace;

	public OWSComplexDataVector(String namespace) {
		super();
		this.namespace = namespace;
	}

	public OWSComplexDataVector() {
		super();
		this.namespace = "http://duke.example.org";
	}

	@Override
	public Object getProperty(int index) {
		// Out-of-range indexes give null, which covers the single property an empty vector
		// reports.
		return index < this.size() ? this.get(index) : null;
	}

	@Override
	public int getPropertyCount() {
		// An empty vector still reports 1 property, for which getProperty returns null.
		return this.size() > 0 ? this.size() : 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		info.name = OWSComplexDataVector.COMPLEX;
		info.type = OWSComplexData.class;
		info.namespace = this.namespace;

	}

	@Override
	public void setProperty(int index, Object value) {
		// Index is ignored; elements are appended in the order they are read.
		this.add((OWSComplexData) value);
	}

}
