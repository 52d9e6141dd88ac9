/*
 * Classifies column types and rendered values so that non-finite BINARY_FLOAT and BINARY_DOUBLE
 * values can be detected in text or turned to NULL inside the Oracle query itself.
 */
package com.elnenia.flow.common.oracle;

/**
 * Oracle BINARY_FLOAT / BINARY_DOUBLE may hold IEEE-754 infinity and NaN.
 * Helpers to recognise such values and to project them as {@code null}.
 */
public final class OracleBinaryFloatUtil
{
	private OracleBinaryFloatUtil()
	{ }
	
	public static boolean isBinaryFloatType(String colType)
	{
		if (colType == null) return false;
		// Trimmed and compared ignoring case, so " binary_double " matches.
		String ct = colType.trim();
		return ct.equalsIgnoreCase("BINARY_FLOAT") || ct.equalsIgnoreCase("BINARY_DOUBLE");
	}
	
	public static boolean isNonFinite(String value)
	{
		if (value == null) return false;
		String s = value.trim();
		// Only one leading sign is removed, so -Inf and +NaN match but --Inf does not.
		if (s.startsWith("+") || s.startsWith("-")) s = s.substring(1);
		return s.equalsIgnoreCase("Inf") || s.equalsIgnoreCase("Infinity") || s.equalsIgnoreCase("NaN");
	}
	
	public static boolean isNonFiniteBinaryFloat(String value, String colType)
	{ return isBinaryFloatType(colType) && isNonFinite(value); }
	
	/** Oracle expression yielding NULL for non-finite BF/BD values. */
	public static String finiteValueExpr(String quotedColumn)
	{ return "CASE WHEN " + quotedColumn + " IS NAN OR " + quotedColumn + " IS INFINITE THEN NULL ELSE " + quotedColumn + " END"; }
}
