package com.calvodex.sdpod.v3api.serializers;

import java.nio.charset.StandardCharsets;

/**
 * Turns a value into bytes (the UTF-8 text of its JSON or string form) and back, the class of the
 * value being named on the way back (it must have a constructor taking that text, as JSONObject,
 * JSONArray, String and the number classes do).
 */
public class SDPSerializerUtil {

	private SDPSerializerUtil() {
	}

	public static byte[] getBytes(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		return value.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static Object fromBytes(String className, byte[] data) throws Exception {
		if (data == null) {
			return null;
		}
		String text = new String(data, StandardCharsets.UTF_8);
		Class<?> type = Class.forName(className);
		if (type == String.class) {
			return text;
		}
		return type.getConstructor(String.class).newInstance(text);
	}
}
