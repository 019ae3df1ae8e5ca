/*
 * Contract for create, update, delete and query on an entity: column/value tables carry the data
 * and filters, each call takes a session id, and each returns an EntityResult.
 */
package com.valrotia.mobile.db.entity;

import java.util.Hashtable;
import java.util.List;

public interface IEntity {

	EntityResult insert(Hashtable<Object, Object> attributes, int sessionId) throws Exception;

	EntityResult update(Hashtable<Object, Object> attributesValues, Hashtable<Object, Object> keysValues, int sessionId) throws Exception;

	EntityResult delete(Hashtable<Object, Object> keysValues, int sessionId) throws Exception;

	EntityResult query(Hashtable<Object, Object> keysValues, List<Object> attributes, int sessionId) throws Exception;
	
}
