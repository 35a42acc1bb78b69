// Replacement for the SDK server that SDKServer.s_serverURL names, which is the maker's and can't be had:
// a small HTTP server on loopback answering the SDK's calls. The config value and the in-app messages are
// given when it starts; a user's disabled action groups are left out of that user's messages.
package com.veldavik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKServerStandIn {
	private static final String BASE = "/api/v1/sdk/";

	private final HttpServer server;
	private final int config;
	private final JSONArray msgs;
	private final Map<String, Set<String>> disabledGroups = new HashMap<String, Set<String>>();
	/** Every request, as "METHOD path?query", oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public SDKServerStandIn(int config, JSONArray msgs) throws IOException {
		this.config = config;
		this.msgs = msgs;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to hand SDKServer.setServerURL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		requests.add(method + " " + path + "?" + exchange.getRequestURI().getRawQuery());
		JSONObject answer;
		try {
			answer = answer(method, path.startsWith(BASE) ? path.substring(BASE.length()).split("/") : new String[0]);
		} catch (JSONException e) {
			answer = new JSONObject();
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(String method, String[] call) throws JSONException {
		String name = call.length > 0 ? call[0] : "";
		if (method.equals("GET") && name.equals("getConfig") && call.length == 1)
			return new JSONObject().put("response", 0).put("result", config);
		if (method.equals("GET") && name.equals("getIAM") && call.length == 2) {
			Set<String> disabled = disabledGroups.getOrDefault(call[1], Collections.<String>emptySet());
			JSONArray userMsgs = new JSONArray();
			for (int i = 0; i < msgs.length(); i++)
				if (!disabled.contains(msgs.getJSONObject(i).optString("msg_serial_grp")))
					userMsgs.put(msgs.getJSONObject(i));
			return new JSONObject().put("response", 0).put("result", new JSONObject().put("msgs", userMsgs));
		}
		if (method.equals("POST") && call.length == 3 && (name.equals("disableAction") || name.equals("enableAction"))) {
			Set<String> disabled = disabledGroups.computeIfAbsent(call[1], k -> new HashSet<String>());
			if (name.equals("disableAction"))
				disabled.add(call[2]);
			else
				disabled.remove(call[2]);
			return new JSONObject().put("response", 0);
		}
		return new JSONObject().put("response", 404).put("message", "unknown call " + method + " " + String.join("/", call));
	}
}
