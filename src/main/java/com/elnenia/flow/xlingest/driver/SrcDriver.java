/*
 * Provides the JDBC-backed base for reading tables out of an external source database. Subclasses
 * supply the dialect (driver class, URL, type tests, SQL fragments); this class resolves
 * connection settings, connects with retry and replica-to-primary fallback, probes tables for
 * counts, sizes, structure, partitions and slice boundaries, and streams rows through a
 * SliceWriter. create() must run first so params, runId and datFormat are set; each probe then
 * opens its own connection through createConnRetry, stores its result in instance fields that the
 * getResults* getters return, and closes the connection. Two static atomic references, shared by
 * every instance in the process, make endpoint changes and replica failures log once instead of on
 * every reconnect.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.config.TableCache;
import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.config.TableStructure;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.main.LimitsException;
import com.elnenia.flow.xlingest.metrics.XlMetrics;
import com.elnenia.flow.xlingest.strategy.Sliceable;
import com.elnenia.flow.xlingest.strategy.StrategyConstants;
import com.elnenia.flow.xlingest.thread.TaskThreadCancelException;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.JdbcDriverLoader;
import com.elnenia.flow.xlingest.util.TabUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Abstract source driver for extracting from a external database
 */
public abstract class SrcDriver extends Extractor implements Sliceable {
	//
	// External DB communications types
	//
	public static final int SHORT_STRING_SIZE = 4096;
	public static final int CHAR_EXTENT = 62;
	/**
	 * Number of rows fetched by getSampleExtractSql in executeGetCount and getTableSizing to
	 * estimate the average row size and the per-row fetch time.
	 */
	public static final int SAMPLE_COUNT = 1000;
	/**
	 * Upper bound enforced by checkIntegerPrefixSize on the determineSlices integer path, where
	 * the bucket multiplier is 10 raised to the prefix size.
	 */
	public static final int MAX_INTEGER_PREFIX_SIZE = 18;
	/**
	 * Total wait between connection attempts in createConnRetry; it is split into CONN_RETRY_MS /
	 * CONN_RETRY_DELAY_MS = 150 sleeps of 2 seconds, with the cancel flag checked after each
	 * sleep.
	 */
	public static final long CONN_RETRY_MS = 300000L;
	public static final long CONN_RETRY_DELAY_MS = 2000L;
	//
	public static final String CONFIG_DB_HOST = "host";
	/**
	 * Keys of the CDC-source config section that create() stores in params; the getConnect*
	 * methods read them through resolveReadSetting.
	 */
	public static final String CONFIG_DB_PORT = "port";
	public static final String CONFIG_DB_DB = "db";
	public static final String CONFIG_DB_UID = "uid";
	public static final String CONFIG_DB_PWD = "pwd";
	public static final String CONFIG_DB_DRIVER = "drv";
	public static final String CONFIG_DB_URL = "url";
	public static final String CONFIG_DB_OPTIONS = "options";
	//
	// Read-endpoint (replica) configuration. xhost selects the read host; the xport/xdb/xuid/xpwd/xoptions
	// overrides are used only when xprimary is N, otherwise the matching primary value is inherited.
	//
	public static final String CONFIG_XL_READ_HOST = "xhost";
	public static final String CONFIG_XL_READ_PORT = "xport";
	public static final String CONFIG_XL_READ_DB = "xdb";
	public static final String CONFIG_XL_READ_UID = "xuid";
	public static final String CONFIG_XL_READ_PWD = "xpwd";
	public static final String CONFIG_XL_READ_OPTIONS = "xoptions";
	public static final String CONFIG_XL_READ_PRIMARY = "xprimary";

	/**
	 * Pairs each connection setting's read-endpoint key with its primary key, so that
	 * resolveReadSetting can handle every setting through one code path.
	 */
	public enum ReadField {
		HOST(CONFIG_XL_READ_HOST, CONFIG_DB_HOST, false),
		PORT(CONFIG_XL_READ_PORT, CONFIG_DB_PORT, true),
		DATABASE(CONFIG_XL_READ_DB, CONFIG_DB_DB, true),
		USER(CONFIG_XL_READ_UID, CONFIG_DB_UID, true),
		PASSWORD(CONFIG_XL_READ_PWD, CONFIG_DB_PWD, true),
		OPTIONS(CONFIG_XL_READ_OPTIONS, CONFIG_DB_OPTIONS, true);

		private final String readKey;
		private final String primaryKey;
		/**
		 * When true, the field takes the primary value unless xprimary is N; HOST is false, so
		 * once xhost has text it is always used as the host.
		 */
		private final boolean inheritable;

		ReadField(String readKey, String primaryKey, boolean inheritable) {
			this.readKey = readKey;
			this.primaryKey = primaryKey;
			this.inheritable = inheritable;
		}
	}

	/**
	 * Identity of a resolved source endpoint. Used to log only real endpoint changes (host/port, db,
	 * primary/replica, fallback) rather than every reconnect.
	 */
	private static final class Endpoint {
		/**
		 * Null when no host resolved; recordConnectedEndpoint builds it as host, or host:port when
		 * a port is set.
		 */
		final String target; // host[:port]
		final boolean replica;
		/**
		 * True only while a replica is configured but this instance has switched to the primary
		 * after a failed replica connect.
		 */
		final boolean fellBack;
		final String db; // target database (from connect config)

		Endpoint(String target, boolean replica, boolean fellBack, String db) {
			this.target = target;
			this.replica = replica;
			this.fellBack = fellBack;
			this.db = db;
		}

		/**
		 * All four fields take part, so a change in target, db, replica flag or fallback flag
		 * counts as a new endpoint for recordConnectedEndpoint.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Endpoint)) {
				return false;
			}
			Endpoint e = (Endpoint) o;
			return replica == e.replica && fellBack == e.fellBack
					&& Objects.equals(target, e.target) && Objects.equals(db, e.db);
		}

		/**
		 * Hashes the same four fields that equals compares, keeping the two consistent.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(target, replica, fellBack, db);
		}
	}

	/**
	 * Last source endpoint this process connected to. Class-level so it is shared across SrcDriver instances.
	 */
	private static final AtomicReference<Endpoint> lastEndpointRef = new AtomicReference<>();
	/**
	 * Configured replica endpoint whose unreachability was already reported, so a replica that stays
	 * down logs {@code Info(DBE79)} once instead of on every connection.
	 */
	private static final AtomicReference<String> replicaFailureLoggedFor = new AtomicReference<>();

	/**
	 * The source endpoint (host[:port]) last connected to, or null when no endpoint has been resolved.
	 */
	public static String getLastEndpoint() {
		// Reads the shared reference once, so the null check and the field read see the same
		// Endpoint even while another thread replaces it.
		Endpoint ep = lastEndpointRef.get();
		return ep == null ? null : ep.target;
	}

	/** True when the current source endpoint is a read replica. */
	public static boolean isLastEndpointReplica() {
		Endpoint ep = lastEndpointRef.get();
		return ep != null && ep.replica;
	}

	/**
	 * True when a replica is configured but the last connection fell back to the primary.
	 */
	public static boolean isLastEndpointFallback() {
		Endpoint ep = lastEndpointRef.get();
		return ep != null && ep.fellBack;
	}

	/**
	 * Clear the last-endpoint state.
	 */
	public static void resetLastEndpoint() {
		// Clearing both references makes the next connection log SDR080 again and the next replica
		// failure log DBE79 again, even for an unchanged endpoint.
		lastEndpointRef.set(null);
		replicaFailureLoggedFor.set(null);
	}

	/**
	 * Resolve one field of a source config section for read-connection use. When primaryOnly is false and
	 * {@code xhost} is set, the host is {@code xhost}; the other fields use their
	 * {@code xport/xdb/xuid/xpwd/xoptions} override only when {@code xprimary} is {@code N} and the override
	 * is set, otherwise they inherit the primary value. In all other cases the primary
	 * (host/port/db/uid/pwd/options) value is returned. Values with text are trimmed.
	 */
	public static String resolveReadSetting(Map<String, String> values, ReadField field, boolean primaryOnly) {
		// A null map gives null for every field, and getReadTableDb guards against that case
		// before it gets here.
		if (values == null) {
			return null;
		}
		String primaryValue = values.get(field.primaryKey);
		// Without a usable xhost (missing or whitespace only), or when primaryOnly is set, every
		// field is the primary value; the read overrides are ignored.
		if (primaryOnly || !hasText(values.get(CONFIG_XL_READ_HOST))) {
			return trimIfPresent(primaryValue);
		}
		String inherit = values.get(CONFIG_XL_READ_PRIMARY);
		// Any xprimary other than N or n, including missing or blank, means inherit; for example
		// xprimary=Y with xdb=RO still yields the primary db.
		boolean inheritsPrimary = !hasText(inherit) || !"N".equalsIgnoreCase(inherit.trim());
		if (field.inheritable && inheritsPrimary) {
			return trimIfPresent(primaryValue);
		}
		String readValue = values.get(field.readKey);
		// Example with xhost=r1, xprimary=N, db=SALES, xdb=SALES_RO: DATABASE gives SALES_RO; with
		// xdb blank it falls back to SALES.
		return hasText(readValue) ? readValue.trim() : trimIfPresent(primaryValue);
	}

	private static String trimIfPresent(String value) {
		// Null and whitespace-only values are returned untouched rather than trimmed, so a blank
		// setting stays blank instead of becoming empty.
		return hasText(value) ? value.trim() : value;
	}

	/**
	 * Whether this source dialect can read from a configured replica endpoint (xhost). Default is false;
	 * drivers that support it override this.
	 */
	protected boolean supportsReadEndpoint() {
		// Because this is false by default, resolveConnectionSetting treats any driver that does
		// not override it as primary-only, and an xhost in its config is ignored.
		return false;
	}

	/**
	 * Whether a source of the given CDC-source type supports replica read-endpoint configuration (xhost).
	 * Resolved from the driver itself. Fails closed (false) on an unknown type.
	 */
	public static boolean supportsReadEndpoint(String type) {
		// Blank types are rejected before newForType, which is only called with text.
		if (!hasText(type)) {
			return false;
		}
		// Builds a throwaway driver with no params just to ask the dialect; newForType's NO_DRIVER
		// exception for an unknown type becomes false here.
		try {
			return newForType(type).supportsReadEndpoint();
		} catch (TaskThreadException ex) {
			return false;
		}
	}

	/** True when this driver declares replica support and a replica endpoint is configured. */
	boolean hasXlReadEndpoint() {
		// Tests the raw xhost entry in params, not the resolved host, so whitespace-only xhost
		// counts as absent.
		return supportsReadEndpoint() && hasText(params.get(CONFIG_XL_READ_HOST));
	}

