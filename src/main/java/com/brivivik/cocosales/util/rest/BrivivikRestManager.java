/*
 * Sets up a REST manager whose client sends GET requests with URL-encoded query parameters and
 * optional headers. init reads "url" and an optional "timeout" from the parameter table and
 * installs a client. setUrl replaces the client every time the URL changes. The client's get
 * builds the full URL, adds the headers and executes the request. It returns the raw HttpResponse,
 * or null when any step throws.
 */
package com.brivivik.cocosales.util.rest;

import android.util.Log;

import com.valrotia.mobile.webservice.rest.RestClient;
import com.valrotia.mobile.webservice.rest.RestManager;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class BrivivikRestManager extends RestManager {
	
	public BrivivikRestManager(Hashtable<Object, Object> parameters) {
		super(parameters);
	}

	@Override
	public void init(Hashtable<Object, Object> parameters) {
		// setUrl is overridden below and already installs a client, so the branches that follow
		// replace that client and the timeout read here takes effect.
		setUrl((String) parameters.get("url"));
		Object timeout = parameters.get("timeout");
		if (timeout == null) {
			setRest(new CustomRestClient(getUrl()));
		} else {
			// The value must be an Integer; any other type throws ClassCastException.
			setTimeout((Integer) timeout);
			setRest(new CustomRestClient(getUrl(), new BasicHttpParams(), getTimeout()));
		}
	}

	@Override
	public void setUrl(String url) {
		super.setUrl(url);
		// A fresh BasicHttpParams and the current timeout are used, so settings held by the
		// previous client are not carried over.
		setRest(new CustomRestClient(getUrl(), new BasicHttpParams(), getTimeout()));
	}

	protected class CustomRestClient extends RestClient {

		public CustomRestClient(String url) {
			super(url);
		}

		public CustomRestClient(String url, HttpParams httpParams) {
			super(url, httpParams);
		}

		public CustomRestClient(String url, HttpParams httpParams, int timeout) {
			super(url, httpParams, timeout);
		}

		@Override
		public Object get(String path, Map<String, String> headers, Map<Object, Object> parameters) {
			// Each call builds a new DefaultHttpClient from the params inherited from RestClient.
			HttpClient httpclient = new DefaultHttpClient(this.httpParams);

			try {
				String parameterstring = "";
				// Example: {a=1, b="x y"} gives "?a=1&b=x+y" because URLEncoder turns a space into
				// '+'. The pair order follows the map's iteration order. A null key or value
				// throws, and the catch turns that into a null return.
				if ((parameters != null) && (parameters.size() > 0)) {
					parameterstring = "?";
					Iterator<Entry<Object, Object>> it = parameters.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Object, Object> pairs = (Map.Entry<Object, Object>) it.next();
						parameterstring += URLEncoder.encode(pairs.getKey().toString(), "UTF-8");
						parameterstring += "=";
						parameterstring += URLEncoder.encode(pairs.getValue().toString(), "UTF-8");
						parameterstring += "&";
					}
					// Drops the trailing '&' added after the last pair.
					parameterstring = parameterstring.substring(0, parameterstring.length() - 1);
				}
				// The path is appended to the base URL as is, so any '/' between them must already
				// be present in one of the two.
				HttpGet httpget = new HttpGet(this.url + path + parameterstring);
				if (headers != null) {
					Iterator<Entry<String, String>> it = headers.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
						httpget.addHeader(pairs.getKey().toString(), pairs.getValue().toString());
					}
				}
				// Execute HTTP Get Request
				HttpResponse objResponse = httpclient.execute(httpget);

				// The response is returned unread, so the caller consumes its entity.
				return objResponse;

			} catch (Exception e) {
				Log.e("HTTP GET", "Error in http connection " + e.toString());
				e.printStackTrace();
			}

			return null;
		}
	}

}
