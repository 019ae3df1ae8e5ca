package com.valrotia.mobile;

import java.io.Serializable;

/**
 * A filter value with a comparison condition instead of plain equality; remote entities send it
 * tagged with its condition code.
 */
public class SearchValue implements Serializable {

	protected int condition;

	protected Object value;

	public SearchValue(int condition, Object value) {
		this.condition = condition;
		this.value = value;
	}

	public int getCondition() {
		return this.condition;
	}

	public Object getValue() {
		return this.value;
	}
}
