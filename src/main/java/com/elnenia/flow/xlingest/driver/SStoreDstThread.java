/*
 * Loads one extracted slice from an Avro file into a SingleStore table over JDBC. executeSliceLoad
 * opens a connection and creates an empty staging table shaped like the destination. It fills that
 * table with a LOAD DATA LOCAL INFILE statement built by buildLoadSql and run on a second
 * connection, then merges staging into the destination: an optional delete or history-close, then
 * an insert. Inherited state (conn, sql, count, colList) carries through these steps, and sql
 * always holds the latest statement or step label so the error handler can log it. The wrap,
 * unwrap, renameReserved and quoteStagingLocalName helpers keep backtick quoting of names
 * consistent.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.ReservedWords;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.Build;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigOptions;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.SIAvroFile;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadCancelException;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * SStoreDstThread
 *
 * Destination thread that loads extracted data into a SingleStore database.
 */
public class SStoreDstThread extends DbDstThread {
    /**
     * Fully qualified name of the SingleStore JDBC driver class.
     */
    public String getDriver() {
    	return "com.elnenia.jdbc.Driver";
    }

    public String getDbUrl() {
		String port  = (String) params.get("port");
		String dbName  = (String) params.get("db");
		String key = (String) params.get("options");
		String url = "jdbc:singlestore://" + params.get("host") + (port==null||port.length()==0 ? "" : ":" + port) + 
				(dbName==null||dbName.length()==0 ? "" : "/" + dbName) + "?allowLocalInfile=true&connectionAttributes=program_name:" + Build.product + 
				",program_version:" + Build.getInstance().getVersion() + "b" + Build.getInstance().getBuild() +
				(key==null||key.length()==0 ? "" : "&" + key);
		return url;
    }
    
    public String getDb() {
		String db = (String) params.get("db");
		return db;
    }
    
    /**
     * Matching is by prefix on the upper-cased type, so INTEGER or INT UNSIGNED both yield "-1",
     * while DATE is matched exactly; every type not listed falls through to a quoted single space.
     */
    public String getNullValue(MDColumn col) {
    	String colType = col.colType.toUpperCase();
    	if (   colType.startsWith("DECIMAL") || colType.startsWith("NUMERIC") 	|| colType.startsWith("FLOAT") 
    		|| colType.startsWith("INT") || colType.startsWith("TINYINT") || colType.startsWith("SMALLINT") || colType.startsWith("MEDIUMINT") 
    		|| colType.startsWith("BIGINT") || colType.startsWith("NUMBER") || colType.startsWith("DOUBLE") || colType.startsWith("REAL"))
   			return "-1";
   		else if (colType.equals("DATE") || colType.startsWith("DATETIME") || colType.startsWith("TIMESTAMP"))
    		return getNullDate();
   		else if (colType.startsWith("CHAR") || colType.startsWith("VARCHAR") || colType.startsWith("BPCHAR"))
    		return "' '";
   		else
    		return "' '";
    }
    
    public String getNullDate() {
		return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
    }
    
    /**
     * Yields getTables arguments: element 0 comes from field 1 and element 2 from field 2 of the
     * split name, both with backticks removed so they compare with TABLE_NAME results, and element
     * 1 is null.
     */
    public String[] getColMetaParams(String tab) {
    	String[] fld = TabUtils.splitDestTable(tab);
    	String[] params = new String[3];
    	params[0] = unwrap(fld[1]);
    	params[1] = null;
    	params[2] = unwrap(fld[2]);
    	return params;
    }
    
