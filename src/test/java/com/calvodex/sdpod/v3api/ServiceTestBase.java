package com.calvodex.sdpod.v3api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;

/**
 * Starts the service once per JVM and sends requests to it as a client does.
 */
public abstract class ServiceTestBase {

	protected static int port;

	public static class Response {
		public int status;
		public JSONObject json;
	}

	@BeforeClass
	public static void startService() throws Exception {
		port = APIServer.start(0);
	}

	/**
	 * Sends METHOD /api/v3 + path with input_data (may be null); headers are name, value pairs.
	 * GET and DELETE send input_data in the query, POST and PUT as a form body.
	 */
	protected static Response call(String method, String path, String inputData, String... headers) throws Exception {
		String param = inputData == null ? null : "input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
		boolean inBody = param != null && (method.equals("POST") || method.equals("PUT"));
		if (param != null && !inBody) {
			path += (path.contains("?") ? "&" : "?") + param;
		}
		return send(method, path, inBody ? "application/x-www-form-urlencoded" : null, inBody ? param.getBytes(StandardCharsets.UTF_8) : null, headers);
	}

	/**
	 * Sends METHOD /api/v3 + path with a body of the content type (none when the body is null).
	 */
	protected static Response send(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/v3" + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		try (InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			response.json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return response;
	}
}
