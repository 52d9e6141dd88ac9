/*
 * Each instance builds its own environment on the local MariaDB and on two free ports. The
 * constructor writes the example Ingest config.xml with xl_src, xl_dst and xl_meta renamed to the
 * prefix, loads the example source SQL and drops prefix_meta. start() launches IngestStub once in
 * this JVM, then IXLMain as a child java process, and waits for /healthz. stop() writes the exit
 * file and waits for the process to end, and close() also stops IngestStub. The remaining methods
 * are HTTP helpers, task polling through kl, and SQL helpers used by the tests.
 */
package com.elnenia.flow.xlingest;

import com.elnenia.flow.stubs.IngestStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the example Ingest home and source tables under the database prefix {@code prefix}
 * (xl_src becomes prefix_src and so on) on the local MariaDB, the Ingest stand-in in this JVM, and
 * the service started as its own process through IXLMain on free ports.
 */
public class Service implements AutoCloseable {

	public static final ObjectMapper JSON = new ObjectMapper();

	public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";

	public final String prefix;
	public final Path xlHome;
	public final Path ingestHome;
	public final int port;
	public final int ingestPort;
	/**
	 * Extra environment variables for the child process; they are only read by start(), so set
	 * them before calling it.
	 */
	public final java.util.Map<String, String> env = new java.util.HashMap<>();
	/**
	 * Null while the service is not running; stop() sets it back to null, so a second stop does
	 * nothing.
	 */
	Process process;
	/**
	 * Created on the first start and kept across restarts, so only the service process is
	 * restarted.
	 */
	HttpServer ingest;
	final HttpClient http = HttpClient.newHttpClient();

	public Service(String prefix, Path dir) throws Exception {
		this.prefix = prefix;
		xlHome = dir.resolve("xl");
		ingestHome = dir.resolve("ingest");
		// Both ports are chosen once, so a restart reuses the same ports.
		port = freePort();
		ingestPort = freePort();
		Files.createDirectories(ingestHome.resolve("config"));
		Files.writeString(ingestHome.resolve("config/config.xml"), rename(Files.readString(Path.of("stubs/ingest/config/config.xml"))));
		// The SQL is split at a semicolon followed by optional whitespace and a line break, so a
		// semicolon inside a line does not split a statement.
		sql(rename(Files.readString(Path.of("stubs/xl_src.sql"))).split(";\\s*\\n"));
		// The metadata database is dropped so the service starts on an empty one.
		sql("DROP DATABASE IF EXISTS " + prefix + "_meta");
	}

	String rename(String text) {
		// For example, with prefix xlc, xl_src becomes xlc_src and xl_meta becomes xlc_meta; other
		// xl_ names are left as they are.
		return text.replaceAll("xl_(src|dst|meta)", prefix + "_$1");
	}

	/** Starts the Ingest stand-in and the service, and waits until the service answers. */
	public Service start(String... extraArgs) throws Exception {
		if (ingest == null) {
			IngestStub stub = new IngestStub(ingestHome.toString());
			stub.prepareErrorTable();
			ingest = stub.start(ingestPort);
		}
		// The child runs on this JVM's java binary with the test class path, so it sees IXLMain
		// and the test classes.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), IXLMain.class.getName(),
				"--xl.home", xlHome.toString(), "--ingest.home", ingestHome.toString(),
				"--server.port", "" + port, "--ingest.api.port", "" + ingestPort));
		cmd.addAll(List.of(extraArgs));
		Files.createDirectories(xlHome);
		// A leftover exit file from an earlier stop() is removed before launch, because stop()
		// uses that file as its signal.
		Files.deleteIfExists(xlHome.resolve("exit"));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().putAll(env);
		process = pb.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(xlHome.resolve("out.log").toFile())).start();
		// While nothing listens, status returns -1, so polling goes on every 500 ms for up to 90
		// s.
		waitFor("service start", 90, () -> process.isAlive() && status("/healthz") == 200);
		return this;
	}

	/** Stops the service through its exit file. */
	public void stop() throws Exception {
		if (process == null) return;
		Files.writeString(xlHome.resolve("exit"), "");
		// After a 30-second grace period the process is killed forcibly.
		if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		process = null;
	}

	@Override
	public void close() throws Exception {
		stop();
		if (ingest != null) ingest.stop(0);
	}

	public int status(String path) {
		try {
			return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
					HttpResponse.BodyHandlers.discarding()).statusCode();
		} catch (IOException | InterruptedException ex) {
			// A connection failure maps to -1, so waitFor can poll before the server is up.
			return -1;
		}
	}

	public String get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString()).body().trim();
	}

	/** Runs a command, e.g. cmd("tcn", "tab", t, "col", "id"). */
	public String cmd(String cmd, String... params) throws Exception {
		StringBuilder path = new StringBuilder("/ixl?cmd=" + cmd);
		// Parameters come as name/value pairs, and only the values are URL-encoded. For example,
		// cmd("td", "tab", "default:xlc_src.t") requests /ixl?cmd=td&tab=default%3Axlc_src.t.
		for (int i = 0; i < params.length; i += 2) {
			path.append('&').append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return get(path.toString());
	}

	public HttpResponse<String> post(String cmd, String json) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ixl?cmd=" + cmd))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Queues a task with the command and waits until kl shows it ended; returns its kl entry. */
	public JsonNode run(String cmd, String... params) throws Exception {
		String id = JSON.readTree(cmd(cmd, params)).get("taskId").asText();
		// Each check asks kl again until the task's stage is C, for up to 90 s; the final entry is
		// then fetched once more.
		waitFor(cmd + " " + id, 90, () -> task(id) != null && task(id).get("stage").asText().equals("C"));
		return task(id);
	}

	public JsonNode task(String id) throws Exception {
		for (JsonNode t : JSON.readTree(cmd("kl")).get("taskList")) {
			if (t.get("taskId").asText().equals(id)) return t;
		}
		return null;
	}

	public String table(String name) {
		// For example, prefix xlc and name orders give default:xlc_src.orders.
		return "default:" + prefix + "_src." + name;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, int seconds, Check check) throws Exception {
		// The check runs at least once, and an exception it throws ends the wait at once.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(500);
		}
	}

	public static void sql(String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection(MARIADB, "root", ""); Statement s = c.createStatement()) {
			for (String st : statements) {
				// A piece left blank after removing whole "--" comment lines is skipped, such as
				// the empty tail after the last semicolon.
				if (!st.replaceAll("(?m)^--.*$", "").isBlank()) s.execute(st);
			}
		}
	}

	public static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(MARIADB, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				// Values are joined with "|", and an SQL NULL appears as the text null. An empty
				// string leaves two pipes side by side, as in A3||3.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	public String log() throws IOException {
		File f = xlHome.resolve("out.log").toFile();
		// Gives the empty string if the service never wrote any output.
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	static int freePort() throws IOException {
		// Port 0 lets the operating system pick a free port, which is read before the socket
		// closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
