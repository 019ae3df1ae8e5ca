/*
 * Serializable holder of both the av and kv maps plus sqltypes, user, entity and sessionid, with
 * plain accessors and no validation.
 */
package com.valrotia.mobile.webservice.rest.parameter;

import java.io.Serializable;
import java.util.Map;

/**
 * The map setters keep the given references without copying; sessionid starts at 0 and the other
 * fields at null until set.
 */
public class UpdateParameter implements Serializable {

	protected Map<Object, Object> av;

	protected Map<Object, Object> kv;

	protected String user;

	protected Map<Object, Object> sqltypes;

	protected int sessionid;

	protected String entity;

	public Map<Object, Object> getKv() {
		return this.kv;
	}

	public void setKv(Map<Object, Object> kv) {
		this.kv = kv;
	}

	public int getSessionid() {
		return this.sessionid;
	}

	public void setSessionid(int sessionid) {
		this.sessionid = sessionid;
	}

	public String getEntity() {
		return this.entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Map<Object, Object> getAv() {
		return this.av;
	}

	public void setAv(Map<Object, Object> av) {
		this.av = av;
	}

	public Map<Object, Object> getSqltypes() {
		return this.sqltypes;
	}

	public void setSqltypes(Map<Object, Object> sqltypes) {
		this.sqltypes = sqltypes;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
