/*
 * Builds and holds one RestClient from a configuration table read under the "url" and "timeout"
 * keys.
 */
package com.valrotia.mobile.webservice.rest;

import java.util.Hashtable;

import org.apache.http.params.BasicHttpParams;

public class RestManager {

	public static final String URL = "url";

	public static final String TIMEOUT = "timeout";

	private RestClient rest;

	private String url;

	private int timeout;

	public RestManager(Hashtable<Object, Object> config) {
		super();
		this.init(config);
	}

	public void init(Hashtable<Object, Object> config) {
		// A missing "url" leaves url null, and the client is still built.
		this.url = (String) config.get(RestManager.URL);
		Object timeParam = config.get(RestManager.TIMEOUT);
		// Without a timeout the client uses RestClient.defaultTimeout while the timeout field
		// stays 0; a value that is present must be an Integer, or the cast throws.
		if (timeParam == null) {
			this.setRest(new RestClient(this.url));
		} else {
			this.timeout = (Integer) timeParam;
			this.setRest(new RestClient(this.url, new BasicHttpParams(), this.timeout));
		}
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Changing url or timeout later does not rebuild the client; only calling init again does.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public void setRest(RestClient rest) {
		this.rest = rest;
	}

	public RestClient getRest() {
		return this.rest;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
