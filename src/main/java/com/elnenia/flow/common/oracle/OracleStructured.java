/*
 * Chooses, from an Oracle column type name, a SELECT expression that turns the column into CLOB
 * text, or returns null so the column is selected as is. Checks run from specific names to broad
 * ones: exact JSON, VECTOR and BOOLEAN, then ANYDATA, URI types, anything containing GEOMETRY, and
 * finally a known scalar list. Every remaining type falls back to XML serialization through
 * SYS_XMLGEN.
 */
package com.elnenia.flow.common.oracle;

import java.util.Locale;

/**
 * Shared policy for Oracle object/collection and special-type columns that are
 * exposed as text.
 *
 * <ul>
 *   <li><b>TEXT_TYPE</b> is the column type these columns are stored as.</li>
 *   <li><b>selectExpr</b> is the text-producing SQL projection for a column,
 *       or {@code null} for known scalar types that are emitted unchanged.</li>
 * </ul>
 *
 */
public final class OracleStructured
{
	/** The text column type used for every structured/text-rendered column. */
	public static final String TEXT_TYPE = "LONGTEXT";

	private OracleStructured()
	{ }

	/**
	 * If the column must be exposed as text, return the projection expression;
	 * otherwise return {@code null} (emit the column unchanged).
	 */
	public static String selectExpr(String quoted, String colType)
	{
		if (quoted == null || colType == null) return null;
		// Locale.ROOT keeps upper-casing independent of the default locale, so every later
		// comparison sees plain ASCII upper case.
		String u = colType.toUpperCase(Locale.ROOT);
		if (u.equals("JSON"))
			return "JSON_SERIALIZE(" + quoted + " RETURNING CLOB)";
		if (u.equals("VECTOR"))
			return "FROM_VECTOR(" + quoted + " RETURNING CLOB)";
		// VARCHAR2(5) is long enough for TRUE or FALSE.
		if (u.equals("BOOLEAN"))
			return "CAST(" + quoted + " AS VARCHAR2(5))";
		// The suffix test also accepts owner-qualified names such as SYS.ANYDATA.
		if (u.equals("ANYDATA") || u.endsWith(".ANYDATA"))
			return anydataExpr(quoted);
		if (isUri(u))
			return "SYS.URITYPE.GETURL(" + quoted + ")";
		// This is a substring match, so any type name containing GEOMETRY, such as
		// MDSYS.SDO_GEOMETRY, is serialized as XML. It runs before the scalar list.
		if (isGeometry(u))
			return "XMLSERIALIZE(CONTENT SYS_XMLGEN(" + quoted + ") AS CLOB)";
		if (isKnownScalar(u))
			return null;
		// Unknown/structured (named OBJECT, collection, ...): best-effort XML.
		return "XMLSERIALIZE(CONTENT SYS_XMLGEN(" + quoted + ") AS CLOB)";
	}

	// Renders an ANYDATA value as "<type name>:<value>".
	private static String anydataExpr(String quoted)
	{
		String t = "SYS.ANYDATA.GETTYPENAME(" + quoted + ")";
		// Each WHEN calls the accessor that matches the type name and converts the result to text;
		// any other type name falls to ELSE NULL, leaving only the name and colon in the output.
		String typed =
			"CASE " + t + " " +
			"WHEN 'SYS.VARCHAR2' THEN SYS.ANYDATA.ACCESSVARCHAR2(" + quoted + ") " +
			"WHEN 'SYS.CHAR' THEN SYS.ANYDATA.ACCESSCHAR(" + quoted + ") " +
			"WHEN 'SYS.VARCHAR' THEN SYS.ANYDATA.ACCESSVARCHAR(" + quoted + ") " +
			"WHEN 'SYS.NVARCHAR2' THEN TO_CHAR(SYS.ANYDATA.ACCESSNVARCHAR2(" + quoted + ")) " +
			"WHEN 'SYS.NCHAR' THEN TO_CHAR(SYS.ANYDATA.ACCESSNCHAR(" + quoted + ")) " +
			"WHEN 'SYS.NUMBER' THEN TO_CHAR(SYS.ANYDATA.ACCESSNUMBER(" + quoted + ")) " +
			"WHEN 'SYS.BINARY_FLOAT' THEN TO_CHAR(SYS.ANYDATA.ACCESSBFLOAT(" + quoted + ")) " +
			"WHEN 'SYS.BINARY_DOUBLE' THEN TO_CHAR(SYS.ANYDATA.ACCESSBDOUBLE(" + quoted + ")) " +
			"WHEN 'SYS.DATE' THEN TO_CHAR(SYS.ANYDATA.ACCESSDATE(" + quoted + "),'YYYY-MM-DD HH24:MI:SS') " +
			"WHEN 'SYS.TIMESTAMP' THEN TO_CHAR(SYS.ANYDATA.ACCESSTIMESTAMP(" + quoted + "),'YYYY-MM-DD HH24:MI:SS.FF6') " +
			"WHEN 'SYS.RAW' THEN RAWTOHEX(SYS.ANYDATA.ACCESSRAW(" + quoted + ")) " +
			"ELSE NULL END";
		// Example: an ANYDATA holding NUMBER 42 yields SYS.NUMBER:42, with CHR(58) as the colon.
		// TO_CLOB makes the concatenation a CLOB, and a NULL column yields NULL rather than a bare
		// colon.
		return "CASE WHEN " + quoted + " IS NULL THEN NULL ELSE TO_CLOB(" + t + ")||CHR(58)||NVL(" + typed + ",'') END";
	}

	private static boolean isUri(String u)
	{
		// Matches the four URI type names either bare or with an owner prefix.
		return u.equals("URITYPE") || u.equals("HTTPURITYPE") || u.equals("DBURITYPE")
				|| u.equals("XDBURITYPE") || u.endsWith(".URITYPE") || u.endsWith(".HTTPURITYPE")
				|| u.endsWith(".DBURITYPE") || u.endsWith(".XDBURITYPE");
	}

	private static boolean isGeometry(String u)
	{ return u.contains("GEOMETRY"); }

	// Types that are emitted unchanged; only structured/unknown types become text.
	private static boolean isKnownScalar(String u)
	{
		// XMLTYPE returns true here, so it is selected unchanged rather than reaching the XML
		// fallback in selectExpr.
		if (u.equals("XMLTYPE") || u.endsWith(".XMLTYPE")) return true;
		// Prefix tests cover every precision and zone variant, such as TIMESTAMP(6) WITH TIME
		// ZONE.
		if (u.startsWith("TIMESTAMP") || u.startsWith("INTERVAL")) return true;
		switch (u)
		{
			// The list also holds names such as DATETIME2, MONEY and BIT. Any type missing from it
			// is rendered as XML by selectExpr.
			case "NUMBER": case "FLOAT": case "BINARY_FLOAT": case "BINARY_DOUBLE":
			case "DATE": case "DATETIME": case "DATETIME2": case "SMALLDATETIME": case "TIME":
			case "CHAR": case "NCHAR": case "VARCHAR": case "VARCHAR2":
			case "NVARCHAR": case "NVARCHAR2":
			case "CLOB": case "NCLOB": case "BLOB":
			case "RAW": case "LONG": case "LONG RAW":
			case "ROWID": case "UROWID": case "BFILE":
			case "INT": case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT":
			case "DECIMAL": case "NUMERIC": case "REAL": case "DOUBLE":
			case "MONEY": case "SMALLMONEY": case "BIT": case "BINARY": case "VARBINARY":
			case "DATE_ONLY": case "_SRC_DATE":
				return true;
			default:
				return false;
		}
	}
}
