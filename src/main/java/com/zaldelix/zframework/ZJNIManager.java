/*
 * A string-keyed map of manager objects; put replaces any manager already under the key, and get
 * returns null for an unknown key.
 */
package com.zaldelix.zframework;

import java.util.HashMap;
import java.util.Map;

/**
 * The managers handed to the engine, by JNI key.
 */
public class ZJNIManager {
	private final Map<String, Object> managers = new HashMap<String, Object>();

	public void put(String key, Object manager) {
		managers.put(key, manager);
	}

	public Object get(String key) {
		return managers.get(key);
	}
}
