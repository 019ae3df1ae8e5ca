/*
 * Starts and ends a login session on a REST server through a RestManager, keeping the user and
 * session id from a successful start so getUser and getSessionId can supply them later. endSession
 * sends the stored user and session id, so it expects startSession to have succeeded first.
 */
package com.valrotia.mobile.db.entity;

import android.util.Log;

import com.google.gson.Gson;
import com.valrotia.mobile.webservice.rest.RestManager;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.HttpResponse;

public class LoginRestEntity implements ISession {

	public static final String DATASOURCE = "datasource";

	/**
	 * Request paths passed to the RestManager's rest client. They are static and non-final, so
	 * changing them affects every instance.
	 */
	public static String startSessionPath = "/startsession";
	public static String endSessionPath = "/endsession";

	protected RestManager datasource;

	protected String user;
	protected int sessionId;

	public LoginRestEntity(Hashtable<Object, Object> params) {
		this.init(params);
	}

	/**
	 * Initializate the entity properties.
	 */
	public void init(Hashtable<Object, Object> params) {
		this.datasource = (RestManager) params.get("datasource");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int startSession(String user, String password) throws Exception {
		Gson gson = new Gson();
		HttpResponse response = null;
		HashMap<Object, Object> hm = new HashMap<Object, Object>();
		hm.put("user", user);
		hm.put("password", password);
		response = (HttpResponse) datasource.getRest().get(startSessionPath, null, hm);
		// No response means no server: the caller reports it as a connection error, not a refusal.
		if (response == null) {
			throw new java.io.IOException("No response from " + datasource.getRest().getUrl() + startSessionPath);
		}
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(response.getEntity().getContent());
			// The body is read as a single JSON integer; e.g. a body of 1234 sets sessionId to
			// 1234. A parse failure is logged and rethrown.
			sessionId = gson.fromJson(reader, Integer.class);
		} catch (Exception e) {
			Log.e(LoginRestEntity.class.getName(), e.getMessage());
			throw e;
		} finally {
			closeQuietly(reader);
		}
		// user is set only after the id has been parsed, so a failed login leaves the previous
		// user in place.
		this.user = user;
		
		return sessionId;
	}

	@Override
	public int endSession() throws Exception {
		Gson gson = new Gson();
		HttpResponse response = null;
		HashMap<Object, Object> hm = new HashMap<Object, Object>();
		hm.put("user", user);
		// The stored user and session id are not cleared after the session ends.
		hm.put("sessionid", sessionId);
		response = (HttpResponse) datasource.getRest().get(endSessionPath, null, hm);
		
		InputStreamReader reader = null;
		try {
			// A null response fails inside this try, so it also yields -1, as do read and parse
			// errors.
			reader = new InputStreamReader(response.getEntity().getContent());
			return gson.fromJson(reader, Integer.class);
		} catch (Exception e) {
			Log.e(LoginRestEntity.class.getName(), e.getMessage());
			return -1;
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Close errors are logged and swallowed so they do not replace the method's result or an
	 * exception already being thrown.
	 */
	private static void closeQuietly(InputStreamReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (java.io.IOException e) {
				Log.e(LoginRestEntity.class.getName(), e.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSessionId() {
		return sessionId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUser() {
		return user;
	}

}