	private static boolean hasText(String value) {
		// Whitespace-only strings count as having no text throughout this class.
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Map a table db to the db to read from: a table db equal to the configured primary db is replaced
	 * by the connect db, unless reads are primary-only.
	 *
	 * @return db to read the table from
	 */
	protected String getReadTableDb(String tableDb) {
		// With no params, or after falling back to the primary, the table db is used as given.
		if (params == null || usePrimaryOnly) {
			return tableDb;
		}
		String primaryDb = params.get(CONFIG_DB_DB);
		// Example: db=SALES, xhost set, xprimary=N, xdb=SALES_RO turns table db SALES into
		// SALES_RO; with xprimary not N, getConnectDb returns SALES itself, so nothing changes.
		if (tableDb != null && primaryDb != null && databaseNamesEqual(tableDb, primaryDb.trim())) {
			return getConnectDb();
		}
		return tableDb;
	}

	/**
	 * Compare a table db with the configured primary db. Default is exact case-sensitive equality;
	 * dialects may override.
	 *
	 * @param left  table db
	 * @param right configured primary db (already trimmed)
	 * @return true when the two refer to the same database
	 */
	protected boolean databaseNamesEqual(String left, String right) {
		// Both arguments are non-null here because getReadTableDb checks them first.
		return left.equals(right);
	}

	//
	// Source connection info
	//
	protected String getConnectHost() {
		// All six getters go through resolveConnectionSetting, so they follow the primary/replica
		// choice at the moment they are called; after createConn sets usePrimaryOnly they return
		// primary values.
		return resolveConnectionSetting(ReadField.HOST);
	}

	protected String getConnectPort() {
		return resolveConnectionSetting(ReadField.PORT);
	}

	protected String getConnectDb() {
		return resolveConnectionSetting(ReadField.DATABASE);
	}

	protected String getConnectUid() {
		return resolveConnectionSetting(ReadField.USER);
	}

	protected String getConnectPwd() {
		return resolveConnectionSetting(ReadField.PASSWORD);
	}

	protected String getConnectOptions() {
		return resolveConnectionSetting(ReadField.OPTIONS);
	}

	private String resolveConnectionSetting(ReadField field) {
		// Forces primary values both after a replica fallback and for dialects that do not support
		// a read endpoint.
		return resolveReadSetting(params, field, usePrimaryOnly || !supportsReadEndpoint());
	}

	public String stage = "start";
	/**
	 * Set to the exception message when a probe method logs and swallows an error; the methods
	 * here do not reset it before a new probe.
	 */
	String errorMessage;
	/**
	 * Table, slice or partition count from executeGetCount, executeGetSliceCount or
	 * executeGetPartitionCount; returned by getResultsCount.
	 */
	long count;
	/**
	 * Number of rows written by the last successful executeExtract.
	 */
	long srcCount = 0; // Row count extracted
	/**
	 * Minimum and maximum of the slice column from executeGetCount, as strings returned by the
	 * driver.
	 */
	String minVal;
	String maxVal;
	/**
	 * Average characters per sampled row; 1 until executeGetCount measures it, 0 when the sample
	 * is empty.
	 */
	int srcRowSize = 1;
	/**
	 * Sample fetch milliseconds times 1000 divided by rows, i.e. microseconds per row; 400 ms over
	 * 1000 rows gives 400.
	 */
	long src1KTime = 0;
	// Sizing wide slicing:
	List<String> limit;
	/**
	 * Partition values from executeGetPartitions; when non-null, getResultsSliceLimitNames returns
	 * it instead of names built from limit.
	 */
	List<String> folders;
	/**
	 * Row count per slice (parallel to the gaps in limit) or per partition (parallel to folders).
	 */
	List<Long> limitTotals;
	/**
	 * Metadata of the table last probed; slicePredicate and getExtractSql's partition path read
	 * it, so it must be loaded before they run.
	 */
	MDTable srcTab;
	/**
	 * Last statement built, kept so error handlers can dump it with TabUtils.dumpLine.
	 */
	protected String sql;
	/**
	 * Set by createConn after a failed replica connect and not cleared afterwards, so every later
	 * connection and getReadTableDb on this instance uses the primary.
	 */
	private boolean usePrimaryOnly;
	String runId;
	String sliceCol;
	String sliceType;
	/**
	 * Slice shape chosen as a side effect by executeGetSlices and slicePredicate; starts as
	 * TYPE_CHAR until one of them runs.
	 */
	DbDriver.SliceType isNum = DbDriver.SliceType.TYPE_CHAR;
	/**
	 * Volatile because cancelTask() may be called from another thread while createConnRetry polls
	 * it between sleeps.
	 */
	protected volatile boolean cancelTask = false;
	/**
	 * Written before the first value and after each value of an extracted line.
	 */
	public static final char fieldDelim = '|';

	@Override
	public String[][] getFields() {
		return null; // Get all fields
	}

	@Override
	public boolean isScheduled() {
		return true; // Overridden if needed
	}

	public DbDriver.SliceType getSliceColType() {
		return isNum; // For backward "isNum"
	}

	/**
	 * params, runId and datFormat are set only here; drivers built directly by newForType, as in
	 * supportsReadEndpoint(type), have none of them.
	 */
	public static SrcDriver create(String id) {
		Map<String, String> params = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
		String type = params.get(ConfigManager.CONFIG_PARAM_TYPE);
		SrcDriver drv = newForType(type);
		if (drv != null) {
			drv.params = params;
			drv.runId = id;
			// Initialize datFormat for source driver
			DstDriver dd = DstDriver.create("null");
			drv.datFormat = dd.getDatFormat();
		}
		return drv;
	}

	// Concrete source drivers, keyed by CDC-source type prefix. Also backs supportsReadEndpoint(type),
	// so a new driver is recognized without touching that check.
	static SrcDriver newForType(String type) {
		// The ora/ms/mysql/pgres families match by prefix, the others by exact type; an unmatched
		// type throws NO_DRIVER rather than returning null.
		if (type.startsWith("rds.ora")) {
			return new OraSrcDriver();
		} else if (type.startsWith("rds.ms")) {
			return new MSSrcDriver();
		} else if (type.startsWith("rds.mysql")) {
			return new MysqlSrcDriver();
		} else if (type.startsWith("rds.pgres")) {
			return new PgresSrcDriver();
		} else if (type.equals("rds.hanafe") || type.equals("rds.hanats") || type.equals("rds.hanactm")) {
			return new HanaSrcDriver();
		} else if (type.equals("rds.sstfe")) {
			return new SingleStoreSrcDriver();
		} else if (type.equals("rds.jdbcfe") || type.equals("rds.jdbcts")) {
			return new JdbcSrcDriver(type);
		} else if (type.equals("rds.hanaod")) {
			return new SapOdataExtractorBase();
		}
		throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_DRIVER, "No driver for " + type);
	}

	/**
	 * Tries the resolved endpoint first; only when a replica is configured and not yet abandoned
	 * does a failure trigger one retry against the primary, whose own failure propagates to the
	 * caller.
	 */
	public Object createConn() throws Exception {
		try {
			return openJdbcConn();
		} catch (Exception ex) {
			if (!hasXlReadEndpoint() || usePrimaryOnly) {
				throw ex;
			}
			logReplicaFallbackOnce(ex);
			// Must be set before the second openJdbcConn so getDbUrl and the getConnect* getters
			// resolve to primary values.
			usePrimaryOnly = true;
			return openJdbcConn();
		}
	}

	/**
	 * Open a JDBC connection using the driver-specific connection string and record the resolved endpoint.
	 * A failure is surfaced as-is so createConn can fall back to the primary.
	 */
	protected Connection openJdbcConn() throws Exception {
		// The rewrapped message starts with the exact prefix isMissingDriverError checks, so the
		// two strings must stay identical.
		try {
			JdbcDriverLoader.load(getDriver());
		} catch (ClassNotFoundException ex) {
			// Driver jar not on the classpath - retrying the connection cannot help, so surface a clear
			// error that createConnRetry recognizes instead of retrying.
			throw new Exception("Driver not found for " + ex.getMessage());
		}
		Connection conn = createJdbcConnection();
		// If initialization or endpoint recording fails, the new connection is closed and any
		// close error is attached as suppressed, so the caller sees the original failure and holds
		// no open connection.
		try {
			initializeConnection(conn);
			// Recorded only after initializeConnection succeeds, so the logged endpoint is one
			// that is actually usable.
			recordConnectedEndpoint();
			return conn;
		} catch (Exception ex) {
			try {
				conn.close();
			} catch (Exception closeEx) {
				ex.addSuppressed(closeEx);
			}
			throw ex;
		}
	}

	/**
	 * Driver-specific physical JDBC connection establishment.
	 * Default behavior uses DriverManager.
	 */
	protected Connection createJdbcConnection() throws Exception {
		try {
			// Only a SQLException from DriverManager is counted in the source connection-error
			// metric before being rethrown.
			return DriverManager.getConnection(getDbUrl(), getConnectUid(), getConnectPwd());
		} catch (SQLException ex) {
			XlMetrics.recordConnectionError("source");
			throw ex;
		}
	}

	/**
	 * Driver-specific connection initialization hook.
	 * Default behavior is no-op.
	 */
	protected void initializeConnection(Connection conn) throws Exception {
		// no-op by default
	}

	/**
	 * Read-replica failed and the read defaulted to the primary. Log once per configured replica endpoint
	 * so the log is not flooded on every connection.
	 */
	private void logReplicaFallbackOnce(Exception ex) {
		// Compare-and-set loop: if the key is already recorded it returns silently; otherwise it
		// swaps the key in and retries when another thread changed the reference meanwhile, so
		// each distinct replica endpoint logs DBE79 once per process.
		String key = configuredReadEndpoint();
		String loggedFor;
		do {
			loggedFor = replicaFailureLoggedFor.get();
			if (key.equals(loggedFor)) {
				return;
			}
		} while (!replicaFailureLoggedFor.compareAndSet(loggedFor, key));
		Central.log(LogMessage.LOG_TYPE.INFO, "Info(DBE79): Read replica connection failed."
				+ " Defaulting to primary source - " + ex);
	}

	/** The resolved read-replica endpoint (host[:port]) for fallback de-duplication. */
	private String configuredReadEndpoint() {
		// Resolved with primaryOnly false, so the key names the replica even after this instance
		// has fallen back; for example xhost=r1 and xport=5433 with xprimary=N gives r1:5433,
		// while with xprimary unset the port is the primary port.
		String host = resolveReadSetting(params, ReadField.HOST, false);
		String port = resolveReadSetting(params, ReadField.PORT, false);
		if (!hasText(host)) {
			return "";
		}
		return host + (hasText(port) ? ":" + port : "");
	}

	/** Log the endpoint actually serving reads after connect, with the target db when set. */
	protected void recordConnectedEndpoint() {
		// replica and fellBack are mutually exclusive; both are false when no replica endpoint is
		// configured.
		boolean replica = hasXlReadEndpoint() && !usePrimaryOnly;
		// Set only while a replica is configured but the read has defaulted to the primary.
		boolean fellBack = hasXlReadEndpoint() && usePrimaryOnly;
		if (replica) {
			// A working replica clears the failure key so a later outage of that replica is
			// reported again.
			replicaFailureLoggedFor.set(null);
		}
		String host = getConnectHost();
		String port = getConnectPort();
		// Target database (resolves to the read-override db for replica reads); appended when set.
		String endpoint = hasText(host) ? (host + (hasText(port) ? ":" + port : "")) : null;
		String db = getConnectDb();
		// Log only an actual endpoint change (host/port, target db, primary<->replica, fallback onset).
		// Reconnects to the same endpoint log nothing.
		Endpoint newEp = new Endpoint(endpoint, replica, fellBack, db);
		// getAndSet then compare: the first connection in the process (previous null) always logs,
		// and later ones log only when any Endpoint field differs.
		Endpoint prevEp = lastEndpointRef.getAndSet(newEp);
		if (!newEp.equals(prevEp)) {
			Central.log(LogMessage.LOG_TYPE.INFO, ErrorCode.SDR080.format(
					"XL Ingest reads the source from "
							+ (replica ? "read replica "
									: (fellBack ? "primary source (read replica unreachable) " : "primary source "))
							+ (endpoint != null ? endpoint : "") + (hasText(db) ? " db " + db : "")));
		}
	}

	/**
	 * Expects the Connection returned by createConn.
	 */
	public void closeConn(Object conn) throws Exception {
		((Connection) conn).close();
	}

