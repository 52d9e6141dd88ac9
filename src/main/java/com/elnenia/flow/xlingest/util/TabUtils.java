/*
 * Builds query-like phrases by filling templates from lists of names, and splits and rebuilds
 * table keys of the form [db:][schema.]table. Keys arrive in one of three forms: plain, quoted
 * with backticks or double quotes, or with parts encoded by ConfigTabList. The split methods
 * return a three-slot array {db, schema, table} with null for absent parts. Name cleaning reads an
 * allow-list plus prefix and case options from ConfigManager on every call, so its output depends
 * on the loaded configuration; getFileName chains cleanTab and cleanEncodedForName to build a data
 * file name.
 */
package com.elnenia.flow.xlingest.util;

import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.config.XlPaths;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

public class TabUtils {

	public static final String TAB_ALLOW_FORBIDDEN = "/`\",%";

	/**
	 * Each comma-separated token replaces every '%' in a copy of the template, and the copies are
	 * joined with separator. The search resumes after the inserted value, so a '%' inside a value
	 * is left alone. Example: list "a,b", template "x=%", separator " and " gives "x=a and x=b".
	 * StringTokenizer drops empty tokens.
	 */
	public static String generateDbPhrase(String list, String template, String separator) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer strtok = new StringTokenizer(list, ",");
		while (strtok.hasMoreTokens()) {
			int inx = 0;
			String val = strtok.nextToken();
			String temp = template;
			while ((inx = temp.indexOf("%", inx)) != -1) {
				temp = temp.substring(0, inx) + val + temp.substring(inx + 1);
				inx = inx + val.length();
			}
			sb.append(temp);
			if (strtok.hasMoreTokens()) sb.append(separator);
		}

