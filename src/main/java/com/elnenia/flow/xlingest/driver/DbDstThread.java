/*
 * Shared JDBC destination logic that opens connections with retry, counts rows already loaded in a
 * slice, drops tables, and reads column metadata to build the insert column list. Subclasses
 * supply the driver class, URL and null values, and createConn uses getDriver and getDbUrl with
 * the uid and pwd entries of params. Methods that run SQL or read metadata work through the conn
 * field, so it must be open first. executeGetSliceCount opens conn itself and closes and nulls it
 * when done. History column names and the open end date are read from the main config section when
 * the object is built.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.SIFile;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.metrics.XlMetrics;
import com.elnenia.flow.xlingest.thread.TaskThreadCancelException;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.JdbcDriverLoader;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Common functionality for JDBC destination threads.
 */
public abstract class DbDstThread extends DstDriver {
	/**
	 * Retry period after connection failure (5 minutes).
	 */
	public final static long CONN_RETRY_MS = 5 * 60 * 1000;
	/**
	 * Retry frequency.
	 */
	public final static long CONN_RETRY_DELAY_MS = 2000;
	/**
	 * Host,db, etc config.
	 */
	public static final String CONFIG_DB_HOST = "host";
	/**
	 * These are keys into params: createConn reads uid and pwd, and getJdbcCatalog reads db.
	 */
	public static final String CONFIG_DB_PORT = "port";
	public static final String CONFIG_DB_DB = "db";
	public static final String CONFIG_DB_UID = "uid";
	public static final String CONFIG_DB_PWD = "pwd";
	public static final String CONFIG_DB_ACC = "acc";
	public static final String CONFIG_DB_WHOUSE = "wh";
	public static final String CONFIG_DB_OPTIONS = "options";
	/**
	 * SQL to be executed.
	 */
	protected String sql;
	/**
	 * Source date column name.
	 */
	protected String srcDate = Central.getConfigManager()
			.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
			ConfigManager.CONFIG_VALUE_NULL,
"src_date", "").toLowerCase();
	/**
	 * History from column name.
	 */
	protected String histStart = Central.getConfigManager()
			.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
			ConfigManager.CONFIG_VALUE_NULL,
