package com.brivivik.cocosales.util;

import java.text.Normalizer;

/**
 * Matching of list items against index keywords.
 */
public class StringMatcher {

	/**
	 * Whether value starts with keyword, ignoring case and accents (Ñ is kept apart from N).
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) {
			return false;
		}
		return fold(value).startsWith(fold(keyword));
	}

	private static String fold(String text) {
		String upper = text.toUpperCase().replace("Ñ", "\u0000");
		return Normalizer.normalize(upper, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace("\u0000", "Ñ");
	}
}
