package org.ksoap2.serialization;

/** Stand-in for ksoap2's property description (see org.ksoap2.SoapEnvelope): name, namespace, type and value. */
public class PropertyInfo {

	public static final Class STRING_CLASS = String.class;
	public static final Class OBJECT_CLASS = Object.class;

	public String name;
	public String namespace;
	public Object type;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
