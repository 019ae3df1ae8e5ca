package com.brivivik.cocosales.sync.parameter;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable holder for the sync requests posted to the backend (syncdownmobile,
 * syncupmobile): the entities in data, with the user, session and company.
 */
public class SyncParameter implements Serializable {

	protected Map data;

	protected Number idej;

	protected Integer sessionid;

	protected String user;

	public void setData(Map data) {
		this.data = data;
	}

	public void setIdej(Number idej) {
		this.idej = idej;
	}

	public void setSessionid(Integer sessionid) {
		this.sessionid = sessionid;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
