/*
 * Stores run history in an embedded Derby database under XlPaths.database() and reads it back as
 * JSON. init opens the connection, creates any missing tables once per JVM, and prepares one
 * INSERT per table from the column definitions in tabList. Every other method depends on that, so
 * init must run first. Run records are stored as a few indexed columns plus the whole JSON text.
 * They are read back for the last 24 hours, summed per day, or returned by arbitrary queries as
 * JSON text. The static helpers bind parameters by Java type and convert column names between
 * snake_case and camelCase.
 */
package com.elnenia.flow.xlingest.db;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JsonUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class DbAccess {
	/**
	 * Index of the RUNS table, both in psIns and as a pair number in tabList, where the pair
	 * starts at tabList[TAB_RUNS * 2].
	 */
	public static final int TAB_RUNS = 0;
	public static final String dbName = "db";
	/**
	 * Placeholder in SQL text that getSql swaps for a schema prefix. Every caller here passes
	 * null, so the placeholder is removed.
	 */
	public static final String SCHEMA_TAG = "{s}";

	/**
	 * @return JDBC URL for the on-disk history DB, anchored at
	 * {@link XlPaths#database()}.
	 * {@code create=true} lets a fresh embedded database be created on first
	 * connect.
	 */
	static String url() {
		// For example, "jdbc:derby:" plus the resolved db path plus ";create=true".
		return protocol + XlPaths.database() + ";create=true";
	}

 	public static final String protocol = "jdbc:derby:";
    /**
     * Prefixed to every table name, so RUNS is stored as s_ixl_RUNS.
     */
    protected static final String tabPrefix = "s_ixl_";

	/**
	 * Opened by init and closed by close(). Every query and insert in the instance uses it.
	 */
	Connection conn;
	// insert statements prepared
	PreparedStatement[] psIns;
	// The SQL used in psIns
	String[] selIns;

	PreparedStatement psResultIns;
	PreparedStatement psResultUpd;

    /**
     * Pairs of a table name followed by its column definitions, one "name TYPE" per line. init and
     * createTab step through it two entries at a time.
     */
    private static String[] tabList = new String[] {
    	"RUNS",
    		"request_t_s VARCHAR(100),\ntask_type VARCHAR(100)\n",
    };

    /**
     * Columns for each table, along with their type.
     * Generated from tabList
     */
    private static HashMap<String, List<String>> tabStruct = new HashMap<String, List<String>>();
    /**
     * Holds the java.sql.Types code of each column, in the same order as tabStruct. insertCRun
     * uses it to bind typed nulls.
     */
    private static HashMap<String, List<Integer>> tabStructType = new HashMap<String, List<Integer>>();

    public void init() throws SQLException {
    	Properties props = new Properties();
    	try {
    		// A failure to load the driver is only logged, so any real problem surfaces later as
    		// an SQLException from getConnection.
    		Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
    	} catch (Exception ex) {
    		Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DBA067, ex);
    	}

    	conn = DriverManager.getConnection(url(), props);
    	Central.log(LogMessage.LOG_TYPE.INFO, "Connected to " + XlPaths.database());

		// Only "y" in any letter case turns on skipDb, and the default is "n". With skipDb on,
		// createDb creates no tables.
		skipDb = ConfigFacade.getConfig().getIngestSetting(
			ConfigManager.CONFIG_SETTINGS_SKIP_DB, "n")
			.toLowerCase().equals("y");
		// Becomes the prefix of every id from getNextId. The default is "DEFAULT".
		srcDbName = ConfigFacade.getConfig().getIngestSetting(
			ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, "DEFAULT");

    	// createDone is static, so the tables are checked and created only by the first init in
    	// the JVM, even when several instances exist.
    	if (!createDone) {
    		if (IXLMain.verbose)
    			Central.log(LogMessage.LOG_TYPE.INFO, "Info(DBA198): Initialising data...");
    		createDb(conn);
    		createDone = true;
    		if (IXLMain.verbose)
    			Central.log(LogMessage.LOG_TYPE.INFO, "Info(DBA198): Initialised data");
    	}

    	// Create a set of insert statements
    	psIns = new PreparedStatement[tabList.length/2];
    	// One prepared INSERT and its SQL per name/definition pair.
    	selIns = new String[tabList.length/2];
    	for (int i=0; i<tabList.length; i += 2) {
    		String tab = tabList[i];
    		// For RUNS this builds "INSERT INTO {s}s_ixl_RUNS(id,request_t_s,task_type,tab_json)
    		// VALUES (?,?,?,?)". The two leading placeholders cover id and the first column, and
    		// each later column adds ",?".
    		String sIns = "INSERT INTO " + SCHEMA_TAG + tabPrefix + tab + "(id,";
    		String selParams = ",tab_json) VALUES (?,?,";
    		List<String> colNames = new ArrayList<String>();
    		List<Integer> colTypes = new ArrayList<Integer>();
    		tabStruct.put(tab, colNames);
    		tabStructType.put(tab, colTypes);
    		String struct = tabList[i+1];
    		// The definition string ends with "\n", and String.split drops the trailing empty
    		// entry, so only the real column lines are looped over.
    		String[] cols = struct.split("\n");
    		for (int j=0; j < cols.length; j++) {
    			String[] fld = cols[j].split(" ");
    			colNames.add(fld[0]);
    			if (j > 0) {
    				sIns += ",";
    				selParams += ",";
    			}
    			sIns += fld[0];
    			selParams += "?";
    			// The type comes from the word after the column name, so "VARCHAR(100)" maps to
    			// Types.VARCHAR.
    			colTypes.add(getSqlType(fld[1]));
    		}
    		sIns += selParams;
    		sIns += ")";
    		selIns[i/2] = sIns;

        	// getSql(null, ...) removes the {s} tag, so the statement uses the unqualified table
        	// name.
        	psIns[i/2] = conn.prepareStatement(getSql(null, sIns));
    	}
    }

    /**
     * Set by init and shared by all instances, because it is static.
     */
    static String srcDbName = null;
    static boolean skipDb = false;

    public void createDb(Connection conn) throws SQLException {
    	for (int i=0; i<tabList.length; i += 2) {
       		if (!skipDb)
    			createTab(conn, i);
    	}
    }

    static boolean createDone = false;

    /**
     * Checks for the table by selecting from it. Only Derby's exact "Table/View 'S_IXL_RUNS' does
     * not exist." message leads to creation, and any other syntax error is ignored.
     */
    public void createTab(Connection conn, int inx) throws SQLException {
        String tabName = tabPrefix + tabList[inx];
		// The prefixed name goes through SqlIdentifiers.requireSafe before it is put into SQL
		// text.
		String safeTab = SqlIdentifiers.requireSafe(tabName);
		try (PreparedStatement ps = conn.prepareStatement("select 1 from " + safeTab)) {
			ResultSet rs = ps.executeQuery();
			if (rs != null)
				rs.close();
		} catch (SQLSyntaxErrorException ex) {
			// Derby reports the name in upper case, so the expected text is built with
			// toUpperCase().
			if (ex.toString().equals("java.sql.SQLSyntaxErrorException: Table/View '" + tabName.toUpperCase() + "' does not exist.")) {
				// The id column and the tab_json column are added around the definitions from
				// tabList. tab_json holds the full JSON record, up to 32000 characters.
				String crtab = "CREATE TABLE " + safeTab + "(\n"
						+ "\tid\t\tVARCHAR(32),"
						+ tabList[inx+1] + "\t,tab_json\tVARCHAR(32000))";
				try (PreparedStatement psCreate2 = conn.prepareStatement(getSql(null, crtab))) {
					psCreate2.execute();
				}
				Central.log(LogMessage.LOG_TYPE.INFO, tabName + " created");
			}
		}
    }

    /**
     * Close the connection
     */
    public void close() {
       // conn must already have been opened by init. A failure to close is logged, not thrown.
       try{
          conn.close();
       }
       catch (SQLException e) {
	   	  Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DA35, e);
       }
    }

    /**
     * lastTS and seq are shared by all instances and used only inside the synchronized getNextId.
     */
    static long lastTS = 0;
    static int seq = 0;

    /**
	 * insert the given request
	 *
	 * @throws SQLException
	 */
	public synchronized String insertCRun(String jsonMap) throws SQLException {
		// The id is allocated before parsing, so a record that cannot be parsed still uses up an
		// id. The caller gets it back even though nothing is inserted.
		HashMap<String,Object> map = JsonUtils.getMapFromJson(jsonMap);
		String id = getNextId();
		if (map == null) {
        	Central.log(LogMessage.LOG_TYPE.INFO, "Unable to parse JSON " + jsonMap);
        	return id;
		}
		// The parameter order matches the prepared INSERT: the id, then each tabList column in
		// order, then the raw JSON.
		List<String> colNames = tabStruct.get(tabList[TAB_RUNS]);
		// +2 = id plus JSON string for table
		Object[] params = new Object[colNames.size()+2];
		int inx = 0;
		params[inx++] = id;
		for (String col : colNames) {
			// Each snake_case column is looked up by its camelCase key; request_t_s holds the
			// time the task was requested, which TaskThread writes as "schedTS".
			params[inx] = map.get(col.equals("request_t_s") ? "schedTS" : getDbCol(col));
			if (params[inx] == null) {
				List<Integer> colTypes = tabStructType.get(tabList[TAB_RUNS]);
				// inx-1 skips the id slot, so column j is bound as a null of the SQL type recorded
				// for column j.
				params[inx] = new NullValue(colTypes.get(inx-1));
			}
			inx++;
		}
		params[inx++] = jsonMap;
		execPsWithConn(conn, psIns[TAB_RUNS], params);
		return id;
    }

	/**
	 * Returns the stored JSON of every run whose request_t_s is later than 24 hours ago (86400000
	 * ms). The comparison is a string comparison against an ISO date string.
	 */
	public synchronized List<String> getRunStats() throws SQLException {
    	String sql = "SELECT tab_json FROM " + SCHEMA_TAG + tabPrefix + "runs "
    			+ "WHERE request_t_s > ?";
    	List<String> list = new ArrayList<>();
	  	try (PreparedStatement stmt = conn.prepareStatement(getSql(null, sql))) {
    		String dt = JsonUtils.getISODateString(System.currentTimeMillis() - 86400000L);	// -24 hours
        	stmt.setString(1, dt);
	       	try (ResultSet rs = stmt.executeQuery()) {
	       		while (rs.next()) {
	       			String rec = rs.getString(1);
	       			if (rec != null)
	       				list.add(rec);
	       		}
	       	}
	    }
		return list;
	}

	// Column to get from run table, matched by array position with destination table
	static String[] fields = {"srcDuration", "dstDuration", "srcRecCount", "dstRecCount"};
	static String[] dstFields = {"srcDuration", "dstDuration", "recTransferCount", "recUpdatedCount"};

    public synchronized HashMap<String, Object> getDailyRunStats(String dt) throws SQLException {
    	HashMap<String, Object> map = new HashMap<>();
		// Matches rows on the first ten characters of request_t_s, the date part of an ISO
		// timestamp, so dt is expected in the same form.
		String sql = "SELECT tab_json FROM " + SCHEMA_TAG + tabPrefix + "runs "
    			+ "WHERE SUBSTR(request_t_s,1,10) = ?";
	  	try (PreparedStatement stmt = conn.prepareStatement(getSql(null, sql))) {
        	stmt.setString(1, dt);
	       	try (ResultSet rs = stmt.executeQuery()) {
	       		while (rs.next()) {
	       			String rec = rs.getString(1);
	       			if (rec != null) {
	       				try {
		       				HashMap<String,Object> recMap = JsonUtils.getMapFromJson(rec);
		       				// Each source field is summed into its dstFields partner. Two runs
		       				// with srcRecCount 100 and 50 give recTransferCount 150, and a field
		       				// missing from every run is left out of the map.
		       				for (int i=0; i<fields.length; i++) {
		       					Long l = JsonUtils.getLong(recMap, fields[i]);
		       					if (l != null) {
		       						Long l2 = JsonUtils.getLong(map, dstFields[i]);
		       						if (l2 == null)
		       							map.put(dstFields[i], l);
		       						else
			       						map.put(dstFields[i], l + l2);
		       					}
		       				}
	       				} catch (Exception ex) {
	       					// ignore rec
	       				}
	       			}
	       		}
	       	}
	    }
		return map;
	}

    /**
     * Create a new ID for an object
     */
    public synchronized String getNextId() {
    	// Ids sort by creation time. Calls in the same millisecond get seq 1, 2, 3 and so on, and
    	// a new millisecond resets seq to 1.
    	long now = System.currentTimeMillis();
    	if (now == lastTS)
    		seq++;
    	else {
    		lastTS = now;
    		seq = 1;
    	}
    	String ts = Long.toHexString(lastTS);
    	String s = Integer.toHexString(seq);
    	// With lastTS 0xabc, seq 2 and srcDbName "DEFAULT", the id is "DEFAULT.000000000abc0002".
    	// The padding assumes at most 12 hex digits for the time and 4 for seq.
    	return (srcDbName == null || srcDbName.length() == 0 ? "" : srcDbName + ".")
    		+ "000000000000".substring(ts.length()) + ts
    		+ "0000".substring(s.length()) + s;
    }

    /**
     * Runs a query and returns the rows as JSON text, one object per row, with column names
     * converted to camelCase by getCCase. Parameters are bound by Java type, the same way as in
     * execPsWithConn.
     */
    public synchronized String jsonSql(String sql, Object[] params, int maxRows) throws SQLException {
    	StringBuffer sb = new StringBuffer();
	  	try (PreparedStatement stmt = conn.prepareStatement(getSql(null, sql))) {
			for (int i=0; params != null && i<params.length; i++) {
				if (params[i] instanceof String)
					stmt.setString(i + 1, (String)params[i]);
				else if (params[i] instanceof NullValue)
					stmt.setNull(i + 1, ((NullValue)params[i]).sqlType);
				else if (params[i] instanceof Long)
					stmt.setLong(i + 1, (Long)params[i]);
				else if (params[i] instanceof Integer)
					stmt.setInt(i + 1, (Integer)params[i]);
				else if (params[i] instanceof Timestamp)
					stmt.setTimestamp(i + 1, (Timestamp)params[i]);
				else
					throw new XLIngestException(ErrorCode.DBA280.format("Invalid type for parameter " + i
						+ " of " + params[i].getClass()));
			}
	       	try (ResultSet rs = stmt.executeQuery()) {
	       		List<String> colList = new ArrayList<String>();
	       		List<String> colType = new ArrayList<String>();
	       		ResultSetMetaData rsmd = rs.getMetaData();
	       		for (int i=0; i < rsmd.getColumnCount(); i++) {
	       			colList.add(rsmd.getColumnName(i+1));
	       			colType.add(rsmd.getColumnTypeName(i+1));
	       		}
	       		sb.append("[\n");
	       		// The limit is checked after a row is written, so a maxRows of 0 or less still
	       		// returns the first row.
	       		for (int rows=0; rs.next(); ) {
        			if (rows > 0)
        				sb.append("\t,\n");
	       			sb.append("\t{\n");
	       			for (int i=0; i<colList.size(); i++) {
	       				if (i > 0)
	       					sb.append(",\n");
	       				sb.append("\t\t\"");
	       				sb.append(getCCase(colList.get(i)));
       					String s = rs.getString(i+1);
       					// SQL NULL is written as an empty string, not as a JSON null.
       					if (s == null)
       						sb.append("\":\"\"");
       					else if (colType.get(i).equals("INTEGER") || colType.get(i).equals("BIGINT")) {
		       				sb.append("\":");
		       				sb.append(s);
	       				} else if (colType.get(i).equals("DATE") || colType.get(i).equals("TIMESTAMP")
	       						|| colType.get(i).equals("VARCHAR") || colType.get(i).equals("CHAR")) {
		       				sb.append("\":\"");
		       				sb.append(JsonUtils.escape(s));
		       				sb.append("\"");
	       				} else {
		       				sb.append("\":\"");
		       				sb.append(JsonUtils.escape(s)); 
		       				sb.append("\"");
	       				}
	       			}
	       			sb.append("\n\t}\n");
	       			if (++rows >= maxRows)
	       				break;
	       		}
	       		sb.append("]\n");
	       	}
	    }
		return sb.toString();
    }

    /**
     * Return the json as a single row. Remove [..] wrapper.
     */
    public synchronized String jsonSqlRow(String sql, Object[] params, int maxRows) throws SQLException {
		// The JSON text begins with "[\n" and ends with "]\n", so the result has no rows when its
		// length is at most 4. Otherwise those two characters are cut from each end.
		String s = jsonSql(sql, params, maxRows);
		if (s.length() <= 4)
			return "{}";
		return s.substring(2,s.length()-2);
    }

    /**
     * Convert X_Y to xY
     */
    public static String getCCase(String s) {
    	// For example, "REQUEST_T_S" splits into REQUEST, T and S and becomes "requestTS".
    	String[] fld = s.split("_");
    	StringBuffer sb = new StringBuffer();
    	for (int i=0; i<fld.length; i++) {
    		if (i == 0)
    			sb.append(fld[i].toLowerCase());
    		else {
    			sb.append(fld[i].toUpperCase().charAt(0));
    			sb.append(fld[i].toLowerCase().substring(1));
    		}
    	}
    	return sb.toString();
    }

    /**
     * Uses the same text form as getTS and getTS(Date), millisecond precision with a space between
     * date and time.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Return the timestamp formatted
     */
    public String getTS() {
    	return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Return the timestamp string formatted, or null as a NullValue
     */
    public Object getTS(Date dt) {
    	// A null date becomes a TIMESTAMP-typed NullValue, so execPsWithConn can bind it with
    	// setNull.
    	if (dt == null)
    		return new NullValue(Types.TIMESTAMP);
    	else
    		return sdf.format(dt);
    }

    /**
     * Return the given string, or null as a NullValue
     */
    public Object getNullString(String s) {
    	if (s == null)
    		return new NullValue(Types.VARCHAR);
    	else
    		return s;
    }

    /**
     * Execute the given PreparedStatement with the given connection and parameters,
     * committing when the connection is not in auto-commit mode.
     *
     * @param conn
     * @param stmt
     * @param params
     * @return number of rows updated
     * @throws SQLException
     */
	public static int execPsWithConn(Connection conn, PreparedStatement stmt, Object[] params) throws SQLException {
		// The value at params index i binds to placeholder i+1. Only String, NullValue, Long,
		// Integer and Timestamp are accepted.
		try {
			for (int i=0; params != null && i<params.length; i++) {
				if (params[i] instanceof String)
					stmt.setString(i + 1, (String)params[i]);
				else if (params[i] instanceof NullValue)
					stmt.setNull(i + 1, ((NullValue)params[i]).sqlType);
				else if (params[i] instanceof Long)
					stmt.setLong(i + 1, (Long)params[i]);
				else if (params[i] instanceof Integer)
					stmt.setInt(i + 1, (Integer)params[i]);
				else if (params[i] instanceof Timestamp)
					stmt.setTimestamp(i + 1, (Timestamp)params[i]);
				else
					throw new XLIngestException(ErrorCode.DBA212.format("Invalid type for parameter " + i
						+ " of " + params[i].getClass()));
			}
			// The row count is whatever executeUpdate reports, and that count is returned to the
			// caller.
			int rows = stmt.executeUpdate();

			// If autocommit then no need to call commit
			if (!conn.getAutoCommit())
				conn.commit();
			return rows;
		} catch (SQLException e) {
			// SQL failures are logged here and rethrown, so callers still see the original
			// exception.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DBA181, e);
			throw(e);
		}
	}

	// Replace each {s} with the schema prefix
	public static String getSql(String schema, String s) {
		int inx;
		// Replaces every {s}, with "schema." or with nothing when schema is null. "{s}s_ixl_runs"
		// with schema "app" gives "app.s_ixl_runs".
		while ((inx = s.indexOf(SCHEMA_TAG)) != -1) {
			s = s.substring(0, inx) + (schema == null ? "" : schema + ".")
					+ s.substring(inx + SCHEMA_TAG.length());
		}
		return s;
	}

	/**
	 * Turns camelCase into snake_case, so "requestTS" gives "request_t_s". It is the reverse of
	 * getDbCol.
	 */
	public static String getJsonCol(String col) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<col.length(); i++) {
			char c = col.charAt(i);
			if (Character.isUpperCase(c)) {
				sb.append('_');
				sb.append(Character.toLowerCase(c));
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Turns snake_case into camelCase and lowercases every letter not preceded by '_'.
	 * "request_t_s" gives "requestTS", and a trailing '_' is dropped.
	 */
	public static String getDbCol(String col) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<col.length(); i++) {
			char c = col.charAt(i);
			if (c == '_') {
				if (i + 1 < col.length()) {
					c = col.charAt(++i);
					sb.append(Character.toUpperCase(c));
				}
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	public static int getSqlType(String type) {
		// Only the first letter decides, so "VARCHAR(100)" gives VARCHAR and "TIMESTAMP" gives
		// TIMESTAMP. Any other letter also maps to VARCHAR.
		switch (type.charAt(0)) {
		case 'I':
			return Types.INTEGER;
		case 'V':
			return Types.VARCHAR;
		case 'T':
			return Types.TIMESTAMP;
		default:
			return Types.VARCHAR;
		}
	}

}
