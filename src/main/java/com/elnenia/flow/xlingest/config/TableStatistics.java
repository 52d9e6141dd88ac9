/*
 * Holds the statistics and slice plan gathered for one source table: row count, row size,
 * per-record transfer time, slice count and size, and the range and lengths of the column chosen
 * for slicing. copy() gives a duplicate whose two slice lists can be changed without touching the
 * original, while the TableStructure stays shared. logEvent tags an info message with the table's
 * encoded key.
 */
package com.elnenia.flow.xlingest.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are ignored, so records that carry extra keys still load into this
 * class.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TableStatistics {
	public TableStructure structure;
	public Long count;
	public Integer rowSize;
	public Integer xferDurationUsPerRec;

	public Long sliceCount;
	public Long recsPerSlice;

	// info for columns to slice on
	public int sliceColumnInx;		// index of the column to slice on
	public String minColValue;
	public String maxColValue;
	public int minColLength;
	public int maxColLength;
	public int prefixSize;

	public static enum ColumnType {VARCHAR, TO_VARCHAR, INTEGER, OTHER};
	public List<String> sliceLimitsList;
	public List<Long> sliceCountList;

	public String failureMessage = null;

	/**
	 * Only the two slice lists get new containers. The structure reference is shared with the
	 * original, and the list elements are immutable String and Long values.
	 */
	public TableStatistics copy() {
		TableStatistics c = new TableStatistics();
		c.structure = this.structure;
		c.count = this.count;
		c.rowSize = this.rowSize;
		c.xferDurationUsPerRec = this.xferDurationUsPerRec;
		c.sliceCount = this.sliceCount;
		c.recsPerSlice = this.recsPerSlice;
		c.sliceColumnInx = this.sliceColumnInx;
		c.minColValue = this.minColValue;
		c.maxColValue = this.maxColValue;
		c.minColLength = this.minColLength;
		c.maxColLength = this.maxColLength;
		c.prefixSize = this.prefixSize;
		c.sliceLimitsList = this.sliceLimitsList == null ? null
				: new ArrayList<>(this.sliceLimitsList);
		c.sliceCountList = this.sliceCountList == null ? null
				: new ArrayList<>(this.sliceCountList);
		c.failureMessage = this.failureMessage;
		return c;
	}

	public void logEvent(String msg) {
		// When no structure is set, "?" takes the place of the table key, so a message can still
		// be logged before the structure is known.
		String tab = structure == null ? "?" : structure.getEncodedFullTable();
		Central.log(LogMessage.LOG_TYPE.INFO, "Info(TST056): " + tab + "-" + msg);
	}

}
