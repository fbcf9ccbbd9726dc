package com.calvodex.sdpod.v3api.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The framework configuration read at start from conf/api_conf.json on the class path: the base
 * package of handlerimpl.* and listener.* classes, and the whole configuration JSON.
 */
public class APIConfiguration {

	private static JSONObject configObject = new JSONObject();

	public static void load(String classpathResource) {
		String text = readResource(classpathResource);
		if (text == null) {
			throw new IllegalStateException("Configuration not found: " + classpathResource);
		}
		configObject = new JSONObject(text);
	}

	public static String getBaseDirectory() {
		return configObject.optString("base_directory", "com.calvodex.sdpod.v3api");
	}

	public static JSONObject getConfigObject() {
		return configObject;
	}

	/**
	 * Returns the text of a class-path file, or null when there is none.
	 */
	public static String readResource(String classpathPath) {
		try (InputStream in = APIConfiguration.class.getClassLoader().getResourceAsStream(classpathPath)) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (java.io.IOException ex) {
			throw new IllegalStateException("Cannot read " + classpathPath, ex);
		}
	}
}
