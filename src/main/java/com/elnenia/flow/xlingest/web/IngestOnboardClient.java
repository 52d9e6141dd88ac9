/*
 * Calls the local Ingest service over loopback HTTP to read one table's onboarding status and to
 * post the handoff and running transitions. Each call takes a config table key and splits it into
 * database, schema and table. Every public call opens a customer-log scope for its operation and
 * resolves the port anew. Failures become a warning and a null or false result, so callers never
 * see an exception. getBufferRowCount reads one field from the map that getStatus returns, and the
 * only shared state is the volatile port set by useIngestPort.
 */
package com.elnenia.flow.xlingest.web;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.custlog.XlCustomerLogContext;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JsonUtils;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Local HTTP client for the Ingest onboard operations ({@code /ingest/api/ingest/ops/onboard/...}).
 * XL calls Ingest on loopback using the Ingest listener port (default {@code 8081}).
 *
 * <p>Port resolution (see {@link #resolveIngestPort()}):
 * <ol>
 *   <li>Explicit port given via {@link #useIngestPort(Integer)}.</li>
 *   <li>Local setting {@code ingest_api_port}.</li>
 *   <li>Ingest config web port in the main section.</li>
 *   <li>Default {@value #DEFAULT_INGEST_PORT}.</li>
 * </ol>
 */
public class IngestOnboardClient {
    /**
     * Kept as a string because the port is spliced straight into the URL; it is also the last
     * fallback passed to the Ingest config lookup.
     */
    private static final String DEFAULT_INGEST_PORT = "8081";
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Bounds the wait for Ingest's response; postOnboardOp also reports it in seconds (120) when
     * that wait runs out after the body was sent.
     */
    private static final int READ_TIMEOUT_MS = 120_000;

    /** Optional port set by the caller; takes precedence over config. */
    private static volatile String givenIngestPort = null;

    /**
     * Never instantiated; every member is static.
     */
    private IngestOnboardClient() {
    }

    /** Best-effort {@code GET /ingest/api/ingest/ops/onboard/xl-status/{db}/{schema}/{table}}. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getStatus(String configTableKey) {
        // The scope stays open for the whole call, so the warnings logged below fall inside the
        // XL_STATUS customer-log context.
        try (CustomerLog.Scope __cl = XlCustomerLogContext.open(Operation.XL_STATUS, null, null, configTableKey)) {
            // The port is resolved before the key is checked, so a key without table or schema
            // still reads config but then returns null with no request and no log entry.
            String urlStr = statusUrl(configTableKey, resolveIngestPort());
            if (urlStr == null) {
                return null;
            }

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                // getResponseCode sends the GET and blocks within the connect and read timeouts; a
                // non-2xx body is read from the error stream so the server's message can be
                // logged.
                int code = conn.getResponseCode();
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, so a multi-line body ends up on one line in
                // the log.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(),
                        StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }

                // Any status outside 200..299 counts as failure; for example a 404 logs
                // XOB_STATUS_HTTP with the response body and yields null.
                if (code < 200 || code >= 300) {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_STATUS_HTTP, "xl-status failed for " + configTableKey + " HTTP " + code + " " + sb);
                    return null;
                }
                // This is the only path that returns a parsed map; every failure yields null,
                // which getBufferRowCount treats as zero rows.
                return JsonUtils.getMapFromJson(sb.toString());
            } catch (Exception ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_STATUS_REQUEST, "xl-status request failed for " + configTableKey + ": " + ex.getMessage());
                return null;
            }
        }
    }

    static String statusUrl(String configTableKey, String port) {
        String[] fld = TabUtils.splitEncodedTable(configTableKey == null ? "" : configTableKey);
        if (fld[2] == null || fld[2].length() == 0) {
            return null;
        }
        String db = fld[0] != null && fld[0].length() != 0 ? fld[0] : "default";
        String schema = fld[1];
        if (schema == null || schema.length() == 0) {
            return null;
        }
        return "http://127.0.0.1:" + port
                + "/ingest/api/ingest/ops/onboard/xl-status/" + pathSegment(db)
                + "/" + pathSegment(schema) + "/" + pathSegment(fld[2]);
    }

    /**
     * URLEncoder does form encoding, so a space comes out as "+" and is turned into %20 here, and
     * any %2E or %2D is mapped back to "." or "-". For example "my table" becomes "my%20table" and
     * "a/b" becomes "a%2Fb", so a slash inside a name stays in one segment.
     */
    private static String pathSegment(String value) {
        String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
        return encoded.replace("%2E", ".").replace("%2e", ".").replace("%2D", "-").replace("%2d", "-");
    }

    /**
     * A null map, a missing key and a non-numeric value all give 0; a fractional number is
     * truncated by longValue, so 12.9 becomes 12.
     */
    public static long getBufferRowCount(HashMap<String, Object> status) {
        if (status == null) {
            return 0;
        }
        Object val = status.get("buffer_row_count");
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        return 0;
    }

    /** {@code POST /ingest/api/ingest/ops/onboard/xl-handoff} for the table portion of {@code configTableKey}. */
    public static boolean handoff(String configTableKey) {
        // The label "handoff" only changes log wording; the path picks the endpoint and turns on
        // the onboard_state check in postOnboardOp.
        return postOnboardOp(configTableKey, "xl-handoff", "handoff", Operation.XL_HANDOFF);
    }

    /** {@code POST /ingest/api/ingest/ops/onboard/xl-running} for the table portion of {@code configTableKey}. */
    public static boolean setRunning(String configTableKey) {
        return postOnboardOp(configTableKey, "xl-running", "xl-running", Operation.XL_RUNNING);
    }

    /** Best-effort {@code POST /ingest/api/ingest/ops/onboard/{path}} (e.g. {@code xl-handoff}, {@code xl-running}). */
    private static boolean postOnboardOp(String configTableKey, String path, String opLabel, Operation operation) {
        // Uses splitTable rather than the encoded variant that statusUrl uses, and the parts go
        // into the JSON body as they are; a null key is split as an empty string.
        String[] fld = TabUtils.splitTable(configTableKey == null ? "" : configTableKey);
        // The scope closes on every return below, so the validation warnings are also logged under
        // the given operation.
        try (CustomerLog.Scope __cl = XlCustomerLogContext.open(operation, null, null, configTableKey)) {
        if (fld[2] == null || fld[2].length() == 0) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_INVALID_TABLE_KEY, "Cannot " + opLabel + " - invalid table key " + configTableKey);
            return false;
        }
        String db = fld[0] != null && fld[0].length() != 0 ? fld[0] : "default";
        String schema = fld[1];
        if (schema == null || schema.length() == 0) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_MISSING_SCHEMA, "Cannot " + opLabel + " - missing schema in " + configTableKey);
            return false;
        }

        // The body is {"db","schema","table"} with the defaulted db; for example the parts "",
        // "sales", "orders" send db "default".
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("db", db);
        body.put("schema", schema);
        body.put("table", fld[2]);
        String json = JsonUtils.getJsonFromMap(body);
        // A failed serialization returns false with no log entry and no request.
        if (json == null) {
            return false;
        }

        // Resolved per call, so a port changed through useIngestPort or config applies to the next
        // request.
        String port = resolveIngestPort();
        String urlStr = "http://127.0.0.1:" + port + "/ingest/api/ingest/ops/onboard/" + path;
        // Becomes true once the body is written, which separates an ambiguous read timeout from a
        // failure that stopped before Ingest received anything.
        boolean requestSent = false;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] payload = json.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            // Reached only after the output stream closes without error.
            requestSent = true;

            int code = conn.getResponseCode();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }

            // Success comes from the body's "success" flag, not from the HTTP code, so a 2xx reply
            // without "success":true still fails.
            HashMap<String, Object> resp = JsonUtils.getMapFromJson(sb.toString());
            boolean ok = (resp != null && Boolean.TRUE.equals(resp.get("success")));
            // For a handoff, a present onboard_state that is not "active" (case-insensitive) turns
            // success into failure; a missing onboard_state leaves it successful.
            if ("xl-handoff".equals(path) && ok) {
                Object state = resp.get("onboard_state");
                if (state != null && !"active".equalsIgnoreCase(String.valueOf(state))) {
                    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_HANDOFF_STATE_MISMATCH, "handoff OK but onboard_state=" + state + " for " + configTableKey);
                    ok = false;
                }
            }
            if (ok) {
                Central.log(LogMessage.LOG_TYPE.INFO,
                        "Info(XOB): Auto " + opLabel + " succeeded for " + configTableKey
                                + ("xl-handoff".equals(path) ? " (onboard_state=active)" : ""));
                return true;
            }
            // Logs the code and the raw body; for example a 500 carrying {"success":false} ends
            // here.
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_AUTO_FAILED, "Auto " + opLabel + " failed for " + configTableKey + " HTTP " + code + " " + sb);
            return false;
        } catch (Exception ex) {
            // Read-timeout after send is ambiguous: Ingest may still be processing the request — log
            // informationally instead of a warning.
            if (requestSent && isReadTimeout(ex)) {
                Central.log(LogMessage.LOG_TYPE.INFO,
                        "Info(XOB): Auto " + opLabel + " request for " + configTableKey
                                + " was sent to Ingest but no response arrived within "
                                + (READ_TIMEOUT_MS / 1000) + "s (" + ex.getMessage() + "). "
                                + "XL is no longer waiting; Ingest may still be processing it, so check the Ingest logs for the outcome");
            } else {
                // Connect failures, connect timeouts, errors before the body is sent and other
                // non-timeout errors all become warnings; the result is false either way.
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.XOB_AUTO_REQUEST_FAIL, "Auto " + opLabel + " request failed for " + configTableKey + ": " + ex.getMessage());
            }
            return false;
        }
        }
    }

    /**
     * True when the failure is a read (response) timeout, walking the cause chain; connect timeouts do not count.
     */
    static boolean isReadTimeout(Throwable ex) {
        // Checks message text first, so a wrapped "Read timed out" counts even when the wrapper is
        // not a SocketTimeoutException.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            boolean readTimedOut = msg != null && msg.toLowerCase().contains("read timed out");
            if (readTimedOut) {
                return true;
            }
            if (t instanceof SocketTimeoutException) {
                // The first SocketTimeoutException in the chain decides: it counts as a read
                // timeout unless its message mentions "connect timed out", so one with a null
                // message counts.
                return (msg == null || !msg.toLowerCase().contains("connect timed out"));
            }
        }
        return false;
    }

    /** Optional explicit Ingest port; highest precedence. {@code null} clears it. */
    public static void useIngestPort(Integer port) {
        // Stored as a string so resolveIngestPort can return it unchanged; there is no range
        // check.
        givenIngestPort = port == null ? null : port.toString();
    }

    /**
     * Config is read on every call, and an empty ingest_api_port setting is skipped rather than
     * used.
     */
    static String resolveIngestPort() {
        // 1) explicitly given port
        String given = givenIngestPort;
        if (given != null) {
            return given;
        }

        // 2) local setting ingest_api_port
        String override = ConfigFacade.getConfig().getLocalSetting("ingest_api_port", "");
        if (override != null && override.length() > 0) {
            return override;
        }

        // 3) Ingest config web port, falling back to the default
        return ConfigFacade.getIngestConfig()
                .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                        ConfigManager.CONFIG_SETTINGS_WEB_PORT, DEFAULT_INGEST_PORT);
    }
}
