/*
 * A Vector of key/value pairs that can instead carry one generic payload, switched by a flag.
 * While the flag is on, ksoap2 sees one DOUBLE element per stored pair; otherwise it sees a single
 * GENERIC element. During reading, getPropertyInfo sets the flag from the incoming element name,
 * so setProperty either appends a pair or stores the generic payload.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSHashData extends Vector<OWSDoubleData> implements KvmSerializable {

	public static final String GENERIC = "generic";
	public static final String DOUBLE = "double";
	protected String namespace;
	/**
	 * Starts on, so a new object serializes as the pair list.
	 */
	private boolean doubleNotNull = true;
	private OWSGenericData generic = null;

	public OWSHashData() {
		super();
		this.namespace = "http://duke.example.org";
	}

	public OWSHashData(String namespace) {
		super();
		this.namespace = namespace;
	}

	public void setDouble(OWSDoubleVector vector) {
		// A null vector switches to generic mode. A non-null one is appended to the pairs already
		// held rather than replacing them.
		this.doubleNotNull = vector != null;
		if (vector != null) {
			this.addAll(vector);
		}
	}

	public OWSDoubleData getDouble(int index) {
		return this.get(index);
	}

	public void setDouble(int index, OWSDoubleData obj) {
		this.set(index, obj);
	}

	public OWSGenericData getGeneric() {
		return this.generic;
	}

	public void setGeneric(OWSGenericData generic) {
		// A null argument keeps the current mode.
		if (generic != null) {
			this.doubleNotNull = false;
		}
		this.generic = generic;
	}

	@Override
	public Object getProperty(int index) {
		// Indexes past the end give null, which covers the single property an empty list reports.
		return this.doubleNotNull ? (index < this.size() ? this.get(index) : null) : this.generic;
	}

	@Override
	public int getPropertyCount() {
		// For example, 3 pairs report 3, while an empty list or generic mode reports 1.
		return doubleNotNull && this.size() > 0 ? this.size() : 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		// The envelope has put the element name in info.name, so a DOUBLE or GENERIC element
		// switches the mode before setProperty runs; any other name keeps the mode.
		if (DOUBLE.equals(info.name)) {
			this.doubleNotNull = true;
		}
		if (GENERIC.equals(info.name)) {
			this.doubleNotNull = false;
		}
		if (this.doubleNotNull) {
			info.name = DOUBLE;
			info.type = OWSDoubleData.class;
			info.namespace = this.namespace;
		} else {
			info.name = GENERIC;
			info.type = OWSGenericData.class;
			info.namespace = this.namespace;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		// Appends regardless of index, keeping the order in which elements are read.
		if (doubleNotNull) {
			this.add((OWSDoubleData) value);
		} else {
			this.generic = (OWSGenericData) value;
		}
	}

	public Vector<OWSDoubleData> getDouble() {
		// Returns this object itself, so changes made through the returned Vector change this
		// data.
		return this;
	}

}
