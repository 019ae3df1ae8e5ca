/*
 * A SOAP union that carries one active payload of four kinds: basic data, a list of complex data,
 * a list of key/value pairs, or generic data. Three boolean flags choose the active kind, and
 * every KvmSerializable method tests them in the same order: basic, then complex, then double, and
 * generic when none is set. The setters move the flags as payloads are assigned. During parsing,
 * getPropertyInfo moves them from the element name the envelope passes in, so the setProperty call
 * that follows stores the value in the matching slot. A list payload reports one property per
 * element, so it is written and read as repeated child elements.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class OWSComplexData implements KvmSerializable {

	public static final String COMPLEX_DATA = "complexData";
	public static final String BASIC_DATA = "basicData";
	public static final String DOUBLE_DATA = "doubleData";
	public static final String GENERIC_DATA = "genericData";

	public String namespace;
	private OWSBasicData basicData;
	private OWSComplexDataVector complexData;
	private OWSDoubleDataVector doubleData;
	private OWSGenericData genericData;

	/**
	 * Starts true, so a new object reads and writes as basic data until another payload or element
	 * name selects otherwise.
	 */
	private boolean basicDataNotNull = true;
	private boolean complexDataNotNull = false;
	private boolean doubleDataNotNull = false;

	public OWSComplexData(String namespace) {
		super();
		this.namespace = namespace;
	}

	public OWSComplexData() {
		super();
		this.namespace = "http://duke.example.org";
	}

	public OWSBasicData getBasicData() {
		return this.basicData;
	}

	public void setBasicData(OWSBasicData basicData) {
		// The other flags are not cleared, but basic is tested first everywhere, so a true flag
		// here wins. Passing null falls back to whichever other flag is set, or to generic.
		this.basicDataNotNull = basicData != null;
		this.basicData = basicData;
	}

	public OWSComplexDataVector getComplexData() {
		return this.complexData;
	}

	public void setComplexData(OWSComplexDataVector complexData) {
		// A null argument only clears the flag; any list already held stays in the field.
		if (complexData == null) {
			this.complexDataNotNull = false;
		} else {
			this.complexDataNotNull = true;
			this.basicDataNotNull = false;
			this.doubleDataNotNull = false;
			// Elements are merged into the held list rather than replacing it, so two calls with
			// lists of 2 and 3 items leave 5.
			if (this.complexData == null) {
				this.complexData = new OWSComplexDataVector();
			}
			this.complexData.addAll(complexData);
		}
	}

	public OWSComplexData getComplexData(int index) {
		return this.complexData.get(index);
	}

	public void setComplexData(int index, OWSComplexData obj) {
		// Requires a list set earlier. It inserts rather than replaces, shifting later elements
		// one place right.
		this.complexData.add(index, obj);
	}

	public OWSDoubleDataVector getDoubleData() {
		return this.doubleData;
	}

	public void setDoubleData(OWSDoubleDataVector doubleData) {
		if (doubleData == null) {
			this.doubleDataNotNull = false;
		} else {
			this.doubleDataNotNull = true;
			this.complexDataNotNull = false;
			this.basicDataNotNull = false;
			if (this.doubleData == null) {
				this.doubleData = new OWSDoubleDataVector();
			}
			this.doubleData.addAll(doubleData);
		}
	}

	public OWSDoubleData getDoubleData(int index) {
		return this.doubleData.get(index);
	}

	public void setDoubleData(int index, OWSDoubleData obj) {
		this.doubleData.add(index, obj);
	}

	public OWSGenericData getGenericData() {
		return this.genericData;
	}

	public void setGenericData(OWSGenericData genericData) {
		// A null argument leaves the flags untouched, so generic becomes active only if no other
		// flag is set.
		if (genericData != null) {
			this.basicDataNotNull = false;
			this.complexDataNotNull = false;
			this.doubleDataNotNull = false;
		}
		this.genericData = genericData;
	}

	@Override
	public Object getProperty(int index) {
		if (this.basicDataNotNull) {
			return this.basicData;
		} else if (this.complexDataNotNull) {
			// An empty or missing list yields null, which matches the count of 1 reported for that
			// case.
			return this.complexData == null || this.complexData.size() == 0 ? null : this.complexData.get(index);
		} else if (this.doubleDataNotNull) {
			return this.doubleData == null || this.doubleData.size() == 0 ? null : this.doubleData.get(index);
		}
		return this.genericData;
	}

	@Override
	public int getPropertyCount() {
		// The count never drops below 1, so the envelope always asks for one property. For
		// example, a complex list of 3 reports 3 and an empty one reports 1.
		int result = 1;
		if (this.basicDataNotNull) {
			result = 1;
		} else if (this.complexDataNotNull) {
			result = this.complexData == null || this.complexData.size() == 0 ? 1 : this.complexData.size();
		} else if (this.doubleDataNotNull) {
			result = this.doubleData == null || this.doubleData.size() == 0 ? 1 : this.doubleData.size();
		}
		return result;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// On reading, the envelope sets info.name to the incoming element name before this call. A
		// recognised name switches the flags so that the later setProperty targets that payload,
		// and an unrecognised name keeps the current mode.
		if (info != null && info.name != null) {
			if (OWSComplexData.BASIC_DATA.equals(info.name)) {
				this.basicDataNotNull = true;
			}
			if (OWSComplexData.COMPLEX_DATA.equals(info.name)) {
				this.basicDataNotNull = false;
				this.complexDataNotNull = true;
			}
			if (OWSComplexData.DOUBLE_DATA.equals(info.name)) {
				this.basicDataNotNull = false;
				this.complexDataNotNull = false;
				this.doubleDataNotNull = true;
			}
			if (OWSComplexData.GENERIC_DATA.equals(info.name)) {
				this.basicDataNotNull = false;
				this.complexDataNotNull = false;
				this.doubleDataNotNull = false;
			}
		}
		// The active mode is written back into info, so the envelope's name comparison succeeds
		// only for the element of the active payload.
		if (this.basicDataNotNull) {
			info.name = OWSComplexData.BASIC_DATA;
			info.type = OWSBasicData.class;
			info.namespace = this.namespace;
		} else if (this.complexDataNotNull) {
			info.name = OWSComplexData.COMPLEX_DATA;
			info.type = OWSComplexData.class;
			info.namespace = this.namespace;
		} else if (this.doubleDataNotNull) {
			info.name = OWSComplexData.DOUBLE_DATA;
			info.type = OWSDoubleData.class;
			info.namespace = this.namespace;
		} else {
			info.name = OWSComplexData.GENERIC_DATA;
			info.type = OWSGenericData.class;
			info.namespace = this.namespace;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		if (this.basicDataNotNull) {
			// In list modes each call appends one element that was read, so repeated elements
			// accumulate in arrival order and index is ignored.
			this.basicData = (OWSBasicData) value;
		} else if (this.complexDataNotNull) {
			if (this.complexData == null) {
				this.complexData = new OWSComplexDataVector();
			}
			this.complexData.add((OWSComplexData) value);
		} else if (this.doubleDataNotNull) {
			if (this.doubleData == null) {
				this.doubleData = new OWSDoubleDataVector();
			}
			this.doubleData.add((OWSDoubleData) value);
		} else {
			this.genericData = (OWSGenericData) value;
		}

	}

}
