/*
 * Serializable holder of av, sqltypes, entity, sessionid and user with plain accessors; unlike the
 * delete holder, it carries av and no kv.
 */
package com.valrotia.mobile.webservice.rest.parameter;

import java.io.Serializable;
import java.util.Map;

/**
 * The setters keep the given map references without copying; sessionid starts at 0 and the other
 * fields at null.
 */
public class InsertParameter implements Serializable {

	protected Map<Object, Object> av;

	protected Map<Object, Object> sqltypes;

	protected String entity;

	protected int sessionid;

	protected String user;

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
