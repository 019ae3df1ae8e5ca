/*
 * Holds the shared intent extra keys for filter keys, attribute values and entity name, plus other
 * data keys and the insert mode value.
 */
package com.valrotia.mobile;

/**
 * Entity Constants.
 *
 */
public class EntityConstant {

	public final static String KV_KEY = "keys_values";

	public final static String AV_KEY = "attributes_values";

	public static final String ENTITY_KEY = "entity_name_key";
	
	public static final String DATA = "data";
	
	public static final String RECORD = "record";

	public static final int INSERT_MODE = 1;

	private EntityConstant() {

	}

}
