/*
 * Base class giving subclasses a protected namespace field preset to the fixed default namespace.
 */
package com.valrotia.mobile.webservice.soap.serializable;

public class OWSBasicSerializable {

	protected String namespace;

	public OWSBasicSerializable() {
		super();
		this.namespace = "http://duke.example.org";
	}

}
