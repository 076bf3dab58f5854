package com.ucweb.h5runtime.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's callJava request: {"className": ..., "methodName": ..., "args": {...}}. A request
 * that is no JSON object leaves every part null.
 */
public class ParameterObject {
	private String className;
	private String methodName;
	private JSONObject args;

	public ParameterObject(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			className = obj.optString("className", null);
			methodName = obj.optString("methodName", null);
			args = obj.optJSONObject("args");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public JSONObject getArgs() {
		return args;
	}
}
