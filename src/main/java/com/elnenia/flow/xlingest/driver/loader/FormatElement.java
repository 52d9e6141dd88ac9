/*
 * Represents one piece of a partition-folder format: either a literal text run or a field spec
 * such as %8.4i bound to a record column. PartitionName builds a list of these pieces and calls
 * getFolderNameText on each to render a folder name from a record array. It calls getRegexp on
 * each to build a pattern that splits such a name back into pieces, and stores each captured piece
 * with setValue. Field text is read from rec at a shifted index and becomes date parts, rounded
 * and padded integers, or upper-cased strings; characters other than letters, digits and _ / - =
 * then become underscores.
 */
package com.elnenia.flow.xlingest.driver.loader;

public class FormatElement
{
	/**
	 * Stays ' ' for literal elements; for fields it is the last character of the spec, e.g. 'i'
	 * for %8.4i.
	 */
	private char type = ' ';
	private String text;

	/**
	 * Width from the spec (8 in %8.4i), or -1 when absent; it pads integers and truncates or fixes
	 * the length of strings.
	 */
	private int firstSpec = -1;
	/**
	 * Number after the dot (4 in %8.4i), or -1 when absent; integers are cut down to a multiple of
	 * 10 raised to this power.
	 */
	private int secondSpec = -1;
	int fldInx;

	/**
	 * Piece of a folder name captured for this element by PartitionName.parsePatitionName.
	 */
	String value = "";

	public static enum FEType
	{
		TYPE_INT, TYPE_STRING, TYPE_DATE, TYPE_LITERAL
	};

	public FormatElement(String s)
	{
		text = s;
		fldInx = -1;
	}

	/**
	 * fmt is the whole %...x match and inx the digits after @. Example: fmt %8.4i with inx 1 gives
	 * type 'i', firstSpec 8, secondSpec 4 and fldInx 2.
	 */
	public FormatElement(String fmt, String inx)
	{
		type = fmt.charAt(fmt.length() - 1);
		String modif = fmt.substring(1, fmt.length() - 1);

		int inx1 = modif.indexOf(".");

		String modif2 = null;

		if (inx1 != -1)
		{
			modif2 = modif.substring(inx1 + 1);
			modif = modif.substring(0, inx1);

			secondSpec = Integer.parseInt(modif2);
		}

		if (modif.length() > 0) firstSpec = Integer.parseInt(modif);

		try
		{
			fldInx = Integer.parseInt(inx) + 1;
		}
		catch (NumberFormatException e)
		{
		}
	}

	public boolean isText()
	{
		return (fldInx == -1);
	}

	public String getText()
	{
		return text;
	}

	public char getType()
	{
		return type;
	}

	public int getInx()
	{
		return fldInx;
	}

	public int getColInx()
	{
		return (fldInx - 2);
	}

	/**
	 * Returns a new array {firstSpec, secondSpec}, each -1 when not given.
	 */
	public int[] getSpecs()
	{
		int[] specs = new int[2];

		specs[0] = firstSpec;
		specs[1] = secondSpec;

		return specs;
	}

