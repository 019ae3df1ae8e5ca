/*
 * Wraps a single result under the element named by OUT, exposed to ksoap2 as one property
 * regardless of index.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSResponse implements KvmSerializable {

	public static final String OUT = "out";
	private OWSEntityResult out;

	public OWSResponse() {
		super();
	}

	public OWSEntityResult getOut() {
		return this.out;
	}

	public void setOut(OWSEntityResult out) {
		this.out = out;
	}

	@Override
	public Object getProperty(int index) {
		// Every index maps to the same field, which matches the property count of 1.
		return this.out;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		info.name = OWSResponse.OUT;
		info.type = OWSEntityResult.class;
		info.namespace = "http://duke.example.org";
	}

	@Override
	public void setProperty(int index, Object value) {
		// The value must be an OWSEntityResult, otherwise the cast throws ClassCastException.
		this.out = (OWSEntityResult) value;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

}
