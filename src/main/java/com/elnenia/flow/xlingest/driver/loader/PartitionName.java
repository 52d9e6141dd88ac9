/*
 * Parses a partition-folder format such as /@3(%y-%M)/@1(%8i) into an ordered list of
 * FormatElement pieces, then uses that list in both directions. getPartitionName renders a folder
 * name from a record, and parsePatitionName splits a rendered name back into per-element values.
 * Inside each @n(...) group every %spec becomes a field bound to column n, and the text around
 * groups and between specs becomes literal elements. The list is shared state: parsePatitionName
 * overwrites each element's value, and getFormatElementList exposes it.
 */
package com.elnenia.flow.xlingest.driver.loader;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartitionName
{
	List<FormatElement> list = new ArrayList<FormatElement>();
	static String[][] recList = { { "tab", "A", "1", "MAJ", "2018-01-01 23:45:16" },
			{ "tab", "A", "123345", "MAJOR", "2018-07-01 12:34:23" }, { "tab", "A", "123456", "MINOR", "2018-10-10 11:33:55" } };

	static String[] tmpCols = { "cust_id", "cust_code", "cust_date" };

	public static void main(String[] args) throws Exception
	{
		String format = "/@3(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%.2i)/@2(%s-%3s)_part$#@!~";

		PartitionName pn = new PartitionName(format);

		Central.log(LogMessage.LOG_TYPE.INFO, "Format: " + format);

		for (int i = 0; i < recList.length; i++)
		{
			Central.log(LogMessage.LOG_TYPE.INFO, String.valueOf(Arrays.asList(recList[i])));

			String pName = pn.getPartitionName(recList[i]);

			Central.log(LogMessage.LOG_TYPE.INFO, "Name:" + pName);

			pn.parsePatitionName(pName);

			for (FormatElement fe : pn.list)
			{
				Central.log(LogMessage.LOG_TYPE.INFO, "\t" + fe.getValue());
			}

			Central.log(LogMessage.LOG_TYPE.INFO, "");
		}
	}

	public PartitionName(String fmt)
	{
		// Group 1 is the column number after @ and group 2 the text in parentheses; subPattern
		// takes optional width.precision digits followed by one type letter.
		Pattern pattern = Pattern.compile("@([0-9]+)\\(([^)]+)\\)");
		Pattern subPattern = Pattern.compile("%([0-9\\.]*)([yMdqQrRHis])");

		Matcher matcher = pattern.matcher(fmt);
		StringBuffer sb = new StringBuffer();

		int lastInx = 0;

		while (matcher.find())
		{
			int start = matcher.start();
			int end = matcher.end();

			// Text before this group, such as the leading /, becomes a literal element.
			if (start > lastInx)
			{
				FormatElement fe = new FormatElement(fmt.substring(lastInx, start));
				list.add(fe);
			}

			String subFmt = matcher.group(2);

			Matcher subMatcher = subPattern.matcher(subFmt);

			int lastInx2 = 0;

			while (subMatcher.find())
			{
				int start2 = subMatcher.start();
				int end2 = subMatcher.end();

				String elemFmt = subMatcher.group();

				// Text between specs, such as the - in %y-%M, becomes a literal element.
				if (start2 > lastInx2)
				{
					FormatElement fe = new FormatElement(subFmt.substring(lastInx2, start2));
					list.add(fe);
				}

				if (elemFmt.startsWith("@"))
				{
					lastInx2 = end2;
					continue;
				}

				FormatElement fe = new FormatElement(elemFmt, matcher.group(1));
				list.add(fe);

				lastInx2 = end2;
			}

			// Text after the last spec inside the group is kept as a literal.
			if (subFmt.length() > lastInx2)
			{
				FormatElement fe = new FormatElement(subFmt.substring(lastInx2));
				list.add(fe);
			}

			sb.append("*");

			lastInx = end;
		}

		// Text after the last group, such as _part$#@!~ in main, is kept as a literal.
		if (fmt.length() > lastInx)
		{
			FormatElement fe = new FormatElement(fmt.substring(lastInx));
			list.add(fe);
		}
	}

	public String getPartitionName(String[] rec)
	{
		StringBuffer sb = new StringBuffer();

		for (FormatElement fe : list)
		{
			sb.append(fe.getFolderNameText(rec));
		}

		return sb.toString();
	}

	/**
	 * One capture group per element, in list order, so group i+1 feeds element i. If the name does
	 * not match, matcher.group throws IllegalStateException.
	 */
	public void parsePatitionName(String pName)
	{
		StringBuilder sb = new StringBuilder();

		for (FormatElement fe : list)
		{
			sb.append("(" + fe.getRegexp() + ")");
		}

		String regexp = sb.toString();
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher(pName);

		matcher.find();

		for (int i = 0; i < list.size(); i++)
		{
			list.get(i).setValue(matcher.group(i + 1));
		}
	}

	/**
	 * Keyed by fldInx (column number plus 1), so a later element of the same column replaces the
	 * earlier element's type.
	 */
	public HashMap<Integer, FormatElement.FEType> getElementTypes()
	{
		HashMap<Integer, FormatElement.FEType> map = new HashMap<Integer, FormatElement.FEType>();

		for (FormatElement fe : list)
		{
			if (fe.getInx() != -1)
			{
				map.put(fe.getInx(), fe.getFEType());
			}
		}

		return map;
	}

	/**
	 * Returns the live list, so values set by parsePatitionName are visible to the caller.
	 */
	public List<FormatElement> getFormatElementList()
	{
		return list;
	}
}
