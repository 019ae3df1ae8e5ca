/*
 * Splits strings with StringTokenizer into either a Vector of tokens or a Hashtable of key/value
 * pairs.
 */
package com.valrotia.mobile.util;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ApplicationManager
{
	/**
	 * Null input yields an empty vector, and a null separator yields the whole string as one
	 * token; otherwise runs of separator characters collapse, so "a,,b" with "," gives [a, b].
	 */
	public static Vector<Object> getTokensAt(String str, String separator)
	{

		Vector<Object> result = new Vector<Object>();
		if (str == null) {
			return result;
		}

		if (separator == null) {
			result.add(str);
			return result;
		}
		StringTokenizer st = new StringTokenizer(str, separator);
		while (st.hasMoreTokens()) {
			result.add(st.nextToken());
		}
		return result;

	}

	public static Hashtable<Object, Object> getTokensAt(String str, String separator, String separatorPair)
	{

		Hashtable<Object, Object> result = new Hashtable<Object, Object>();

		// A string that contains neither separator maps to itself, so "abc" gives {abc=abc}; str,
		// separator and separatorPair must all be non-null.
		if ((str.indexOf(separator) == -1) && (str.indexOf(separatorPair) == -1)) {
			result.put(str, str);
			return result;
		}

		StringTokenizer st = new StringTokenizer(str, separator);
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(pair, separatorPair);
			String key = st2.nextToken();
			// A pair with no value maps its key to itself, and later duplicates overwrite earlier
			// ones: "a=1;b;a=2" with ";" and "=" gives {a=2, b=b}. Tokens after the second, as in
			// "c=1=2", are dropped.
			if (!st2.hasMoreTokens()) {
				result.put(key, key);
			} else {
				String value = st2.nextToken();
				result.put(key, value);
			}
		}
		return result;

	}

}
