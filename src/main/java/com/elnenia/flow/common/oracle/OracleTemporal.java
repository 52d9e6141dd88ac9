/*
 * Builds Oracle projections that render temporal columns as text, and post-processes the rendered
 * strings. projectExpr picks a rendering from the upper-cased type name. clamp then floors years
 * below 1000, and wasFloored reports whether clamp would floor a value. Those two share the same
 * sign, BC and four-digit-year tests, so a change to one must be mirrored in the other or they
 * will disagree.
 */
package com.elnenia.flow.common.oracle;

import java.util.Locale;

/**
 * Shared policy for Oracle DATE/TIMESTAMP/INTERVAL columns.
 *
 * <ul>
 *   <li>INTERVAL columns extract as text and store with type {@code VARCHAR(32)}.</li>
 *   <li>Rendered DATE/TIMESTAMP values with year &lt; 1000 are floored to
 *       {@code 1000-01-01} by {@link #clamp(String)}.</li>
 * </ul>
 *
 */
public final class OracleTemporal
{
	public static final String MIN_DATE = "1000-01-01";
	public static final String MIN_TIMESTAMP = "1000-01-01 00:00:00";
	/** Store type for INTERVAL columns. */
	public static final String INTERVAL_TYPE = "VARCHAR(32)";

	private OracleTemporal()
	{ }

	public static boolean isDateOrTimestamp(String colType)
	{
		if (colType == null) return false;
		String u = colType.toUpperCase(Locale.ROOT);
		// The prefix covers TIMESTAMP(n) and its time-zone variants.
		return u.equals("DATE") || u.startsWith("TIMESTAMP"); // covers WITH [LOCAL] TIME ZONE
	}

	public static boolean isInterval(String colType)
	{
		return colType != null && colType.toUpperCase(Locale.ROOT).startsWith("INTERVAL");
	}

	/**
	 * Text-producing extraction projection for a temporal column, or {@code null}
	 * if the column needs no special projection. INTERVAL is cast to text; DATE/
	 * TIMESTAMP are rendered as a signed ISO timestamp.
	 */
	public static String projectExpr(String quoted, String colType)
	{
		if (colType == null) return null;
		String u = colType.toUpperCase(Locale.ROOT);

		if (u.startsWith("INTERVAL YEAR"))
		{
			// INTERVAL YEAR TO MONTH: take the text between single quotes of the
			// cast form, or the cast form itself when there is none.
			String cast = "CAST(" + quoted + " AS VARCHAR2(64))";
			// The doubled quotes inside the SQL literal make the pattern '([^']*)'. Subexpression
			// 1 returns the text inside the first quote pair; when there is none, REGEXP_SUBSTR
			// gives NULL and NVL returns the plain cast.
			return "NVL(REGEXP_SUBSTR(" + cast + ", '''([^'']*)''', 1, 1, NULL, 1), " + cast + ")";
		}
		// Other INTERVAL kinds, such as DAY TO SECOND, use plain TO_CHAR.
		if (u.startsWith("INTERVAL"))
			return "TO_CHAR(" + quoted + ")";

		if (u.equals("DATE"))
			return "TO_CHAR(" + quoted + ",'SYYYY-MM-DD HH24:MI:SS')";

		if (u.startsWith("TIMESTAMP"))
		{
			// Time-zone variants are converted to UTC and rendered without a TZ
			// suffix. SYS_EXTRACT_UTC requires TIMESTAMP WITH TIME ZONE, so
			// LOCAL-TZ sources are first promoted via CAST.
			String src;
			if (u.contains("WITH LOCAL TIME ZONE"))
				src = "SYS_EXTRACT_UTC(CAST(" + quoted + " AS TIMESTAMP(9) WITH TIME ZONE))";
			else if (u.contains("WITH TIME ZONE"))
				src = "SYS_EXTRACT_UTC(" + quoted + ")";
			else
				src = quoted;
			// Plain TIMESTAMP is rendered with no zone conversion; FF6 gives six fractional
			// digits.
			return "TO_CHAR(" + src + ",'SYYYY-MM-DD HH24:MI:SS.FF6')";
		}
		// Any other type needs no special projection.
		return null;
	}

	/**
	 * Floors an already-rendered DATE/TIMESTAMP value whose year is &lt; 1000
	 * (negative or BC-era included) to {@code 1000-01-01}, with a time part when
	 * the value has one. Other values are returned trimmed; values shorter than
	 * four characters are returned unchanged.
	 */
	public static String clamp(String value)
	{
		if (value == null) return null;
		String s = value.trim();
		// The untrimmed original is returned here, so " 12" stays " 12".
		if (s.length() < 4) return value;

		// Non-calendar form (BC-era / negative year) reads as year < 1000.
		boolean neg = s.charAt(0) == '-' || s.toUpperCase(Locale.ROOT).contains(" BC");
		// Any colon or space counts as a time part. So -0044-03-15 10:00:00 becomes 1000-01-01
		// 00:00:00, while -0044-03-15 becomes 1000-01-01.
		boolean hasTime = s.indexOf(':') >= 0 || s.indexOf(' ') >= 0;
		String floor = hasTime ? MIN_TIMESTAMP : MIN_DATE;
		if (neg) return floor;

		// Leading 4 digits of the year; a non-numeric prefix is left as is.
		int year = 0;
		// Example: 0999-12-31 reads as year 999 and becomes 1000-01-01; 1999-12-31 reads as 1999
		// and is returned trimmed.
		for (int i = 0; i < 4; i++)
		{
			char c = s.charAt(i);
			// A non-digit among the first four characters, as in *NULL*, returns the trimmed value
			// unchanged.
			if (c < '0' || c > '9') return s;
			year = year * 10 + (c - '0');
		}
		return year < 1000 ? floor : s;
	}

	/**
	 * Reports whether {@link #clamp(String)} floors the given rendered
	 * DATE/TIMESTAMP value, i.e. whether its year is &lt; 1000 (negative year /
	 * BC-era included). {@code null}, the "*NULL*" sentinel and values too
	 * short or unparseable to name a year are &quot;not floored&quot;.
	 */
	public static boolean wasFloored(String original)
	{
		if (original == null) return false;
		String s = original.trim();
		// These are exactly the cases clamp passes through. *NULL* would also pass through clamp,
		// since its first character is not a digit.
		if (s.length() < 4 || "*NULL*".equals(s)) return false;

		// Non-calendar form (BC-era / negative year) reads as year < 1000.
		if (s.charAt(0) == '-' || s.toUpperCase(Locale.ROOT).contains(" BC"))
			return true;

		// Leading 4 digits of the year. Anything not yet flagged is well-formed
		// (>= year 1000), so a numeric 4-digit year under 1000 is the only candidate.
		int year = 0;
		for (int i = 0; i < 4; i++)
		{
			char c = s.charAt(i);
			// Mirrors clamp returning the value unchanged when the year prefix is not numeric.
			if (c < '0' || c > '9') return false;
			year = year * 10 + (c - '0');
		}
		return year < 1000;
	}
}
