/*
 * Base for all drivers: it keeps a driver's name and its own copy of connection parameters, and
 * supplies static helpers for '|'-delimited record lines. clean escapes one value so it can sit in
 * such a line, and parse splits a line back into fields, treating any character after a backslash
 * as literal, so both rely on the same delimiter and escape character. normalizeDateForSingleStore
 * rewrites zero or out-of-range date parts into values the destination accepts, and isConnComplete
 * reads the field table a subclass returns from getFields.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Common driver functionality, including parameter storage,
 * connection checks and field parsing helpers.
 */
public abstract class Driver {

    public static final char REC_TYPE_CREATE = 'C';
    public static final char REC_TYPE_CHANGE = 'c';
    public static final char REC_TYPE_START = 'S';
    public static final char REC_TYPE_END = 'E';
    public static final char REC_TYPE_EXIT = 'X';
    public static final char REC_TYPE_STATS = 'N';
    public static final int REC_TYPE_STATS_SRC_DATE = 3;
    public static final int REC_TYPE_STATS_DB_DATE = 4;
    public static final int REC_TYPE_STATS_SRV_DATE = 5;
    public static final int REC_TYPE_STATS_SEQ = 6;
    public static final int REC_TYPE_STATS_EXT_ID = 7;

    public static final int UTF_PASSTHROUGH = 0;
    public static final int UTF_SPACE = 1;
    public static final int UTF_FIX = 2;

    // datatype format for output
    protected DbDriver.DatFormat datFormat = DbDriver.DatFormat.DAT_CLEAN;

    protected boolean escapeBsVb = false;
    protected String replaceBs = "";
    protected String replaceVb = "";

    protected static int utfProc = UTF_PASSTHROUGH;

    /**
     * Marker for a SQL NULL in record fields; normalizeDateForSingleStore returns it both for null
     * input and for the marker itself.
     */
    public static final String DELTA_NULL_VALUE = "*NULL*";

    protected String driverName;
    protected Map<String, String> params;

