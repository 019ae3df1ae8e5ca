/*
 * Serializable holder of kv, av, sqltypes, user, entity, sessionid and a type code chosen from
 * three constants, with plain accessors.
 */
package com.valrotia.mobile.webservice.rest.parameter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class QueryParameter implements Serializable {

	/**
	 * The codes 0, 1 and 2 only label values for type; nothing in this class branches on them.
	 */
	public static final int JSON_ARRAY = 0;

	public static final int ENTITY_RESULT_JSON_ARRAY = 1;

	public static final int ENTITY_RESULT = 2;

	protected Map<Object, Object> kv;

	protected String user;

	protected Map<Object, Object> sqltypes;

	protected int sessionid;

	protected String entity;

	protected int type;

	/**
	 * av is a List here, whereas the insert and update holders keep av as a Map.
	 */
	protected List<Object> av;

	/**
	 * New instances default type to ENTITY_RESULT (2) rather than the int default 0, which would
	 * equal JSON_ARRAY.
	 */
	public QueryParameter() {
		super();
		this.type = QueryParameter.ENTITY_RESULT;
	}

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

	public int getType() {
		return this.type;
	}

	/**
	 * Any int is accepted; nothing checks it against the three constants.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public List<Object> getAv() {
		return this.av;
	}

	public void setAv(List<Object> av) {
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
