/*
 * Reads rows from a PostgreSQL source as text for ingestion. buildSql writes one select item per
 * column that renders the value as a string, and fetchRow then post-processes each fetched row so
 * booleans, bit strings, arrays and temporal special values share one form. buildSql stores the
 * table in srcTab, which wrap reads when it decides whether to cast a UUID, so buildSql must run
 * for a table before wrap is used on its columns. Every connection is switched to UTC, and
 * timestamps are printed with six fractional digits and years held within 1000 to 9999. The
 * remaining methods build SQL fragments for partition names, bucketing, sampling and statistics.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.postgres.DebeziumArrayParser;
import com.elnenia.flow.common.postgres.PostgresTemporalUtil;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.config.TableStructure;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;

import java.math.BigInteger;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PgresSrcDriver extends SrcDriver {
	/**
	 * Prints a LocalDate as year, month and day only; it holds no zone of its own.
	 */
	private static final DateTimeFormatter UTC_DATE_FORMATTER =
		DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/**
	 * Always prints six microsecond digits, so half a second prints as .500000, the same shape as
	 * TO_CHAR's 'US' output in the generated SQL.
	 */
	private static final DateTimeFormatter UTC_TIMESTAMP_FORMATTER =
		new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd HH:mm:ss")
			.appendLiteral('.')
			.appendValue(ChronoField.MICRO_OF_SECOND, 6)
			.toFormatter();

	@Override
	protected boolean supportsReadEndpoint() {
		return true;
	}
	
    /**
     * Upper-case range and multirange type names. normalizeTemporalValue compares them with the
     * upper-cased type name, so the match ignores case, and matching values go through the range
     * text normalizer.
     */
    private static final Set<String> RANGE_TYPES = new HashSet<>(Arrays.asList(
        "TSTZRANGE", 
        "TSTZMULTIRANGE",
        "TSRANGE", 
        "TSMULTIRANGE",
        "DATERANGE",
        "DATEMULTIRANGE",
        "INT4RANGE",
        "INT4MULTIRANGE",
        "INT8RANGE",
        "INT8MULTIRANGE",
        "NUMRANGE",
        "NUMMULTIRANGE"
    ));

    /**
     * normalizeTemporalValue treats this text as positive infinity, as it does "Infinity".
     */
    private static final String PG_DATE_POS_INFINITY_TEXT = "8523654-12-01";
	
	public String getDriver() {
		return "org.postgresql.Driver";
	}

	/**
	 * Runs once per new connection, so timestamptz values rendered by TO_CHAR or NOW() in the
	 * generated SQL come out in UTC rather than in the server's zone.
	 */
	@Override
	protected void initializeConnection(Connection conn) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement("SET TIME ZONE 'UTC'")) {
			stmt.execute();
		}
	}

	/**
	 * A null type name counts as empty, so then only the JDBC type code decides.
	 */
	static boolean isPgTimestampWithTimezone(String colType, int sqlType) {
		String upperColType = colType == null ? "" : colType.toUpperCase();
		return sqlType == Types.TIMESTAMP_WITH_TIMEZONE
			|| upperColType.equals("TIMESTAMPTZ")
			|| upperColType.equals("TIMESTAMP WITH TIME ZONE");
	}

	/**
	 * Rules out the with-time-zone case first, so a column named "timestamptz" that is reported
	 * with Types.TIMESTAMP is classed as with-time-zone only, never as both.
	 */
	static boolean isPgTimestampWithoutTimezone(String colType, int sqlType) {
		String upperColType = colType == null ? "" : colType.toUpperCase();
		return !isPgTimestampWithTimezone(colType, sqlType)
			&& (sqlType == Types.TIMESTAMP
				|| upperColType.equals("TIMESTAMP")
				|| upperColType.equals("TIMESTAMP WITHOUT TIME ZONE")
				|| upperColType.equals("DATETIME"));
	}

	/**
	 * Emits a CASE that always yields text with a year from 1000 to 9999, aliased to the column
	 * name. The infinity tests come first so those values never reach the year tests. Any year
	 * below 1 becomes the lower bound, and years 1 to 999 are shifted rather than clamped.
	 */
	private static void appendTemporalYearClampCase(StringBuffer sb, String colName) {
		sb.append("CASE ");
		sb.append("WHEN \"" + colName + "\" = 'infinity' THEN ");
		sb.append("'9999-12-31 00:00:00.000000' ");
		sb.append("WHEN \"" + colName + "\" = '-infinity' THEN ");
		sb.append("'1000-01-01 00:00:00.000000' ");
		sb.append("WHEN EXTRACT(YEAR FROM \"" + colName + "\") < 1 THEN ");
		sb.append("'1000-01-01 00:00:00.000000' ");
		sb.append("WHEN EXTRACT(YEAR FROM \"" + colName + "\") < 1000 THEN ");
		// Adds 1000 years and keeps month, day and time, so 0500-03-04 10:00 becomes 1500-03-04
		// 10:00:00.000000.
		sb.append("TO_CHAR((\"" + colName + "\" + INTERVAL '1000 years'), 'YYYY-MM-DD HH24:MI:SS.US') ");
		sb.append("WHEN EXTRACT(YEAR FROM \"" + colName + "\") > 9999 THEN ");
		// Replaces only the year, so 12345-06-07 10:00 becomes 9999-06-07 10:00:00.000000.
		sb.append("'9999' || TO_CHAR(\"" + colName + "\", '-MM-DD HH24:MI:SS.US') ");
		sb.append("ELSE TO_CHAR(\"" + colName + "\", 'YYYY-MM-DD HH24:MI:SS.US') ");
		sb.append("END as \"");
		sb.append(colName);
		sb.append("\"");
	}
	
	/**
	 * The port is added only when it is non-null, and the options only when they are non-null and
	 * non-empty, after a '?'.
	 */
	public String getDbUrl() {
		String key = getConnectOptions();
		String port = getConnectPort();
		String dbName = getConnectDb();
		
		String url =
			"jdbc:postgresql://"
				+ getConnectHost()
				+ (port == null ? "" : ":" + port)
				+ "/"
				+ dbName
				+ (key == null || key.length() == 0 ? "" : "?" + key);
		
		return url;
	}

	/**
	 * Writes each item with a leading ",\n", so the caller must already have written SELECT and a
	 * first item, as getSampleExtractSql does with 'A'. Each item is aliased to its column name
	 * and yields text. srcTab is set here for later use by wrap.
	 */
	protected void buildSql(StringBuffer sb, MDTable tab) {
		Iterator<MDColumn> it;
		MDColumn col;
		String colType;
		
		srcTab = tab;
		
		for (it = tab.colList.iterator(); it.hasNext(); ) {				//	loop through the columns
			sb.append(",\n");
			col = it.next();
			colType = col.colType.toUpperCase();
			
			sb.append('\t');
			
			// procType 1 yields a one-space literal with no alias instead of the column value.
			if ( col.procType == 1 )
				sb.append("' '");
			else if ( colType.equals("DECIMAL") ||
					  colType.equals("NUMERIC") ) {
				// FM drops the padding, and TRIM removes any space left for the sign; the wide
				// mask lets large numeric values print in full rather than as '#' overflow.
				sb.append("RTRIM(TRIM(TO_CHAR(\""); 
				sb.append(col.colName);
				sb.append("\"::numeric, 'FM99999999999999999999999999999999999999999999999999.999999999999999999999999999999')), '.') as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if ( colType.equals("BIGINT") ||
					  colType.equals("INT") ||
					  colType.equals("INTEGER") ||
					  colType.equals("MEDIUMINT") ||
					  colType.equals("SMALLINT") ||
					  colType.equals("TINYINT") ||
					  colType.equals("YEAR") ) {
				// Integer-like types are cast to text directly, since their text form has no
				// exponent or fraction.
				sb.append("CAST(\"");
				sb.append(col.colName);
				sb.append("\" AS TEXT) as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if ( colType.equals("DOUBLE") ||
					  colType.equals("FLOAT") ||
					  colType.equals("REAL") ) {
				// Floating types go through numeric before the cast to text, so the
				// text never uses exponent notation.
				sb.append("CAST(\""); 
				sb.append(col.colName);
				sb.append("\"::numeric AS TEXT) as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if ( colType.equals("BIT") ||
                      colType.equals("VARBIT")) {
				// Bit strings come through as 0/1 text; fetchRow turns BIT columns into decimal.
				sb.append("\"" + col.colName + "\" as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if (  colType.equals("BOOL") || colType.equals("BOOLEAN") ){
				// NULL stays NULL, so it gets the null marker of the null-value setting like any
				// other column. Because the CASE yields text, the result set reports a text type,
				// and fetchRow's boolean branch does not touch these values.
				sb.append(
					"CASE WHEN \"" + col.colName + "\" IS NULL THEN NULL"
					+ " WHEN \"" + col.colName + "\" THEN '1' ELSE '0' END as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if ( colType.equals("TIME")) {
				sb.append("TO_CHAR(\"" + col.colName + "\", 'HH24:MI:SS.US') as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if ( colType.equals("DATE") ||
					  colType.equals("DATETIME") ||
					  colType.equals("TIMESTAMP")) {
				// DATE goes through the same CASE, so dates also come back with a midnight time
				// part.
				appendTemporalYearClampCase(sb, col.colName);
			}
			else if (colType.equals("TIMESTAMPTZ")) {
				// timestamptz text is rendered in the session zone, which initializeConnection
				// sets to UTC.
				appendTemporalYearClampCase(sb, col.colName);
			}
			else if ( colType.equals("BINARY") ||
					  colType.equals("VARBINARY") ||
					  colType.equals("BLOB") ||
					  colType.equals("LONGBLOB") ||
					  colType.equals("MEDIUMBLOB") ||
					  colType.equals("TINYBLOB"))
				//	don't bother extracting
				sb.append("' '");
			else if ( colType.equals("BYTEA")) {
				// Hex-encodes bytea, so binary content reaches the row as plain text.
				sb.append("encode(\"" + col.colName + "\", 'hex') as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if (colType.equals("MONEY")) {
				sb.append("RTRIM(TRIM(TO_CHAR(\"" + col.colName + "\"::numeric, 'FM999999999999999999.99')), '.') as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else if (colType.equals("ENUM")) {
				// The quoted name is followed by "+0" before the alias.
				sb.append("\"" + col.colName);
				sb.append("\"+0 as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
			else {																//	char, varchar, text, etc.
				sb.append("\"" + col.colName + "\" as \"");
				sb.append(col.colName);
				sb.append("\"");
			}
		}
		
		//	get current source date if requested
		if ( Central.isExtractWithSrcDate(tab) )
			sb.append(",TO_CHAR(NOW(), 'YYYY-MM-DD HH24:MI:SS.US')");
		
		// The schema qualifier is written only when it is non-null.
		sb.append("\nFROM ");
		if ( tab.schema != null) {
			sb.append(wrapTable(tab.schema));
			sb.append(".");
		}
		sb.append(wrapTable(tab.table));
	}
	
	/**
	 * Matches on the upper-cased type name. The "INT" prefix covers INT2, INT4, INT8 and INTEGER,
	 * and the "SERIAL" suffix covers SMALLSERIAL and BIGSERIAL. A column with no type throws a
	 * TaskThreadException.
	 */
	public boolean isNumType(MDTable mdt,String colName) {
		//	return true if column type is numeric
		MDColumn col;
		String colType;
		
		col = mdt.getCol(colName);
		colType = col.colType;
		
		if ( colType == null )
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
					"Type for column " + col.colName + " is null");
		colType = colType.toUpperCase();
		if ( colType.equals("BIT") ||
				colType.startsWith("INT") ||
				colType.endsWith("SERIAL") ||
				colType.equals("SMALLINT") ||
				colType.equals("TINYINT") ||
				colType.equals("BIGINT") ||
               	colType.equals("DECIMAL") ||
				colType.equals("FLOAT") ||
				colType.equals("MONEY") ||
				colType.equals("NUMBER") ||
				colType.equals("NUMERIC") ||
				colType.equals("REAL") ||
				colType.equals("SMALLMONEY") )
			return true;
		return false;
	}

	/**
	 * Lookup arguments are a null catalog, then the schema, then the table.
	 */
	protected String[] getMetadataArgs(MDTable mt) {
		String[] args = new String[3];
		
		args[0] = null;
		args[1] = mt.schema;
		args[2] = mt.table;
		return args;
	}	

	/**
	 * Converts a Postgres bit string (e.g. "101") to its decimal representation.
	 */
	static String pgBitStringToDecimal(String bits) {
		// Null and empty input come back unchanged. Otherwise the text is read in base 2, so "101"
		// gives "5" and "0001" gives "1". Characters other than 0 and 1 raise
		// NumberFormatException, which fetchRow's SQLException handler does not catch.
		if (bits == null || bits.isEmpty()) {
			return bits;
		}
		return new BigInteger(bits, 2).toString();
	}

	/**
	 * For each column it reads the string value first, then replaces it according to the reported
	 * type name: arrays, booleans, bit strings, or else temporal and special-value normalization.
	 * The null-value setting is read from configuration on every call.
	 */
	protected String[] fetchRow(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		// Defaults to "y" and is compared ignoring case; any other setting makes the null marker
		// an empty string.
		boolean useNullVal = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
				ConfigManager.CONFIG_ID_CDC_SRC,
				ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
		String nullValue = useNullVal ? "*NULL*" : "";
		int colCount = rsmd.getColumnCount();
		String[] row = new String[colCount];
		for (int i = 0; i < colCount; i++) {
			String colType = rsmd.getColumnTypeName(i + 1);
			int sqlType = rsmd.getColumnType(i + 1);
			String upperColType = colType == null ? "" : colType.toUpperCase();
			// Check if this is an array type (starts with underscore or ends with [])
			// PostgreSQL prefixes array type names with _ (e.g., _varchar for text[])
			// JDBC may also report them as ends with [] (e.g., text[])
			try {
				// Always get string value first
				row[i] = rs.getString(i + 1);
				
				// If it's an array type, parse the JdbcArray value
				if (colType != null && (colType.startsWith("_") || colType.endsWith("[]"))) {					
					// A null array becomes the null marker. Other NULL values keep the null
					// returned by getString.
					try {
						Array array = rs.getArray(i + 1);
						if (array != null) {
							row[i] = DebeziumArrayParser.parseJdbcArray(array, colType);
						} else {
							row[i] = nullValue;
						}
					} catch (SQLException arrayEx) {
						// Fallback: try to parse the string representation
						String strValue = rs.getString(i + 1);
						// The brace-delimited text form is parsed only when the array object
						// cannot be read; any other text is passed through unchanged.
						if (strValue != null && strValue.startsWith("{") && strValue.endsWith("}")) {
							row[i] = DebeziumArrayParser.parseArrayToJson(strValue, colType);
						} else {
							row[i] = strValue != null ? strValue : nullValue;
						}
					}
				}
				else if (upperColType.equals("BOOL") || upperColType.equals("BOOLEAN")) {
					// PostgreSQL returns 't'/'f' or 'true'/'false' strings
					// Normalize to '1'/'0'
					if (row[i] != null) {
						// Values other than t, f, true or false are left as they are.
						if (row[i].equalsIgnoreCase("t") || row[i].equalsIgnoreCase("true")) {
							row[i] = "1";
						} else if (row[i].equalsIgnoreCase("f") || row[i].equalsIgnoreCase("false")) {
							row[i] = "0";
						}
					}
				}
				else if (upperColType.equals("BIT") || upperColType.startsWith("BIT(")) {					
					// Convert PostgreSQL text representation to integer string
					row[i] = pgBitStringToDecimal(row[i]);
				}
				else {
					// All remaining types pass through here, which also maps NaN and infinity in
					// float and numeric columns.
					row[i] = normalizeTemporalValue(rs, i, colType, sqlType, upperColType, row[i], nullValue);
				}
			}
			catch (SQLException e) {
				// On any SQLException the plain string value is read again and used as is.
				row[i] = rs.getString(i + 1);
			}
		}
		return row;
    }

	/**
	 * Works in three steps. Special text (NaN, infinities, BC dates) is mapped to fixed bounds or
	 * the null marker. Otherwise typed values are read again through JDBC and formatted. Then the
	 * result is normalized as text, and a failure there is logged and the previous value kept.
	 */
	private String normalizeTemporalValue(ResultSet rs, int i, String colType, int sqlType,
			String upperColType, String value, String nullValue) throws SQLException {
		boolean pgSpecialValue = false;
		if (value != null) {
			String t = value.trim();
			boolean isPosInf = t.equalsIgnoreCase("Infinity") || t.equals(PG_DATE_POS_INFINITY_TEXT);
			boolean isNegInf = t.equalsIgnoreCase("-Infinity");
			boolean isNan = t.equalsIgnoreCase("NaN");
			boolean isFloat = upperColType.equals("FLOAT8") || upperColType.equals("FLOAT4") || upperColType.equals("DOUBLE PRECISION") || upperColType.equals("REAL") || upperColType.equals("FLOAT") || upperColType.equals("DOUBLE");
			boolean isNumeric = upperColType.equals("NUMERIC") || upperColType.equals("DECIMAL");
			boolean isDate = upperColType.equals("DATE");
			boolean isTs = isPgTimestampWithTimezone(colType, sqlType) || isPgTimestampWithoutTimezone(colType, sqlType);
			// NaN or infinity in a float or numeric column becomes the null marker. For dates and
			// timestamps, the infinities become the same 1000 and 9999 bounds that the generated
			// CASE uses.
			if (isNan && (isFloat || isNumeric)) {
				value = nullValue;
				pgSpecialValue = true;
			} else if ((isPosInf || isNegInf) && (isFloat || isNumeric)) {
				value = nullValue;
				pgSpecialValue = true;
			} else if (isNan && (isDate || isTs)) {
				value = nullValue;
				pgSpecialValue = true;
			} else if (isPosInf && isDate) {
				value = "9999-12-31";
				pgSpecialValue = true;
			} else if (isNegInf && isDate) {
				value = "1000-01-01";
				pgSpecialValue = true;
			} else if (isPosInf && isTs) {
				value = "9999-12-31 00:00:00.000000";
				pgSpecialValue = true;
			} else if (isNegInf && isTs) {
				value = "1000-01-01 00:00:00.000000";
				pgSpecialValue = true;
			} else if (isDate && t.toUpperCase().endsWith(" BC")) {
				value = "1000-01-01";
				pgSpecialValue = true;
			} else if (isTs && t.toUpperCase().endsWith(" BC")) {
				value = "1000-01-01 00:00:00.000000";
				pgSpecialValue = true;
			}
		}
		// Typed values are read again only when no special mapping applied, so a bound set above
		// is never overwritten.
		if (!pgSpecialValue && sqlType == Types.DATE) {
			Date dateVal = rs.getDate(i + 1);
			if (dateVal != null) {
				value = UTC_DATE_FORMATTER.format(dateVal.toLocalDate());
			}
		} else if (!pgSpecialValue && isPgTimestampWithTimezone(colType, sqlType)) {
			// A timestamptz is read as an instant and printed in UTC.
			Timestamp tsVal = rs.getTimestamp(i + 1);
			if (tsVal != null) {
				value = formatTimestampUtc(tsVal);
			}
		} else if (!pgSpecialValue && isPgTimestampWithoutTimezone(colType, sqlType)) {
			// A timestamp without time zone keeps the fields the Timestamp object holds, with no
			// shift to UTC.
			Timestamp tsVal = rs.getTimestamp(i + 1);
			if (tsVal != null) {
				value = formatLocalTimestamp(tsVal);
			}
		} else if (colType != null && colType.equalsIgnoreCase("TIME")) {
			// A TIME value is only logged; it is returned unchanged.
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.JDE227, "Encountered TIME value " + value);
		}
		if (value != null) {
			try {
				// The time-zone test comes before the DATE and plain-timestamp tests, so each
				// value gets at most one normalizer.
				if (isPgTimestampWithTimezone(colType, sqlType)) {
					value = PostgresTemporalUtil.normalizePgTimestamptzText(value);
				} else if (RANGE_TYPES.contains(upperColType)) {
					value = PostgresTemporalUtil.normalizeTstzRangeText(value);
				} else if (upperColType.equals("DATE")) {
					value = PostgresTemporalUtil.normalizePgDateText(value);
				} else if (isPgTimestampWithoutTimezone(colType, sqlType)) {
					value = PostgresTemporalUtil.normalizePgTimestampLocalText(value);
				}
			} catch (RuntimeException ex) {
				// A RuntimeException from a normalizer is logged and the value from the earlier
				// steps is returned.
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.PSD541, "Unable to normalize PostgreSQL temporal value " + value + " for type " + colType + " - " + ex);
			}
		}
		return value;
	}

	/**
	 * A UTC year above 9999 is set to 9999 and the other fields are kept, so 10500-02-03 becomes
	 * 9999-02-03. Precision below a microsecond is not printed.
	 */
	static String formatTimestampUtc(Timestamp tsVal) {
		Instant instant = tsVal.toInstant();
		LocalDateTime utcDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
		if (utcDateTime.getYear() > 9999) {
			//	clamp years beyond 9999
			utcDateTime = utcDateTime.withYear(9999);
		}
		return UTC_TIMESTAMP_FORMATTER.format(utcDateTime);
	}

	/**
	 * Uses the same six-digit format and the same year clamp as the UTC variant.
	 */
	static String formatLocalTimestamp(Timestamp tsVal) {
		LocalDateTime localDateTime = tsVal.toLocalDateTime();
		if (localDateTime.getYear() > 9999) {
			localDateTime = localDateTime.withYear(9999);
		}
		return UTC_TIMESTAMP_FORMATTER.format(localDateTime);
	}

    /**
     * Matches only the exact upper-case name "RAW"; the comparison is case-sensitive.
     */
    protected boolean isRawType(MDTable mdt,String colName) {
		//	return true if column type is raw
		MDColumn col;
		String colType;
		
		col = mdt.getCol(colName);
		colType = col.colType;
		
		if ( colType == null )
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
					"Type for column " + col.colName + " is null");
		if ( colType.equals("RAW"))
			return true;
		return false;
	}

	/**
	 * Returns false for a name that is not in the table instead of failing; wrap relies on this
	 * for names outside srcTab.
	 */
	protected boolean isUuidType(MDTable mdt,String colName) {
		//	return true if column type is uuid
		MDColumn col;
		String colType;
		
		col = mdt.getCol(colName);
		if ( col == null )
			return false;
		colType = col.colType;
		
		if ( colType == null )
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
					"Type for column " + col.colName + " is null");
		if (colType.toUpperCase().equals("UUID"))
			return true;
		return false;
	}
	
	/**
	 * DATE and any type starting with TIMESTAMP count, which includes timestamptz.
	 */
	public boolean isTstampType(MDTable mdt,String colName) {
		//	return true if column type is timestamp or date
		MDColumn col;
		String colType;
		
		col = mdt.getCol(colName);
		colType = col.colType;
		
		if ( colType == null )
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
					"Type for column " + col.colName + " is null");
		colType = colType.toUpperCase();
		if ( colType.equals("DATE") ||
			colType.startsWith("TIMESTAMP"))		//	includes timestamptz
			return true;
				
		return false;
	}

	protected String getSubstrFunction() {
		return "SUBSTRING";
	}

	/**
	 * Relies on integer division to round down to a multiple, so a value of 1234 with mult 100
	 * gives (1234/100)*100 = 1200.
	 */
	protected String integerBucketExpr(String colExpr, long mult) {
		return "(" + colExpr + "/" + mult + ")*" + mult;
	}

    protected String getRawExpr(MDTable mdt,String colName) {
		MDColumn col;
		String colType;
		
		col = mdt.getCol(colName);
		colType = col.colType == null ? null : col.colType.toUpperCase();
		if ( colType == null )
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
					"Type for column " + col.colName + " is null");
		if ( colType.equals("RAW"))
			return "RAWTOHEX(" + colName + ")";
		else
			return colName;
	}

	protected String getStrToTstampExpr(String colName) {
		//	return an expression that will convert the string colName to a timestamp or date
		return "TO_DATE(" + extendDate(colName) + ",'YYYY-MM-DD')";
	}
	
	protected String getTstampToStrExpr(String colName) {
		//	return an expression that will convert the timestamp or date colName to a string
		return "TO_CHAR(" + extendDate(colName) + ",'YYYY-MM-DD HH24:MI:SS')";
	}
	
	/**
	 * PartitionName splits the folder pattern into elements. Each element becomes an SQL
	 * expression through getExpr, and the results are joined with ||. Literal elements pass an
	 * empty column name.
	 */
	protected String getPartitionExpression(MDTable mdt,String pFolder) {
		PartitionName pn;
		StringBuilder sb;
		String expr;
		
		pn = new PartitionName(pFolder);
		sb = new StringBuilder();
		for (FormatElement fe : pn.getFormatElementList()) {
			expr = getExpr(fe, (fe.getInx() == -1) ? "" : mdt.colList.get(fe.getColInx()).colName);
			if (sb.length() > 0)
				sb.append("||");
			sb.append(expr);
		}
		return sb.toString();
	}

	/**
	 * Literal elements (index -1) become quoted text. All others are chosen by the element's type
	 * character, with the two specs giving width and scale where they apply.
	 */
	public String getExpr(FormatElement fe, String colName) {
		//	returns an SQL expression that will format the given column per the format element
		String expr;
		int[] specs;
		int firstSpec;
		int secondSpec;
		
		if ( fe.getInx() == -1)
			return "'" + fe.getText() + "'";
		
		specs = fe.getSpecs();
		firstSpec = specs[0];
		secondSpec = specs[1];
		
		switch ( fe.getType() ) {
		case 'y':			//	year as yyyy
			return "TO_CHAR(" + colName + ",'YYYY')";
		case 'q':			//	first month of quarter
			// Month 5 gives TRUNC(4/3)*3+1 = 4, printed "04". The '09' mask pads to two digits,
			// and LTRIM drops the sign space.
			return "LTRIM(TO_CHAR(TRUNC((TO_NUMBER(TO_CHAR(" + colName + ",'MM'),'99')-1)/3)*3 + 1,'09'))";
		case 'Q':			//	last month of quarter
			return "LTRIM(TO_CHAR(TRUNC((TO_NUMBER(TO_CHAR(" + colName + ",'MM'),'99')-1)/3)*3 + 3,'09'))";
		case 'r':			//	first month of half-year
			// Month 8 gives TRUNC(7/6)*6+1 = 7; 'R' adds 6 instead, giving 12.
			return "LTRIM(TO_CHAR(TRUNC((TO_NUMBER(TO_CHAR(" + colName + ",'MM'),'99')-1)/6)*6 + 1,'09'))";
		case 'R':			//	last month of half-year
			return "LTRIM(TO_CHAR(TRUNC((TO_NUMBER(TO_CHAR(" + colName + ",'MM'),'99')-1)/6)*6 + 6,'09'))";
		case 'M':			//	month (1-12)
			return "TO_CHAR(" + colName + ",'MM')";
		case 'd':			//	day (1-31)
			return "TO_CHAR(" + colName + ",'DD')";
		case 'H':			//	hour (00-23)
			return "TO_CHAR(" + colName + ",'HH24')";
		// When secondSpec is set, the value is rounded down to a multiple of 10^secondSpec. When
		// firstSpec is set, the result is zero-padded to that width. For example, 123456 with
		// secondSpec 3 and firstSpec 6 gives 123000 printed as "123000".
		case 'i':			//	integer
			if ( firstSpec == -1 && secondSpec == -1)
				return colName;
			try {
				expr = "";
				if ( secondSpec != -1 )
					expr = "TRUNC(" + colName + "/POWER(10," + secondSpec + "))*POWER(10," + secondSpec + ")";
				else
					expr = colName;
				if ( firstSpec == -1 )
					return expr;
				expr = "LTRIM(TO_CHAR(" + expr +",'";
				for (int i = 0; i<firstSpec; i += 1 )
					expr = expr + "0";
				expr = expr + "'))";
				return expr;
			}
			catch ( java.lang.NumberFormatException e) {
				//	fall through to the string format
			}
		// Keeps the first firstSpec characters when firstSpec is set, and always upper-cases the
		// result.
		case 's':			//	string
			if ( firstSpec != -1 )
				return "UPPER(SUBSTRING(" + colName + ",1," + firstSpec + "))";
			return "UPPER(" + colName + ")";
		default:
			// Unknown element types yield the literal '?'.
			return "'?'";
		}
	}
	
	/**
	 * Compares colType exactly as stored, with no upper-casing, unlike the other type checks here.
	 */
	public String getColExpr(MDColumn mc) {
		//	return column expression for given column
		String col = mc.colType;
		StringBuffer sb;
		
		//	numbers are converted considering the column's scale and size;
		//	the conversion to char is intended to prevent 1e-05 from popping out
		if ( col.equals("NUMBER")) {
			if ( mc.colScale == 0)			//	whole
				return "nvl(" + mc.colName + ",0)";
			else if ( mc.colScale == -1)	//	no scale defined, but do consider if it is a whole number
				return "case when mod(" + mc.colName +",1) = 0 and " + mc.colName + " BETWEEN -9999999999999 AND 9999999999999 then trim(" + mc.colName + "||'') else nvl(ltrim(to_char(" + mc.colName + ",'0.000000EEEE')),'0') end";
			else {
				// Builds a mask of colSize-colScale-1 nines, then "0." and colScale zeros, so size
				// 8 and scale 2 give '99990.00'.
				sb = new StringBuffer();
				for (int i = 0; i < mc.colSize - mc.colScale - 1; i += 1)
					sb.append("9");

				sb.append("0.");
				for (int i = 0; i < mc.colScale; i += 1)
					sb.append("0");
				return "nvl(ltrim(to_char(" + mc.colName + ",'" + sb + "')),'0')";
			}
		}
		
		if ( col.equals("FLOAT") )
			return "COALESCE(CAST(" + mc.colName + " AS TEXT),'0')";
		if ( col.equals("DATE") )
			return "TO_CHAR(COALESCE(" + mc.colName + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
		if ( col.startsWith("TIMESTAMP"))
			return "TO_CHAR(COALESCE(" + mc.colName + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF')";
		if ( col.startsWith("LONG") )
			return "' '";

		return "COALESCE(" + mc.colName + ",' ')";
	}

	/**
	 * A null schema or table is replaced with an empty string before quoting, and the dot is
	 * always written.
	 */
	public String getFullTableReference(TableStructure struct) {
		//	return the fully qualified table name
		return wrapTable(struct.schema == null ? "" : struct.schema) + "." + wrapTable(struct.table == null ? "" : struct.table);
	}

	public String getDateExpr() {
		return "NOW()";
	}
	
	public String getDbDateSql() {
		//	return SQL to query the current DB time
		return "SELECT NOW()";
	}
	
	
	public String getConcatOp() {
		return "||";
	}

	/**
	 * Produces "SELECT" with the 'A' marker item, then the column items from buildSql, then a
	 * LIMIT of count rows.
	 */
	protected String getSampleExtractSql(MDTable tab, int count) {
		//	returns a valid query, with the sample count embedded as a part of it if needed
		StringBuffer sb;

		sb = new StringBuffer();
		
		sb.append("SELECT \n");
		sb.append("'A'");
		buildSql(sb, tab);
		sb.append("\nLIMIT " + count);
		return sb.toString();
	}

	protected String toText(String n, MDColumn col) {
		return n + "::text";
	}

	/**
	 * Decodes the stored column name before quoting it in double quotes.
	 */
	@Override
	public String toVarcharExpr(MDColumn col) {
		String n = SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(col.colName),
				SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
		return toText(n, col);
	}

	@Override
	public TableStatistics.ColumnType getColumnType(MDColumn col) {
		if (col == null || col.colType == null)
			return TableStatistics.ColumnType.OTHER;
		// Arrays are checked first so names such as _int4 or int4[] are not classed as integers.
		String t = normalizeColType(col.colType);
		
		// Array types (text[], _text, etc.) are classified as OTHER
		if (t.endsWith("[]") || t.startsWith("_"))
			return TableStatistics.ColumnType.OTHER;

		// PostgreSQL native text-ish types
		if (t.equals("VARCHAR") ||
			t.equals("CHARACTER VARYING") ||
			t.equals("CHAR") ||
			t.equals("CHARACTER") ||
			t.equals("BPCHAR") ||
			t.equals("TEXT") ||
			t.equals("NAME") ||
			t.equals("CITEXT"))
			return TableStatistics.ColumnType.VARCHAR;

		if (t.equals("INT") ||
			t.equals("INT2") ||
			t.equals("INT4") ||
			t.equals("INT8") ||
			t.equals("INTEGER") ||
			t.equals("SMALLINT") ||
			t.equals("BIGINT") ||
			t.equals("SERIAL") ||
			t.equals("SMALLSERIAL") ||
			t.equals("BIGSERIAL") ||
			t.equals("OID"))
			return TableStatistics.ColumnType.INTEGER;

		// UUID columns count as TO_VARCHAR, which sets them apart from both VARCHAR and OTHER.
		if (t.equals("UUID"))
			return TableStatistics.ColumnType.TO_VARCHAR;

		return TableStatistics.ColumnType.OTHER;
	}

	/**
	 * Looks the name up in srcTab, so buildSql must have run first. UUID columns are quoted
	 * without decoding and cast to text; all other names are decoded and then quoted.
	 */
	public String wrap(String s) {
		if (isUuidType(srcTab, s)) {
			return SqlIdentifiers.quoteAllowingSpecial(s, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE) + "::TEXT";
		}
		else
			return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s),
				SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);

	}
}
