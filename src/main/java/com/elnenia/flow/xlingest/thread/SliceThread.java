/*
 * Builds the slice plan for a table on the source side. It either lists the partitions under a
 * folder or splits the table on a column into sliceCount slices using prefixSize. srcRun stores
 * three parallel lists from the driver: limits, names and row counts. postRun passes them to the
 * config through applySlicePlan. dstRun does no work.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;

import java.util.List;

public class SliceThread extends TaskThread {
	String colName;
	String query;
	int prefixSize;
	int sliceCount;
	String partitionFolder = null;
	
	List<String> sliceValues;
	List<String> sliceNames;
	List <Long> recCounts;


	public SliceThread(String t, String c, int ps, int sc) {
		tabName = t;
		colName = c;
		prefixSize = ps;
		sliceCount = sc;
	}

	public SliceThread(String t, String pf) {
		tabName = t;
		partitionFolder = pf;
	}

	@Override
	public String srcRun(ThreadPool tp) {
		parent = tp;
		String msg = null;
		SrcDriver sd;
		try {
			sd = SrcDriver.create(runId);
			srcDriver = sd;
			srcStartTS = System.currentTimeMillis();
			schedDuration = srcStartTS - schedTS;
			if (partitionFolder != null && partitionFolder.length() != 0) {
				//list partitions
				sd.executeGetPartitions(tabName, partitionFolder, query);
			} else {			
				sd.executeGetSlices(tabName, colName, prefixSize, sliceCount, query);
			}
			// Both paths leave their results in the same driver accessors, so one read covers
			// either mode.
			sliceValues = sd.getResultsSliceLimits();
			sliceNames  = sd.getResultsSliceLimitNames();
			recCounts = sd.getResultsSliceCounts();
			
			srcEndTS = System.currentTimeMillis();
			srcDuration = srcEndTS  - srcStartTS;  //time to generate slices
		} catch (TaskThreadCancelException ex) {
			msg = "Task cancelled";
			srcErrorMsg = msg;
			return msg;
		} catch (Exception ex) {
			// The exception message is returned as the failure text after the error is logged.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTH034, ex);
			msg = errorText(ex);
			srcErrorMsg = msg;
			return msg;
		}		
		
		return null;
	}

	@Override
	public String dstRun(ThreadPool tp) {
		return null;
	}

	//log slices - only in Src
	@Override
	public String postRun() {
		// Named partitions are applied by name with no column, and column slices by limit values.
		// The second argument is true for any non-null folder, including an empty one.
		boolean namedPartitions = partitionFolder != null && partitionFolder.length() > 0;
		ConfigFacade.getConfig().applySlicePlan(tabName, partitionFolder != null,
				namedPartitions ? null : colName, namedPartitions ? sliceNames : sliceValues, recCounts);
		
		return null;
	}

	/**
	 * Matches when the table names are equal and the column names are both null or equal.
	 */
	public boolean isTaskEqualsLocal(TaskThread t) {		
		SliceThread t2 = (SliceThread) t;
		if (!tabName.equals(t2.tabName)) {
			return false;
		}		
		if ((colName == null && t2.colName == null) || (colName != null  && t2.colName != null && colName.equals(t2.colName)) ) {
			return true;
		}
		return false;
	}
	
	@Override
	protected Operation getOperation() {
		return Operation.SLICE;
	}

	@Override
	public String getTaskCode() {
		return getType() + ":" + tabName + ":" + colName;
	}
}