		return sb.toString();
	}

	/**
	 * Same filling for a List; each search for '%' likewise resumes after the inserted value.
	 */
	public static String generateDbPhrase(List<String> list1, String template, String separator) {
		StringBuffer sb = new StringBuffer();

		int len = list1.size();
		for (int i = 0; i < len; i++) {
			String s = template;
			int inx = s.indexOf("%");
			while (inx != -1) {
				s = s.substring(0, inx) + list1.get(i) + s.substring(inx + 1);
				inx = s.indexOf("%", inx + list1.get(i).length());
			}
			sb.append(s);
			if (i < len -1) sb.append(separator);
		}

		return sb.toString();
	}

	/**
	 * Pairs the lists by index: "%1" takes list1.get(i) and "%2" takes list2.get(i), so list2
	 * needs at least as many entries as list1. Example: ["id"], ["src_id"], "t.%1=s.%2" gives
	 * "t.id=s.src_id".
	 */
	public static String generateDbPhrase(List<String> list1, List<String> list2, String template, String separator) {
		StringBuffer sb = new StringBuffer();

		int len = list1.size();
		for (int i = 0; i < len; i++) {
			String s = template;
			int inx = s.indexOf("%1");
			while (inx != -1) {
				s = s.substring(0, inx) + list1.get(i) + s.substring(inx + 2);
				inx = s.indexOf("%1", inx + list1.get(i).length());
			}
			inx = s.indexOf("%2");
			while (inx != -1) {
				s = s.substring(0, inx) + list2.get(i) + s.substring(inx + 2);
				inx = s.indexOf("%2", inx + list2.get(i).length());
			}
			sb.append(s);
			if (i < len -1) sb.append(separator);
		}

		return sb.toString();
	}

	/**
	 * The db is taken up to the first ':' and the schema up to the next '.'. With no colon, a
	 * value with exactly three dot parts is returned as is. Examples: "db:s.t" gives {db,s,t};
	 * "a.b.c" gives {a,b,c}; "t" gives {null,null,t}; "a.b.c.d" gives {null,a,"b.c.d"}.
	 */
	public static String[] splitTable(String fullTable) {
		String[] fld = new String[3];
		int inx = fullTable.indexOf(":");
		if (inx == -1) {
			String[] f = fullTable.split("\\.");
			if (f.length == 3) return f;
			fld[0] = null;
		} else {
			fld[0] = fullTable.substring(0, inx);
			fullTable = fullTable.substring(inx + 1);
		}
		inx = fullTable.indexOf(".");
		if (inx == -1) {
			fld[1] = null;
			fld[2] = fullTable;
		} else {
			fld[1] = fullTable.substring(0, inx);
			fld[2] = fullTable.substring(inx + 1);
		}
		return fld;
	}

	/**
	 * Split destination table spec into { targetDb, targetSchema, targetTable }.
	 * Format: [targetDb:][targetSchema.]targetTable.
	 * Quote-aware: backticks (`) and double quotes (") are understood, allowing
	 * schemas/tables containing dots, colons or other punctuation. Quoted parts
	 * are returned verbatim, quotes included.
	 * Delegates to splitTable when the value contains no quote chars, otherwise
	 * falls back to an index scan that ignores dots/colons inside quotes.
	 * The qualifier is NOT decoded here.
	 */
	public static String[] splitDestTable(String fullTable) {
		// Null input yields an array of three nulls.
		if (fullTable == null) return new String[3];
		// A value without quote chars takes the plain split.
		if (fullTable.indexOf('`') < 0 && fullTable.indexOf('"') < 0)
			return splitTable(fullTable);
		String[] fld = new String[3];
		// Peel off the optional db qualifier -- the first unquoted ':'.
		int inx = firstUnquoted(fullTable, ':');
		if (inx != -1) {
			fld[0] = fullTable.substring(0, inx);
			fullTable = fullTable.substring(inx + 1);
		}
		// Split schema.table on the LAST unquoted '.' -- a quoted schema may
		// itself contain dots (e.g. `prod.dw`), so the schema is everything
		// before the final separator, verbatim.
		inx = lastUnquotedDot(fullTable);
		// With no unquoted dot, all remaining text is the table and the schema stays null.
		// Example: "`a.b`.`c`" gives schema "`a.b`" and table "`c`".
		if (inx == -1) {
			fld[2] = fullTable;
		} else {
			fld[1] = fullTable.substring(0, inx);
			fld[2] = fullTable.substring(inx + 1);
		}
		return fld;
	}

	/** Index of the last '.' that is NOT inside a backtick/double-quoted run, or -1. */
	public static int lastUnquotedDot(String fqn) {
		// quote holds the opening quote char while inside a run, else 0; an unclosed quote makes
		// the rest of the string count as quoted.
		int last = -1;
		char quote = 0;
		for (int i = 0; i < fqn.length(); i++) {
			char ch = fqn.charAt(i);
			if (quote != 0) {
				if (ch == quote) {
					// a doubled quote inside a quoted run is an escaped quote
					if (i + 1 < fqn.length() && fqn.charAt(i + 1) == quote) i++;
					else quote = 0;
				}
				continue;
			}
			// Example: for "`x``y`.z" the doubled backtick keeps the run open, the backtick at
			// index 5 closes it, and the method returns 6.
			if (ch == '`' || ch == '"') quote = ch;
			else if (ch == '.') last = i;
		}
		return last;
	}

	/** Index of the first occurrence of target that is NOT inside a quoted run, or -1. */
	private static int firstUnquoted(String fqn, char target) {
		// Same quote tracking as lastUnquotedDot, but returns at the first match instead of the
		// last.
		char quote = 0;
		for (int i = 0; i < fqn.length(); i++) {
			char ch = fqn.charAt(i);
			if (quote != 0) {
				if (ch == quote) {
					if (i + 1 < fqn.length() && fqn.charAt(i + 1) == quote) i++;
					else quote = 0;
				}
				continue;
			}
			if (ch == '`' || ch == '"') quote = ch;
			else if (ch == target) return i;
		}
		return -1;
	}

	/**
	 * Same split shape as splitTable, but every part goes through decode. The direct three-part
	 * return skips decode, so it is taken only when no '%' appears.
	 */
	public static String[] splitEncodedTable(String fullTable) {
		String[] fld = new String[3];
		int inx = fullTable.indexOf(":");
		if (inx == -1) {
			String[] f = fullTable.split("\\.");
			if (f.length == 3 && fullTable.indexOf('%') < 0) return f;
			fld[0] = null;
		} else {
			fld[0] = decode(fullTable.substring(0, inx));
			fullTable = fullTable.substring(inx + 1);
		}
		inx = fullTable.indexOf(".");
		if (inx == -1) {
			fld[1] = null;
			fld[2] = decode(fullTable);
		} else {
			fld[1] = decode(fullTable.substring(0, inx));
			fld[2] = decode(fullTable.substring(inx + 1));
		}
		return fld;
	}

	/**
	 * The db part and its ':' are added only for a non-empty db, while the '.' before the table is
	 * always written. A null schema therefore yields a key starting with '.'.
	 */
	public static String encodeSourceKey(String db, String schema, String table) {
		StringBuilder sb = new StringBuilder();
		if (db != null && db.length() > 0) sb.append(ConfigTabList.encode(db)).append(':');
		if (schema != null) sb.append(ConfigTabList.encode(schema));
		sb.append('.').append(ConfigTabList.encode(table));
		return sb.toString();
	}

	/**
	 * Absent parts become empty strings, and the '.' is always present.
	 */
	public static String displayEncodedTableKey(String key) {
		String[] fld = splitEncodedTable(key);
		String qualifier = (fld[0] == null || fld[0].length() == 0) ? "" : fld[0] + ":";
		String schema = fld[1] == null ? "" : fld[1];
		String table = fld[2] == null ? "" : fld[2];
		return qualifier + schema + "." + table;
	}

	/**
	 * Null or empty input is returned unchanged; anything else is split and decoded, then
	 * re-encoded by the three-argument overload.
	 */
	public static String toConfigTableKey(String table) {
		if (table == null || table.length() == 0) return table;
		String[] fld = splitEncodedTable(table);
		return toConfigTableKey(fld[0], fld[1], fld[2]);
	}

	public static String toConfigTableKey(String db, String schema, String table) {
		// A missing db becomes "default", so every key carries a db prefix. Example: (null, "s",
		// "t") gives "default:" + encode("s") + "." + encode("t").
		String dbKey = (db == null || db.length() == 0) ? "default" : db;

		String prefix = ConfigTabList.encode(dbKey) + ":";
		if (schema == null || schema.length() == 0)
			return prefix + ConfigTabList.encode(table);
		return prefix + ConfigTabList.encode(schema) + "." + ConfigTabList.encode(table);
	}

	/**
	 * The first candidate is the encoded key. The second joins the decoded parts raw, and only
	 * when neither table nor schema holds a dot that would read as a separator. LinkedHashSet
	 * keeps this order and drops the second candidate if it equals the first.
	 */
	public static List<String> configTableKeyCandidates(String table) {
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		if (table == null || table.length() == 0) return new ArrayList<>(keys);
		keys.add(toConfigTableKey(table));
		String[] fld = splitEncodedTable(table);
		if (fld[2] != null && fld[2].length() > 0 && fld[2].indexOf('.') < 0 &&
			(fld[1] == null || fld[1].indexOf('.') < 0)) {
			String db = (fld[0] == null || fld[0].length() == 0) ? "default" : fld[0];
			keys.add(fld[1] == null || fld[1].length() == 0 ? db + ":" + fld[2] : db + ":" + fld[1] + "." + fld[2]);
		}
		return new ArrayList<>(keys);
	}

	/**
	 * Unlike splitTable, a value without ':' is placed whole in slot 0. After the colon, the first
	 * '.' splits the rest, so "db:s" gives {db,s,null}.
	 */
	public static String[] splitTableSpec(String fullTable) {
		String[] fld = new String[3];
		int inx = fullTable.indexOf(":");
		if (inx == -1) {
			fld[0] = fullTable;
			return fld;
		}
		fld[0] = fullTable.substring(0, inx);
		fullTable = fullTable.substring(inx + 1);
		inx = fullTable.indexOf(".");
		if (inx == -1) {
			fld[1] = fullTable;
		} else {
			fld[1] = fullTable.substring(0, inx);
			fld[2] = fullTable.substring(inx + 1);
		}
		return fld;
	}

	public static String cleanEncodedForName(String s) {
		return applyDestCase(cleanForName(decode(s)));
	}

	public static String cleanDecodedForName(String s) {
		return applyDestCase(cleanForName(s));
	}

	/**
	 * Uppercases the name unless the keep-case option is set.
	 */
	private static String applyDestCase(String tab) {
		return ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE, ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE) ? tab : tab.toUpperCase();
	}

	// Removes the characters in TAB_ALLOW_FORBIDDEN from a configured allow-list.
	static String sanitizeTabAllow(String allow) {
		if (allow == null || allow.length() == 0) return "";
		// When no forbidden char is present, the original string is returned without copying.
		boolean clean = true;
		for (int i = 0; i < allow.length() && clean; i++)
			clean = TAB_ALLOW_FORBIDDEN.indexOf(allow.charAt(i)) == -1;
		if (clean) return allow;
		StringBuilder sb = new StringBuilder(allow.length());
		for (int i = 0; i < allow.length(); i++)
			if (TAB_ALLOW_FORBIDDEN.indexOf(allow.charAt(i)) == -1) sb.append(allow.charAt(i));
		return sb.toString();
	}

	public static String cleanForName(String s) {
		if (s == null) return "";
		ConfigManager cm = ConfigManager.getConfig();
		// With no configuration loaded, only letters, digits and '_' survive.
		if (cm == null) return cleanWithAllow(s, "", false);

		String legacyAllow = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
			ConfigManager.CONFIG_SETTINGS_DST_TAB_ALLOW, "");
		String siteAllow = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST,
			ConfigManager.CONFIG_SETTINGS_DST_TAB_ALLOW, "");
		// A non-empty site-level allow-list overrides the main-section one; forbidden chars are
		// stripped either way.
		String allow = sanitizeTabAllow(siteAllow.length() == 0 ? legacyAllow : siteAllow);
		boolean noPrefix = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_NO_PREFIX, false);
		return cleanWithAllow(s, allow, noPrefix);
	}

	private static String cleanWithAllow(String s, String allow, boolean noPrefix) {
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++) {
			// Only a leading '/' is removed. i-- makes the loop test index 0 again, so "//a"
			// becomes "a".
			if (noPrefix && sb.charAt(i) == '/' && i == 0) {
				sb.delete(0, 1);
				i--;
				continue;
			}
			// Control chars, and any other char that is not a letter, digit, '_' or in allow,
			// become '_'. Example: "a-b" with an empty allow-list gives "a_b".
			if (sb.charAt(i) < ' ') 
				sb.setCharAt(i, '_');
			else if (!Character.isLetter(sb.charAt(i)) && !Character.isDigit(sb.charAt(i))) {
				boolean ok = sb.charAt(i) == '_';
				if (allow.indexOf(sb.charAt(i)) != -1) ok = true;
				if (!ok) sb.setCharAt(i, '_');
			}
		}
		return sb.toString();
	}

	public static String cleanForDisplay(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) < ' ') sb.setCharAt(i, ' ');
			else if (sb.charAt(i) == '\\' || sb.charAt(i) == '\"') sb.insert(i++, '\\');
		}
		return sb.toString();
	}

	public static String decode(String s) {
		return ConfigTabList.decode(s);
	}

	public static String getDirName() {
		return XlPaths.spool();
	}

	/**
	 * Example: tab "db:s.t", fileId "7" gives cleanTab("db:s.t") + "_7.dat".
	 */
	public static String getFileName(String tab, String fileId) {
		return cleanTab(tab) + "_" + fileId + ".dat";
	}

	public static String cleanTab(String tab) {
		int inx = tab.indexOf(":");
		// The colon becomes '_' and each side is cleaned. Cleaning turns a '.' into '_' unless '.'
		// is allowed, so the dot step below acts only when there was no colon or '.' is on the
		// allow-list.
		if (inx != -1) tab = cleanEncodedForName(tab.substring(0, inx)) + "_" + cleanEncodedForName(tab.substring(inx + 1));
		inx = tab.indexOf(".");
		if (inx != -1) tab = cleanEncodedForName(tab.substring(0, inx)) + "_" + cleanEncodedForName(tab.substring(inx + 1));
		return tab;
	}

	public static String dumpLine(String line) {
		if (line == null) return null;
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < line.length(); i++) {
			// Each char is written as its integer code minus (index mod 40), with the values
			// separated by spaces and wrapped in brackets.
			sb.append((int)(line.charAt(i) - (i % 40)));
			sb.append(' ');
			if (i + 1 == 0) sb.append('\n');
		}
		sb.append("]\n");
		return sb.toString();
	}
}
