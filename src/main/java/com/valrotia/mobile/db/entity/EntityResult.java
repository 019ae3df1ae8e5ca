package com.valrotia.mobile.db.entity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Result of an entity operation, stored by column: each column name maps to a List holding one
 * value per record, so index i of every list is record i. The result code and message travel in
 * the same table under "code" and "message", which is also how the JSON of the REST backend
 * carries them; entries that are not lists are never taken for columns.
 */
public class EntityResult extends Hashtable<Object, Object> {

	public static final String CODE = "code";
	public static final String MESSAGE = "message";

	public EntityResult() {
		super();
	}

	public EntityResult(String[] columns) {
		super();
		for (String column : columns) {
			this.put(column, new ArrayList<Object>());
		}
	}

	public EntityResult(List<Object> columns) {
		super();
		for (Object column : columns) {
			this.put(column, new ArrayList<Object>());
		}
	}

	/**
	 * Number of records: the size of the first column found, or 0 without columns.
	 */
	public int calculateRecordNumber() {
		for (Object value : this.values()) {
			if (value instanceof List) {
				return ((List) value).size();
			}
		}
		return 0;
	}

	/**
	 * Record at index as column -> value. Null values are left out.
	 */
	public Hashtable getRecordValues(int index) {
		Hashtable<Object, Object> record = new Hashtable<Object, Object>();
		for (Map.Entry<Object, Object> entry : this.entrySet()) {
			if (entry.getValue() instanceof List) {
				List column = (List) entry.getValue();
				if (index < column.size() && column.get(index) != null) {
					record.put(entry.getKey(), column.get(index));
				}
			}
		}
		return record;
	}

	/**
	 * Inserts the record at index. A column the record lacks gets null; a column new to this
	 * result is created with null for the records already there.
	 */
	public void addRecord(Map record, int index) {
		int records = this.calculateRecordNumber();
		for (Object key : record.keySet()) {
			if (!(this.get(key) instanceof List)) {
				List<Object> column = new ArrayList<Object>();
				for (int i = 0; i < records; i++) {
					column.add(null);
				}
				this.put(key, column);
			}
		}
		for (Map.Entry<Object, Object> entry : this.entrySet()) {
			if (entry.getValue() instanceof List) {
				((List) entry.getValue()).add(index, record.get(entry.getKey()));
			}
		}
	}

	public void deleteRecord(int index) {
		for (Object value : this.values()) {
			if (value instanceof List) {
				((List) value).remove(index);
			}
		}
	}

	public int getCode() {
		Object code = this.get(CODE);
		return code instanceof Number ? ((Number) code).intValue() : 0;
	}

	public void setCode(int code) {
		this.put(CODE, code);
	}

	public String getMessage() {
		Object message = this.get(MESSAGE);
		return message == null ? null : message.toString();
	}

	public void setMessage(String message) {
		if (message == null) {
			this.remove(MESSAGE);
		} else {
			this.put(MESSAGE, message);
		}
	}

	public boolean isWrong() {
		return this.getCode() != 0;
	}
}