	/**
	 * Uses the same character filter as getCleanChar, and replacing one char with one keeps the
	 * indices valid. Example: the literal _part$# becomes _part__, while the - and / in dates are
	 * kept.
	 */
	public String getFolderNameText(String[] rec)
	{
		StringBuffer sb = new StringBuffer(getTextFromRec(rec));

		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);

			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '-' || c == '='))
			{
				sb.replace(i, i + 1, "_");
			}
		}

		return sb.toString();
	}

	public char getCleanChar(char c)
	{
		if (!(Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '-' || c == '='))
		{
			c = '_';
		}

		return c;
	}

	/**
	 * Date parts assume record text in a yyyy-MM-dd HH layout and fall back to the default when
	 * the value is null, missing or shorter than the slice end. Integers with specs that do not
	 * parse, and unknown type letters, give *.
	 */
	protected String getTextFromRec(String[] rec)
	{
		if (fldInx == -1) return text;

		switch (type)
		{
		case 'y': // year
			return getSubstring(rec, fldInx, 0, 4, "1900");
		// Months compare as two-digit strings, so 05 is below 07 and maps to 04; a short value
		// falls back to 01.
		case 'q': // 1st month of quarter
		{
			String sq = getSubstring(rec, fldInx, 5, 7, "01");

			if (sq.compareTo("04") < 0) return "01";
			if (sq.compareTo("07") < 0) return "04";
			if (sq.compareTo("10") < 0) return "07";

			return "10";
		}
		case 'Q': // last month of quarter
		{
			String sq = getSubstring(rec, fldInx, 5, 7, "03");

			if (sq.compareTo("04") < 0) return "03";
			if (sq.compareTo("07") < 0) return "06";
			if (sq.compareTo("10") < 0) return "09";

			return "12";
		}
		case 'r': // first month of half-year
		{
			String sq = getSubstring(rec, fldInx, 5, 7, "01");

			if (sq.compareTo("07") < 0) return "01";

			return "07";
		}
		case 'R': // last month of half-year
		{
			String sq = getSubstring(rec, fldInx, 5, 7, "06");

			if (sq.compareTo("07") < 0) return "06";

			return "12";
		}
		case 'd': // day
			return getSubstring(rec, fldInx, 8, 10, "01");
		case 'H': // hour
			return getSubstring(rec, fldInx, 11, 13, "00");
		case 'M': // month
			return getSubstring(rec, fldInx, 5, 7, "01");
		case 'i': // integer
		{
			String sq = getString(rec, fldInx, "0");

			// Without specs the raw text is returned, even when it is not numeric.
			if (firstSpec == -1 && secondSpec == -1) return sq;

			try
			{
				long value = Long.parseLong(sq);

				if (secondSpec != -1)
				{
					// Rounding
					value = value / (long) Math.pow(10, secondSpec) * (long) Math.pow(10, secondSpec);
				}

				sq = "" + value;

				// Prepends zeros until the length reaches firstSpec. Example: %8.4i on 123345
				// rounds to 120000 and pads to 00120000.
				for (int i = 0; i < firstSpec && (firstSpec - sq.length()) > 0; i++)
				{
					sq = "0" + sq;
				}

				return sq;
			}
			catch (NumberFormatException e)
			{
				// it's not an int
				break;
			}
		}
		case 's': // string
		{
			// A missing value becomes _, and the text is upper-cased and then cut to firstSpec, so
			// MAJOR with %3s gives MAJ.
			String sq = getString(rec, fldInx, "_").toUpperCase();

			if (firstSpec != -1 && sq.length() > firstSpec) sq = sq.substring(0, firstSpec);

			return sq;
		}
		}

		return "*";
	}

	/**
	 * Builds the pattern piece that matches what getFolderNameText produced. Literal characters
	 * are cleaned and each is put in its own bracket class so symbols match literally; fields
	 * match digits or the characters getCleanChar keeps, bounded by firstSpec when it is set.
	 */
	public String getRegexp()
	{
		StringBuilder regexp = new StringBuilder();

		if (fldInx == -1)
		{
			for (int i = 0; i < text.length(); i++)
			{
				regexp.append('[');
				regexp.append(getCleanChar(text.charAt(i)));
				regexp.append(']');
			}
		}
		else
		{
			switch (type)
			{
			case 'y': // year
				regexp.append("[0-9][0-9][0-9][0-9]");
				break;
			case 'q': // 1st month of quarter
				regexp.append("[0-9][0-9]");
				break;
			case 'Q': // last month of quarter
				regexp.append("[0-9][0-9]");
				break;
			case 'r': // first month of half-year
				regexp.append("[0-9][0-9]");
				break;
			case 'R': // last month of half-year
				regexp.append("[0-9][0-9]");
				break;
			case 'd': // day
				regexp.append("[0-9][0-9]");
				break;
			case 'H': // hour
				regexp.append("[0-9][0-9]");
				break;
			case 'M': // month
				regexp.append("[0-9][0-9]");
				break;

			case 's': // string
				if (firstSpec != -1)
					regexp.append("[\\p{javaLetterOrDigit}_/=-]{0," + firstSpec + "}");
				else
					regexp.append("[\\p{javaLetterOrDigit}_/=-]+");

				break;

			case 'i': // integer
				if (firstSpec == -1 && secondSpec == -1)
					regexp.append("[0-9]+");
				else if (firstSpec != -1 && secondSpec == -1)
					regexp.append("[0-9-]{" + firstSpec + ",}");
				else if (firstSpec == -1 && secondSpec != -1)
					regexp.append("[0-9]+");
				else
					regexp.append("[0-9-]{" + firstSpec + ",}");

				break;
			}
		}

		return regexp.toString();
	}

	/**
	 * Date letters map to TYPE_DATE, s to TYPE_STRING and i to TYPE_INT; literals and unknown
	 * letters map to TYPE_LITERAL.
	 */
	public FEType getFEType()
	{
		if (fldInx == -1) return FEType.TYPE_LITERAL;

		switch (type)
		{
		case 'y': // year
		case 'q': // month
		case 'Q': // month
		case 'r': // month
		case 'R': // month
		case 'd': // day
		case 'H': // hour
		case 'M': // month
			return FEType.TYPE_DATE;

		case 's': // string
			return FEType.TYPE_STRING;

		case 'i': // integer
			return FEType.TYPE_INT;
		}

		return FEType.TYPE_LITERAL;
	}

	@Override
	public String toString()
	{
		return "(<" + type + ">:" + (type == ' ' ? text : fldInx + " -> %" + firstSpec + "." + secondSpec + " " + type)
				+ ")[" + value + "]";
	}

	/**
	 * Returns defValue for a null array, an out-of-range index or a null entry. A backslash
	 * escaping any character is dropped, so a\,b becomes a,b.
	 */
	static String getString(String[] rec, int inx, String defValue)
	{
		if (rec == null) return defValue;

		if (rec.length <= inx) return defValue;
		if (rec[inx] == null) return defValue;

		if (rec[inx].indexOf('\\') != -1)
		{
			return rec[inx].replaceAll("\\\\(.)", "$1");
		}

		return rec[inx];
	}

	static String getSubstring(String[] rec, int inx, int start, int end, String defValue)
	{
		if (rec == null) return defValue;

		if (rec.length <= inx) return defValue;
		if (rec[inx] == null) return defValue;
		if (rec[inx].length() < end) return defValue;

		return rec[inx].substring(start, end);
	}

	/**
	 * Stricter than getFolderNameText: only letters, digits and _ survive, so / - and = also
	 * become _.
	 */
	public static String cleanPartitionName(String name)
	{
		StringBuffer sb = new StringBuffer(name);

		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);

			if (!(Character.isLetterOrDigit(c) || c == '_'))
			{
				sb.replace(i, i + 1, "_");
			}
		}

		return sb.toString();
	}

	public void setValue(String val)
	{
		value = val;
	}

	public String getValue()
	{
		return value;
	}
}
