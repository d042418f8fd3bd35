/*
 * Thin wrappers over System.getProperty that yield null, or the given default, when a property is
 * unset.
 */
package com.drarara.commons.util.lang;

/**
 * Typed access to system properties.
 */
public class SystemProperties {

	public static String stringProp(String name) {
		return System.getProperty(name);
	}

	public static String stringProp(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
