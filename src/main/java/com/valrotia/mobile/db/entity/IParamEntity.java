/*
 * Exposes an entity's table names and its column and key lists.
 */
package com.valrotia.mobile.db.entity;

import java.util.List;

public interface IParamEntity {

	List<Object> getColumns();

	List<Object> getInsertColumns();

	List<Object> getKeys();

	String getQueryTable();

	String getTable();

	List<Object> getUpdateColumns();

}