    /**
     * executeSliceLoad runs the copier step to load a slice into staging and then updating into production.
     * 
     * @param srcTab the table meta-data object to load
     * @param tab_ user options on the table name, inclusing options
     * @param pName the source partition name to transfer
     * @param sliceCol the source column to use for slicing
     * @param sliceMin the low end of the slice
     * @param sliceMax the high end of the slice
     * @param inpFile input file name
     */
    public void executeSliceLoad(MDTable srcTab, String tab_, String pName, String pkeyCol, String sliceCol, String sliceMin, String sliceMax, int sliceInx, String inpFile, String query, DbDriver.SliceType isNum) {
    	String pkey;
		String[] pkeyFld;
		
    	// Any partition name aborts the slice, so only whole-table or column-range slices are
    	// loaded.
    	if (pName != null)
    		throw new TaskThreadException(TaskThreadException.ERROR_CODES.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Snowflake");
   
		try {
	    	// count is reset per slice because the delete and insert steps add their row counts to
	    	// it.
	    	count = 0;
			
			//Get DST table name
			String destTab = getDestTab(TabUtils.encodeSourceKey(srcTab.db, srcTab.schema, srcTab.table));

			//Cofigure input file
			SIAvroFile tf = new SIAvroFile(ConfigFacade.getIngestConfig(), srcTab, destTab, inpFile);
			// A blank key becomes null so the later steps take the no-key path.
			pkey = normalizePkey(tf.getPKey());
			pkeyFld = null;
			if (pkey != null) {
				// pkeyFld[0] is later used as the IS NULL probe of the anti-join inserts.
				pkey = cleanCols(pkey, srcTab);
				pkeyFld = pkey.split(",");
			}
				
			try {
				// sql holds a step label before each step so a failure can be logged with the step
				// that caused it.
				sql = "Create Connection";
				conn = (Connection) createConnRetry();			
				sql = "Set DB to " + getDb();
				setConnectionCatalog(conn);
			} catch (TaskThreadCancelException ex) {
				throw ex;
			} catch (Exception ex2) {
				ex2.printStackTrace();
				throw new TaskThreadException(TaskThreadException.ERROR_CODES.CONNECTION_ERROR, "Error creating connection", ex2);
			}
			
			// The staging name is STX_, the destination table, then the slice index, so slice 3 of
			// orders uses STX_orders_3 and parallel slices do not collide; a leftover from an
			// earlier run is dropped first.
			String stgTableOnly = quoteStagingLocalName("STX_" + unwrap(tf.getDestTable()) + "_" + sliceInx);
			String stgTable = tf.getDestSchema() + "." + stgTableOnly;
			dropTable(stgTable);
			
			//Create STaging table
			buildColList(destTab, tf);
			// CREATE TABLE AS SELECT with getNoWhere's always-false filter copies only the
			// destination's column layout. The constants 'X' for op_ and 9999999999 for seq_no_
			// set those columns' types, and srcDate is added when extraction with source date is
			// on.
			sql = "CREATE TABLE " + stgTable + "\n" + getStagingTableKey(pkey) + " AS\nSELECT 'X' op_,\n" 
						+ TabUtils.generateDbPhrase(colList, "`%`", ",") + (Central.isExtractWithSrcDate(srcTab)? "," + srcDate + "\n" : "") + ",9999999999 AS seq_no_\nFROM " + tf.getDestSchema() + "." + tf.getDestTable() + "\n" + getNoWhere();
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.executeUpdate();
			}
			
			//Execute staging COPY
			try {
				// Destination metadata drives the positional column mapping that buildLoadSql
				// emits.
				MDTable destMD = getDestTabStruct(destTab);
				runCopy(tf.getDestSchema() + "." + stgTableOnly, tf.getFullFileName(), srcTab, destMD, tf.isLoadXferPkeyHist());
				Central.log(LogMessage.LOG_TYPE.INFO, "Loaded data for " + tf.getDestFullTable());
			} catch (Exception ex) {
				throw ex;  
			}
						
			// Runs only when the DST_DELETE setting is "Y" (default "N"), and handles destination
			// rows in the slice range whose key no longer appears in staging; a primary key is
			// required.
			boolean isDstDelete = ConfigFacade.getLocalConfig().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigOptions.CONFIG_SETTINGS_DST_DELETE, "N").equals("Y");
			if (isDstDelete) {
				if (tf.isLoadXferPkeyHist()) {
					if (pkey==null)
						throw new TaskThreadException(TaskThreadException.ERROR_CODES.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
					// In history mode those rows are kept, and their histEnd column is set to the
					// current timestamp instead of being deleted.
					sql = "UPDATE " + tf.getDestSchema() + "." + tf.getDestTable() + " a\n"
						+ "SET " + histEnd + " = CURRENT_TIMESTAMP\n"
						+ "WHERE NOT EXISTS ("
						+ "\n	SELECT 1"
						+ "\n	FROM " + stgTable + " b"
						+ "\n	WHERE " + TabUtils.generateDbPhrase(pkey, "a.% = b.%", "\n\t\tAND ")
						+ "\n)\n" + getSliceClause(sliceCol, srcTab, sliceMin, sliceMax, query, isNum);
				}
				else {
					if (pkey==null)
						throw new TaskThreadException(TaskThreadException.ERROR_CODES.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
					sql = "DELETE FROM " + tf.getDestSchema() + "." + tf.getDestTable() + " a\n"
						+ "WHERE NOT EXISTS (\n	SELECT 1\n	FROM " + stgTable + " b\n	WHERE " + TabUtils.generateDbPhrase(pkey, "a.% = b.%", "\n\t\tAND ")
						+ "\n)\n" + getSliceClause(sliceCol, srcTab, sliceMin, sliceMax, query, isNum);
				}
				// Rows deleted or closed here are added to count.
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					count += stmt.executeUpdate();
				}
			}
		    
			// History mode inserts staging rows whose key is absent from the destination,
			// appending srcDate and the endDate literal as the history columns.
			if (tf.isLoadXferPkeyHist()) {
				if (pkey==null)
					throw new TaskThreadException(TaskThreadException.ERROR_CODES.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
				sql = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\nSELECT "
						+ TabUtils.generateDbPhrase(colList, "a.`%`", ",") + ",a." + srcDate + ",'" + endDate + "'\n"
						+ "FROM " + stgTable + " a\n"
						+ "LEFT OUTER JOIN " + tf.getDestSchema() + "." + tf.getDestTable() + " b\n"
						+ "	ON  " + TabUtils.generateDbPhrase(pkey, "a.% = b.%", "\n	AND ")
						+ "\nWHERE b." + pkeyFld[0] + " IS NULL";
			}
			else if (pkey == null) {
				// Without a key, rows cannot be matched, so the whole slice range is deleted from
				// the destination and reloaded from staging; both statements add to count.
				sql = "DELETE FROM " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
					+ "WHERE 1 = 1\n" + getSliceClause(sliceCol, srcTab, sliceMin, sliceMax, query, isNum);
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					count += stmt.executeUpdate();
				}
				sql = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\nSELECT "
						+ TabUtils.generateDbPhrase(colList, "a.`%`", ",") + "\nFROM " + stgTable + " a\n" 
						+ "WHERE 1 = 1\n" + getSliceClause(sliceCol, srcTab, sliceMin, sliceMax, query, isNum);
			}
			else {		
				// With a key, the anti-join inserts only staging rows whose first key column has
				// no destination match; destination rows that already exist are left unchanged by
				// this statement.
				sql = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\nSELECT "
						+ TabUtils.generateDbPhrase(colList, "a.`%`", ",") + "\nFROM " + stgTable + " a\n" 
						+ "LEFT OUTER JOIN " + tf.getDestSchema() + "." + tf.getDestTable() + " b\n"
						+ "	ON  " + TabUtils.generateDbPhrase(pkey, "a.% = b.%", "\n	AND ") 
						+ "\nWHERE b." + pkeyFld[0] + " IS NULL";
			}
		    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
		    	count += stmt.executeUpdate();	
		   	}
			// The staging table is dropped only after every merge statement has succeeded.
			updateCount = count;
			dropTable(stgTable);
			this.executeGetSliceCount(srcTab, tab_, pkeyCol, sliceCol, sliceMin, sliceMax, sliceInx, query, isNum);
			outputCount = count;			
			// The input file is removed only on success; any exception skips this line and leaves
			// the file in place.
			tf.removeFile();
		} catch (TaskThreadException ex){
        	throw ex;
		} catch (Exception ex) {
			// Any other exception is logged together with the last statement text, then rethrown
			// as UNKNOWN_ERROR with its message kept in errorMessage.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDT319, ex);
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDT319.format("bindump error " + TabUtils.dumpLine(sql)));
			errorMessage = ex.getMessage();
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.UNKNOWN_ERROR, errorMessage, ex);			
		} finally {
			// conn is closed and nulled on both success and failure; a close error is logged
			// rather than thrown.
			if (conn != null) {
				try {	
					closeConn(conn);
					conn = null;
				} catch (Exception ex) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RDT090, ex);
				}
			}
		}
    }
    
    /**
     * Null or whitespace-only keys map to null, so " " becomes null while "id,name" is returned
     * unchanged.
     */
    static String normalizePkey(String pkey) {
		return pkey==null || pkey.trim().length()==0 ? null : pkey;
    }
    
    public void executeGetPartitionCount(MDTable mdt, String tab, String pkeyCol, String partitionName) throws Exception {
    throw new TaskThreadException("Partitions not supported in SingleStore");
    }
    
    /**
     * The table is dropped only when the metadata lookup finds an exact name match, and any
     * SQLException is logged as info and swallowed so the caller continues.
     */
    public void dropTable(String table) throws SQLException {
    	try {
	 		boolean tableExists = false;
			String[] tabFld = getColMetaParams(table);
			DatabaseMetaData dmd = conn.getMetaData();
			
			String tb;
			String[] types    = { "TABLE" };
			try (ResultSet rs = dmd.getTables(tabFld[0], tabFld[1], tabFld[2], types)) {
			    while (rs.next()) {
			    	tb = rs.getString("TABLE_NAME");
			    	// getTables treats its name argument as a pattern in which _ and % are
			    	// wildcards, so this exact comparison keeps STX_a_1 from matching a table such
			    	// as STX_aX1.
			    	if (tb.equals(tabFld[2])) {
			    		tableExists = true;
			    		break;
			    	}
			    }
			}
			
			if (tableExists) {
				sql = "DROP TABLE " + table;
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.executeUpdate();
				}	
			}
    	} catch (SQLException ex) {
    		Central.log(LogMessage.LOG_TYPE.INFO, "Info(RL797): Drop " + table + " caused " + ex);
    	}
    }

    /**
     * Estimate the number of threads by getting the number of cpu's
     * Request a connection and query the DB
     * @return maximum number of threads for this task
     */
	public int getVolumeUnits() {
        // Leaf CPUs are summed and divided by 8 with integer division; 4 leaves of 16 CPUs give 64
        // / 8 = 8 units, and fewer than 8 CPUs give 0. 9999 is returned when the query fails or
        // returns no row.
        int units = 9999;
        try (Connection c = createConn()) {
        	sql = "SELECT SUM(num_cpus)\nFROM information_schema.mv_nodes\nWHERE type = 'LEAF'";
        	try (PreparedStatement stmt = c.prepareStatement(sql);) {
        		try (ResultSet rs = stmt.executeQuery();) {
        			if (rs.next())
        				units = rs.getInt(1) / 8;
        		}
        	}
        } catch (Exception ex) {
        	return 9999;
        }
        return units;
    }
    
	// --- Bit field casting helpers ---
	// When both the source and the destination column are BIT types, the value
	// is loaded into a `@` prefixed variable and the `SET` clause casts it to
	// UNSIGNED. Other columns are mapped directly with `<-`, and the right-hand
	// side is taken from the Avro field names (sanitized as needed).

	/** Returns a SET expression that casts a numeric/boolean value back to an unsigned int for bit columns. */
	static String buildBitCastSetExpr(String colName) {
		// The column name doubles as the Avro variable name.
		return buildBitCastSetExpr(colName, colName);
	}

	/** Returns a SET expression that casts an Avro-named value back to an unsigned int for bit columns. */
	static String buildBitCastSetExpr(String colName, String avroField) {
		// For column flag and Avro field flag this gives `flag` = CAST(@flag AS UNSIGNED).
		return "`" + colName + "` = CAST(@" + avroField + " AS UNSIGNED)";
	}

	/**
	 * Builds the LOAD DATA LOCAL SQL statement for SingleStore.
	 */
	static String buildLoadSql(String table, String file, MDTable srcTab, MDTable destTab, boolean isHist) {
		// The mapping starts with op_, then pairs each destination column with the Avro field at
		// the same index, or with its sanitized name when fewer fields exist, and ends with
		// seq_no_, so column order must match the file.
		StringBuilder sb = new StringBuilder();
		StringBuilder setBits = new StringBuilder();
		sb.append("`op_` <- %::op_");
		int i = 0;
		// In history mode the last destination column is not loaded; with 5 destination columns
		// lastCol is 4 and only columns 0 to 3 are mapped.
		int lastCol = destTab.colList.size() - (isHist ? 1 : 0);
		java.util.List<String> avroFields = SIAvroFile.avroFieldNames(srcTab);
		for (MDColumn mc : destTab.colList) {
			// sb already holds op_, so every column entry is preceded by a comma.
			if (sb.length() > 0) sb.append(",");
			MDColumn srcCol = srcTab.colList.size() > i ? srcTab.colList.get(i) : null;
			String avroField = i < avroFields.size() ? avroFields.get(i) : SIAvroFile.sanitizeAvroName(mc.colName);
			String destTypeUpper = mc.colType != null ? mc.colType.toUpperCase() : "";
			String srcTypeUpper  = srcCol != null && srcCol.colType != null ? srcCol.colType.toUpperCase() : "";
			// A column takes the bit path only when the destination type starts with BIT and the
			// source type is exactly BIT or BIT(n).
			boolean isBit = destTypeUpper.startsWith("BIT")
				&& (srcTypeUpper.equals("BIT") || srcTypeUpper.startsWith("BIT("));
			if (isBit) {
				sb.append("@" + avroField + " <- %::" + avroField);
				if (setBits.length() > 0) setBits.append(",");
				setBits.append(buildBitCastSetExpr(mc.colName, avroField));
			} else {
				sb.append("`" + mc.colName + "` <- %::" + avroField);
			}
			if (++i >= lastCol)
				break;
		}
		sb.append(",`seq_no_` <- %::seq_no_");
		// Backslashes are doubled because the path sits inside a quoted SQL string, so
		// C:\data\f.avro becomes C:\\data\\f.avro; the SET clause appears only when at least one
		// bit column was found.
		return "LOAD DATA LOCAL INFILE '" + file.replace("\\", "\\\\") + "' INTO TABLE " + table + " FORMAT AVRO (" + sb + ")"
				+ (setBits.length() > 0 ? " SET " + setBits : "");
	}

	/**
	 * The load runs and is committed on its own connection, separate from conn.
	 */
	private void runCopy(String table, String file, MDTable srcTab, MDTable destTab, boolean isHist) throws Exception {
		Connection copyConn = createConn();
		try {
			sql = buildLoadSql(table, file, srcTab, destTab, isHist);
			try (PreparedStatement stmt = copyConn.prepareStatement(sql);) {
				stmt.executeUpdate();
			}
			copyConn.commit();
		} finally {
			copyConn.close();
		}
	}
	
	/**
	 * This dialect adds no key clause to the staging table definition.
	 */
	protected String getStagingTableKey(String pkey) {
		return "";
	}
	
	protected String getNoWhere() {
		return "WHERE 1 = 2";
	}
	
	/**
	 * The reserved-word set is built lazily on first use, in upper case, so lookups ignore case. A
	 * reserved name is backtick-quoted when DST_KEEP_RESERVED is y (the default), otherwise given
	 * a trailing underscore, so ORDER becomes `ORDER` or ORDER_.
	 */
	public String renameReserved(String s) {
		if (reservedInx == null) {
			reservedInx = new HashSet<>();
			String[] list = getReservedWords();
			for (int i = 0; i < list.length; ++i) {
				reservedInx.add(list[i].toUpperCase());
			}	
		}
		if (reservedInx.contains(s.toUpperCase())) {
			boolean keepReserved = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_KEEP_RESERVED, "Y").toLowerCase().equals("y");
			if (keepReserved)
				return "`" + s + "`";
			else
				return s + "_";
		} else
			return s;
	}

	/**
	 * A plain identifier is a letter or underscore followed by letters, digits or underscores.
	 */
	private static final Pattern NORMAL_IDENT = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");

	/**
	 * Existing backticks are stripped first so a name that is already wrapped is not quoted twice;
	 * plain names go through renameReserved and all others are backtick-quoted.
	 */
	public String wrap(String s) {
		if (s == null || s.isEmpty())
			return s;
		s = unwrap(s);
		if (s.isEmpty())
			return s;
		if (NORMAL_IDENT.matcher(s).matches())
			return renameReserved(s);
		return SqlIdentifiers.quoteAllowingSpecial(s, SqlIdentifiers.Dialect.BACKTICK);
	}

	/**
	 * Unlike wrap, no reserved-word check is applied, since the STX_ prefix already sets the name
	 * apart.
	 */
	String quoteStagingLocalName(String localName) {
		if (localName != null && NORMAL_IDENT.matcher(localName).matches())
			return localName;
		return SqlIdentifiers.quoteAllowingSpecial(localName, SqlIdentifiers.Dialect.BACKTICK);
	}
	
	/**
	 * Removes one enclosing pair of backticks and un-doubles escaped inner ones, so `a``b` becomes
	 * a`b; strings shorter than 2 characters or not enclosed are returned unchanged.
	 */
	public String unwrap(String s) {	
		if (s == null)
			return null;
		if (s.length() >= 2 && s.charAt(0) == '`' && s.charAt(s.length() - 1) == '`')
			return s.substring(1, s.length() - 1).replace("``", "`");
		return s;
	}
	
	protected String[] getReservedWords() {
		return ReservedWords.singleStore();
	}
	
}
