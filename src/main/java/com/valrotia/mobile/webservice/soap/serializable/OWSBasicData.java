/*
 * A pair of strings, a class name and a value, exposed to ksoap2 through the KvmSerializable index
 * protocol. Index 0 is className and index 1 is value in getProperty, getPropertyInfo and
 * setProperty alike, so the three switches must stay in step with each other and with the count of
 * 2.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSBasicData implements KvmSerializable {

	public static final String CLASSNAME = "className";
	public static final String VALUE = "value";

	private String className;
	private String value;

	public OWSBasicData() {
		super();
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
			case 0:
				return this.className;
			case 1:
				return this.value;
			default:
				// Indexes beyond 1 give null rather than throwing.
				return null;
		}
	}

	@Override
	public int getPropertyCount() {
		// ksoap2 walks indexes 0 to count-1, so this must equal the number of cases the switches
		// handle.
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		switch (index) {
			case 0:
				info.name = CLASSNAME;
				info.type = PropertyInfo.STRING_CLASS;
				// Both properties carry the fixed default namespace, which the envelope compares
				// with the namespace of each incoming element.
				info.namespace = "http://duke.example.org";
				break;
			case 1:
				info.name = VALUE;
				info.type = PropertyInfo.STRING_CLASS;
				info.namespace = "http://duke.example.org";
				break;
			default:
				break;
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
			case 0:
				// The deserializer delivers STRING_CLASS properties as String; any other type here
				// throws ClassCastException.
				this.className = (String) value;
				break;
			case 1:
				this.value = (String) value;
				break;
			default:
				break;
		}
	}

}
