/*
 * A class name followed by a list of complex data, flattened for ksoap2 so that index 0 is the
 * className string and each index n of 1 or more maps to list element n-1. Reading appends to the
 * list, so elements keep their document order.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSGenericData implements KvmSerializable {

	public static final String CLASSNAME = "className";
	public static final String COMPLEX_DATA = "complexData";

	private String className;
	/**
	 * Stays null until it is set or the first list element is read.
	 */
	private OWSComplexDataVector complexData;

	public OWSGenericData() {
		super();
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<OWSComplexData> getComplexData() {
		return this.complexData;
	}

	public void setComplexData(OWSComplexDataVector complexData) {
		this.complexData = complexData;
	}

	public OWSComplexData getComplexData(int index) {
		return this.complexData.get(index);
	}

	public void setComplexData(int index, OWSComplexData obj) {
		// Replaces rather than inserts, unlike the indexed setter on OWSComplexData; index must
		// lie within the current list.
		this.complexData.set(index, obj);
	}

	@Override
	public Object getProperty(int index) {
		Object result = null;
		switch (index) {
			case 0:
				result = this.className;
				break;
			default:
				// Shifted by one because index 0 holds className; for example, index 3 returns
				// list element 2.
				result = this.complexData.get(index - 1);
				break;
		}
		return result;
	}

	@Override
	public int getPropertyCount() {
		// One property for className plus one per element, so a list of 4 reports 5.
		return this.complexData == null ? 1 : this.complexData.size() + 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		switch (index) {
			case 0:
				info.name = OWSGenericData.CLASSNAME;
				info.type = PropertyInfo.STRING_CLASS;
				info.namespace = "http://duke.example.org";
				break;
			default:
				// Every index after 0 shares this element name, so the list is written as repeated
				// complexData elements.
				info.name = OWSGenericData.COMPLEX_DATA;
				info.type = OWSComplexData.class;
				info.namespace = "http://duke.example.org";
				break;
		}
	}

	/**
	 * Elements are appended whatever the index. If no list was set through setComplexData, an
	 * empty one is created first.
	 */
	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
			case 0:
				this.className = (String) value;
				break;
			default:
				if (this.complexData == null) {
					this.complexData = new OWSComplexDataVector();
				}
				this.complexData.add((OWSComplexData) value);
				break;
		}
	}

}
