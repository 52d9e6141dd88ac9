/*
 * Stand-in for the Ingest service (not the real one): a loopback HTTP server with the onboard
 * operations XL calls. Each table's state lives in the table entries of the Ingest home's
 * config/config.xml (init_mode, onboard_state, buffer_row_count), which Ingest owns, so every
 * change is written back there. At start it prepares flow_pipeline_errors in the metadata database
 * as the schema owner ("ingest"), the way the project's customer log does.
 *
 * Usage: IngestStub <ingest home> [port]   (port defaults to the main web_port, else 8081)
 */
package com.elnenia.flow.stubs;

import com.elnenia.flow.common.custlog.DestinationConnection;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigManagerXml;
import com.elnenia.flow.xlingest.util.JdbcDriverLoader;
import com.elnenia.flow.xlingest.util.JsonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

public class IngestStub {

	static final String BASE = "/ingest/api/ingest/ops/onboard/";

	final ConfigManagerXml config;

	public IngestStub(String home) {
		config = new ConfigManagerXml(new File(home, "config/config.xml").getPath());
		config.loadConfig();
	}

	public static void main(String[] args) throws Exception {
		IngestStub stub = new IngestStub(args[0]);
		int port = Integer.parseInt(args.length > 1 ? args[1] : stub.config.getParamDeafult(
				ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_WEB_PORT, "8081"));
		stub.prepareErrorTable();
		stub.start(port);
		System.out.println("Ingest stand-in listening on 127.0.0.1:" + port);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, this::handle);
		server.start();
		return server;
	}

	// Creates or upgrades flow_pipeline_errors; failures are reported and the stand-in goes on.
	public void prepareErrorTable() {
		Map<String, String> dst = config.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);
		Map<String, String> meta = config.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA);
		try {
			DestinationConnection store = DestinationConnection.destination(dst).metadata(meta)
					.component("ingest", "stub").program("ingest", "stub").migrate(true)
					.loader(JdbcDriverLoader::load).store();
			if (store != null) {
				try (Connection c = store.open()) {
					System.out.println("Prepared flow_pipeline_errors in " + store.params().get("meta_db"));
				}
			}
		} catch (Exception ex) {
			System.out.println("Could not prepare flow_pipeline_errors: " + ex);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, Object> reply;
		int code = 200;
		try {
			String op = ex.getRequestURI().getRawPath().substring(BASE.length());
			if (ex.getRequestMethod().equals("GET") && op.startsWith("xl-status/")) {
				String[] p = op.substring("xl-status/".length()).split("/");
				reply = status(decode(p[0]), decode(p[1]), decode(p[2]));
			} else if (ex.getRequestMethod().equals("POST") && (op.equals("xl-running") || op.equals("xl-handoff"))) {
				Map<String, Object> body = JsonUtils.getMapFromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reply = move(op, (String) body.get("db"), (String) body.get("schema"), (String) body.get("table"));
			} else {
				code = 404;
				reply = Map.of("success", false, "message", "No such operation " + op);
			}
		} catch (RuntimeException e) {
			code = 400;
			reply = Map.of("success", false, "message", String.valueOf(e.getMessage()));
		}
		if (reply == null) {
			code = 404;
			reply = Map.of("success", false, "message", "Unknown table");
		}
		byte[] out = JsonUtils.getJsonFromObject(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static String tableId(String db, String schema, String table) {
		return db + ":" + schema + "." + table;
	}

	synchronized Map<String, Object> status(String db, String schema, String table) {
		Map<String, String> tab = config.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tableId(db, schema, table));
		if (tab == null) return null;
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("onboard_state", tab.getOrDefault("onboard_state", ""));
		reply.put("init_mode", tab.getOrDefault("init_mode", ""));
		reply.put("buffer_row_count", Long.parseLong(tab.getOrDefault("buffer_row_count", "0")));
		return reply;
	}

	// xl_pending -> xl_running on xl-running; xl_pending or xl_running -> active on xl-handoff
	synchronized Map<String, Object> move(String op, String db, String schema, String table) {
		String id = tableId(db, schema, table);
		Map<String, String> tab = config.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, id);
		if (tab == null) return null;
		String state = tab.getOrDefault("onboard_state", "");
		String next = state;
		if (op.equals("xl-running") && state.equals("xl_pending")) {
			next = "xl_running";
		} else if (op.equals("xl-handoff") && (state.equals("xl_pending") || state.equals("xl_running"))) {
			next = "active";
		}
		if (!next.equals(state)) {
			config.setParam(ConfigManager.CONFIG_SECTION_TABLE, id, "onboard_state", next);
			config.saveConfig();
			System.out.println(id + ": " + state + " -> " + next);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("success", true);
		reply.put("onboard_state", next);
		return reply;
	}

}