"hist_start", "").toLowerCase();
	/**
	 * History to column name.
	 */
	protected String histEnd = Central.getConfigManager()
		.getParam(ConfigManager.CONFIG_SECTION_MAIN,
		ConfigManager.CONFIG_VALUE_NULL,
"hist_end").toLowerCase();
	/**
	 * "Open" end date value.
	 */
	protected String endDate = Central.getConfigManager().
		getParam(ConfigManager.CONFIG_SECTION_MAIN,
		ConfigManager.CONFIG_VALUE_NULL,
"end_date");
	/**
	 * Sequence start column name, bitemporal only.
	 */
	protected String histIdStart = Central.getConfigManager()
	.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
			ConfigManager.CONFIG_VALUE_NULL,
			"hist_id_start", "").toLowerCase();
	/**
	 * Sequence end column name, bitemporal only.
	 */
	protected String histIdEnd = Central.getConfigManager()
	.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
			ConfigManager.CONFIG_VALUE_NULL,
			"hist_id_end", "").toLowerCase();
	/**
	 * Highest value for sequence, bitemporal only.
	 */
	protected String endId = Central.getConfigManager()
	.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
			ConfigManager.CONFIG_VALUE_NULL,
			"end_id",
	"9999999999");
	/**
	 * Column name for hashes of key.
	 */
	public static String pkeyHash = "pkey_hash";
	/**
	 * Column name for hashes of (most) columns.
	 */
	public static String recHash = "rec_hash";
	/**
	 * Column name for current flag, "Y" or "N".
	 */
	public static String currFlag = "curr_flag";
	/**
	 * Database connection.
	 */
	protected Connection conn;
	/**
	 * Create connection and return handle to caller.
	 * @return Database connection.
	 * @throws Exception
	 */
	public Connection createConn()
	throws Exception {
		// A missing driver class is rethrown with the prefix "Driver not found for ", which
		// createConnRetry matches to stop retrying.
		try {
			// Load local driver code.
			JdbcDriverLoader.load(getDriver());
		} catch (ClassNotFoundException ex) {
			throw new Exception("Driver not found for " + ex.getMessage());
		}
		try {
			return DriverManager.getConnection(getDbUrl(),params.get(CONFIG_DB_UID),
					params.get(CONFIG_DB_PWD));
		} catch (SQLException ex) {
			// The failure is counted as a destination connection error before the same
			// SQLException is rethrown.
			XlMetrics.recordConnectionError("destination");
			throw ex;
		}
	}

	/**
	 * Returns the JDBC catalog (database name) from configuration.
	 * @return the database name from "db" config parameter, or empty string if not set
	 */
	protected String getJdbcCatalog() {
		String db = params.get(CONFIG_DB_DB);
		// An absent db entry becomes "", which setConnectionCatalog treats as no catalog to set.
		return db == null ? "" : db;
	}

	/**
	 * Sets the JDBC connection catalog from configuration when non-empty.
	 * @throws SQLException if the catalog cannot be applied
	 */
	protected void setConnectionCatalog(Connection connection)
		throws SQLException {
		String catalog = getJdbcCatalog();
		// With an empty catalog the connection keeps whatever catalog it opened with.
		if (catalog.length() > 0) {
			connection.setCatalog(catalog);
		}
	}
	/**
	 * Close connection.
	 * @throws Exception
	 */
	public void closeConn(Object conn)
	throws Exception {
		((Connection)conn).close();
	}
	/**
	 * Create connection, retrying until success or task cancel.
	 * @return Database connection, or null if the driver is missing.
	 */
	public Object createConnRetry() {
		// The loop has no bound. Only a connection, a missing driver (which returns null) or a
		// cancel (which throws TaskThreadCancelException) ends it.
		int i;
		for (i = 1;; i++) {
			try {
				// A success after at least one failure is reported as recovered under RDT111, the
				// same code used to log those failures.
				Object conn = createConn();
				// Log message if recovering from failure.
				if(i>1)
					CustomerLog.recovered(ErrorCode.RDT111);
				return conn;
			} catch (Exception ex) {
				// Abort if driver not found.
				if (ex.getMessage().startsWith("Driver not found for ")) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RDT108, ex);
					return null;
				}
				// Otherwise assume db connection timed out.
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RDT111, "Connection error " + ex);
				Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + i + " in 300 seconds...");
				// See if cancel requested while we're asleep.
				for(int j = 0; j< (CONN_RETRY_MS/CONN_RETRY_DELAY_MS); j++) {
				    // The wait is 300000 / 2000 = 150 sleeps of 2 seconds, with cancelTask checked
				    // after each one. A cancel is therefore noticed within about 2 seconds, and an
				    // interrupt only cuts one sleep short.
				    try {
                        Thread.sleep(CONN_RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                    }
                    if(cancelTask) {
                        Central.log(LogMessage.LOG_TYPE.INFO,
                                "Info(RDT108): Cancel task received, no more retries");
                        // We need to escape - let's throw an exception as it's always fatal.
                        throw new TaskThreadCancelException();
                    }
                }
			}
		}		
	}

	/**
	 * Counts the destination rows in one slice and stores the result in the inherited count field.
	 * If the query returns no row, count keeps its previous value.
	 */
	@Override
	public void executeGetSliceCount(MDTable srcTab, String tab_, String pkeyCol, String sliceCol,
			String sliceMin, String sliceMax, int sliceInx,
			String query, DbDriver.SliceType isNum) {
		Map<String, String> ingestMap = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE,tab_);
		String where = "";
		// A missing table entry is only logged, and counting still runs without the history
		// filter.
		if (ingestMap == null)
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RDT163, "Entry for table " + tab_
			+ " not found");
		else {
			// Update where clause for history load type.
			String xfer = ingestMap.get("xfer");
			// For a history load type, only rows whose histEnd column holds the open endDate are
			// counted, so closed history versions are left out.
			if (xfer != null && ConfigTabList.isLoadTypeHist(xfer))
				where = "AND " + histEnd + " = '" + endDate + "'";
		}
		// Get destination table name.
		String destTab = getDestTab(TabUtils.encodeSourceKey(srcTab.db, srcTab.schema, srcTab.table));
		String dbName = getDestDb();
		// Prefix table name with database if present.
		if(dbName!=null && dbName.length()>0)
			destTab = dbName + "." + destTab;
		try {
			// Create database connection.
			conn = (Connection) createConnRetry();
			setConnectionCatalog(conn);
			// Generate SQL.
			String pkey = cleanCols(pkeyCol, srcTab);
			// WHERE 1 = 1 lets the history filter, slice bounds and user query each start with
			// AND. If the cleaned key is id,ver and there are no filters, this yields SELECT
			// COUNT(id) FROM destTab WHERE 1 = 1.
			sql = "SELECT COUNT(" + countExpr(pkey) + ")\nFROM " + destTab + "\nWHERE 1 = 1\n" + where;
			sql += getSliceClause(sliceCol, srcTab, sliceMin, sliceMax, query, isNum);
			// Execute SQL.
			try (PreparedStatement stmt = conn.prepareStatement(sql);
				 ResultSet rs = stmt.executeQuery()) {
				// Get count result.
				if (rs.next())
					count = rs.getLong(1);
			}
		} catch (TaskThreadCancelException ex) {
			// Cancellation is rethrown unchanged so the next catch does not wrap it in a
			// TaskThreadException.
			throw ex;
		} catch (Exception ex) {
			// Other failures are logged, kept in errorMessage and rethrown wrapped, and the
			// finally block still runs.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RDT166, ex);
			errorMessage = ex.getMessage();
			throw new TaskThreadException(errorMessage, ex);
		} finally {
			// Close db connection.
			if (conn != null) {
				// Closing runs on both success and failure. conn is nulled only when close
				// succeeds, and a close failure is only logged, so any earlier exception still
				// propagates.
				try {
					closeConn(conn);
					conn = null;
				} catch (Exception ex2) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RDT090, ex2);
				}
			}
		}
	}
	/**
	 * Return primary key list to be used for secondary count.
	 * @param pkey Primary key list from configuration.
	 * @return pkey if present, otherwise asterisk ('*').
	 */
	static String countExpr(String pkey) {
		// A null or empty key gives COUNT(*). Otherwise only the first listed column is used, e.g.
		// id,ver gives id, and COUNT counts that column's non-null values.
		if(pkey==null || pkey.length()==0)
			return "*";
		// Return first column only since we probably don't have a "count(a,b)" method.
		return pkey.split(",")[0];
	}
	/**
	 * Build where clause based on slice parameters.
	 * @param query Additional where clause (may be empty).
	 * @param isNum One of SliceType.TYPE_NUM, SliceType.TYPE_TSTAMP, SliceType.TYPE_UUID,
	 * SliceType.TYPE_CHAR or SliceType.TYPE_RAW.
	 */
	protected String getSliceClause(String sliceCol, MDTable srcTab,
			String sliceMin, String sliceMax, String query,
			DbDriver.SliceType isNum) {
		String sql = "";
		// Bounds are added only when both sliceMin and sliceMax are given. Otherwise only the user
		// query, if any, is appended.
		if (sliceMin != null && sliceMax != null) {
			// Clean column for slicing.
			sliceCol = cleanSliceCol(sliceCol, srcTab);
			// Check slicing type.
			if (isNum == DbDriver.SliceType.TYPE_NUM) {
				// Generate numeric where clause.
				sql += "\nAND " + sliceCol + " >= " + sliceMin;
				// Numeric bounds are unquoted and form a half-open range, so slices that share a
				// boundary never both count a row. For example, id with 100 and 200 gives AND id
				// >= 100 AND id < 200. An open upper bound drops the < part.
				if(!SrcDriver.isOpenUpperBound(sliceMax))
					sql += "\nAND " + sliceCol + " < " + sliceMax;
			} else if (isNum == DbDriver.SliceType.TYPE_TSTAMP) {
				// Generate timestamp where clause.
				sql += "\nAND " + sliceCol + " >= " + 
					getStrToTstampExpr("'" + sliceMin + "'") + "\nAND " + 
						sliceCol + " < " + 
					getStrToTstampExpr("'" + sliceMax + "'");
			} else if(isNum==DbDriver.SliceType.TYPE_UUID && SrcDriver.isUuidOpenUpperBound(sliceMax)) {
				// Omit upper bound on final slice.
				sql += "\nAND " + sliceCol + " >= '" + sliceMin + "'";
			} else if(SrcDriver.isOpenUpperBound(sliceMax)) {// Omit upper bound on final slice.
				// Char, raw and other types compare as quoted strings, and with an open upper
				// bound only the lower bound is kept. The timestamp branch above always gets both
				// bounds, each converted through getStrToTstampExpr.
				sql += "\nAND " + sliceCol + " >= '" + sliceMin + "'";
			} else {
				// Generate where clause to deal with end slice problems.
				sql += "\nAND " + sliceCol + " >= '" + sliceMin + "'\nAND " + sliceCol + " < '"
				+ sliceMax + "'";
			}
		}
		// Add user defined where clause if present.
		if (query != null && query.length() > 0)
			sql += "\nAND " + query;
		// The result is either empty or starts with a newline and AND, so it can be appended
		// straight after a WHERE clause.
		return sql;
	}
	/**
	 * Return slice column with name changed to remove special characters.
	 * This is needed because the loading script will have cleaned the name.
	 * Therefore a mapping is needed to go back to the original source name.
	 * @param sliceCol Name used by loading script.
	 * @param srcTab Source table, used to get column list.
	 */
	protected String cleanSliceCol(String sliceCol, MDTable srcTab) {
		// If missing, return whatever we got.
		if (sliceCol==null || srcTab == null)
			return cleanCols(sliceCol);
		// Map slice column back to original name.
		String destCol = buildColumnNameMap(srcTab).
			destFor(sliceCol.trim());
		// Wrap mapped name if found.
		if(destCol!=null)
			return wrap(destCol);
		else // Column was not mapped.
			return cleanCols(sliceCol);
	}
	/**
	 * Drop table if exists.
	 * @throws SQLException
	 */
	public void dropTable(String table)
		throws SQLException {
		// The table is looked up through metadata first, so a missing table is skipped without
		// running DROP. Schema and name are compared ignoring case, since getColMetaParams
		// lower-cases the lookup.
		try {
			boolean tableExists = false;
			String[] tabFld = getColMetaParams(table);
			String[] tab = TabUtils.splitDestTable(table);
			DatabaseMetaData dmd = conn.getMetaData();
			String[] types = { "TABLE" };
			try (ResultSet rs = dmd.getTables(tabFld[0], tabFld[1], tabFld[2], types)) {
				while (rs.next()) {
					String sc = rs.getString("TABLE_SCHEM");
					String tb = rs.getString("TABLE_NAME");
					if (sc.equalsIgnoreCase(tab[1])
							&& tb.equalsIgnoreCase(tab[2])) {
						tableExists = true;
						break;
					}
				}
			}
			if(tableExists) {
				// Execute drop statement.
				sql = "DROP TABLE " + table;
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.executeUpdate();
				}
			}
		} catch (SQLException ex) {
			// Any SQLException, from either the lookup or the drop, is logged at INFO only, so
			// callers never learn that the table was left in place.
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(RL797): Drop " + table + " caused "
					+ ex);
		}
	}
	/**
	 * List of columns being loaded, used for constructing insert statements.
	 */
	protected List<String> colList;
    /** The list of null values for each of the above columns */
    protected List<String> nullValueList;
	/**
	 * Build list of columns being loaded.
	 * @param destTab Destination table name.
	 * @param tf Dat file object.
	 * @throws SQLException 
	 */
	public void buildColList(String destTab, SIFile tf) throws SQLException {
		// Both lists are rebuilt on every call and filled in step, one null value per kept column,
		// in metadata order.
		colList = new ArrayList<String>();
        nullValueList = new ArrayList<String>();
		// Fetch column meta-data from table.
		Iterator<MDColumn> it = getDestTabStruct(destTab).colList.iterator();
		// Array of columns
		while (it.hasNext()) {
			// Housekeeping columns are skipped by lower-case comparison: the configured history
			// and date names plus the fixed hash and flag names. For example, a column HIST_END
			// matches a configured hist_end.
			MDColumn col = (MDColumn) it.next();
			// Deal with columns missing from bitemporal tables.
			if (col.colName.toLowerCase().equals(srcDate)
			 || col.colName.toLowerCase().equals(histStart)
			 || col.colName.toLowerCase().equals(histEnd)
			 || col.colName.toLowerCase().equals(histIdStart)
			 || col.colName.toLowerCase().equals(histIdEnd)
			 || col.colName.toLowerCase().equals(pkeyHash)
			 || col.colName.toLowerCase().equals(recHash)
			 || col.colName.toLowerCase().equals(currFlag))
				continue;
			colList.add(col.colName);
            nullValueList.add(getNullValue(col));
		}
		// Remove "special" columns.
		colList.remove("chg_type_");
		// remove(Object) drops the first exact, case-sensitive match if one is present and does
		// nothing otherwise.
		colList.remove("seq_no_");
	}
	/**
	 * Retrieve list of columns from table.
	 * @param dstTable Table to be checked.
	 * @return MDTable instance with column objects built from table metadata.
	 * @throws SQLException
	 */
	protected MDTable getDestTabStruct(String dstTable)
	throws SQLException {
		// conn must already be open. The null column pattern asks for every column of the table.
		Central.log(LogMessage.LOG_TYPE.INFO, "Checking table " + dstTable + "...");

		String[] params = getColMetaParams(dstTable);
		MDTable mt = new MDTable(dstTable);
		DatabaseMetaData dmd = conn.getMetaData();
		ResultSet rs = dmd.getColumns(params[0], params[1], params[2], null);
		while (rs.next()) {
			MDColumn mc = new MDColumn();
			mc.colName = rs.getString("COLUMN_NAME");
			mc.colType = rs.getString("TYPE_NAME");
			mc.colSize = rs.getInt("COLUMN_SIZE");
			mc.colScale = rs.getInt("DECIMAL_DIGITS");
			mt.colList.add(mc);
		}
		// An empty column list, whether the table is missing or its name does not match the
		// lower-cased lookup, raises a RuntimeException instead of returning an empty table.
		rs.close();
		// Raise exception if table not found.
		if(mt.colList.size() == 0)
			throw new RuntimeException("Unable to get columns for table " + dstTable);
		return mt;
	}
	/**
	 * Prepare catalog/schema/table parms for metadata queries.
	 * @param tab Fully-qualified table name.
	 * @return Parms for getMetaData method (all lower-case).
	 */
	public String[] getColMetaParams(String tab) {
		// The parts are used as catalog, schema and table. A null catalog stays null, which JDBC
		// metadata calls take as no catalog filter. Schema and table are lower-cased, so they must
		// not be null.
		String[] fld = TabUtils.splitDestTable(tab);
		// Build parm for metadata getColumns method.
 		String[] params = new String[3];
        params[0] = (fld[0]==null) ? null :fld[0].toLowerCase();
		params[1] = fld[1].toLowerCase();
		params[2] = fld[2].toLowerCase();
		// Build parms array.
		return params;
	}
	/**
	 * Return values for null handling depending on column type.
	 * @param col Column description.
	 */
 	protected abstract String getNullValue(MDColumn col);
	/**
	 * Wrap string in "to_date" function, extending
	 * date values with year < 1000.
	 * Override in child class as needed.
	 * @param colName Column name or string constant to be wrapped.
	 * @return Conversion expression.
	 */
	protected String getStrToTstampExpr(String colName) {
		// Parse string adding year if needed.
		return "TO_DATE(" + extendDate(colName) + ",'YYYY-MM-DD')";
	}
	/**
	 * Convert timestamp to string to avoid un-needed
	 * conversion exceptions.
	 * @param colName Column name to be wrapped.
	 */
	protected String getTstampToStrExpr(String colName) {
		// extendDate pads a quoted literal from the template '0000-01-01', e.g. '0500' becomes
		// '0500-01-01'. An argument without a leading quote, such as a column name, passes through
		// unchanged.
		return "TO_CHAR(" + extendDate(colName) + ",'YYYY-MM-DD')";
	}
	/**
	 * Complete quoted date strings that are shorter than
	 * a full date, using "0000-01-01" for the missing part.
	 */
	public String extendDate(String date) {
		// Just return parm if not a string constant.
		if(!date.startsWith("'"))
			return date;
 		// Fill in the rest of the date template.
		return "'" + date.substring(1, date.length()-1) +
			"0000-01-01".substring(date.length()-2) + "'";
	}
	/**
	 * Return database driver name.
	 * Implementation for this is left to sub-classes.
	 * @return Dbms driver name.
	 */
	abstract public String getDriver();
	/**
	 * Build JDBC url from parms.
	 */
	abstract public String getDbUrl();
	/**
	 * Returns number of volume units used.
	 */
	public abstract int getVolumeUnits();
}
