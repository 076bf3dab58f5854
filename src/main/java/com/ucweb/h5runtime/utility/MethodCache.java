package com.ucweb.h5runtime.utility;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * The static methods that the engine's callJava has looked up, by "className_methodName".
 */
public class MethodCache {
	private static HashMap<String, Method> methods = new HashMap<String, Method>();

	public static Method getMethod(String key) {
		return methods.get(key);
	}

	public static void addMethod(String key, Method method) {
		methods.put(key, method);
	}

	/**
	 * The class's public static method of that name, or null.
	 */
	public static Method getMethod(Class<?> clz, String methodName) {
		for (Method method : clz.getMethods()) {
			if (method.getName().equals(methodName)
					&& Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}
}
