/*
 * Counts the rows of one slice or one partition of a table on the source, then on the destination,
 * so that the two counts can be compared. The constructor used picks the mode: a non-empty
 * partitionFolder means partition mode, otherwise sliceLimits give the slice bounds. srcRun must
 * run before dstRun, because it stores the slice column type in isNum and the source metadata in
 * srcTab, and dstRun hands both to the destination driver. postRun then writes both counts and
 * every timestamp and duration into the shared results.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.driver.DbDriver;
import com.elnenia.flow.xlingest.driver.Driver;
import com.elnenia.flow.xlingest.driver.DstDriver;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;

public class QuickCompareThread extends TaskThread {

	String pkeyCol;
	String sliceCol;
	String query;
	String partitionFolder = null;
	String partitionName = null;
	
	/**
	 * Slice boundaries, where slice i spans sliceLimits[i] to sliceLimits[i+1]. A length of one or
	 * less means the whole table. The partition constructor leaves this unset when a folder is given,
	 * so partition checks must come before any use of it.
	 */
	String [] sliceLimits;
	
	MDTable srcTab;
	/**
	 * Defaults to character and is replaced by the type reported by the source driver in srcRun.
	 */
	DbDriver.SliceType isNum = DbDriver.SliceType.TYPE_CHAR;
	
	//slice
	public QuickCompareThread(String t, String c, String pk, String q, 
			String [] limits, int sInx, int sliceCount) {
		tabName = t;
		pkeyCol = pk;
		sliceCol = c;
		query = q;
		sliceLimits = limits;
		sliceInx = sInx;
		totalSlices = sliceCount;
	}

	//source partition
	public QuickCompareThread(String t, String pk, String q, 
			String pfSpec, String pfName, int sInx, int sliceCount) {
		tabName = t;
		pkeyCol = pk;
		query = q;
		partitionFolder = pfSpec;
		// An empty folder becomes null so that it counts as no partition in every later check.
		if (partitionFolder != null && partitionFolder.length() == 0) {
			partitionFolder = null;
			sliceLimits = new String[0];
		}
		partitionName = pfName;
		sliceInx = sInx;
		totalSlices = sliceCount;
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
			// Partition mode takes priority over any slice limits.
			if (partitionFolder != null && partitionFolder.length() != 0) {
				//partition compare
				sd.executeGetPartitionCount(tabName, pkeyCol, query,
						partitionFolder, partitionName);
			} else {
				//slice compare
				if (sliceLimits.length > 1) {
					// Bounds need a column to apply to, so a missing column fails the task here
					// rather than in the driver.
					if (sliceCol == null || sliceCol.length() == 0) {
						throw new Exception("Slice limits specified but no slice column defined");
					}
					// For example, limits [a,b,c] with sInx 1 count the range b to c.
					sd.executeGetSliceCount(tabName, pkeyCol, sliceCol, 
							sliceLimits[sliceInx], sliceLimits[sliceInx+1], query);
				} else {
					// Without bounds the whole table is counted, filtered only by query.
					sd.executeGetSliceCount(tabName, pkeyCol, null, null, null, query);
				}
			}
			
			isNum = sd.getSliceColType();
			
			srcCount = sd.getResultsCount();
			srcEndTS = System.currentTimeMillis();
			srcDuration = srcEndTS - srcStartTS;
			srcTab = sd.getSrcMDT();
			// The source count is also the transfer count for this task.
			xferCount = srcCount;
	
		} catch (TaskThreadCancelException ex) {
			msg = "Task cancelled";
			srcErrorMsg = msg;
			return msg;
		} catch (Exception ex) {
			String detail = ex.getMessage();
			// Falls back to toString so the logged detail is never blank.
			if (detail == null || detail.length() == 0) {
				detail = ex.toString();
			}
			logStepFailure(ErrorCode.QCT074, "Could not compare " + tabName + " - " + detail);
			srcErrorMsg = ex.toString();
			return srcErrorMsg;
		}
		return null;
	}

	@Override
	public String dstRun(ThreadPool tp) {
		parent = tp;
		String msg = null;
		DstDriver dd;
		if (partitionFolder != null && partitionFolder.length() != 0) {
			try {
				dd = DstDriver.create(runId);
				dstStartTS = System.currentTimeMillis();
				// Time between the end of the source count and the start of the destination count.
				waitDuration = dstStartTS - srcEndTS;
				dd.executeGetPartitionCount(srcTab, tabName, pkeyCol, partitionName);
				dstCount = dd.getResultsCount();	
				dstEndTS = System.currentTimeMillis();
				dstDuration = dstEndTS  - srcStartTS;  //overall time taken  
			} catch (TaskThreadCancelException ex) {
				msg = "Task cancelled";
				return msg;
			} catch (TaskThreadException ex) {
				if (ex.getErrorCode() == TaskThreadException.ERROR_CODES.EMR_NEW_TABLE) {
					//table not yet on destination: nothing to count
					dstCount = 0L;
					// Measured from srcStartTS like the normal path, so it covers both sides.
					dstDuration = System.currentTimeMillis() - srcStartTS;
					return null;
				}
				taskErrorCause = ex;
				msg = ex.toString();
				dstErrorMsg = msg;
				return msg;
			} catch (Exception ex) {
				taskErrorCause = ex;
				msg = ex.toString();
				dstErrorMsg = msg;
				return msg;
			}
			
		} else {
			try {
				dd = DstDriver.create(runId);
				dstDriver = dd;
				dstStartTS = System.currentTimeMillis();
				waitDuration = dstStartTS - srcEndTS;
				// Not enough limits for index sliceInx+1 sends null bounds. For example, length 2
				// with sliceInx 1 gives an unbounded count, while sliceInx is still passed along.
				if (sliceLimits.length == 0 || sliceLimits.length < sliceInx + 2) {
					dd.executeGetSliceCount(srcTab, tabName, pkeyCol, 
							sliceCol, null, null, sliceInx, query, isNum);
				} else {
					dd.executeGetSliceCount(srcTab, tabName, pkeyCol, 
							sliceCol, sliceLimits[sliceInx], sliceLimits[sliceInx+1], 
							sliceInx, query, isNum);
				}
				dstCount = dd.getResultsCount();	
				dstEndTS = System.currentTimeMillis();
				dstDuration = dstEndTS  - srcStartTS;  //overall time taken      
			} catch (TaskThreadCancelException ex) {
				msg = "Task cancelled";
				return msg;
			} catch (TaskThreadException ex) {
				taskErrorCause = ex;
				msg = ex.toString();
				dstErrorMsg = msg;
				return msg;
			} catch (Exception ex) {
				taskErrorCause = ex;
				msg = ex.toString();
				dstErrorMsg = msg;
				return msg;
			}
		}		
		
		return null;
	}
	

	@Override
	public String postRun() {
		// A slice run records its bounds and derived name. Partition and full-table runs pass null
		// bounds and are named by partitionName, or "Full Table".
		if (sliceLimits != null && sliceLimits.length > 1) {
			ConfigFacade.getResults().setSliceResults(tabName, getType(), 
					getSliceName(), sliceLimits[sliceInx], sliceLimits[sliceInx + 1], 
					"srcRecords", srcCount, 
					"dstRecords", dstCount, 			
					"schedTime", toTimestamp(schedTS),
					"srcRunTime", toTimestamp(srcStartTS),
					"srcEndTime", toTimestamp(srcEndTS),
					"schedDuration", schedDuration,
					"srcDuration", srcDuration,
					"dstRunTime", toTimestamp(dstStartTS),
					"dstEndTime", toTimestamp(dstEndTS),
					"waitDuration", waitDuration,
					"dstDuration", dstDuration);		
		} else {
			ConfigFacade.getResults().setSliceResults(tabName, getType(), 
					partitionName == null ? "Full Table" : partitionName, null, null, 
					"srcRecords", srcCount, 
					"dstRecords", dstCount, 			
					"schedTime", toTimestamp(schedTS),
					"srcRunTime", toTimestamp(srcStartTS),
					"srcEndTime", toTimestamp(srcEndTS),
					"schedDuration", schedDuration,
					"srcDuration", srcDuration,
					"dstRunTime", toTimestamp(dstStartTS),
					"dstEndTime", toTimestamp(dstEndTS),
					"waitDuration", waitDuration,
					"dstDuration", dstDuration);							
		}
			
		return null;
	}

	@Override
	protected Operation getOperation() {
		return Operation.QCOMP;
	}

	/**
	 * TaskComparator sorts tasks by this key, for example "type:tab:part" for a partition or
	 * "type:tab:col:a:b" for a slice.
	 */
	@Override
	public String getTaskCode() {
		if (partitionFolder != null && partitionFolder.length() != 0) {
			return getType() + ":" + tabName + ":" + partitionName;
		}
		if (sliceLimits.length > 1) {
			return getType() + ":" + tabName + ":" + sliceCol + ":" 
					+ sliceLimits[sliceInx] + ":" + sliceLimits[sliceInx + 1];
		}
		return getType() + ":" + tabName + ":" + sliceCol + "::";
	}
	
	public String toString() {
		if (partitionFolder != null && partitionFolder.length() != 0) {
			return "Task:" + getType() + ",tab=" + tabName + ",partition=" + partitionFolder;
		}
		if (sliceLimits.length > 1) {
			return "Task:" + getType() + ",tab=" + tabName + ",sliceCol=" + sliceCol + ","
					+ sliceLimits[sliceInx] + "->" + sliceLimits[sliceInx + 1];
		}
		return "Task:" + getType() + ",tab=" + tabName + ",No slices";
	}
		
	@Override
	public String getSliceName() {
		if (partitionFolder != null && partitionFolder.length() != 0) {
			return partitionName;
		}
		if (sliceLimits.length > 1) {
			// The slice name is derived from its two bounds by the driver, so it matches what the
			// slice plan uses.
			return Driver.getLimitName(sliceLimits[sliceInx],	sliceLimits[sliceInx + 1]);		
		}
		return "Full Table";
	}

}
