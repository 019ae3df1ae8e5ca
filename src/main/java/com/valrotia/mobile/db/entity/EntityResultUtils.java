/*
 * Copies an SQLite cursor's rows into an EntityResult, and finds the row index of an EntityResult
 * whose column values match a set of key/value pairs.
 */
package com.valrotia.mobile.db.entity;

import android.database.Cursor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class EntityResultUtils {

	public static EntityResult cursorToEntityResult(Cursor cursor) {
		String[] columns = cursor.getColumnNames();
		EntityResult entityResult = new EntityResult(columns);
		// On an empty cursor isAfterLast is already true, so the result keeps its column names but
		// gets no records.
		cursor.moveToFirst();
		int columnCount = columns.length;

		while (!cursor.isAfterLast()) {
			Hashtable<Object, Object> record = new Hashtable<Object, Object>();
			// Register the values of each column
			for (int i = 0; i < columnCount; i++) {
				String value = cursor.getString(i);
				// Null column values are left out of the record because a Hashtable cannot hold
				// null values.
				if (value != null) {
					record.put(columns[i], value);
				}
			}
			entityResult.addRecord(record, 0);
			cursor.moveToNext();
		}
		return entityResult;
	}

	/**
	 * Returns the row index where every key's column equals its given value, or -1 on empty input,
	 * a missing or non-list column, or no match. The column of whichever key the enumeration
	 * yields first is scanned with indexOf. For each hit, the other keys' columns are compared at
	 * that index. Example: keys {id=5, type=A}, where id holds 5 at rows 2 and 7 and type holds A
	 * only at row 7; row 2 fails on type, so the search resumes at 3 and returns 7.
	 */
	public static int getValuesKeysIndex(EntityResult entity, Hashtable<Object, Object> keysValues) {
		if (keysValues.isEmpty()) {
			return -1;
		}
		Vector vKeys = new Vector();
		Enumeration keysEnum = keysValues.keys();
		while (keysEnum.hasMoreElements()) {
			vKeys.add(keysEnum.nextElement());
		}
		Object oVector = entity.get(vKeys.get(0));
		if ((oVector == null) || (!(oVector instanceof List))) {
			return -1;
		}

		if (vKeys.size() == 1) {
			return ((List) oVector).indexOf(keysValues.get(vKeys.get(0)));
		}

		int from = -1;
		do {
			from = ((Vector) oVector).indexOf(keysValues.get(vKeys.get(0)), from + 1);
			if (from < 0) {
				return -1;
			}
			boolean contintinue = true;
			for (int i = 1; i < vKeys.size(); i++) {
				Object oValue = keysValues.get(vKeys.get(i));
				Object oVector2 = entity.get(vKeys.get(i));
				if ((oVector2 == null) || (!(oVector2 instanceof Vector))) {
					return -1;
				}
				if (!oValue.equals(((Vector) oVector2).get(from))) {
					contintinue = false;
					break;
				}
			}
			if (contintinue) {
				break;
			}
		} while (true);
		return from;
	}

}
