/*
 * Loads classes by name, rethrowing a missing class as an unchecked NoClassDefFoundError that
 * keeps its cause.
 */
package com.alibaba.service.freemarker;

class ClassLiteralHolder {
	static Class freeMarkerServiceClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException t) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(t);
		}
	}
}