	// Create connection and retry every 5 minutes on failure until cancelled
	public Object createConnRetry() {
		// Retries without limit until a connection succeeds, the driver class is missing, or the
		// task is cancelled; i counts attempts so a success after failures logs the DBE78
		// recovery.
		Object conn = null;
		int i = 1;
		while (true) {
			try {
				conn = createConn();

				if (i > 1) {
					CustomerLog.recovered(ErrorCode.DBE78);
				}

				return conn;
			} catch (Exception ex) {
				if (isMissingDriverError(ex)) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DBE33, ex);
					// A missing driver class cannot be fixed by waiting, so the method gives up
					// and returns null instead of retrying.
					return null; // Abandon task
				}
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DBE78, "Connection error " + ex);
				Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + i + " in " + (CONN_RETRY_MS / 1000L) + " seconds...");
				for (int j = 0; j < (CONN_RETRY_MS / CONN_RETRY_DELAY_MS); j++) {
					try {
						// Interruption is swallowed, so an interrupt does not end the wait; only
						// the cancel flag does.
						Thread.sleep(CONN_RETRY_DELAY_MS);
					} catch (InterruptedException ie) {
					}
					if (cancelTask) {
						Central.log(LogMessage.LOG_TYPE.INFO, "Info(RDT108): Cancel task received, no more retries");
						throw new TaskThreadCancelException();
					}
				}
				i++;
			}
		}
	}

	/**
	 * Matches the message built by openJdbcConn when the JDBC driver class cannot be loaded.
	 */
	static boolean isMissingDriverError(Exception ex) {
		String msg = ex.getMessage();
		return msg != null && msg.startsWith("Driver not found for ");
	}

	/**
	 * Load the table statistics into the table cache
	 *
	 * @param tab table name (DB_ENCODE-encoded: db:schema:name)
	 */
	@Override
	public void executeGetTableStatistics(String tab) {
		// Hands this driver to TableCache to load statistics over a fresh connection; cancellation
		// propagates, other errors are logged as SDR250 and kept in errorMessage.
		Connection conn = null;
		try {
			conn = (Connection) createConnRetry();
			TableCache.getInstance().getTableStatistics(conn, tab, this, true);
		} catch (TaskThreadCancelException tce) {
			throw tce;
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			Central.log(LogMessage.LOG_TYPE.ERROR, "Error(SDR250): Error " + ex);
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Get the table count, optional slice column range and sample row size
	 *
	 * @param tab table name (DB_ENCODE-encoded: db:schema:name)
	 */
	public void executeGetCount(String tab) {
		// check for a sliceCol (slice col)
		Map<String, String> ixlMap = ConfigFacade.getLocalConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		String pkeyCol = null;
		String col = null;
		if (ixlMap != null) {
			sliceCol = ixlMap.get("sliceCol");
			col = sliceCol;
		}
		Map<String, String> ingestMap = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (ingestMap != null) {
			// Check for pkey
			String pkey = ingestMap.get("pkey");
			if (pkey != null && pkey.length() > 0) {
				// Use the first "real" column (e.g. not first if MANDT name on SAP)
				String[] fld = pkey.split(",");
				pkeyCol = fld[0];
				if (pkeyCol.equalsIgnoreCase("mandt") && fld.length > 1) {
					pkeyCol = fld[1];
				}
			}
		}

		Connection conn = null;
		// Strips the 8-character "default:" prefix so getTabName and getMDTable see the plain
		// encoded name.
		if (tab.startsWith("default:")) {
			tab = tab.substring(8);
		}
		try {
			// Connect to the database
			conn = (Connection) createConnRetry();
			// Get MD table
			srcTab = getMDTable(conn, tab);
			// Get total count and optional slice column min/max
			sql = "SELECT COUNT(" + (pkeyCol == null ? "*" : wrap(pkeyCol)) + ")" + (col == null ? "" : ", MIN(" + wrap(col) + "), MAX(" + wrap(col) + ")") + "\nFROM " + getTabName(tab);
			try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					count = rs.getLong(1);
					if (col != null) {
						minVal = rs.getString(2);
						maxVal = rs.getString(3);
					}
				}
			}
			if (col != null) {
				sliceType = getColType(srcTab, sliceCol);
			}

			// Sample data row size
			sql = getSampleExtractSql(srcTab, SAMPLE_COUNT);
			// Get fetch size
			int fetchSize = -1;
			// Fetch size from main settings, default 5000; a non-numeric value is logged as OCT204
			// and leaves -1.
			String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "5000");
			if (s.length() > 0) {
				try {
					fetchSize = Integer.parseInt(s);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
				}
			}
			long now = System.currentTimeMillis();
			// This local count shadows the count field, which still holds the table total used in
			// the log below.
			int count = 0;
			long size = 0;
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (fetchSize > 0) {
					stmt.setFetchSize(fetchSize);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					while (rs.next()) {
						for (int i = 0; i < rsmd.getColumnCount(); i++) {
							s = rs.getString(i + 1);
							if (s != null) {
								size += s.length();
							}
						}
						count++;
					}
				}
			}
			long fetchTime = System.currentTimeMillis() - now;
			if (count == 0) {
				srcRowSize = 0;
				src1KTime = 0;
			} else {
				// Example: 250,000 characters over 1000 rows gives srcRowSize 250; 400 ms over
				// 1000 rows gives src1KTime 400, and the timing includes query execution.
				srcRowSize = (int) (size / count);
				src1KTime = (fetchTime * 1000) / count;
			}

			Central.log(LogMessage.LOG_TYPE.INFO, "Info(SRD169): Stats: " + srcTab.getFullTable() + "." + sliceCol + "(" + sliceType + ")" + ",Count=" + this.count + ",Min=" + minVal + ",Max=" + maxVal + ",Size=" + srcRowSize);
		} catch (TaskThreadCancelException tce) {
			throw tce;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR145, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR145, "bindump error " + TabUtils.dumpLine(sql));
			errorMessage = ex.getMessage();
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Get the record count of one slice of the table
	 *
	 * @param tab          table name in DB_ENCODE format
	 * @param pkeyCol      primary key or surrogate primary key using a composite key
	 * @param sliceCol     column being sliced
	 * @param sliceMin     lower range
	 * @param sliceMax     upper range
	 * @param whereClause  restrictive filter
	 */
	public void executeGetSliceCount(String tab, String pkeyCol, String sliceCol, String sliceMin, String sliceMax, String whereClause) {
		Connection conn = null;
		// Stored so getResultsSliceCol reports the column used for this count.
		this.sliceCol = sliceCol;
		if (tab.startsWith("default:")) {
			tab = tab.substring(8);
		}
		try {
			// Connect to the DB
			conn = (Connection) createConnRetry();
			// Get MD table
			srcTab = getMDTable(conn, tab);
			// Get count of slice
			String[] pkeyFld = pkeyCol == null ? null : pkeyCol.split(",");
			sql = "SELECT COUNT(" + (pkeyCol == null || pkeyCol.length() == 0 ? "*" : wrap(pkeyFld[0])) + ")" + "\nFROM " + getTabName(tab);
			if (sliceCol != null) {
				// slicePredicate reads srcTab, so getMDTable must run before this; the optional
				// filter is ANDed after the slice range.
				sql += "\nWHERE " + slicePredicate(sliceCol, sliceMin, sliceMax);
				if (whereClause != null && whereClause.length() > 0) {
					sql += "\nAND " + whereClause;
				}
			} else {
				if (whereClause != null && whereClause.length() > 0) {
					sql += "\nWHERE " + whereClause;
				}
			}
			try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					count = rs.getLong(1);
				}
			}
		} catch (TaskThreadCancelException tce) {
			throw tce;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR205, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR205, "bindump error " + TabUtils.dumpLine(sql));
			errorMessage = ex.getMessage();
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Determine what the slices should be within the table range, based on the column specified
	 *
	 * @param tab         table name in DB_ENCODE format
	 * @param col         column
	 * @param prefixSize  prefix size
	 * @param slices      number of slices
	 * @param whereClause restrictive filter
	 */
	public void executeGetSlices(String tab, String col, int prefixSize, int slices, String whereClause) {
		// Groups the column on a prefix, counts rows per group and packs groups into about
		// total/slices rows each, storing the boundaries in limit and per-slice counts in
		// limitTotals.
		Connection conn = null;
		if (col == null || col.length() == 0) {
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.SLICE_COLUMN_NOT_SELECTED, "Slice column not selected");
		}
		if (tab.startsWith("default:")) {
			tab = tab.substring(8);
		}
		try {
			conn = (Connection) createConnRetry();
			srcTab = getMDTable(conn, tab);
			sql = null;
			// Type tests run in this order (numeric, raw, timestamp, then UUID or character), and
			// the first match also fixes isNum for the limit handling below.
			if (isNumType(srcTab, col)) {
				// For numbers the prefix is the count of low digits dropped, so it also sets the
				// bucket width.
				if (prefixSize > 10) {
					throw new TaskThreadException(TaskThreadException.ERROR_CODES.BAD_PREFIX_SIZE, "Prefix size of " + prefixSize + " exceeds 10 for number column");
				}
				isNum = DbDriver.SliceType.TYPE_NUM;
				long mult = 1L;
				for (int i = 0; i < prefixSize; i++) {
					mult *= 10L;
				}
				// Example: prefix 3 gives mult 1000 and the default integerBucketExpr
				// FLOOR("ID"/1000)*1000, which puts 123456 in bucket 123000.
				String substr = integerBucketExpr(wrap(col), mult);
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getTabName(tab) + "\n" + (whereClause == null ? "" : "WHERE " + whereClause + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			} else if (isRawType(srcTab, col)) {
				isNum = DbDriver.SliceType.TYPE_RAW;
				// Raw columns are grouped on the first prefixSize characters of the dialect's
				// raw-to-text expression.
				String substr = getSubstrFunction() + "(" + getRawExpr(srcTab, col) + ",1," + prefixSize + ")";
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getTabName(tab) + "\n" + (whereClause == null ? "" : "WHERE " + whereClause + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			} else if (isTstampType(srcTab, col)) {
				isNum = DbDriver.SliceType.TYPE_TSTAMP;
				/* Dialect-overridable substr + to-char expression */
				String substr = getSubstrFunction() + "(" + getTstampToStrExpr(col) + ",1," + prefixSize + ")";
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getTabName(tab) + "\n" + (whereClause == null ? "" : "WHERE " + whereClause + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			} else {
				isNum = DbDriver.SliceType.TYPE_CHAR;
				if (isUuidType(srcTab, col)) {
					isNum = DbDriver.SliceType.TYPE_UUID;
				}
				// Character and UUID columns share the substring grouping; only isNum differs,
				// which changes how the upper limit is added.
				String substr = getSubstrFunction() + "(" + wrap(col) + ",1," + prefixSize + ")";
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getTabName(tab) + "\n" + (whereClause == null ? "" : "WHERE " + whereClause + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			}
			int fetchSize = -1;
			String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "5000");
			if (s.length() > 0) {
				try {
					fetchSize = Integer.parseInt(s);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
				}
			}
			List<String> key = new ArrayList<>();
			List<Long> count = new ArrayList<>();
			long total = 0;
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (fetchSize > 0) {
					stmt.setFetchSize(fetchSize);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						if (isNum == DbDriver.SliceType.TYPE_NUM) {
							// Numeric keys are read as long and stored as decimal text, for
							// example "123000".
							key.add(rs.getLong(1) + "");
						} else {
							key.add(rs.getString(1));
						}
						long l = rs.getLong(2);
						count.add(l);
						total += l;
					}
				}
			}
			conn.close();
			Central.verifyRowsLimits(total);
			// Break into segments, about recsPerSlice size
			long recsPerSlice = total / slices;
			Central.log(LogMessage.LOG_TYPE.INFO, String.format("%,d", total) + " records found, to be split into " + slices + " or " + String.format("%,d", recsPerSlice) + " recs/slice");
			if (total == 0) {
				throw new TaskThreadException(TaskThreadException.ERROR_CODES.SLICING_ERROR, "No records found");
			}
			if (recsPerSlice == 0) {
				throw new TaskThreadException(TaskThreadException.ERROR_CODES.SLICING_ERROR, "Too many slices");
			}
			limit = new ArrayList<>();
			limitTotals = new ArrayList<>();
			long runningTotal = 0;
			// Example with recsPerSlice 100 and buckets A:50, B:60, C:30, D:80: limit becomes
			// [A,B,D] and limitTotals [50,90,80], since each bucket that would push the open slice
			// past 100 starts a new slice.
			if (key.size() == 1) {
				limit.add(key.get(0));
				limitTotals.add(count.get(0));
			} else {
				limit.add(key.get(0));
				for (int i = 0; i < key.size(); i++) {
					long l = count.get(i);
					// Does this qualify as a limit?
					if (runningTotal + l > recsPerSlice) { // Yes
						// A zero running total means this bucket alone exceeds the budget; it is
						// only reported, and the slice stays oversized.
						if (runningTotal == 0) {
							// A single bucket is bigger than a slice
							Central.log(LogMessage.LOG_TYPE.INFO, "Single slice at " + key.get(i) + " has " + String.format("%,d", l) + " records. Try " + (isNum == DbDriver.SliceType.TYPE_NUM ? "smaller" : "bigger") + " prefix?");
						}
						limit.add(key.get(i));
						limitTotals.add(runningTotal);
						runningTotal = l;
					} else { // No
						runningTotal += l;
					}
				}
				limitTotals.add(runningTotal);
			}
			// Add an upper domain limit after the last slice, depending on the slice column type
			if (isNum == DbDriver.SliceType.TYPE_NUM) {
				applyNumSliceDomainLimits(limit);
			} else if (isNum == DbDriver.SliceType.TYPE_TSTAMP) {
				// The upper timestamp limit is "9999-12-31" cut to the length of the last key, so
				// last key "2023-0" gives "9999-1".
				s = limit.get(limit.size() - 1);
				if (s == null) {
					throw new XLIngestException("Slicing column has null values");
				}
				s = "9999-12-31".substring(0, s.length());
				limit.add(s);
			} else if (isNum == DbDriver.SliceType.TYPE_RAW) {
				s = limit.get(limit.size() - 1);
				if (s == null) {
					throw new XLIngestException("Slicing column has null values");
				}
				String s2 = "";
				// The raw upper limit is as many F characters as the last key is long; "0A1" gives
				// "FFF".
				for (int i = 0; i < s.length(); i++) {
					s2 += "F";
				}
				limit.add(s2);
			} else if (isNum == DbDriver.SliceType.TYPE_UUID) {
				applyUuidSliceDomainLimits(limit, prefixSize);
			} else {
				applyCharSliceDomainLimits(limit);
			}
		} catch (LimitsException le) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR576, le);
			// one place to catch Limits error from verifyRowsLimits
			// method
			throw le;
		} catch (XLIngestException se) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR543, se);
			throw se;
		} catch (TaskThreadException te) {
			throw te;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR329, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR329, "bindump error (" + isNum + ") " + TabUtils.dumpLine(sql));
			errorMessage = ex.getMessage();
			throw new RuntimeException(ErrorCode.SDR329.format(ex), ex);
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/** Group prefix length: a zero prefix on a string-sliced column is treated as 1. */
	static int groupPrefixLength(TableStatistics.ColumnType type, int prefixSize) {
		// VARCHAR prefix 0 becomes 1; other types keep their prefix, so an INTEGER prefix of 0
		// means mult 1 and one bucket per distinct value.
		if (prefixSize == 0
				&& (type == TableStatistics.ColumnType.VARCHAR || type == TableStatistics.ColumnType.TO_VARCHAR)) {
			return 1;
		}
		return prefixSize;
	}

	/**
	 * Determine the slice limits for a table by grouping the slice column on its prefix, counting rows per
	 * group and packing groups into slices of about recsPerSlice records.
	 */
	@Override
	public void determineSlices(TableStatistics stats) {
		// Works from stats.structure (filled by populateTableStructure) rather than live metadata;
		// sliceColumnInx indexes its columnList.
		Connection conn = null;
		try {
			conn = (Connection) createConnRetry();
			sql = null;
			MDColumn sliceColumn = stats.structure.columnList.get(stats.sliceColumnInx);
			TableStatistics.ColumnType type = getColumnType(sliceColumn);

			int groupLength = groupPrefixLength(type, stats.prefixSize);

			srcTab = getMDTable(stats.structure);
			// Optional restriction from the local-config "where" entry
			String tabKey = tableConfigKey(stats.structure);
			Map<String, String> ixlMap = ConfigFacade.getLocalConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tabKey);
			if (ixlMap == null) {
				throw new XLIngestException("Cannot find entry for " + tabKey);
			}
			String query = ixlMap.get("where");

			// Only INTEGER, VARCHAR and TO_VARCHAR build a grouping query; for any other type sql
			// stays null.
			if (type == TableStatistics.ColumnType.INTEGER) {
				checkIntegerPrefixSize(stats.prefixSize);
				long mult = 1L;
				for (int i = 0; i < stats.prefixSize; i++) {
					mult *= 10L;
				}
				String substr = integerBucketExpr(wrap(sliceColumn.colName), mult);
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getFullTableReference(stats.structure) + "\n"
						+ (query == null || query.length() == 0 ? "" : "WHERE " + query + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			} else if (type == TableStatistics.ColumnType.VARCHAR) {
				String substr = getSubstrFunction() + "(" + wrap(sliceColumn.colName) + ",1," + groupLength + ")";
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getFullTableReference(stats.structure) + "\n"
						+ (query == null || query.length() == 0 ? "" : "WHERE " + query + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			} else if (type == TableStatistics.ColumnType.TO_VARCHAR) {
				String substr = getSubstrFunction() + "(" + toVarcharExpr(sliceColumn) + ",1," + groupLength + ")";
				sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getFullTableReference(stats.structure) + "\n"
						+ (query == null || query.length() == 0 ? "" : "WHERE " + query + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			}
			int fetchSize = -1;
			String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
					ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "5000");
			if (s.length() > 0) {
				try {
					fetchSize = Integer.parseInt(s);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, "Error(SDR808): Parameter "
							+ ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
				}
			}
			// setMaxRows(maxBuckets + 1) lets the query return one row past the limit, enough for
			// SliceCuts to detect a too-fine prefix without reading every group.
			long maxBuckets = maxSliceBuckets(stats.sliceCount);
			SliceCuts cuts = new SliceCuts(stats.recsPerSlice, maxBuckets);

			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (fetchSize > 0) {
					stmt.setFetchSize(fetchSize);
				}
				if (maxBuckets < Integer.MAX_VALUE) {
					stmt.setMaxRows((int) maxBuckets + 1);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						cuts.add(rs.getString(1), rs.getLong(2));
					}
				}
			}

			// finish records the open slice's total; prefixSize is then overwritten with the
			// length actually grouped, for example 0 becomes 1 for VARCHAR.
			cuts.finish();
			stats.sliceLimitsList = cuts.limits;
			stats.sliceCountList = cuts.counts;
			stats.prefixSize = groupLength;
			stats.logEvent("Determined slices=" + stats.sliceLimitsList.size());
		} catch (XLIngestException xle) {
			throw xle;
		} catch (TaskThreadException te) {
			throw te;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR329, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR329, "bindump error (" + isNum + ") " + TabUtils.dumpLine(sql));
			errorMessage = ex.getMessage();
			throw new RuntimeException(ErrorCode.SDR329.format(ex), ex);
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Maximum number of grouping buckets allowed, derived from the slice count. Unknown slice count is
	 * unbounded.
	 */
	static long maxSliceBuckets(Long sliceCount) {
		// Example: 10 slices allow 10 × SLICER_CARDINAL_FACTOR_MAX groups; a null or non-positive
		// count removes the limit.
		if (sliceCount == null || sliceCount <= 0) {
			return Long.MAX_VALUE;
		}
		return sliceCount * StrategyConstants.SLICER_CARDINAL_FACTOR_MAX;
	}

	/**
	 * Thrown when the grouping query yields more buckets than allowed: the slice prefix is too fine.
	 */
	public static class PrefixTooFineException extends XLIngestException {
		private static final long serialVersionUID = 1L;

		PrefixTooFineException(String msg) {
			super(msg);
		}
	}

	/**
	 * Group (lowest-first) bucket values into slices: greedily pack buckets until adding the next would
	 * exceed recsPerSlice. More than maxBuckets buckets, or a single bucket above recsPerSlice, fails.
	 */
	static final class SliceCuts {
		/**
		 * limits holds the first value of every slice after the first, so counts always has one
		 * more entry than limits once finish has run.
		 */
		final List<String> limits = new ArrayList<>();
		final List<Long> counts = new ArrayList<>();
		private final long recsPerSlice;
		private final long maxBuckets;
		private long runningTotal;
		private long buckets;

		SliceCuts(long recsPerSlice, long maxSliceBuckets) {
			this.recsPerSlice = recsPerSlice;
			this.maxBuckets = maxSliceBuckets;
		}

		/**
		 * Example with recsPerSlice 100 and buckets A:50, B:60, C:30, D:80 gives limits [B,D] and,
		 * after finish, counts [50,90,80]; a bucket of exactly 100 still fits.
		 */
		void add(String value, long count) {
			buckets++;
			if (buckets > maxBuckets) {
				throw new PrefixTooFineException("Slice prefix too fine: more than " + maxBuckets + " groups");
			}

			// Next bucket would push the open slice over budget: close the open slice there.
			if (runningTotal + count > recsPerSlice) {
				// A single bucket over budget cannot be split
				if (count > recsPerSlice) {
					throw new XLIngestException("Slice too thick at value=" + value + " with " + count + " records");
				}
				limits.add(value);
				counts.add(runningTotal);
				runningTotal = 0;
			}
			runningTotal += count;
		}

		/**
		 * Must be called once after the last add, otherwise the final slice's count is missing.
		 */
		void finish() {
			counts.add(runningTotal);
		}
	}

	/**
	 * Get fully qualified table name
	 */
	public String getFullTableReference(TableStructure struct) {
		// Uses the structure's own schema; subclasses can call tableReference with a different
		// schema.
		return tableReference(struct, struct.schema);
	}

	/**
	 * Build a table reference using an explicit schema value.
	 *
	 * @param schema schema to embed verbatim (not substituted from the struct)
	 * @return fully qualified table reference
	 */
	protected String tableReference(TableStructure struct, String schema) {
		String db = struct.database;
		// The db part is dropped when null, empty or "default"; an empty schema or table still
		// leaves its separating dot because wrapTable returns "".
		boolean explicitDb = db != null && db.length() > 0 && !db.equals("default");
		return (explicitDb ? wrapTable(db) + "." : "") + wrapTable(schema == null ? "" : schema) + "." + wrapTable(struct.table == null ? "" : struct.table);
	}

	/**
	 * Get partition counts
	 *
	 * @param tab         table name (DB_ENCODE-encoded: db:schema:name)
	 * @param pFolder     partition folder (columns)
	 * @param whereClause filter (optional)
	 */
	public void executeGetPartitions(String tab, String pFolder, String whereClause) {
		// Each group row gives one partition value and its row count; errors are logged as SDR402
		// and swallowed, possibly leaving the lists partly filled.
		Connection conn = null;
		if (tab.startsWith("default:")) {
			tab = tab.substring(8);
		}
		try {
			// Connect to the DB
			conn = (Connection) createConnRetry();
			// Get MD table
			srcTab = getMDTable(conn, tab);
			Central.log(LogMessage.LOG_TYPE.INFO, "Getting partition counts...");
			// Get count for partition
			String substr = getPartitionExpression(srcTab, pFolder);
			sql = "SELECT " + substr + ",COUNT(*)\nFROM " + getTabName(tab) + "\n" + (whereClause == null ? "" : "WHERE " + whereClause + "\n") + "GROUP BY " + substr + "\nORDER BY " + substr;
			int fetchSize = -1;
			String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "5000");
			if (s.length() > 0) {
				try {
					fetchSize = Integer.parseInt(s);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
				}
			}
			// Once folders is non-null, getResultsSliceLimitNames returns these values instead of
			// names built from limit.
			folders = new ArrayList<String>();
			limitTotals = new ArrayList<Long>();
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (fetchSize > 0) {
					stmt.setFetchSize(fetchSize);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						String folder = rs.getString(1);
						folders.add(folder);
						long l = rs.getLong(2);
						limitTotals.add(l);
					}
				}
			}
			conn.close();
		} catch (TaskThreadException te) {
			throw te;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR402, ex);
			errorMessage = ex.getMessage();
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Get the count for a partition
	 *
	 * @param tab                table name (DB_ENCODE-encoded: db:schema:name)
	 * @param pkeyCol            primary key column(s)
	 * @param whereClause        restrictive filter
	 * @param pFolder            partition folder (column)
	 * @param pName              partition name (values)
	 */
	public void executeGetPartitionCount(String tab, String pkeyCol, String whereClause, String pFolder, String pName) {
		Connection conn = null;
		if (tab.startsWith("default:")) {
			tab = tab.substring(8);
		}
		try {
			// Connect to the DB
			conn = (Connection) createConnRetry();
			// Get MD table
			srcTab = getMDTable(conn, tab);
			Central.log(LogMessage.LOG_TYPE.INFO, "Getting partition count...");
			// Get count for partition
			String where = getPartitionWhere(srcTab, pFolder, pName);
			// Without a filter this yields "WHERE <partition predicate>"; with one, "WHERE
			// <filter> AND <partition predicate>".
			sql = "SELECT COUNT(*)" + "\nFROM " + getTabName(tab) + "\n" + (whereClause == null || whereClause.length() == 0 ? "WHERE " : "WHERE " + whereClause + "\n" + "AND   ") + where;
			try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					count = rs.getLong(1);
				}
			}
			conn.close();
		} catch (TaskThreadException te) {
			throw te;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR456, ex);
			errorMessage = ex.getMessage();
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Execute a slice extract
	 *
	 * @param tab         fully encoded table name
	 * @param sliceCol    slice column
	 * @param sliceMin    slice minimum
	 * @param sliceMax    slice maximum
	 * @param whereClause where clause
	 * @param writer      slice writer
	 */
	public long executeSliceExtract(String tab, String sliceCol, String sliceMin, String sliceMax, String whereClause, SliceWriter writer) {
		// Slice-bounded form of executeExtract with no partition arguments.
		return executeExtract(tab, sliceCol, sliceMin, sliceMax, null, null, whereClause, writer);
	}

	/**
	 * Execute a partition extract
	 *
	 * @param tab            fully encoded table name
	 * @param partitionCol   partition columns
	 * @param partitionValue partition value
	 * @param whereClause    where clause
	 * @param writer         slice writer
	 */
	public long executePartitionExtract(String tab, String partitionCol, String partitionValue, String whereClause, SliceWriter writer) {
		// Partition-bounded form of executeExtract with no slice arguments.
		return executeExtract(tab, null, null, null, partitionCol, partitionValue, whereClause, writer);
	}

	/**
	 * Extract data using the supplied slice writer.
	 *
	 * @param tab          fully encoded table name
	 * @param sliceCol     slice column (null for non-slice extracts)
	 * @param sliceMin     slice minimum (null for non-slice extracts)
	 * @param sliceMax     slice maximum (null for non-slice extracts)
	 * @param partitionCol partition columns (null for non-partition extracts)
	 * @param partitionValue        partition value (null for non-partition extracts)
	 * @param whereClause  where clause
	 * @param writer       slice writer
	 */
	protected long executeExtract(String tab, String sliceCol, String sliceMin, String sliceMax, String partitionCol, String partitionValue, String whereClause, SliceWriter writer) {
		// UTF processing mode
		String s2 = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_UTF_PROC, "0");
		// A non-numeric setting leaves utfProc at its previous value.
		try {
			utfProc = Integer.parseInt(s2);
		} catch (Exception ex) {
		}
		// Value written for null columns
		boolean useNullVal = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
		final String nullValue = useNullVal ? "*NULL*" : "";
		// The writer is registered before open and before any row, because write delegates to it.
		setWriter(writer);
		open("0");
		String stage = "1";
		String extractSql = null;
		Connection conn = null;
		long rows = 0;
		if (tab.startsWith("default:")) {
			tab = tab.substring(8);
		}
		try {
			// Connect to the DB
			conn = (Connection) createConnRetry();
			String[] tabs = tab.split("\\.");
			if (tabs[0].indexOf(":") != -1) {
				tabs[0] = tabs[0].substring(tabs[0].indexOf(":") + 1);
			}
			// srcTab must be loaded before getExtractSql, since slicePredicate and the partition
			// path read it.
			srcTab = getMDTable(conn, tab);
			//
			writer.setSrcTab(srcTab);
			// Make sure auto commit is off
			conn.setAutoCommit(false);
			Central.log(LogMessage.LOG_TYPE.INFO, "Connected EXT (" + conn + ")");
			// Get the table
			stage = "3";
			extractSql = getExtractSql(srcTab, sliceCol, sliceMin, sliceMax, partitionCol, partitionValue, whereClause);
			stage = "4";
			stage = "5";
			// Get fetch size
			int fetchSize = -1;
			String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "5000");
			if (s.length() > 0) {
				try {
					fetchSize = Integer.parseInt(s);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
				}
			}
			try (PreparedStatement stmt = conn.prepareStatement(extractSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
				// The fetch size is applied only when positive.
				if (fetchSize > 0) {
					stmt.setFetchSize(fetchSize);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					stage = "8";
					while (rs.next()) {
						// Each line is the full table name followed by |v1|v2|...|, for example
						// "T|x|*NULL*|"; the trailing delimiter is removed unless the table is
						// extracted with a source date.
						StringBuffer sb = new StringBuffer();
						sb.append(fieldDelim);
						String[] row = fetchRow(rs, rsmd);
						for (int i = 0; i < row.length; i++) {
							String line = row[i];
							// Treat all nulls the same - header and detail must match on nulls
							if (line == null) {
								line = nullValue; // "*NULL*"
							}
							if (i == 0) {
								switch (line.charAt(0)) {
									default:
										break;
								}
							}
							try {
								// A value that fails cleaning is logged with its text and
								// rethrown, then wrapped as an extract error below.
								sb.append(clean(line));
							} catch (Exception ex) {
								Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OCT225, ex + " processing line " + line);
								throw ex;
							}
							sb.append(fieldDelim);
							// The stage strings record progress (column and row) and become part
							// of the SD191 error code if extraction fails.
							stage = "84." + i + "." + rows;
						}
						rows++;
						if (!Central.isExtractWithSrcDate(srcTab)) {
							sb.delete(sb.length() - 1, sb.length());
						}
						stage = "81." + rows;
						write(srcTab.getFullTable() + sb.toString());
						stage = "82." + rows;
					}
				}
			}
			stage = "9";
			conn.close();
		} catch (TaskThreadException te) {
			// Any non-task error is logged with the stage and statement and rethrown as
			// UNKNOWN_ERROR; srcCount and close() are reached only after a successful run.
			throw te;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, "Error(SD191-" + stage + "): Error extracting " + ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SD191, "bindump error " + TabUtils.dumpLine(extractSql));
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.UNKNOWN_ERROR, "Error extracting data", ex);
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
		srcCount = rows;
		close();
		return rows;
	}

	/**
	 * Delegates row conversion to the table's transform with the result's column count; dialects
	 * may override to read values differently.
	 */
	protected String[] fetchRow(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		int colCount = rsmd.getColumnCount();
		return srcTab.getTabXform().getRow(rs, colCount, true, true, true);
	}

	/**
	 * Get table sizing details
	 *
	 * @param stats accumulator for determined table facts; on failure failureMessage is set and logged via logEvent
	 * @param col   column to check for min/max values, if present
	 */
	@Override
	public void getTableSizing(TableStatistics stats, MDColumn col) {
		// Reset the failure message so a successful probe leaves no stale prior error.
		if (stats != null) {
			stats.failureMessage = null;
		}
		Connection conn = null;
		try {
			// Table metadata and name come from stats.structure, not from a live metadata read.
			srcTab = getMDTable(stats.structure);
			String tableName = getFullTableReference(stats.structure);
			conn = (Connection) createConnRetry();
			TableStatistics.ColumnType colType = getColumnType(col);
			// Example for VARCHAR column NAME: SELECT COUNT("NAME"), MIN("NAME"),
			// MAX("NAME"),MIN(LENGTH("NAME")),MAX(LENGTH("NAME")); the length columns 4 and 5
			// exist only for string and UUID types.
			sql = "SELECT COUNT(" + (col == null ? "*" : wrap(col.colName)) + ")" + (col == null ? "" : ", MIN(" + wrap(col.colName) + "), MAX(" + wrap(col.colName) + ")");
			if (colType == TableStatistics.ColumnType.VARCHAR) {
				sql += ",MIN(" + getLengthFunction() + "(" + wrap(col.colName) + ")),MAX(" + getLengthFunction() + "(" + wrap(col.colName) + "))";
			} else if (colType == TableStatistics.ColumnType.TO_VARCHAR) {
				sql += ",MIN(" + getLengthFunction() + "(" + toVarcharExpr(col) + ")),MAX(" + getLengthFunction() + "(" + toVarcharExpr(col) + "))";
			}
			sql += "\nFROM " + tableName;
			// Optional restriction from the local-config "where" entry, keyed by the encoded table name.
			Map<String, String> ixlMap = ConfigFacade.getLocalConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, srcTab.getFullEncodedTable());
			if (ixlMap == null) {
				throw new XLIngestException("Cannot find entry for " + srcTab.getFullEncodedTable());
			}
			String query = ixlMap.get("where");
			if (query != null && query.length() > 0) {
				sql += "\nWHERE " + query;
			}
			try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					stats.count = rs.getLong(1);
					if (col != null) {
						stats.minColValue = rs.getString(2);
						stats.maxColValue = rs.getString(3);
					}
					if (colType == TableStatistics.ColumnType.VARCHAR || colType == TableStatistics.ColumnType.TO_VARCHAR) {
						stats.minColLength = rs.getInt(4);
						stats.maxColLength = rs.getInt(5);
					}
				}
			}
			stats.logEvent("Loaded count=" + stats.count + ", min=" + stats.minColValue + ", max=" + stats.maxColValue);
			// Sample data for row size and extract time
			sql = getSampleExtractSql(srcTab, SAMPLE_COUNT);
			// Get fetch size
			int fetchSize = -1;
			String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "5000");
			if (s.length() > 0) {
				try {
					fetchSize = Integer.parseInt(s);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, "Error(SDR327): Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE + " must be numeric but set to " + s);
				}
			}
			int count = 0;
			long size = 0;
			long now = System.currentTimeMillis();
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (fetchSize > 0) {
					stmt.setFetchSize(fetchSize);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					// The clock restarts after executeQuery, so fetchTime measures only row
					// reading, unlike executeGetCount, which includes query execution.
					now = System.currentTimeMillis();
					while (rs.next()) {
						for (int i = 0; i < rsmd.getColumnCount(); i++) {
							s = rs.getString(i + 1);
							if (s != null) {
								size += s.length();
							}
						}
						count++;
					}
				}
			}
			long fetchTime = System.currentTimeMillis() - now;
			if (count > 0) {
				stats.rowSize = (int) (size / count);
				stats.xferDurationUsPerRec = (int) ((fetchTime * 1000) / count);
				// A rounded-down 0 becomes 1 so a measured transfer time is never 0; an empty
				// sample leaves rowSize and xferDurationUsPerRec unchanged.
				if (stats.xferDurationUsPerRec.intValue() == 0) {
					stats.xferDurationUsPerRec = 1;
				}
			}
			stats.logEvent("Loaded rowSize=" + stats.rowSize + ", xferUsPerRec=" + stats.xferDurationUsPerRec);
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(SRD169): Stats: " + srcTab.getFullTable() + "." + (col == null ? "" : col.colName) + ",Count=" + stats.count + ",Min=" + stats.minColValue + ",Max=" + stats.maxColValue + ",Size=" + stats.rowSize +
					",Extract(us/row)=" + stats.xferDurationUsPerRec);
		} catch (TaskThreadException te) {
			throw te;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR145, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR145, "bindump error " + TabUtils.dumpLine(sql));
			errorMessage = ex.getMessage();
			if (stats != null) {
				// The failure reaches stats.failureMessage, using toString when the exception has
				// no message, so callers can see it without errorMessage.
				stats.failureMessage = errorMessage == null ? ex.toString() : errorMessage;
				stats.logEvent("Sizing failed: " + stats.failureMessage);
			}
		} finally {
			if (conn != null) {
				try {
					closeConn(conn);
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDR090, ex);
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent writes through this driver reach the writer one line at a
	 * time.
	 */
	protected synchronized void write(String s) {
		writer.write(s);
	}

	//
	// Methods to return values entered by setup methods
	//
	public MDTable getSrcMDT() {
		return srcTab;
	}

	/**
	 * The getters below return whatever the last probe stored; they do not run any query.
	 */
	public long getResultsCount() {
		return count;
	}

	public long getResultsInputCount() {
		return srcCount;
	}

	public String getResultsMinValue() {
		return minVal;
	}

	public String getResultsMaxValue() {
		return maxVal;
	}

	public String getResultsSliceCol() {
		return sliceCol;
	}

	public String getResultsSliceType() {
		return sliceType;
	}

	public int getResultsRowSize() {
		return srcRowSize;
	}

	public long getResults1KTime() {
		return src1KTime;
	}

	public List<String> getResultsSliceLimitNames() {
		if (folders == null) {
			// Build list from limits
			List<String> list = new ArrayList<>();
			// Each pair of adjacent limits names one slice, so n+1 limits give n names; limit must
			// have been filled by executeGetSlices.
			for (int i = 0; i < limit.size() - 1; i++) {
				list.add(getLimitName(limit.get(i), limit.get(i + 1)));
			}
			return list;
		} else {
			return folders;
		}
	}

	public List<String> getResultsSliceLimits() {
		return limit;
	}

	public List<Long> getResultsSliceCounts() {
		return limitTotals;
	}

	/**
	 * Builds column metadata from DatabaseMetaData.getColumns using the dialect's
	 * catalog/schema/table arguments, then adds table-level mask columns from the table config
	 * list.
	 */
	public MDTable getMDTable(Object c, String tab) throws Exception {
		Connection conn = (Connection) c;
		MDTable mt = new MDTable(tab);
		DatabaseMetaData dmd = conn.getMetaData();
		String[] args = getMetadataArgs(mt);
		ResultSet rs = dmd.getColumns(args[0], args[1], args[2], null);
		while (rs.next()) {
			MDColumn mc = new MDColumn();
			mc.colName = rs.getString("COLUMN_NAME");
			mc.colType = rs.getString("TYPE_NAME");
			mc.sqlColType = rs.getInt("DATA_TYPE");
			// Drops the 9-character " IDENTITY" suffix, so "INT IDENTITY" is stored as INT.
			if (mc.colType.endsWith(" IDENTITY")) {
				mc.colType = mc.colType.substring(0, mc.colType.length() - 9);
			}
			if (mc.colType.equals("CLOB")) {
				mt.hasClob = true;
			}
			mc.colSize = rs.getInt("COLUMN_SIZE");
			mc.colScale = rs.getInt("DECIMAL_DIGITS");
			mt.colList.add(mc);
		}
		rs.close();
		// An empty column list is treated as a missing table and raised as a TaskThreadException.
		if (mt.colList.size() == 0) {
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.UNKNOWN_ERROR, "No columns found for table " + tab);
		}
		// Set table-level mask columns (adds to any column-level masks)
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		Map<String, String> map = ct.getTabDetails(mt.getFullEncodedTable());
		if (map != null) {
			String maskCols = map.get("mask");
			if (maskCols != null) {
				mt.setMasks(maskCols);
			}
		}
		return mt;
	}

	/**
	 * Populate a TableStructure (columns, primary key, indexes) into stats from JDBC metadata.
	 * Uses only java.sql.DatabaseMetaData, so it is dialect-agnostic; metadata exceptions propagate to
	 * the caller.
	 *
	 * @param tab   table name (DB_ENCODE-encoded)
	 * @param stats accumulator populated with the structure
	 */
	@Override
	public void populateTableStructure(String tab, TableStatistics stats) throws Exception {
		// The connection is closed by try-with-resources; metadata errors propagate to the caller.
		try (Connection conn = (Connection) createConnRetry()) {
			MDTable mt = getMDTable(conn, tab);
			stats.structure = new TableStructure();
			stats.structure.database = mt.db;
			stats.structure.schema = mt.schema;
			stats.structure.table = mt.table;
			stats.structure.columnList = new ArrayList<>(mt.colList);
			stats.structure.primaryKeyList = new ArrayList<>();
			stats.structure.indexList = new ArrayList<>();
			// Primary-key columns by (case-sensitive, driver-cased) column name, in key order.
			String[] args = getMetadataArgs(mt);
			DatabaseMetaData dmd = conn.getMetaData();
			// A TreeMap keyed by KEY_SEQ puts composite primary-key columns in key order whatever
			// order the driver returns them.
			TreeMap<Short, String> pks = new TreeMap<>();
			try (ResultSet rs = dmd.getPrimaryKeys(args[0], args[1], args[2])) {
				while (rs.next()) {
					pks.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			for (String colName : pks.values()) {
				int idx = columnIndex(stats.structure.columnList, colName);
				// Key columns whose names are not in the column list are skipped, so
				// primaryKeyList holds only valid column positions.
				if (idx >= 0) {
					stats.structure.primaryKeyList.add(idx);
				}
			}
			// Indexes (excluding table statistic rows), grouped by index name.
			Map<String, TableStructure.Index> indexes = new LinkedHashMap<>();
			// unique=false asks for all indexes and approximate=true allows cached statistics;
			// statistic rows and rows without an index name are skipped.
			try (ResultSet rs = dmd.getIndexInfo(args[0], args[1], args[2], false, true)) {
				while (rs.next()) {
					if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
						continue;
					}
					String name = rs.getString("INDEX_NAME");
					if (name == null) {
						continue;
					}
					TableStructure.Index idx = indexes.get(name);
					// The LinkedHashMap keeps indexes in first-seen order, and uniqueness is taken
					// from an index's first row.
					if (idx == null) {
						idx = new TableStructure.Index();
						idx.indexName = name;
						idx.unique = !rs.getBoolean("NON_UNIQUE");
						idx.indexColumnList = new ArrayList<>();
						indexes.put(name, idx);
					}
					String col = rs.getString("COLUMN_NAME");
					int colIdx = columnIndex(stats.structure.columnList, col);
					if (colIdx >= 0) {
						idx.indexColumnList.add(colIdx);
					}
				}
			}
			stats.structure.indexList.addAll(indexes.values());
			stats.logEvent("Loaded table structure");
		}
	}

	/** Encoded local-config key for a table structure. */
	static String tableConfigKey(TableStructure structure) {
		// Built from the same three parts as the MDTable used by getTableSizing, so both produce
		// the same local-config key.
		return new MDTable(structure.database, structure.schema, structure.table).getFullEncodedTable();
	}

	/** MDTable for a table structure. */
	public MDTable getMDTable(TableStructure structure) {
		// Builds metadata without a connection and copies the column references; table-level masks
		// are not read here, unlike getMDTable(conn, tab).
		MDTable mt = new MDTable(structure.database, structure.schema, structure.table);
		if (structure.columnList != null) {
			mt.colList.addAll(structure.columnList);
		}
		return mt;
	}

	/** 0-based index of a column in a list by its driver-reported name, or -1 if not found. */
	private static int columnIndex(List<MDColumn> columns, String name) {
		// Matching is exact and case-sensitive, so names must be spelled as the driver reported
		// them.
		if (columns == null || name == null) {
			return -1;
		}
		for (int i = 0; i < columns.size(); i++) {
			MDColumn col = columns.get(i);
			if (col != null && name.equals(col.colName)) {
				return i;
			}
		}
		return -1;
	}

	/* Schema and table are upper-cased for DatabaseMetaData lookups by default;
	 * case-sensitive dialects may override */
	protected String[] getMetadataArgs(MDTable mt) {
		String[] args = new String[3];
		// The db is passed unchanged as the catalog while schema and table are upper-cased.
		args[0] = mt.db;
		args[1] = mt.schema.toUpperCase();
		args[2] = mt.table.toUpperCase();
		return args;
	}

	protected String slicePredicate(String sliceCol, String sliceMin, String sliceMax) {
		// Is the slice column numeric?
		if (isNumType(srcTab, sliceCol)) {
			isNum = DbDriver.SliceType.TYPE_NUM;
			return numSlicePredicate(wrap(sliceCol), sliceMin, sliceMax);
		}
		// escapeLiteral doubles single quotes, so a bound O'B becomes O''B inside the quoted
		// literal.
		String lo = escapeLiteral(sliceMin);
		String hi = escapeLiteral(sliceMax);
		// Is the slice column raw type?
		if (isRawType(srcTab, sliceCol)) {
			isNum = DbDriver.SliceType.TYPE_RAW;
			// Example for raw bounds 0A and 1F: "C" >= HEXTORAW('0A') AND "C" < HEXTORAW('1F').
			return wrap(sliceCol) + " >= HEXTORAW('" + lo + "')" + " AND " + wrap(sliceCol) + " < HEXTORAW('" + hi + "')";
		}
		// Is the slice column timestamp-like (converted bounds),
		// cannot use strings
		else if (isTstampType(srcTab, sliceCol)) {
			isNum = DbDriver.SliceType.TYPE_TSTAMP;
			// Bounds are quoted literals that getStrToTstampExpr pads with extendDate, so a bound
			// 2021 is compared as 2021-01-01.
			return wrap(sliceCol) + " >= " + getStrToTstampExpr("'" + lo + "'") + " AND " + wrap(sliceCol) + " < " + getStrToTstampExpr("'" + hi + "'");
		}
		// Is the slice column uuid type?
		else if (isUuidType(srcTab, sliceCol)) {
			isNum = DbDriver.SliceType.TYPE_UUID;
			// Passes the column name as given, since uuidSlicePredicate applies its own quoting.
			return uuidSlicePredicate(sliceCol, lo, hi);
		}
		// Character column (char or varchar)
		return charSlicePredicate(wrap(sliceCol), lo, hi);
	}

	private String escapeLiteral(String s) {
		return s == null ? null : escapeString(s);
	}

	/**
	 * Build the extract SELECT with its slice, partition and filter conditions
	 */
	protected String getExtractSql(MDTable tab, String sliceCol, String sliceMin, String sliceMax, String partitionCol, String partitionValue, String whereClause) {
		// The constant 'A' is the first selected column, and buildSql appends the rest of the
		// select list; a slice range takes precedence over a partition filter, and whereClause is
		// ANDed after either.
		boolean hasWhere = false;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT\n");
		sb.append("'A'");
		buildSql(sb, tab);
		// Build where clause
		if (sliceCol != null) {
			sb.append("\nWHERE " + slicePredicate(sliceCol, sliceMin, sliceMax));
			hasWhere = true;
		} else if (partitionCol != null) {
			// Add partition filter
			String substr = getPartitionWhere(srcTab, partitionCol, partitionValue);
			sb.append("\nWHERE " + substr);
			hasWhere = true;
		}
		if (whereClause != null && whereClause.length() > 0) {
			sb.append(hasWhere ? "\nAND " : "\nWHERE ");
			sb.append(whereClause);
		}
		return sb.toString();
	}

	protected String getSampleExtractSql(MDTable tab, int count) {
		StringBuffer sb = new StringBuffer();
		// Default row-limit syntax for the sample query; it uses the same select list as the
		// extract.
		sb.append("SELECT TOP " + count + "\n");
		sb.append("'A'");
		buildSql(sb, tab);
		return sb.toString();
	}

	/**
	 * Get table name as db.schema.table
	 */
	public String getTabName(String tab) {
		// Unlike tableReference, an empty schema is dropped together with its dot here.
		String[] fld = TabUtils.splitEncodedTable(tab);
		String db = fld[0];
		String schema = fld[1];
		return (db == null || db.length() == 0 || db.equals("default") ? "" : wrapTable(db) + ".") + (schema == null || schema.length() == 0 ? "" : wrapTable(schema) + ".") + wrapTable(fld[2]);
	}

	/**
	 * Wrap a table/schema name if needed
	 *
	 * @param s field name
	 * @return field name (wrapped if necessary)
	 */
	public String wrapTable(String s) {
		// Null or empty names give "", which callers rely on when a db or schema is absent.
		if (s == null || s.isEmpty()) {
			return "";
		}
		// Quoted by the shared identifier service
		return SqlIdentifiers.quoteAllowingSpecial(s, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
	}

	/**
	 * Pad a quoted partial date literal (e.g. '2020' or '2020-05') out to a full yyyy-MM-dd date.
	 */
	public String extendDate(String date) {
		// Unquoted input, such as a column name, is returned unchanged.
		if (!date.startsWith("'")) {
			return date;
		}
		// "'2020'" (length 6) appends "0000-01-01".substring(4) = "-01-01", giving '2020-01-01';
		// "'2020-05'" (length 9) appends "-01", giving '2020-05-01'.
		return "'" + date.substring(1, date.length() - 1) + ("0000-01-01").substring(date.length() - 2) + "'";
	}

	protected String escapeString(String s) {
		// The single quote has no special meaning in a regular expression, so replaceAll simply
		// doubles each one.
		return s.replaceAll("'", "''");
	}

	/**
	 * SQL expression that yields a row's partition value, used both for grouping in
	 * executeGetPartitions and for equality in getPartitionWhere.
	 */
	protected abstract String getPartitionExpression(MDTable mdt, String pFolder);

	/**
	 * Empty by default, so the 1900-01-01 bucket collects only IS NULL rows in addition to its
	 * range.
	 */
	protected String extraSentinelDatePredicate(String col) {
		return "";
	}

	/**
	 * Build the partition WHERE clause. When the partition folder is a single date element, match by
	 * date range; the bucket starting 1900-01-01 also matches nulls (plus any dialect-specific extra
	 * predicate). Otherwise fall back to equality on the partition expression.
	 */
	protected String getPartitionWhere(MDTable mdt, String pFolder, String pName) {
		PartitionName pn = new PartitionName(pFolder);
		try {
			HashMap<Integer, FormatElement.FEType> map = pn.getElementTypes();
			// The date range form applies only when the folder pattern has exactly one element and
			// that element is a date.
			if (map.size() == 1 && map.entrySet().iterator().next().getValue() == FormatElement.FEType.TYPE_DATE) {
				pn.parsePatitionName(pName);
				FormatElement feY = null, feM = null, feD = null;
				for (FormatElement fe : pn.getFormatElementList()) {
					if (fe.getType() == 'y') {
						feY = fe;
					} else if (fe.getType() == 'M') {
						feM = fe;
					} else if (fe.getType() == 'd') {
						feD = fe;
					}
				}
				String fromDate = "", toDate = "";
				// Year only: 2021 gives 2021-01-01 to 2022-01-01; year and month: 2021-02 gives
				// 2021-02-01 to 2021-03-01; full date 2020-02-28 gives up to 2020-02-29, with
				// Calendar handling month and year rollover.
				if (feM == null) {
					String year = feY.getValue();
					int iYear = Integer.parseInt(year);
					fromDate = year + "-01-01";
					toDate = (iYear + 1) + "-01-01";
				} else if (feD == null) {
					fromDate = feY.getValue() + "-" + feM.getValue() + "-01";
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, Integer.parseInt(feY.getValue()));
					cal.set(Calendar.MONTH, Integer.parseInt(feM.getValue()) - 1);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.MONTH, 1);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					toDate = sdf.format(cal.getTime());
				} else {
					fromDate = feY.getValue() + "-" + feM.getValue() + "-" + feD.getValue();
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, Integer.parseInt(feY.getValue()));
					cal.set(Calendar.MONTH, Integer.parseInt(feM.getValue()) - 1);
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(feD.getValue()));
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					toDate = sdf.format(cal.getTime());
				}
				// The range is applied to the column referenced by the year element's column
				// index.
				String col = wrap(mdt.colList.get(feY.getColInx()).colName);
				String rangePred = col + " >= " + getStrToTstampExpr("'" + fromDate + "'") + "\n" + "AND " + col + " < " + getStrToTstampExpr("'" + toDate + "'");
				// Only the bucket starting 1900-01-01 also collects null (and dialect-specific sentinel) rows;
				// every other bucket matches by plain range.
				if (!fromDate.equals("1900-01-01")) {
					return rangePred;
				}
				String extra = extraSentinelDatePredicate(col);
				String nullish = col + " IS NULL";
				if (extra != null && !extra.isEmpty()) {
					nullish += " OR " + extra;
				}
				// Example result: ("D" IS NULL OR ("D" >= TO_DATE('1900-01-01',...) AND "D" <
				// TO_DATE(...))).
				return "(" + nullish + " OR (" + rangePred + "))";
			}
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SRD844, "Unable to filter records for " + pName);
		}
		String substr = getPartitionExpression(mdt, pFolder);
		return substr + " = '" + escapeLiteral(pName) + "'";
	}

	public void cancelTask() {
		cancelTask = true;
	}

	public boolean isCancelled() {
		return cancelTask;
	}

	public String getColType(MDTable mdt, String colName) {
		// The column must exist in mdt; the returned type is upper-cased for comparisons.
		MDColumn col = mdt.getCol(colName);
		return col.colType.toUpperCase();
	}

	/**
	 * Reserved index holder
	 */
	protected HashSet<String> reservedInx = null;

	/**
	 * Quote a column name; reserved and non-reserved names are both double-quoted.
	 *
	 * @param s input
	 * @return quoted input
	 */
	public String renameReserved(String s) {
		// Built lazily on first use from getReservedWords, stored upper-cased so lookups ignore
		// case.
		if (reservedInx == null) {
			reservedInx = new HashSet<>();
			String[] list = getReservedWords();
			for (int i = 0; i < list.length; i++) {
				// Store upper case for case-insensitive comparison
				reservedInx.add(list[i].toUpperCase());
			}
		}
		if (reservedInx.contains(s.toUpperCase())) {
			// Use " " for quoting
			return "\"" + s + "\"";
		}
		return "\"" + s + "\"";
	}

	/**
	 * List of monitored words
	 * 
	 * @return words to monitor
	 */
	protected String[] getReservedWords() {
		return new String[] {};
	}

	/**
	 * Dialect-overridable expression converting a string literal into a timestamp (a to-date cast).
	 * Default: TO_DATE(literal,'YYYY-MM-DD').
	 */
	protected String getStrToTstampExpr(String colName) {
		// Receives a quoted literal from slicePredicate or getPartitionWhere; for example '2021'
		// becomes TO_DATE('2021-01-01','YYYY-MM-DD').
		return "TO_DATE(" + extendDate(colName) + ",'YYYY-MM-DD')";
	}

	/**
	 * Dialect-overridable expression rendering a timestamp column as a date string for slice grouping.
	 * Default: TO_CHAR(col,'YYYY-MM-DD').
	 */
	protected String getTstampToStrExpr(String colName) {
		// Called by executeGetSlices with a plain column name, which extendDate returns unchanged
		// because it has no leading quote.
		return "TO_CHAR(" + extendDate(colName) + ",'YYYY-MM-DD')";
	}

	//
	// Constants (mostly for a valid column name pattern)
	//
	static String normalIdent = "[A-Za-z][A-Za-z_0-9]*";
	/**
	 * The UUID bounds serve both as the padding template for partial prefixes and as the lower and
	 * upper ends of the UUID domain.
	 */
	static final String UUID_MIN = "00000000-0000-0000-0000-000000000000";
	static final String UUID_MAX = "ffffffff-ffff-ffff-ffff-ffffffffffff";
	/**
	 * Marks a last limit with no upper bound; the numeric and character predicates omit their
	 * upper comparison when they see it.
	 */
	static final String SLICE_OPEN = "~~OPEN~~";

	/**
	 * Wrap a table or column name if needed
	 *
	 * @param s input column
	 * @return wrapped output
	 */
	public String wrap(String s) {
		// Example: ORDER_ID matches and comes back double-quoted, while a name containing a dash
		// or starting with a digit is decoded through ConfigTabList first.
		if (Pattern.matches(normalIdent, s)) {
			return renameReserved(s);
		}
		// Decode config-encoded names to the physical column name before quoting.
		return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s), SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
	}

	/**
	 * Get SQL prefix for wide concatenation, if needed or supported
	 */
	public String getConcatStart() {
		// Empty by default, for dialects that need no wrapping around wide concatenations.
		return "";
	}

	/**
	 * Get SQL suffix for wide concatenation, if needed or supported
	 */
	public String getConcatEnd() {
		return "";
	}

	protected boolean isUuidType(MDTable mdt, String colName) {
		// Is the slice column a uuid? Default no; dialects override
		return false;
	}

	protected String toText(String colName, MDColumn col) {
		return colName;
	}

	/**
	 * Driver class name that openJdbcConn loads through JdbcDriverLoader before connecting.
	 */
	public abstract String getDriver();

	/**
	 * Connection URL passed to DriverManager together with the resolved user and password.
	 */
	public abstract String getDbUrl();

	/**
	 * These type tests choose the slice path in executeGetSlices and slicePredicate.
	 */
	public abstract boolean isNumType(MDTable mdt, String colName);

	public abstract boolean isTstampType(MDTable mdt, String colName);

	/**
	 * Appends the select list after the leading 'A' and the FROM clause for the extract and sample
	 * queries.
	 */
	protected abstract void buildSql(StringBuffer sb, MDTable tab);

	protected abstract boolean isRawType(MDTable mdt, String colName);

	/**
	 * Function name called as f(expr,1,n) to take the first n characters of an expression.
	 */
	protected abstract String getSubstrFunction();

	/**
	 * Example: column "ID" with mult 100 gives FLOOR("ID"/100)*100, mapping 4567 to 4500.
	 */
	protected String integerBucketExpr(String colExpr, long mult) {
		return "FLOOR(" + colExpr + "/" + mult + ")*" + mult;
	}

	protected abstract String getRawExpr(MDTable mdt, String colName);

	protected abstract String getExpr(FormatElement fe, String colName);

	/**
	 * Example: prefix "1a2b" padded with UUID_MIN gives "1a2b0000-0000-0000-0000-000000000000"; a
	 * prefix longer than the template is cut to the template's length.
	 */
	static String padUuid(String prefix, String template) {
		if (prefix == null || prefix.length() == 0) {
			return template;
		}
		if (prefix.length() >= template.length()) {
			return prefix.substring(0, template.length());
		}
		return prefix + template.substring(prefix.length());
	}

	/**
	 * Example: prefix size 4 gives "0000"; zero or less gives the full minimum UUID.
	 */
	static String uuidMinPrefix(int prefixSize) {
		if (prefixSize <= 0) {
			return UUID_MIN;
		}
		return UUID_MIN.substring(0, Math.min(prefixSize, UUID_MIN.length()));
	}

	/**
	 * Adjust the slice limits to the column type's domain: integer and string columns end in the
	 * open-upper sentinel, uuid columns start at the minimum uuid prefix and end at the maximum uuid.
	 */
	public static void applySliceDomainLimits(TableStatistics.ColumnType type, List<String> limit, int prefixSize) {
		// TO_VARCHAR, the UUID shape, gets UUID limits; every type other than INTEGER and
		// TO_VARCHAR gets the character treatment.
		if (type == TableStatistics.ColumnType.INTEGER) {
			applyNumSliceDomainLimits(limit);
		} else if (type == TableStatistics.ColumnType.VARCHAR) {
			applyCharSliceDomainLimits(limit);
		} else if (type == TableStatistics.ColumnType.TO_VARCHAR) {
			applyUuidSliceDomainLimits(limit, prefixSize);
		} else {
			applyCharSliceDomainLimits(limit);
		}
	}

	static void applyUuidSliceDomainLimits(List<String> limit, int prefixSize) {
		if (limit == null || limit.isEmpty()) {
			return;
		}
		// The first limit is replaced so the first slice starts at the bottom of the UUID range;
		// for example ["3f","7a"] with prefix 2 becomes ["00","7a",UUID_MAX].
		limit.set(0, uuidMinPrefix(prefixSize));
		int lastIdx = limit.size() - 1;
		String last = limit.get(lastIdx);
		if (("ffffffff".equals(last) || UUID_MAX.equals(last))) {
			limit.set(lastIdx, UUID_MAX);
		} else {
			limit.add(UUID_MAX);
		}
	}

	/**
	 * Example: ["0","5000","9999"] becomes ["0","5000",SLICE_OPEN], while ["0","5000"] gets
	 * SLICE_OPEN appended.
	 */
	static void applyNumSliceDomainLimits(List<String> limit) {
		if (limit == null || limit.isEmpty()) {
			return;
		}
		int lastIdx = limit.size() - 1;
		if (isLegacyNumAllNinesSentinel(limit.get(lastIdx))) {
			limit.set(lastIdx, SLICE_OPEN);
		} else {
			limit.add(SLICE_OPEN);
		}
	}

	static void applyCharSliceDomainLimits(List<String> limit) {
		if (limit == null || limit.isEmpty()) {
			return;
		}
		int lastIdx = limit.size() - 1;
		// A last limit of exactly "z" is replaced by the sentinel; any other last limit keeps its
		// place and the sentinel is appended.
		if ("z".equals(limit.get(lastIdx))) {
			limit.set(lastIdx, SLICE_OPEN);
		} else {
			limit.add(SLICE_OPEN);
		}
	}

	/** True when sliceMax is the open upper-bound sentinel. */
	static boolean isOpenUpperBound(String sliceMax) {
		// uuidSlicePredicate uses the UUID form instead.
		return SLICE_OPEN.equals(sliceMax);
	}

	/** UUID-specific form of the open-upper sentinel (full-width all-f). */
	static boolean isUuidOpenUpperBound(String sliceMax) {
		return UUID_MAX.equals(sliceMax);
	}

	/** Legacy numeric all-9 sentinel; recognized when reading old limits. */
	static boolean isLegacyNumAllNinesSentinel(String s) {
		// Any non-empty string made only of 9s matches, so "999" and "99" do, while "" and "9a" do
		// not.
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Map legacy domain sentinels (z / all-9 digits / ffffffff) in the last limit to open upper bounds.
	 */
	static String[] normalizeSliceLimits(String[] limits) {
		// Returns the input as is when nothing changes; otherwise it changes a copy, so the
		// caller's array is not modified.
		if (limits == null || limits.length == 0) {
			return limits;
		}
		String last = limits[limits.length - 1];
		String open = null;
		// Example: ["a","m","z"] becomes ["a","m","~~OPEN~~"], and a last "ffffffff" becomes the
		// full UUID maximum.
		if ("ffffffff".equals(last)) {
			open = UUID_MAX;
		} else if ("z".equals(last) || isLegacyNumAllNinesSentinel(last)) {
			open = SLICE_OPEN;
		}
		if (open == null) {
			return limits;
		}
		String[] out = new String[limits.length];
		System.arraycopy(limits, 0, out, 0, limits.length);
		out[out.length - 1] = open;
		return out;
	}

	/**
	 * Parse a whitespace-separated list of slice limits.
	 *
	 * @param slices limits string
	 * @return limits, with legacy sentinels normalized
	 */
	public static String[] parseSliceLimits(String slices) {
		// Null or blank input gives an empty array; " 0 100\t200 " splits into ["0","100","200"],
		// and "0 999" becomes ["0", SLICE_OPEN].
		if (slices == null || slices.trim().length() == 0) {
			return new String[0];
		}
		return normalizeSliceLimits(slices.trim().split("\\s+"));
	}

	/**
	 * Used by getTableSizing to collect minimum and maximum value lengths for string and UUID
	 * columns.
	 */
	public String getLengthFunction() {
		return "LENGTH";
	}

	/**
	 * By default the column is used as is; dialects override this to turn a UUID column into text.
	 */
	public String toVarcharExpr(MDColumn col) {
		return wrap(col.colName);
	}

	/**
	 * Guard the integer-prefix slice group path: a prefix of more than MAX_INTEGER_PREFIX_SIZE digits
	 * overflows Long in the bucket multiplier (10^19 exceeds the 63-bit range), so reject it here with
	 * a clear message.
	 *
	 * @param prefixSize integer-column group prefix size
	 * @throws XLIngestException if the prefix would overflow the Long group expression
	 */
	public static void checkIntegerPrefixSize(int prefixSize) {
		// Prefix 18 is allowed, since the multiplier 10^18 fits in a long; 19 is rejected before
		// any SQL is built.
		if (prefixSize > MAX_INTEGER_PREFIX_SIZE) {
			throw new XLIngestException("Prefix size of " + prefixSize + " exceeds " + MAX_INTEGER_PREFIX_SIZE + " for integer column");
		}
	}

	/**
	 * Uppercased source type with parentheses and UNSIGNED / ZEROFILL / IDENTITY suffixes removed,
	 * e.g. CHAR(64) to CHAR, BIGINT UNSIGNED to BIGINT.
	 */
	protected static String normalizeColType(String colType) {
		// Example: "decimal(10,2)" becomes DECIMAL and "int identity" becomes INT; cutting at the
		// parenthesis also drops anything after it.
		if (colType == null) {
			return null;
		}
		String t = colType.trim().toUpperCase();
		int paren = t.indexOf('(');
		if (paren >= 0) {
			t = t.substring(0, paren).trim();
		}
		if (t.endsWith(" UNSIGNED")) {
			t = t.substring(0, t.length() - " UNSIGNED".length()).trim();
		}
		if (t.endsWith(" ZEROFILL")) {
			t = t.substring(0, t.length() - " ZEROFILL".length()).trim();
		}
		if (t.endsWith(" IDENTITY")) {
			t = t.substring(0, t.length() - " IDENTITY".length()).trim();
		}
		return t;
	}

	/**
	 * Source column type to comparison shape (integer, string, uuid-as-string, other). A missing column
	 * or column type is OTHER.
	 *
	 * @param col source column
	 * @return comparison shape used to build slice predicates
	 */
	@Override
	public TableStatistics.ColumnType getColumnType(MDColumn col) {
		if (col == null || col.colType == null) {
			return TableStatistics.ColumnType.OTHER;
		}
		String t = normalizeColType(col.colType);
		// Only exact normalized names map to INTEGER or VARCHAR; for example DECIMAL or DATE fall
		// to OTHER, for which determineSlices builds no grouping query.
		if (t.equals("VARCHAR") || t.equals("CHAR")) {
			return TableStatistics.ColumnType.VARCHAR;
		}
		if (t.equals("INT") || t.equals("INT2") || t.equals("INT4") || t.equals("INT8")
				|| t.equals("INTEGER") || t.equals("SMALLINT") || t.equals("TINYINT") || t.equals("BIGINT")) {
			return TableStatistics.ColumnType.INTEGER;
		}
		if (t.equals("UUID")) {
			return TableStatistics.ColumnType.TO_VARCHAR;
		}
		return TableStatistics.ColumnType.OTHER;
	}

	/** Numeric slice predicate: inclusive lower bound, exclusive upper bound unless open. */
	static String numSlicePredicate(String quotedCol, String sliceMin, String sliceMax) {
		// Example: "ID" >= 1000 AND "ID" < 2000 on two lines; with SLICE_OPEN as the maximum only
		// the lower bound remains.
		String sql = quotedCol + " >= " + sliceMin;
		if (isOpenUpperBound(sliceMax)) {
			return sql;
		}
		return sql + "\nAND " + quotedCol + " < " + sliceMax;
	}

	/** String slice predicate: inclusive lower bound, exclusive upper bound unless SLICE_OPEN is given. */
	static String charSlicePredicate(String quotedCol, String sliceMin, String sliceMax) {
		// Example: "CODE" >= 'A' AND "CODE" < 'M'; callers pass bounds already escaped.
		String sql = quotedCol + " >= '" + sliceMin + "'";
		if (isOpenUpperBound(sliceMax)) {
			return sql;
		}
		return sql + "\nAND " + quotedCol + " < '" + sliceMax + "'";
	}

	/** UUID slice predicate: cast both bounds to ::uuid, full-width all-f open upper disables the upper bound. */
	static String uuidSlicePredicate(String sliceCol, String sliceMin, String sliceMax) {
		// The column is quoted directly by the shared service, not through wrap, so config-encoded
		// names are not decoded here.
		String col = SqlIdentifiers.quoteAllowingSpecial(sliceCol, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
		String lo = padUuid(sliceMin, UUID_MIN);
		String sql = col + " >= '" + lo + "'::uuid";
		if (isUuidOpenUpperBound(sliceMax)) {
			return sql;
		}
		// Example: bounds "3f" and "7a" become '3f000000-0000-0000-0000-000000000000'::uuid and
		// '7a000000-0000-0000-0000-000000000000'::uuid.
		String hi = padUuid(sliceMax, UUID_MIN);
		return sql + " AND " + col + " < '" + hi + "'::uuid";
	}
}
