/*
 * Static entry points that build task threads from the XL and Ingest table config and queue them
 * in the shared pool. Every task passes through addTask, which refuses to queue a task while a
 * matching one is queued or running. Slice requests are resolved through
 * SrcDriver.parseSliceLimits, and partition requests through the partition list in the results
 * summary, indexed by slice number. The string-returning creators answer with JSON.
 * createTaskThread only builds a task and leaves queuing to its caller.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.custlog.XlCustomerLogContext;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskCreator {

	public static TaskScheduleResult createTableCountTask(String tab, String col) {
		CountThread t = new CountThread(tab, col);
		return addTask(t);
	}
	
	public static TaskScheduleResult createTableSliceTask(String tab, String col, int prf, int num) {
		SliceThread t = new SliceThread(tab, col, prf, num);
		return addTask(t);
	}
	
	public static TaskScheduleResult createTableSliceTask(String tab, String pFolder) {
		SliceThread t = new SliceThread(tab, pFolder);
		return addTask(t);
	}
	//---auto-slicing/Xpress-Slice
	public static TaskScheduleResult createAutoTableSliceTask(String tab) {
		//check table existence
		ConfigManager cm = ConfigFacade.getLocalConfig(); 
		// The table must exist in the local config before any Ingest checks.
		Map<String, String> ixlMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (ixlMap == null) {
			return	TaskScheduleResult.getFailure("Table " + tab + " not found in config");
		}
		//check partitioning
		ConfigManager ingestCM = ConfigFacade.getIngestConfig();
		// Tables with a partition folder are sliced by partition, so Xpress-Slice is refused for
		// them.
		String partitionFolder = ingestCM.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab, "partition_folder", "");
		if (partitionFolder != null && partitionFolder.length() > 0) {
			return	TaskScheduleResult.getFailure("Table " + tab + " cannot auto-slice based on partition");
		}
		//check table existence in Ingest
		Map<String, String> ingestMap = ingestCM.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (ingestMap == null) {
			return	TaskScheduleResult.getFailure("Table " + tab + " not found in Ingest");
		}
		// The source type comes from the CDC source site section. A missing section gives a null
		// type, which is rejected below.
		Map <String, String> src = ingestCM.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
		String type = src == null ? null : src.get(ConfigManager.CONFIG_PARAM_TYPE);
		if (!supportsXpressSlice(type)) {
			// A blank or missing type is reported as "this source" so the message stays readable.
			String shown = (type == null || type.trim().length() == 0) ? "this source" : type.trim();
			return TaskScheduleResult.getFailure("Xpress-Slice is not supported for " + shown);
		}
		// refuse while a sync or compare task for the same table is queued or running
		String busy = inFlightSyncOrCompare(tab, IXLMain.getPool().getCurrentTaskList());
		if (busy != null) {
			return	TaskScheduleResult.getFailure("Table " + tab + " has a " + busy + " "
					+ "task queued or running; wait for it to finish before Xpress-Slice");
		}
		AutoSliceThread t = new AutoSliceThread(tab);
		return addTask(t);
		
	}

	/* package */ static String inFlightSyncOrCompare(String tab, List <TaskThread> tasks) {
		// Only ExtractLoadThread and QuickCompareThread tasks count. Finished tasks of either kind
		// do not block.
		for (TaskThread t : tasks) {
			if ((t instanceof ExtractLoadThread || t instanceof QuickCompareThread)
					&& tab.equals(t.getTable())
					&& (t.getTaskState() == TaskThread.TaskState.STATE_QUEUED || t.getTaskState() == TaskThread.TaskState.STATE_RUNNING)) {
				return t.getType();
			}
		}
		return null;
	}

	/* package */ static boolean supportsXpressSlice(String type) {
		if (type == null) {
			return false;
		}
		// accepted source driver keys: rds.mysql*, rds.pgres*, rds.sstfe
		String key = type.trim();
		// Surrounding whitespace is trimmed first. For example, "rds.mysql8" passes by prefix,
		// while "rds.sstfe2" fails the exact match.
		return key.startsWith("rds.mysql") || key.startsWith("rds.pgres") || key.equals("rds.sstfe");
	}

	public static String createSliceQuickCompareTask(String tab, String pkey, String query, String sliceCol, String slices,
			String pFold, String pName, int sliceInx) {

		if (pFold != null && pFold.length() > 0) {
			//partition quickCompare
			List <HashMap<String, Object>> pList = ConfigFacade.getResults().getTabSummary(tab);
			// sliceInx must be a valid list index. For example, a list of 3 accepts 0 to 2, and
			// the list size becomes the slice count.
			if (pList == null || pList.size() - 1 < sliceInx) {
				return "{\"error\":\"Partition " + sliceInx + " does not exist in partition list with " + (pList == null ? 0 : pList.size()) + "\"}";
			}
			TaskScheduleResult tsr = createPartitionSliceQuickCompareTask(tab, pkey, query, pFold, pName, sliceInx, pList.size());				
			return tsr.toStringJson();
		}
		
		String [] fld = SrcDriver.parseSliceLimits(slices); 
		// Boundaries are one more than slices, so limits [a,b,c] give a count of 2.
		TaskScheduleResult tsr = createSliceSliceQuickCompareTask(tab, sliceCol, pkey, query, fld, sliceInx, fld.length == 0 ? 1 : fld.length - 1);				
		return tsr.toStringJson();
	}   

	private static TaskScheduleResult createSliceSliceQuickCompareTask(String tab, String c, String pk, String q, 
			String [] sLimits, int sInx, int sliceCount) {
		QuickCompareThread t = new QuickCompareThread(tab, c, pk, q, sLimits, sInx, sliceCount);
		return addTask(t);
	}
	private static TaskScheduleResult createPartitionSliceQuickCompareTask(String tab, String pk, String q, 
			String pFolder, String pName, int sInx, int sliceCount) {
		QuickCompareThread t = new QuickCompareThread(tab, pk, q, pFolder, pName, sInx, sliceCount);
		return addTask(t);
	}
	
	public static String createSliceSyncTask(String tab, String pkey, String query, String sliceCol, String slices,
			String pFold, int sliceInx) {
		
		if (pFold != null && pFold.length() > 0) {
			//partition sync
			List <HashMap<String, Object>> pList = ConfigFacade.getResults().getTabSummary(tab);
			if (pList == null || pList.size() - 1 < sliceInx) {
				return "{\"error\":\"Partition " + sliceInx + " does not exist in partition list with " + (pList == null ? 0 : pList.size()) + "\"}";
			}
			// The partition name is read from the summary row at the requested index.
			String sName = (String) pList.get(sliceInx).get("sliceName");
			ExtractLoadThread t = new ExtractLoadThread(tab, pkey, query, pFold, sName, sliceInx, pList.size());
			TaskScheduleResult tsr = addTask(t);
			return tsr.toStringJson();
		}
		
		String [] fld = SrcDriver.parseSliceLimits(slices); 

		ExtractLoadThread t;
		// Too few limits fall back to an unbounded slice. For example, [a,b,c] with sliceInx 1
		// syncs b to c, but sliceInx 2 is unbounded. The total is 1 when there are no limits at
		// all.
		if (fld.length == 0 || fld.length < sliceInx+2) {
			t = new ExtractLoadThread(tab, sliceCol, pkey, query, null, null, sliceInx, fld.length == 0 ? 1 : fld.length - 1);
		} else {
			t = new ExtractLoadThread(tab, sliceCol, pkey, query, fld[sliceInx], fld[sliceInx+1], sliceInx, fld.length == 0 ? 1 : fld.length - 1);
		}
		TaskScheduleResult tsr = addTask(t);				
		return tsr.toStringJson();
	}
	
	public static TaskThread createTaskThread(String tab, int sliceInx, boolean isCompare) {
		// customer-log scope for the task-create operation on this table
		try (CustomerLog.Scope ctxXl = XlCustomerLogContext.open(Operation.TASK_CREATE, null, null, tab)) {
		String [] fld;
		
		//check table existence
		ConfigManager cm = ConfigFacade.getLocalConfig(); 
		Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (map == null) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCR136, "Table " + tab + " does not exist in XL");
			return null;
		}
		ConfigManager cm2 = ConfigFacade.getIngestConfig(); 
		Map<String, String> map2 = cm2.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		// Returns null rather than a task when either config lacks the table. Callers must check
		// for null.
		if (map2 == null) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCR137, "Table " + tab + " does not exist in Ingest");
			return null;
		}
		//partition_folder
		String pFold = cm2.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab, "partition_folder", "");
		// An empty default means no partition folder.
		if (pFold.equals("")) {
			pFold = null;
		}
		//create task				
		TaskThread t;
		String pkey = map2.get("pkey");
		String query = map.get("where");
				
		String sliceCol = map.get("sliceCol");
		String slices = map.get("slices");
		if (pFold != null && pFold.length() > 0) {
			List <HashMap<String, Object>> pList = ConfigFacade.getResults().getTabSummary(tab);
			// The partition name is looked up by index in the results summary, which must already
			// hold this table's partitions.
			String pName = (String) pList.get(sliceInx).get("sliceName");
			if (isCompare) {
				//partition quickCompare
				t = new QuickCompareThread(tab, pkey, query, pFold, pName, sliceInx, pList.size());
			} else {
				//partition sync
				t = new ExtractLoadThread(tab, pkey, query, pFold, pName, sliceInx, pList.size());
			}
		} else {
			fld = SrcDriver.parseSliceLimits(slices); 

			if (isCompare) {
				//slice quickCompare
				t = new QuickCompareThread(tab, sliceCol, pkey, query, fld, sliceInx, fld.length == 0 ? 1 : fld.length - 1);
			} else {
				//slice sync
				if (fld.length == 0 || fld.length < sliceInx+2) {
					t = new ExtractLoadThread(tab, sliceCol, pkey, query, null, null, sliceInx, fld.length == 0 ? 1 : fld.length - 1);
				} else {
					t = new ExtractLoadThread(tab, sliceCol, pkey, query, fld[sliceInx], fld[sliceInx+1], sliceInx, fld.length == 0 ? 1 : fld.length - 1);
				}
			}
		}	
		
		return t;
		}
	}	
	
	/**
	 * Duplicate detection depends on the pool's getTask. A matching task in any other state, such
	 * as finished, does not block a new one.
	 */
	public static TaskScheduleResult addTask(TaskThread t) {
		//look for task in the queue
		TaskThread t2 = IXLMain.getPool().getTask(t);
		if (t2 != null && (t2.getTaskState() == TaskThread.TaskState.STATE_QUEUED || t2.getTaskState() == TaskThread.TaskState.STATE_RUNNING)) {
			return	TaskScheduleResult.getTaskExists();
		}
		//new task
		IXLMain.getPool().addTask(t);
		return	TaskScheduleResult.getTaskScheduled(t);	
	}

}
