/*
 * Wraps one private SharedPreferences file named after the package, with typed getters that fall
 * back to 0 or the given default, and setters that either commit or apply.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's preferences, over the app's SharedPreferences. The last one constructed is
 * ZPreferences.instance. A write with flush true reaches storage before it returns; the others
 * are written in the background, or at the next flush().
 */
public class ZPreferences {
	/**
	 * Static and overwritten by every construction; readers such as CtrSaveManager get null until
	 * one exists.
	 */
	public static ZPreferences instance;

	private final SharedPreferences prefs;

	public ZPreferences(Context context) {
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		instance = this;
	}

	private static void write(SharedPreferences.Editor editor, boolean flush) {
		if (flush) {
			// commit blocks until written and returns a success flag, which is ignored here; apply
			// returns at once.
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public void flush() {
		prefs.edit().commit();
	}

	public boolean hasKey(String key) {
		return prefs.contains(key);
	}

	public int getIntForKey(String key) {
		return getIntForKey(key, 0);
	}

	public int getIntForKey(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public float getFloatForKey(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public String getStringForKey(String key) {
		return prefs.getString(key, "");
	}

	public void setIntForKey(String key, int value, boolean flush) {
		write(prefs.edit().putInt(key, value), flush);
	}

	/**
	 * Stored as a long, so reading it back needs SharedPreferences' long getter; the int getters
	 * here would throw a ClassCastException on this key.
	 */
	public void setInt64ForKey(String key, long value, boolean flush) {
		write(prefs.edit().putLong(key, value), flush);
	}

	public void setStringforKey(String key, String value, boolean flush) {
		write(prefs.edit().putString(key, value), flush);
	}
}
