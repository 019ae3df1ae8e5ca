/*
 * Holds the endpoint URL and namespace used for SOAP calls, taken from a property table keyed by
 * the URL and NAMESPACE constants and changeable later through the setters.
 */
package com.valrotia.mobile.webservice.soap;

import java.util.Hashtable;

public class SoapManager {

	public static final String URL = "url";

	public static final String NAMESPACE = "namespace";

	private String namespace;

	private String url;

	public SoapManager(Hashtable<Object, Object> prop) {
		super();

		this.init(prop);
	}

	public void init(Hashtable<Object, Object> prop) {
		// A key missing from the table leaves the field null, and a non-String value there throws
		// ClassCastException.
		this.url = (String) prop.get(URL);
		this.namespace = (String) prop.get(NAMESPACE);
	}

	public String getUrl() {
		return this.url;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

}
