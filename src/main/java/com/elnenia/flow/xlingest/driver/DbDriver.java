/*
 * Base class for database drivers that makes table and column names usable in SQL, and splits
 * delimited settings into tokens. wrap passes plain identifiers to renameReserved, which checks
 * them against an upper-case set built lazily from getReservedWords and then either quotes or
 * suffixes them. Any other identifier is quoted through SqlIdentifiers. parse2 and formatTS are
 * static helpers that share no state.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.main.Central;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Common base class for db drivers.
 *
 */
public abstract class DbDriver extends Driver {
	// DB parameters.
	protected Map<String,String> params;
	/**
	 * Column types for row splitting.
	 */
	public enum SliceType {TYPE_NUM, TYPE_TSTAMP, TYPE_RAW, TYPE_CHAR, TYPE_UUID}
	/**
	 * Formatting options for dat files.
	 */
	public enum DatFormat {DAT_CLEAN, DAT_JDBC}
	/**
	 * Index of keywords, built from getReservedWords().
	 */
	protected HashSet<String> reservedInx = null;
	/**
	 * Defines identifier that doesn't need wrapping.
	 */
	static String normalIdent = "[A-Za-z][A-Za-z_0-9]*";
	/**
	 * Wrap column name if it contains spaces or other
	 * unusual characters.
	 * Also wrap or rename if it's one of the super-reserved words.
	 * @param s Column or table name.
	 * @return s wrapped in double-quotes if needed.
	 */
	public String wrap(String s) {
		// A name matches when it starts with a letter and has only letters, digits and
		// underscores, e.g. order_id. Names such as "my col" or "1st" are quoted instead.
		if (Pattern.matches(normalIdent, s))
			return renameReserved(s);
		else
			return SqlIdentifiers.quoteAllowingSpecial(s, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
	}
	/**
	 * Rename or wrap super-reserved words.
	 * @param s Column or table name.
	 * @return Cleaned name.
	 */
	public String renameReserved(String s) {
		// The set is built once per instance on first use, and the lookup ignores case. With the
		// base empty list nothing is ever renamed.
		if(reservedInx==null) {
			reservedInx = new HashSet<String>();
			// Index reserved words.
			String[] list = getReservedWords();
			for (int i = 0; i < list.length; i++)
				reservedInx.add(list[i].toUpperCase());
		}
		// Compare.
		if (reservedInx.contains(s.toUpperCase())) {
			// Decide whether to rename or wrap, default to wrap.
			boolean keepReserved = Central.getConfigManager()
					.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
					ConfigManager.CONFIG_VALUE_NULL,
					ConfigManager.CONFIG_SETTINGS_DST_KEEP_RESERVED, "Y").toLowerCase().
					equals("y");
			// With the default "Y", a reserved name such as Order comes back as "\"Order\"" in its
			// original case. Any other setting returns Order_.
			if(keepReserved)
				return "\"" + s + "\"";
			else
				return s + "_";
		} else
			return s;
	}
	/**
	 * Delimiter for parsing.
	 */
	static char delim2 = '|';
	/**
	 * Parse expression into tokens, respecting backslash escaping.
	 * @param s Expression to be parsed.
	 * @return Array of strings containing tokens.
	 */
	public static String[] parse2(String s){
		// Splits on '|', letting a backslash protect the next character, then strips the escapes
		// from each token. Example: a\|b|c gives ["a|b", "c"]. An empty string gives one empty
		// token, and a trailing '|' adds a final empty token.
		int len = s.length();
        int bslashPos = s.indexOf('\\');
        // bslashpos not found, then treat bslashPos at a very large no
        if(bslashPos==-1)
        	bslashPos=len;
        int start = 0;
        ArrayList<String> list = new ArrayList<String>();
        int delimPos = s.indexOf(delim2);
        //delimpos not found, then treat delimPos at a very large no
        if(delimPos==-1)
        	delimPos=len;
        while(start<=len){
            // This step jumps over the backslash and the character it escapes. If that character
            // was the current delimiter, the next '|' after it becomes the token end.
            if(bslashPos<delimPos){
                int tempStart = bslashPos+=2;
                bslashPos = s.indexOf('\\', bslashPos);
                //bslashpos not found, then treat bslashPos at a very large no
                if(bslashPos==-1)
                	bslashPos=len;
                if(tempStart>delimPos){
                	delimPos = s.indexOf(delim2, tempStart);
                	if(delimPos==-1)
                		delimPos=len;
                }
            }
            if(bslashPos >= delimPos){
                String s2 = s.substring(start, delimPos);
                if(s2.indexOf('\\')!=-1) {
                	StringBuffer sb = new StringBuffer(s2);
                	int inx = 0;
                	while((inx= sb.indexOf("\\", inx))
                			!=-1) {
                		// A \xHH escape becomes the single char with that hex value, accepting
                		// upper- or lower-case digits, e.g. \x4A becomes char 74.
                		if(sb.charAt(inx+1)=='x') {
                			int chr;
                			if(sb.charAt(inx+2)<='9')
                				chr = sb.charAt(inx+2)-'0';
                			else if(sb.charAt(inx+2)<='F')
                				chr = sb.charAt(inx+2)-'A'+ 10;
                			else
                				chr = sb.charAt(inx+2)-'a'+ 10;
                			chr <<= 4;
                			if(sb.charAt(inx+3)<='9')
                				chr += sb.charAt(inx+3)-'0';
                			else if(sb.charAt(inx+3)<='F')
                				chr += sb.charAt(inx+3)-'A'+ 10;
                			else
                				chr += sb.charAt(inx+3)-'a'+ 10;
                			sb.delete(inx, inx+4);
                			sb.insert(inx, (char)chr);
                		} else {
                			// Any other escape drops only the backslash and steps past the kept
                			// character, so a doubled backslash leaves one.
                			sb.delete(inx, inx+1);
                			inx++;
                		}
                	}
                	s2 = sb.toString();
                }
                list.add(s2);
                // After the last token start becomes len + 1, which ends the loop.
                start = delimPos+1;
                delimPos =s.indexOf(delim2, start); 
                if(delimPos==-1)
                	delimPos=len;
            }
        }
        String[] array = new String[list.size()];
        return (String[])list.toArray(array);
	}
	/**
	 * Return list of reserved words in local db.
	 * Base implementation returns an empty array,
	 * override as required in child drivers.
	 */
	protected String[] getReservedWords() {
		return new String[0];
	}
	/**
	 * Format a JDBC Timestamp as a string.
	 */
	public static String formatTS(Timestamp ts) {
		// Formats with millisecond precision in the JVM default time zone. Any finer nanoseconds
		// in the Timestamp are lost.
		Date dt = new Date(ts.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return sdf.format(dt);
	}
}
