/*
 * Turns a string into a single-line Base64 string, encoding it as UTF-8 first.
 */
package com.zf.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {
	/** Base64 of the string's UTF-8 bytes, on one line. */
	public static String encodeString(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
