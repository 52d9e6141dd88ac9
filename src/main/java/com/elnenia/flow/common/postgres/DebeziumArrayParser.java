/*
 * Turns PostgreSQL arrays into JSON array text: from a JDBC Array, or from the brace literal form
 * ({1,2}, {"a b",NULL}, [0:1]={x,y}, nested braces for more dimensions). Numbers and booleans are
 * written bare, text quoted and escaped, NULL as null.
 */
package com.elnenia.flow.common.postgres;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.SQLException;
import java.util.Set;

public class DebeziumArrayParser {

	/**
	 * Element types written as bare JSON numbers, but only when the text parses as a BigDecimal.
	 */
	private static final Set<String> NUMERIC = Set.of("int2", "int4", "int8", "smallint", "integer", "bigint",
			"float4", "float8", "real", "double precision", "numeric", "decimal", "oid", "money");
	private static final Set<String> BOOLEAN = Set.of("bool", "boolean");

	/**
	 * getArray yields a Java array, nested as Object[] for more dimensions, which appendValue
	 * walks recursively.
	 */
	public static String parseJdbcArray(Array array, String colType) throws SQLException {
		StringBuilder sb = new StringBuilder();
		appendValue(sb, array.getArray(), elementType(colType));
		return sb.toString();
	}

	/**
	 * Null gives null. Example: "[0:1]={x,y}" is cut to "{x,y}" before parsing.
	 */
	public static String parseArrayToJson(String pgLiteral, String colType) {
		if (pgLiteral == null) return null;
		String s = pgLiteral.trim();
		// Drop a leading bound such as [0:1]={...}
		if (s.startsWith("[")) {
			int eq = s.indexOf('=');
			if (eq > 0) s = s.substring(eq + 1).trim();
		}
		StringBuilder sb = new StringBuilder();
		// The one-element array carries the read position out of recursive calls; parsing assumes
		// the text starts at '{' and skips that first character without checking it.
		parseLiteral(s, new int[] {0}, sb, elementType(colType));
		return sb.toString();
	}

	/**
	 * Examples: "_INT4" gives "int4", "numeric(10,2)[]" gives "numeric", and null gives "".
	 */
	static String elementType(String colType) {
		String t = (colType == null) ? "" : colType.toLowerCase().trim();
		if (t.startsWith("_")) t = t.substring(1);
		while (t.endsWith("[]")) t = t.substring(0, t.length() - 2).trim();
		int p = t.indexOf('(');
		return (p > 0) ? t.substring(0, p).trim() : t;
	}

	/**
	 * BigDecimal uses toPlainString so no exponent appears; NaN or Infinity fail the finite test
	 * and go to appendScalar, where BigDecimal rejects them and they end up quoted.
	 */
	private static void appendValue(StringBuilder sb, Object o, String type) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Object[]) {
			Object[] arr = (Object[]) o;
			sb.append('[');
			for (int i = 0; i < arr.length; i++) {
				if (i > 0) sb.append(',');
				appendValue(sb, arr[i], type);
			}
			sb.append(']');
		} else if (o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof BigDecimal) {
			sb.append(((BigDecimal) o).toPlainString());
		} else if (o instanceof Number && Double.isFinite(((Number) o).doubleValue())) {
			sb.append(o);
		} else {
			// Other objects, such as strings, are written from toString, so numeric text for a
			// numeric type is still written bare.
			appendScalar(sb, o.toString(), false, type);
		}
	}

	// Parses one {...} level starting at pos[0], which points at '{'
	private static void parseLiteral(String s, int[] pos, StringBuilder sb, String type) {
		// Commas and whitespace between elements are skipped; the closing '}' ends the level, and
		// if the text ends first, the JSON array is still closed.
		int i = pos[0] + 1;
		sb.append('[');
		boolean first = true;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '}') { i++; break; }
			if (c == ',' || Character.isWhitespace(c)) { i++; continue; }
			if (!first) sb.append(',');
			first = false;
			if (c == '{') {
				pos[0] = i;
				parseLiteral(s, pos, sb, type);
				i = pos[0];
			} else if (c == '"') {
				// A backslash makes the next character literal; the closing quote is stepped over
				// afterwards. A quoted "NULL" stays a string, so {"a b",NULL} becomes ["a
				// b",null].
				StringBuilder v = new StringBuilder();
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
					v.append(s.charAt(i));
				}
				i++;
				appendScalar(sb, v.toString(), true, type);
			} else {
				// An unquoted value runs to the next ',' or '}' and is trimmed, so inner spaces
				// stay.
				int start = i;
				while (i < s.length() && s.charAt(i) != ',' && s.charAt(i) != '}') i++;
				String v = s.substring(start, i).trim();
				if (v.equalsIgnoreCase("NULL")) sb.append("null");
				else appendScalar(sb, v, false, type);
			}
		}
		sb.append(']');
		pos[0] = i;
	}

	private static void appendScalar(StringBuilder sb, String v, boolean quoted, String type) {
		// Only lowercase t or f, or true or false in any case, become JSON booleans; any other
		// value falls through and is quoted.
		if (BOOLEAN.contains(type)) {
			if (v.equals("t") || v.equalsIgnoreCase("true")) { sb.append("true"); return; }
			if (v.equals("f") || v.equalsIgnoreCase("false")) { sb.append("false"); return; }
		}
		if (NUMERIC.contains(type) && isFiniteNumber(v)) {
			sb.append(v);
			return;
		}
		sb.append('"');
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * BigDecimal accepts a sign and an exponent, such as "-1e3", and rejects NaN and Infinity.
	 */
	private static boolean isFiniteNumber(String v) {
		try {
			new BigDecimal(v);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

}
