package com.valrotia.mobile.webservice.soap.serializable;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The result of a SOAP entity operation, read under the element name "out": index 0 is code,
 * index 1 is message and index 2 is data, the result's columns as key/value pairs.
 */
public class OWSEntityResult extends OWSBasicSerializable implements KvmSerializable {

	public static final String CODE = "code";
	public static final String MESSAGE = "message";
	public static final String DATA = "data";

	private int code;
	private String message;
	private OWSHashData data = new OWSHashData();

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return this.message;
	}

	public OWSHashData getData() {
		return this.data;
	}

	@Override
	public Object getProperty(int index) {
		switch (index) {
			case 0:
				return this.code;
			case 1:
				return this.message;
			default:
				return this.data;
		}
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable p1, PropertyInfo info) {
		switch (index) {
			case 0:
				info.name = CODE;
				info.type = Integer.class;
				break;
			case 1:
				info.name = MESSAGE;
				info.type = PropertyInfo.STRING_CLASS;
				break;
			default:
				info.name = DATA;
				info.type = OWSHashData.class;
				break;
		}
		info.namespace = this.namespace;
	}

	/**
	 * The code comes as a number or as its text.
	 */
	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
			case 0:
				this.code = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
				break;
			case 1:
				this.message = (String) value;
				break;
			default:
				this.data = (OWSHashData) value;
				break;
		}
	}

}
