/*
 * Wraps an Apache HttpClient around a base URL. Each request appends a query path to url, adds the
 * given headers and returns the raw HttpResponse as an Object, or logs the failure and returns
 * null. The constructors write the timeout into the supplied HttpParams and then build the shared
 * client that post uses; get builds a fresh client from the same params on every call. setUrl
 * changes the base URL for later requests only.
 */
package com.valrotia.mobile.webservice.rest;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RestClient {

	/**
	 * Connection and socket timeout in milliseconds, used by the two shorter constructors; it is
	 * static and mutable, so a change affects only clients created afterwards.
	 */
	public static int defaultTimeout = 100000;

	protected String url;

	/**
	 * The constructor always replaces this initial value with its own argument.
	 */
	protected HttpParams httpParams = new BasicHttpParams();

	protected HttpClient client;


	public RestClient(String url, HttpParams httpParams, int timeout) {
		super();
		this.url = url;
		this.httpParams = httpParams;
		// The HttpParams object passed in is itself modified, so clients built from one shared
		// object share its timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		this.client = new DefaultHttpClient(httpParams);
	}

	public RestClient(String url) {
		this(url, new BasicHttpParams(), RestClient.defaultTimeout);
	}

	public RestClient(String url, HttpParams httpParams) {
		this(url, httpParams, RestClient.defaultTimeout);
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Object post(String query, Map<String, String> headers, String params) {
		HttpPost post = new HttpPost(this.url + query);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				post.addHeader(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		try {
			// The body is encoded as UTF-16 and labelled with a JSON content type.
			StringEntity param = new StringEntity(params, HTTP.UTF_16);
			param.setContentType(new BasicHeader("Content-Type", "application/json"));
			post.setEntity(param);
			return this.client.execute(post);
		} catch (Exception e) {
			Log.e("HTTP POST", "Error in http connection " + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	public Object get(String query, Map<String, String> headers, Map<Object, Object> params) {
		HttpClient client = new DefaultHttpClient(this.httpParams);
		try {
			String stringParam = "";
			// Builds "?k=v&k=v" from params, URL-encoding each part in UTF-16; {a=1, b=2} gives
			// "?a=1&b=2" in the map's iteration order, and null or empty params add nothing.
			if ((params != null) && (params.size() > 0)) {
				stringParam = "?";
				for (Map.Entry<Object, Object> entry : params.entrySet()) {
					stringParam = stringParam + URLEncoder.encode(entry.getKey().toString(), HTTP.UTF_16);
					stringParam = stringParam + "=";
					stringParam = stringParam + URLEncoder.encode(entry.getValue().toString(), HTTP.UTF_16);
					stringParam = stringParam + "&";
				}
				// Drops the trailing "&" left by the loop.
				stringParam = stringParam.substring(0, stringParam.length() - 1);
			}
			HttpGet get = new HttpGet(this.url + query + stringParam);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					get.addHeader(entry.getKey().toString(), entry.getValue().toString());
				}
			}
			return client.execute(get);
		} catch (Exception e) {
			Log.e("HTTP GET", "Error in http connection " + e.toString());
			e.printStackTrace();
		}
		return null;
	}

}
