/*
 * Holds a method name and its argument array together, and prints both in toString with the
 * arguments expanded element by element.
 */
package com.belletec.eventAnalyzer.cache;

import java.util.Arrays;

public class CacheMethod {
	public String method;
	public Object[] params;

	public CacheMethod(String action, Object[] args) {
		method = action;
		params = args;
	}

	@Override
	public String toString() {
		return "CacheMethod{" +
				"method='" + method + '\'' +
				", params=" + Arrays.toString(params) +
				'}';
	}
}
