/*
 * Serializable holder of the fields kv, sqltypes, user, entity and sessionid, with plain accessors
 * and no validation.
 */
package com.valrotia.mobile.webservice.rest.parameter;

import java.io.Serializable;
import java.util.Map;

/**
 * The setters store the given maps by reference, so later changes to them show through; sessionid
 * is 0 and the other fields are null until set.
 */
public class DeleteParameter implements Serializable {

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

	public Map<Object, Object> getSqltypes() {
		return this.sqltypes;
	}

	public void setSqltypes(Map<Object, Object> sqltypes) {
		this.sqltypes = sqltypes;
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

	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
