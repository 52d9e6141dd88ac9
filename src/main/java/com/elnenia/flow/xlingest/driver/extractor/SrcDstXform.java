/*
 * Moves one source column value into one destination slot of a row, optionally validating or
 * reformatting it according to its TCProc. srcInx and dstInx are the positions in the source and
 * destination rows, and convert shifts both by one when rows carry a leading operation field.
 * Numeric procs copy the value only when it parses. Date and time procs reparse the value strictly
 * in UTC with inpFormat and write a fixed output form. A destination slot left null always ends as
 * an empty string. The static helpers search a list of transforms by source column name.
 */
package com.elnenia.flow.xlingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * All method of src-dest transformation
 *
 * @see TabXform
 *
 */

public class SrcDstXform {
	/**
	 * The PROC_REPLACE_ and PROC_POST_INSERT_ variants with the same suffix share one branch in
	 * convert. PROC_REPLACE_TM and PROC_DELETE have no branch, so for them convert only turns a
	 * null destination into an empty string.
	 */
	public enum TCProc {
		PROC_NORMAL,
		PROC_REPLACE_I,
		PROC_REPLACE_L,
        PROC_REPLACE_F,
        PROC_REPLACE_T,
        PROC_REPLACE_D,
        PROC_REPLACE_TM,
        PROC_POST_INSERT_I,
        PROC_POST_INSERT_L,
        PROC_POST_INSERT_F,
        PROC_POST_INSERT_T,
        PROC_POST_INSERT_TD,
        PROC_POST_INSERT_TT,
        PROC_POST_INSERT_D,
        PROC_DELETE
	}

	String srcCol;
	String dstCol;
	int srcInx;
	int dstInx;
    /**
     * Suffix on inpFormat meaning the value has a fraction after a dot; convert splits the
     * fraction off before parsing and appends it unchanged.
     */
    public static final String subSecondFmt = ".X6";

    TCProc procType;
    String inpFormat = null;
    boolean mergeCols = false;

	/**
	 * Same name on both sides, with no processing.
	 */
	public SrcDstXform (String srcName) {
		dstCol = srcName;
		srcCol = srcName;
		procType = TCProc.PROC_NORMAL;
	}
	public SrcDstXform (String srcName, String dstName, TCProc pType, String fmt) {
        this(srcName, dstName, pType, fmt, false);
	}
    public SrcDstXform (String srcName, String dstName, TCProc pType, String fmt, boolean flag) {
        srcCol = srcName;
        dstCol = dstName;
        procType = pType;
        inpFormat =  fmt;
        mergeCols = flag;
    }
	
