/*
 * Holds one column's name, type text, numeric SQL type code, size, scale and processing mode, and
 * renders them as a type string, a debug string or a copy.
 */
package com.elnenia.flow.xlingest.driver.extractor;

import java.util.LinkedHashMap;

/**
 * Metadata attributes on a column.
 *
 * @see MDTable#colList
 *
 */

public class MDColumn {
	public String colName;
	public String colType;
	public int sqlColType;
	public int colSize;
	public int colScale;
    public static final int PROC_NORMAL = 0;
    public static final int PROC_MASK = 1;
    /**
     * Starts as PROC_NORMAL; MDTable.setMasks switches it to PROC_MASK for columns named in the
     * mask list.
     */
    public int procType = PROC_NORMAL;
	public boolean isComputed = false;
	public LinkedHashMap<String,String> extendedAttribs = new LinkedHashMap<String,String>();

	public String toString() {
		return colName+","+colType+"("+colSize+","+colScale+")"+procType;
	}
	public String getType() {
		// A size of 0 means no suffix and a scale of 0 drops the scale, e.g. VARCHAR with size 20
		// gives VARCHAR(20), and DECIMAL with 10,2 gives DECIMAL(10,2).
		return colType+(colSize == 0 ? "" : (colScale == 0 ? "("+colSize+")" : "("+colSize+","+colScale+")"));
	}
	/**
	 * Copies every field except extendedAttribs, so the copy starts with its own empty map.
	 */
	public MDColumn clone() {
		MDColumn mc = new MDColumn();
		mc.colName = colName;
        mc.colScale = colScale;
        mc.colSize = colSize;
        mc.colType = colType;
        mc.sqlColType = sqlColType;
        mc.procType = procType;
        mc.isComputed = isComputed;
		return mc;
	}

}
