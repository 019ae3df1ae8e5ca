/*
 * A Vector of OWSComplexData that ksoap2 serializes either as its list of "complex" elements or as
 * a single "generic" element. The complexNotNull flag chooses between these modes, and
 * getProperty, getPropertyCount, getPropertyInfo and setProperty all consult it, so the count,
 * name, type and reads and writes always agree.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSVectorData extends Vector<OWSComplexData> implements KvmSerializable {

	public static final String	COMPLEX				= "complex";

	public static final String	GENERIC				= "generic";

	private OWSGenericData		generic;

	private String				namespace			= "http://duke.example.org";

	/**
	 * True exposes the items. Calling setGeneric with a non-null value, or setComplex with null,
	 * switches to generic mode, which exposes exactly one property.
	 */
	private boolean				complexNotNull		= true;

	public OWSVectorData() {
		super();
	}

	public OWSVectorData(String namespace) {
		this.namespace = namespace;
	}

	public void setComplex(ArrayList<OWSComplexData> c) {
		this.complexNotNull = c != null;
		if (c != null) {
			this.addAll(c);
		}
	}

	public OWSComplexData getComplex(int i) {
		return this.get(i);
	}

	public void setComplex(int i, OWSComplexData c) {
		this.complexNotNull = c != null;
		this.add(i, c);
	}

	public OWSGenericData getGeneric() {
		return this.generic;
	}

	/**
	 * Passing null clears the generic element but leaves the mode flag as it was.
	 */
	public void setGeneric(OWSGenericData g) {
		if (g != null) {
			this.complexNotNull = false;
		}
		this.generic = g;
	}

	public Vector<OWSComplexData> getComplex() {
		return this;
	}

	// KVM - IMPLEMENTATION

	@Override
	public Object getProperty(int arg0) {
		if (this.complexNotNull) {
			return this.get(arg0);
		} else {
			return this.generic;
		}
	}

	@Override
	public int getPropertyCount() {
		if (this.complexNotNull) {
			return this.size();
		} else {
			return 1;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2) {
		if (this.complexNotNull) {
			arg2.name = OWSVectorData.COMPLEX;
			arg2.type = OWSComplexData.class;
			arg2.namespace = this.namespace;
		} else {
			arg2.name = OWSVectorData.GENERIC;
			arg2.type = OWSGenericData.class;
			arg2.namespace = this.namespace;
		}
	}

	/**
	 * In list mode, this inserts at the given index, shifting any later items rather than
	 * replacing them.
	 */
	@Override
	public void setProperty(int arg0, Object arg1) {
		if (this.complexNotNull) {
			this.add(arg0, (OWSComplexData) arg1);
		} else {
			this.generic = (OWSGenericData) arg1;
		}
	}
}