	/**
	 * Equality compares only the source and destination names; procType and inpFormat are ignored.
	 */
	public boolean equals(Object o) {
		if (o instanceof SrcDstXform) {
			return srcCol.equals(((SrcDstXform)o).srcCol) &&
				dstCol.equals(((SrcDstXform)o).dstCol); 
		}
		return false;
	}
    public void convert(String[] srcRow, String[] dstRow, boolean hasOp) {
        // A leading operation field shifts both indexes by one.
        int offset = hasOp ? 1 : 0;
        // These checks only log; execution continues to the index access below, which throws when
        // a row is too short.
        if (srcRow.length <= srcInx+offset)
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDX76, "Expecting " + srcRow.length + " in source but found "+ (srcInx+offset+1));
        if (dstRow.length <= dstInx+offset)
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SDX80,"Expecting " + dstRow.length + " in dest but found "+ (dstInx+offset+1));

        String srcVal = srcRow[srcInx+offset];
        switch (procType) {
            case PROC_NORMAL:
                dstRow[dstInx+offset] = srcVal;
                break;
            // The value is copied only if it parses as an int. Otherwise the destination keeps
            // what it held, which becomes empty if it was null.
            case PROC_REPLACE_I:
            case PROC_POST_INSERT_I:
                try {
                    Integer.parseInt(srcVal);
                    dstRow[dstInx+offset] = srcVal;
                } catch (NumberFormatException e) {
                }
                break;
            case PROC_REPLACE_L:
            case PROC_POST_INSERT_L:
                // Long.parseLong is used only as a check; the original text is what gets copied.
                try {
                    Long.parseLong(srcVal);
                    dstRow[dstInx+offset] = srcVal;
                } catch (NumberFormatException e) {}
                break;
            case PROC_REPLACE_F:
            case PROC_POST_INSERT_F:
                // Double.parseDouble also accepts forms such as "1e3" or "NaN", and these are
                // copied as written.
                try {
                    Double.parseDouble(srcVal);
                    dstRow[dstInx+offset] = srcVal;
                } catch (NumberFormatException | NullPointerException e) {}
                break;
            case PROC_REPLACE_T:
            case PROC_POST_INSERT_T:
                try {
                    // Output is always yyyy-MM-dd HH:mm:ss in UTC; non-lenient parsing rejects
                    // out-of-range fields such as a month of 13.
                    SimpleDateFormat dstFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dstFormat.setLenient(false);
                    String val = srcVal;
                    String fmt = inpFormat;
                    String frac = "000000";
                    // With inpFormat F.X6 and a value ending in ".123", "123" is cut off, the rest
                    // is parsed with F, and ".123" is appended after the seconds. With no dot in
                    // the value, ".000000" is appended.
                    if (inpFormat.endsWith(subSecondFmt)) {
                        int inx = val.indexOf(".");
                        if (inx != -1) { frac = val.substring(inx + 1); val = val.substring(0, inx); }
                        fmt = inpFormat.substring(0,inpFormat.length()-subSecondFmt.length());
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sdf.setLenient(false);
                    Date d = sdf.parse(val);
                    dstRow[dstInx + offset] = dstFormat.format(d);
                    if (inpFormat.endsWith(subSecondFmt))
                        dstRow[dstInx + offset] += "."+frac;
                } catch (Exception e) {}
                break;
            case PROC_REPLACE_D:
            case PROC_POST_INSERT_D:
                try {
                    if (srcVal != null && srcVal.matches("^[0]+$"))
                        dstRow[dstInx+offset] = null;
                    else {
                        SimpleDateFormat dstFormat = new SimpleDateFormat("yyyy-MM-dd");
                        dstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        dstFormat.setLenient(false);
                        SimpleDateFormat sdf = new SimpleDateFormat(inpFormat);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        sdf.setLenient(false);
                        Date d = sdf.parse(srcVal);
                        dstRow[dstInx+offset] = dstFormat.format(d);
                    }
                } catch (Exception e) {}
                break;
            case PROC_POST_INSERT_TT:
                // Left-pads with zeros to the format's length, e.g. format HHmmss and value
                // "93000" become "093000"; the code then falls into the TD branch.
                while (srcVal != null && inpFormat.length() > srcVal.length())
                    srcVal = "0"+srcVal;
                // drop into code for TD, with modification
            case PROC_POST_INSERT_TD:
                try {
                    // For TT, a null or all-zero value yields null. For TD, a null value is taken
                    // as epoch time 0 instead of being parsed.
                    if ((srcVal == null || (srcVal != null && srcVal.matches("^[0]+$"))) && procType == TCProc.PROC_POST_INSERT_TT)
                        dstRow[dstInx+offset] = null;
                    else {
                        SimpleDateFormat dstFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        dstFormat.setLenient(false);
                        SimpleDateFormat sdf = new SimpleDateFormat(inpFormat);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        sdf.setLenient(false);
                        // The original slot content is kept only for the warning message.
                        String orig = dstRow[dstInx+offset];
                        Date d = srcVal == null && procType == TCProc.PROC_POST_INSERT_TD ? new Date(0) : sdf.parse(srcVal);
                        Date d2 = null;
                        // An empty slot receives the parsed value. Otherwise the slot's existing
                        // timestamp is parsed back and the two epoch times are added: an earlier
                        // value "X 00:00:00" plus "093000" parsed with HHmmss (9.5 hours past
                        // epoch start) gives "X 09:30:00".
                        if (dstRow[dstInx+offset] == null || dstRow[dstInx+offset].length() == 0)
                            dstRow[dstInx+offset] = dstFormat.format(d);
                        else {
                            d2 = dstFormat.parse(dstRow[dstInx+offset]);
                            dstRow[dstInx+offset] = dstFormat.format(new Date(d.getTime()+d2.getTime()));
                        }
                        // A "-00" anywhere in the result only triggers a warning that lists the
                        // inputs; the value is kept.
                        if (dstRow[dstInx+offset] != null && dstRow[dstInx+offset].indexOf("-00") != -1)
                            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SDX164, "Badly formatted date "+dstRow[dstInx+offset]+"(inputs "+srcVal+" as "+inpFormat+"/"+orig+"^"+d2+",time="+d.getTime()+"^"+ (d2==null?"null":d2.getTime())+"^"+(d2 == null ? "null" : new Date(d.getTime()+d2.getTime()))+")");
                    }
                } catch (Exception e) {}
                break;
        }
        // Any branch that left the slot null, including the all-zero cases, writes an empty
        // string.
        if (dstRow[dstInx+offset] == null) dstRow[dstInx+offset] = "";
    }
    
    public String toString() {
        return "src="+srcCol+",dst="+dstCol+",proc="+procType+",format="+inpFormat;
    }
    
    /**
     * Exact, case-sensitive match on the source name. Returns the index of the first match when
     * first is true, otherwise the last match, or -1 if none.
     */
    public static int getIndexOfName(List<SrcDstXform> list, String colName, boolean first) {
        int inx = -1;
        for (int i = 0; i < list.size(); i++) {
            SrcDstXform sdx = list.get(i);
            if (sdx.srcCol.equals(colName)) {
                if (first) return i;
                inx = i;
            }
        }
        return inx;
    }
    
    
    /**
     * Among the transforms that read colName, returns the highest position in nameList of any of
     * their destination names, or -1 when none of them appear.
     */
    public static int getAliasIndex(List<String> nameList, List<SrcDstXform> xformList, String colName) {
        int inx = -1;
        for (int i = 0; i < xformList.size(); i++) {
            SrcDstXform sdx = xformList.get(i);
            if (sdx.srcCol.equals(colName)) {
                int inx2 = nameList.indexOf(sdx.dstCol);
                if (inx2 != -1 && inx2 > inx) inx = inx2;
            }
        }
        return inx;
    }
}
