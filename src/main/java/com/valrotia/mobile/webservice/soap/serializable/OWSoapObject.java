package com.valrotia.mobile.webservice.soap.serializable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class OWSoapObject extends SoapObject {

	/**
	 * A shared, mutable default. Changing it affects every later object built with the
	 * one-argument constructor and every property added without an explicit namespace.
	 */
	public static String	namespace	= "http://duke.example.org";

	/**
	 * Instantiates a new OWS soap object.
	 *
	 * @param namespace
	 *            the namespace
	 * @param name
	 *            the name
	 */
	public OWSoapObject(String namespace, String name) {
		super(namespace, name);
	}

	/**
	 * Instantiates a new OWS soap object with the default namespace of this
	 * class.
	 *
	 * @param name
	 *            the name
	 */
	public OWSoapObject(String name) {
		super(OWSoapObject.namespace, name);
	}

	/**
	 * Adds the property.
	 *
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @param type
	 *            the type
	 * @param namespace
	 *            the namespace
	 * @return the soap object
	 */
	public SoapObject addProperty(String name, Object value, Object type, String namespace) {
		PropertyInfo pi = new PropertyInfo();
		pi.setName(name);
		pi.setValue(value);
		pi.setType(type);
		pi.setNamespace(namespace);
		return this.addProperty(pi);
	}

	/**
	 * Adds the property.
	 *
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @param type
	 *            the type
	 * @return the soap object
	 */
	public SoapObject addProperty(String name, Object value, Object type) {
		return this.addProperty(name, value, type, OWSoapObject.namespace);
	}

	/**
	 * Adds the property, using the class of the value as its type.
	 *
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @return the soap object
	 */
	@Override
	public SoapObject addProperty(String name, Object value) {
		// namespace here is the static class default, even when this object was built with another
		// namespace. A null value gets the generic object type.
		return this.addProperty(name, value, value == null ? PropertyInfo.OBJECT_CLASS : value.getClass(), namespace);
	}

}