    /**
     * Works in three passes: whole-zero values become 1000-01-01, the leading year is repaired,
     * then any 00 month or day in the date part becomes 01 and ':' separators there become '-'.
     * Input shorter than 4 characters, or not starting with 4 digits, is returned unchanged.
     */
    public static String normalizeDateForSingleStore(String value, boolean hasTime) {
        if (value == null || value.equals(DELTA_NULL_VALUE)) return DELTA_NULL_VALUE;

        int len = value.length();
        if (len < 4) return value;

        if (hasTime) {
            // Any suffix after the 19 characters is kept, so 0000-00-00 00:00:00.5 becomes
            // 1000-01-01 00:00:00.5.
            if (value.startsWith("0000-00-00 00:00:00") || value.startsWith("0000:00:00 00:00:00"))
                return "1000-01-01 00:00:00" + value.substring(19);
        } else {
            if (value.equals("0000-00-00") || value.equals("0000:00:00"))
                return "1000-01-01";
        }

        // Detect 4+ leading digits (year parse on first 4; extra digits indicate year > 9999).
        int year = 0;
        for (int i = 0; i < 4; i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return value;
            year = year * 10 + (c - '0');
        }

        String normalized = value;
        // Year 0000 with other nonzero parts is logged and set to 1000; a lower year with a
        // leading zero gets its first digit set to 1, so 0023-05-01 becomes 1023-05-01.
        if (year == 0) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.DRV050, "Encountered invalid date " + value);
            normalized = "1000" + value.substring(4);
        } else if (year < 1000 && value.charAt(0) == '0') {
            normalized = "1" + value.substring(1);
        } else {
            // find end of the year part
            int dash = value.indexOf('-');
            // A first dash past index 4 means a year longer than four digits. If all of those
            // characters are digits and the value tops 9999, it is clamped, so 12345-06-01 becomes
            // 9999-06-01. The loop stops once y passes 99999, so a long run of digits cannot
            // overflow y.
            if (dash > 4) {
                // parse year till '-'
                int y = 0;
                boolean ok = true;
                for (int i = 0; i < dash; i++) {
                    char c = value.charAt(i);
                    if (c < '0' || c > '9') {
                        ok = false;
                        break;
                    }
                    y = y * 10 + (c - '0');
                    if (y > 99999) break;
                }
                if (ok && y > 9999) {
                    normalized = "9999" + value.substring(dash);
                }
            }
        }

        // Fix 00 day/month anywhere in date portion (covers leading partial dates as well).
        int split = hasTime ? normalized.indexOf(' ') : -1;
        int dateEnd = split == -1 ? normalized.length() : split;

        // Pre-scan so most values return without building a new string: a ':' or a -00 group in
        // the date part means a rewrite is needed.
        boolean needsFix = false;
        for (int i = 0; i < dateEnd; i++) {
            char c = normalized.charAt(i);
            if (c == ':') {
                needsFix = true;
                break;
            }
            if (c == '-' && i + 2 < dateEnd
                    && normalized.charAt(i + 1) == '0'
                    && normalized.charAt(i + 2) == '0'
                    && (i + 3 == dateEnd || normalized.charAt(i + 3) == '-')) {
                needsFix = true;
                break;
            }
        }
        if (!needsFix) return normalized;

        StringBuilder sb = new StringBuilder(normalized.length());
        int i = 0;
        while (i < dateEnd) {
            char c = normalized.charAt(i);
            boolean isSep = c == '-' || c == ':';
            // For 2023-00-15, the '-' at index 4 is followed by 00 and then '-', so -01 is written
            // and three characters are skipped, giving 2023-01-15.
            if (isSep && i + 2 < dateEnd
                    && normalized.charAt(i + 1) == '0'
                    && normalized.charAt(i + 2) == '0'
                    && (i + 3 == dateEnd || normalized.charAt(i + 3) == '-' || normalized.charAt(i + 3) == ':')) {
                sb.append("-01");
                i += 3;
            } else if (c == ':') {
                sb.append('-');
                i++;
            } else {
                sb.append(c);
                i++;
            }
        }
        if (split != -1) sb.append(normalized, split, normalized.length());
        return sb.toString();
    }

    // get fields parameters
    public String[][] getFields() {
        return null;
    }

    public void setDriverName(String name) {
        this.driverName = name;
    }

    public String getDriverName() {
        return this.driverName;
    }

    /**
     * Copies into a new HashMap, and null gives an empty one; getParams hands back this internal
     * map, not a copy.
     */
    public void setParams(Map<String, String> map) {
        if (map == null) {
            params = new HashMap<String, String>();
        } else {
            params = new HashMap<String, String>(map);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    // check if connection parameters are specified completely
    public String isConnComplete() {
        String[][] fld = getFields();
        String msg = null;

        for (int i = 0; i < fld.length; i++) {
            if ((fld[i].length < 4) || (fld[i][3].equals("Y"))) {
                String fldName = fld[i][0];

                boolean optional = false;
                if (fldName.endsWith("*")) {
                    optional = true;
                    fldName = fldName.substring(0, fldName.length() - 1);
                }
                if (!optional && (params.get(fldName) == null || params.get(fldName).length() == 0)) {
                    if (msg == null)
                        msg = fld[i][2];
                    else
                        msg += ", " + fld[i][2];
                }
            }
        }
        if (msg != null)
            msg += " not specified.";
        return msg;
    }

    // test connection
    public String testConn() {
        return "Not implemented";
    }

    public static String getLimitName(String lim1, String lim2) {
        return lim1 + " to " + lim2;
    }

    static char delim2 = '|';

    // get fields (split string into fields)
    public static String[] parse(String s) {
        int len = s.length();
        int bslashPos = s.indexOf('\\');
        if (bslashPos == -1)
            bslashPos = len;

        int start = 0;
        ArrayList<String> list = new ArrayList<String>();
        int delimPos = s.indexOf(delim2);
        if (delimPos == -1)
            delimPos = len;

        while (start <= len) {
            // The next backslash comes before the pending delimiter: skip the backslash and the
            // character it escapes, and if that jump passed the delimiter, search for a new one
            // after it.
            if (bslashPos < delimPos) {
                bslashPos += 2;
                int tempStart = bslashPos;
                bslashPos = s.indexOf('\\', bslashPos);
                if (bslashPos == -1)
                    bslashPos = len;
                if (tempStart > delimPos) {
                    delimPos = s.indexOf(delim2, tempStart);
                    if (delimPos == -1)
                        delimPos = len;
                }
            }
            if (bslashPos >= delimPos) {
                list.add(s.substring(start, delimPos));
                start = delimPos + 1;
                delimPos = s.indexOf(delim2, start);
                if (delimPos == -1)
                    delimPos = len;
            }
        }
        String[] array = new String[list.size()];
        return list.toArray(array);
    }

    // clean string of characters not allowed
    public String clean(String s) {
        if (s == null) return "";
        int n = s.length();
        StringBuilder sb = null;

        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c != 0x7f && c != '|' && c != '\\') {
                if (sb != null) sb.append(c);
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(n + 16);
                sb.append(s, 0, i);
            }
            if (c == '|' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append('\\').append('n');
            else if (c == '\r') sb.append('\\').append('r');
            else if (c == '\t') sb.append('\\').append('t');
            else sb.append(' ');
        }
        return sb == null ? s : sb.toString();
    }
}
