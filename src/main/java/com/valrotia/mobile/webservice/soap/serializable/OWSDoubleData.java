/*
 * A key/value pair whose key and value are both complex data, exposed to ksoap2 as two properties.
 * Index 0 is key and index 1 is value in getProperty, getPropertyInfo and setProperty. The
 * namespace is the base-class default unless one is passed to the constructor.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSDoubleData extends OWSBasicSerializable implements KvmSerializable {

	public static final String VALUE = "value";

	public static final String KEY = "key";

	private OWSComplexData key;
	private OWSComplexData value;

	public OWSDoubleData(String namespace) {
		super();
		// Replaces the default namespace that the superclass constructor has just set.
		this.namespace = namespace;
	}

	public OWSDoubleData() {
		super();
	}

	public OWSComplexData getKey() {
		return this.key;
	}

	public void setKey(OWSComplexData key) {
		this.key = key;
	}

	public OWSComplexData getValue() {
		return this.value;
	}

	public void setValue(OWSComplexData value) {
		this.value = value;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
			case 0:
				return this.key;
			case 1:
				return this.value;
			default:
				break;
		}
		// Indexes other than 0 and 1 give null.
		return null;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		switch (index) {
			case 0:
				info.name = KEY;
				info.type = OWSComplexData.class;
				info.namespace = this.namespace;
				break;
			case 1:
				info.name = VALUE;
				info.type = OWSComplexData.class;
				info.namespace = this.namespace;
				break;
			default:
				break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
			case 0:
				// The deserialized value must be complex data, otherwise the cast throws
				// ClassCastException.
				this.key = (OWSComplexData) value;
				break;
			case 1:
				this.value = (OWSComplexData) value;
				break;
			default:
				break;
		}
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indexes the three switches handle.
		return 2;
	}

}
