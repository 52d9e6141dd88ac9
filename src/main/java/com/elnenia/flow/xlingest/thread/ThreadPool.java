/*
 * Schedules extract-and-load work: callers queue TaskThread objects with addTask, and the run
 * loop, ticking once a second, starts queued tasks on a 100-thread executor within source and
 * destination session limits and the spool disk-space floor. Finished tasks move from queuedJobs
 * and taskList to the front of completedJobs, are saved as run records and age out after a day.
 * Per-table [completed, total] counters rise in addTask and fall in recordTaskComplete. The run
 * loop nests locks in the order queuedJobs, completedJobs, taskList, so new nested locking should
 * keep that order.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigManagerDummy;
import com.elnenia.flow.xlingest.config.ConfigOptions;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.db.DbAccess;
import com.elnenia.flow.xlingest.driver.DstDriver;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.main.LicenseDescription;
import com.elnenia.flow.xlingest.main.Status;
import com.elnenia.flow.xlingest.metrics.XlMetrics;
import com.elnenia.flow.xlingest.onboard.XlOnboardHandoffTrigger;
import com.elnenia.flow.xlingest.util.JsonUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The ThreadPool class keeps track of all the task threads that are running
 * and the ones that have completed.  The threadPool is itself run as a separate
 * thread that wakes up every second and runs through the queue to start processing
 * threads.
 * The main way of updating the pool is by adding tasks to the queue.
 *
 */
public class ThreadPool extends Thread {
	/**
	 * Seconds between scheduler heartbeat logs and completed-list cleanups; 300 gives one pass
	 * every five minutes.
	 */
	public static long MSG_DELAY=300;
	/**
	 * Seconds the run loop sleeps after each normal pass.
	 */
	static int LOOP_WAIT=1;
	/**
	 * Seconds the run loop sleeps after an unexpected exception before trying again.
	 */
	static int LOOP_ERROR=60;
	static int DEFAULT_THREADS=1;
	/**
	 * Free space in GB the spool volume must keep before new source tasks may start.
	 */
	static int MIN_DISK_GB=50;
	/**
	 * Milliseconds between repeated low-disk warnings: 5*60*1000 = 300000, so at most one pair of
	 * warnings every five minutes.
	 */
	static long DISK_MSG_INTERVAL=5 * 60 * 1000;
	
	/**
	 * Last measured free disk in GB; stays -1 until first measured, and getPoolStats reports it
	 * truncated to an int.
	 */
	double diskFreeGB=-1;
	
	/**
	 * Last measured free JVM heap in MB, refreshed only at heartbeat time; -1 until then.
	 */
	double memFreeMB=-1;
	
	/**
	 * Makes the "disk check skipped" notice appear once per pool, not on every pass.
	 */
	boolean diskCheckSkipLogged=false;


	/**
	 * The taskList hashmap stores tasks being processed.
	 */
	protected HashMap<String, TaskThread> taskList=new HashMap<String, TaskThread>();

	/**
	 * The completedJobs list keeps a list of tasks that have been completed (up to 24 hours).
	 */
	protected LinkedList<TaskThread> completedJobs=new LinkedList<TaskThread>();

	/**
	 * The queuedJobs list keeps a list of tasks that are queued or in progress.
	 */
	protected LinkedList<TaskThread> queuedJobs=new LinkedList<TaskThread>();
	
	/**
	 * Task groups keyed by table.
	 */
	protected HashMap<String,TaskGroup> taskGroupList=new HashMap<String,TaskGroup>();

	/**
	 * Index of the completed count in each tableProgress array; TOTAL is the index of the added
	 * count.
	 */
	private static final int COMPLETED=0;
	private static final int TOTAL=1;
	/** Tracks per-table [completed, total] task counts. */
	protected HashMap<String,int[]> tableProgress=new HashMap<String,int[]>();

	/**
	 * Obtain a thread executor.
	 */
	ThreadPoolExecutor executor=(ThreadPoolExecutor) Executors.newFixedThreadPool(100);
	
	/**
	 * Idle executor threads, core ones included, exit after ten minutes, so the 100-thread pool
	 * shrinks when no tasks run.
	 */
	public ThreadPool() {
		executor.setKeepAliveTime(10,TimeUnit.MINUTES);
		executor.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Adds previously run tasks to the completed jobs queue.
	 */
	public void loadData() {
		try {
			// Each stored run-stat record becomes a DummyThread, so earlier runs show in
			// getTaskList next to live ones.
			DbAccess db=ConfigFacade.getDb();
			List<String> list=db.getRunStats();
			for(String rec : list) {
				TaskThread t=new DummyThread(rec);
				synchronized (completedJobs) {
					completedJobs.add(t);
				}
			}
		}
		catch(Exception ex) {
			// A failure here is only logged; the pool still starts with whatever was loaded before
			// the error.
			ex.printStackTrace();
			Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.THP040,"loading previous data - "+ex);
		}
	}

	/**
	 * Only these two task kinds count toward per-table progress; addTask and recordTaskComplete
	 * both check this, so the totals and completions stay matched.
	 */
	public static boolean tracksTableProgress(TaskThread task) {
		return task instanceof ExtractLoadThread
				|| task instanceof QuickCompareThread;
	}

	public void addTask(TaskThread t) {
		synchronized(taskList) {
			// Tasks are keyed by task code, so adding a task whose code is already present
			// replaces the map entry, but both objects stay in queuedJobs.
			taskList.put(t.getTaskCode(),t);
		}
		synchronized(queuedJobs) {
			queuedJobs.add(t);
		}
		// Increment table progress total as the task is added.
		String table=t.getTable();
		// For example, three ExtractLoadThread slices of one table leave that table at [0, 3].
		if (table!=null && tracksTableProgress(t)) {
			synchronized(tableProgress) {
				int[] progress=tableProgress.get(table);
				if (progress==null) {
					progress=new int[2];
					tableProgress.put(table,progress);
				}
				progress[TOTAL]++;
			}
		}
	}

	/**
	 * Increments the completed count for the table associated with the
	 * given task.  Removes the entry when completed == total.
	 */
	protected void recordTaskComplete(TaskThread t) {
		String table=t.getTable();
		// Tasks without a table, or of kinds addTask did not count, are ignored so they cannot
		// push COMPLETED past TOTAL.
		if (table==null || !tracksTableProgress(t)) return;
		synchronized(tableProgress) {
			int[] progress=tableProgress.get(table);
			if (progress!=null) {
				progress[COMPLETED]++;
				// With [2, 3], the third completion gives [3, 3] and the entry is removed, so
				// getTableProgress then returns null for that table.
				if (progress[COMPLETED]>=progress[TOTAL]) {
					tableProgress.remove(table);
				}
			}
		}
	}

	/**
	 * Returns [completed, total] for the given table, or null if no
	 * active transfer records exist for that table.
	 */
	public int[] getTableProgress(String table) {
		if (table==null) return null;
		synchronized(tableProgress) {
			int[] progress=tableProgress.get(table);
			if (progress==null) return null;
			// A copy is returned so callers never read counters while this class changes them.
			return new int[] { progress[COMPLETED], progress[TOTAL] };
		}
	}

	/**
	 * Removes progress tracking for the given table.  Both counts are
	 * discarded along with the entry.
	 */
	public void dropTableProgress(String table) {
		// A later completion for a dropped table finds no entry and changes nothing.
		if (table==null) return;
		synchronized(tableProgress) {
			tableProgress.remove(table);
		}
	}
	
	public boolean hasTask(TaskThread t) {
		synchronized (taskList) {
			return taskList.containsKey(t.getTaskCode());
		}
	}
	
	public TaskThread getTask(TaskThread t) {
		synchronized (taskList) {
			return taskList.get(t.getTaskCode());
		}
	}
	
	/**
	 * Returns a list of tasks in the system.
	 * @return A list of tasks objects.
	 */
	public List<TaskThread> getTaskList() {
		List<TaskThread> list=new ArrayList<TaskThread>();
		// Completed jobs are added even when no task is active.
		if (taskList!=null && taskList.size() > 0) {
			synchronized(taskList) {
				list.addAll(taskList.values());
			}
		}
		synchronized (completedJobs) {
			list.addAll(completedJobs);
		}
		Collections.sort(list, new Comparator<TaskThread>() {
			@Override
			public int compare(TaskThread t1, TaskThread t2) {
				// Operands are swapped, so the list sorts by sort key from highest to lowest.
				return t2.getSortKey().compareTo(t1.getSortKey());
			}
		});
		return list;
	}
	
	/**
	 * Obtains a list of current tasks.
	 * @return A list of the tasks currently being processed.
	 */
	public List<TaskThread> getCurrentTaskList() {
		List<TaskThread> list=new ArrayList<TaskThread>();
		synchronized(taskList) {
			list.addAll(taskList.values());
		}
		return list;
	}

	/**
	 * Returns null when a queued task was cancelled, a status message when the matching task was
	 * already past queuing, and a not-found message otherwise.
	 */
	public String cancelTask(String runId) {
		synchronized(queuedJobs) {
			for(TaskThread t : queuedJobs) {
				if (t.runId.equals(runId)) {
					// A queued task is only marked cancelled here; a task in any other state is
					// asked to cancel itself through cancelTask.
					if (t.getTaskState()==TaskThread.TaskState.STATE_QUEUED) {
						t.setTaskState(TaskThread.TaskState.STATE_CANCEL);
						t.result="Task cancelled";
					} else {
						t.cancelTask();
						return "Task status is "+t.getTaskState();
					}
					return null;
				}
			}
		}
		return "Task with run id "+runId+" not found";
	}
	
	public int getQueuedJobCount() {
		synchronized (queuedJobs) {
			return queuedJobs.size();
		}
	}
	
	public TaskGroup getTaskGroup(String table) {
		// Unlike the other collections, taskGroupList is read and written without a lock.
		return taskGroupList.get(table);
	}
	
	public void setTaskGroup(String table,TaskGroup tg) {
		taskGroupList.put(table, tg);
	}
	
	public HashMap<String,Object> getPoolStats() {
		HashMap<String,Object> map=new HashMap<String,Object>();
		int queueCount=0;
		int srcProcCount=0;
		int dstProcCount=0;
		int srcWaitCount=0;
		int completeCount=0;
		long srcDuration=0; //extract duration
		long dstDuration=0; // load duration
		long recTransferCount=0;
		long recUpdatedCount=0;
		long srcTime=0;
		long dstTime=0;
		
		
		// Counts cover both live and completed tasks, because getTaskList merges the two lists.
		for(TaskThread t : getTaskList()) {
			switch(t.getTaskStageState()) {
			case "SQ" : queueCount++; break;
			case "SR" : srcProcCount++; break;
			case "SC" :
			// Tasks in SC or DQ are counted as waiting for the load side and reported under the
			// dstWaitCount key.
			case "DQ" : srcWaitCount++; break;
			case "DR" : dstProcCount++; break;
			default : completeCount++;
			}
			srcDuration+=t.srcDuration;
			dstDuration+=t.dstDuration;
			recUpdatedCount+=t.updateCount;
			// Transfer counts come only from tasks whose type is Sync, while update counts come
			// from every task.
			if (t.getType().equals("Sync")) recTransferCount+=t.xferCount;
			// srcTime ends as the latest finish time, start plus duration, of any task that has a
			// source start time.
			if (t.srcStartTS>0 && t.srcStartTS+t.srcDuration > srcTime) srcTime=t.srcStartTS+t.srcDuration;
			if (t.dstStartTS>0 && t.dstStartTS+t.dstDuration > dstTime) dstTime=t.dstStartTS+t.dstDuration;
		}
		map.put("queueCount", queueCount);
		map.put("srcProcCount", srcProcCount); // extract processors
		map.put("dstWaitCount",srcWaitCount); // load waiting
		map.put("dstProcCount", dstProcCount); // load processors
		map.put("completeCount", completeCount);
		// Milliseconds are rounded to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
		map.put("srcDuration",(srcDuration+500)/1000);
		if (srcTime>0) map.put("srcTime",JsonUtils.getISODateString(srcTime));
		map.put("dstDuration",(dstDuration+500)/1000);
		if (dstTime>0) map.put("dstTime",JsonUtils.getISODateString(dstTime));
		map.put("recTransferCount",recTransferCount);
		map.put("recUpdatedCount",recUpdatedCount);
		
		map.put("diskFreeGB",(int)(diskFreeGB));
		map.put("memFreeMB",(int)(memFreeMB));
		return map;
	}

	
	/**
	 * Scheduler loop: starts queued tasks and moves finished ones to the completed list.
	 */
	@Override
	public void run() {
		long time=0;
		long lastMessageTS=0; // last warning message timestamp, typically for disk space
		while (true) {
			try {
				// Config and license are refreshed on every pass before any scheduling.
				ConfigFacade.reloadIngestConfigIfNewer();

				LicenseDescription desc=Central.getUpdatedLicenseDescription();
				ThreadPool.updateValidity(desc);
				HashMap<String,Integer> statusMap=new HashMap<String,Integer>();
				// With only the placeholder ingest config, nothing is scheduled and the loop
				// checks again after a minute.
				if (ConfigFacade.getIngestConfig() instanceof ConfigManagerDummy) {
					Central.log(LogMessage.LOG_TYPE.INFO,"Ingest instance not found");
					try { Thread.sleep(60*1000); } catch(java.lang.InterruptedException ex) {}
					continue;
				}
				runSchedule();
				try {
					int srcRunningCount=0;
					int srcQueuedCount=0;
					// If the source session setting is blank or not a number, the default is kept
					// and an error is logged.
					int srcSessionCount=ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS_DEFAULT;
					int dstRunningCount=0;
					int dstQueuedCount=0;
					int dstWaitingCount=0;
					int dstSessionCount=ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS_DEFAULT;
					
					String s=ConfigFacade.getConfig().getLocalSetting(ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS,""+ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS_DEFAULT);
					if (s.length() > 0) {
						try {
							srcSessionCount=Integer.parseInt(s);
						}
						catch(NumberFormatException ex) {
							Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.CTH063,"Invalid number "+s+" for parameter "+ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS);
						}
					}
					// A driver limit other than zero wins; at zero, the local setting is used, and
					// the default when that setting is blank or not a number.
					dstSessionCount=DstDriver.getSessionLimits();
					if (dstSessionCount==0) {
						s=ConfigFacade.getConfig().getLocalSetting(ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS, "");
						if (s.length() > 0) {
							try {
								dstSessionCount=Integer.parseInt(s);
							} catch(NumberFormatException ex) {
								Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.CTH063,"Invalid number "+s+" for parameter "+ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS);
								dstSessionCount=ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS_DEFAULT;
							}
						} else {
							dstSessionCount=ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS_DEFAULT;
						}
					}

					synchronized(queuedJobs) {
						synchronized(completedJobs) {
							// This first pass counts tasks by stage before any start, so the limit
							// checks below begin from the state at the start of this pass.
							for(TaskThread t : queuedJobs) {
								switch(t.getTaskStageState()) {
								case "DQ" : dstQueuedCount++;
								dstWaitingCount++;
								break;
								case "DR" : dstRunningCount++; break;
								case "SR" : srcRunningCount++; break;
								case "SQ" : srcQueuedCount++; break;
								}
							}
							Iterator<TaskThread> it=(Iterator<TaskThread>) queuedJobs.iterator();
							while(it !=null && it.hasNext()) {
								TaskThread t=it.next();
								Integer i=0;
								if ((i=statusMap.get(t.getTaskStageState()))==null) {
									i=0;
								} else i++;
								statusMap.put(t.getTaskStageState(), i);
								switch(t.getTaskStageState()) {
								// All four finished stages release resources and then fall through
								// into "C"; only PC also asks XlOnboardHandoffTrigger for a
								// handoff.
								case "SF" :
								case "DF" :
								case "PF" :
								case "PC" :
									boolean triggerHandoff="PC".equals(t.getTaskStageState());
									XlMetrics.recordTaskCompleted(t.getTaskStageState(),t.getType());
									t.releaseResources();
									t.setTaskStage(TaskThread.TaskStage.STAGE_DONE);
									if (triggerHandoff) {
										XlOnboardHandoffTrigger.maybeHandoffAfterSyncComplete(t);
									}
								case "C" :
									t.setTaskStage(TaskThread.TaskStage.STAGE_DONE);
									// Completed tasks are added at the front, so completedJobs
									// runs from newest to oldest.
									completedJobs.add(0,t);
									synchronized(taskList) {
										taskList.remove(t.getTaskCode(),t);
									}
									recordTaskComplete(t);
									// The task is taken off the queue through the iterator, which
									// is how it can be removed while the list is being walked.
									it.remove();
									try {
										// A failed insert is logged, but the task stays completed
										// and off the queue.
										ConfigFacade.getDb().insertCRun(t.getTaskJson());
									} catch(SQLException ex) {
										Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.THP259,ex+" inserting record for task " + t.getTaskCode());
									} catch(Exception ex) {
										Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.THP260,ex+" inserting record for task " + t.getTaskCode());
										ex.printStackTrace();
									}
									Central.log(LogMessage.LOG_TYPE.INFO,"Info(THP242): Finish "+t.getTaskCode()+" (count="+t.srcCount+" recs)");
									break;
								case "SQ" :
									// extract stage
									if (srcRunningCount < srcSessionCount && dstQueuedCount<=dstSessionCount) {
										String skipDiskCheck=ConfigFacade.getConfig().getLocalSetting(ConfigOptions.CONFIG_SETTINGS_SKIP_DISK_CHECK, "false");
										boolean shouldSkipDiskCheck=ConfigOptions.isEnabledSetting(skipDiskCheck);
										if (!shouldSkipDiskCheck) {
											File f=new File(XlPaths.spool());
											// Bytes become GB by dividing by 2^30; 32212254720
											// free bytes gives 30 GB, below the 50 GB floor.
											diskFreeGB=(double) f.getFreeSpace() / (double) 1073741824;
											if (diskFreeGB<ThreadPool.MIN_DISK_GB) {
												if (System.currentTimeMillis() - lastMessageTS > ThreadPool.DISK_MSG_INTERVAL) {
													Central.log(LogMessage.LOG_TYPE.WARNING,"Warning (THP301): Disk space of "+diskFreeGB+"GB less than "+ThreadPool.MIN_DISK_GB+"GB");
													Central.log(LogMessage.LOG_TYPE.WARNING,"Warning (THP302): No more tasks will be submitted");
													lastMessageTS=System.currentTimeMillis();
												}
												// This break leaves the switch, so the task stays
												// queued and is looked at again on later passes.
												break;
											}
										}
										else if (!diskCheckSkipLogged) {
											Central.log(LogMessage.LOG_TYPE.INFO, "Info(THP303): Disk space check skipped (skip_disk_check enabled)");
											diskCheckSkipLogged=true;
										}
										t.setTaskState(TaskThread.TaskState.STATE_RUNNING);
										// Only source-stage starts hand the task to the executor.
										executor.execute(t);
										Central.log(LogMessage.LOG_TYPE.INFO,"Info(THP242): Start "+t.getTaskCode()+" on source");
										if (t instanceof ExtractLoadThread) {
											Status.setExtractStatus(null,"Extracting "+t.getTable()+" - "+t.getSliceName());
										}
										srcRunningCount++;
										srcQueuedCount--;
									}
									break;
								case "DQ" :
									// Only the state is changed here; nothing is submitted to the
									// executor, and the running count rises so later DQ tasks in
									// this pass see the limit.
									if (dstRunningCount < dstSessionCount) {
										t.setTaskState(TaskThread.TaskState.STATE_RUNNING);
										dstRunningCount++;
										dstWaitingCount--;
										Central.log(LogMessage.LOG_TYPE.INFO,"Info(THP242): Run "+t.getTaskCode()+" on dest");
										if (t instanceof ExtractLoadThread) {
											Status.setLoadStatus(null,"Loading "+t.getTable()+" - "+t.getSliceName());
										}
									}
									break;
								case "PQ" :
									// PQ tasks move to running at once, with no session limit.
									t.setTaskState(TaskThread.TaskState.STATE_RUNNING);
									break;	
								}
							}
						}
					}
					XlMetrics.setActiveSrcSessions(srcRunningCount);
					XlMetrics.setActiveDstSessions(dstRunningCount);
					XlMetrics.setTaskQueueLength(srcQueuedCount);
					XlMetrics.setDstQueuedTasks(dstWaitingCount);
					XlMetrics.setConfiguredSrcSessions(srcSessionCount);
					XlMetrics.setConfiguredDstSessions(dstSessionCount);
					// update extract and load status
					if (srcRunningCount==0) {
						Status.setExtractStatus("I","Idle");
					} else Status.setExtractStatus("R",null);
					if (dstRunningCount==0) {
						Status.setLoadStatus("I","Idle");
					} else Status.setLoadStatus("R",null);
					XlOnboardHandoffTrigger.pollPendingHandoffs();
					sleep(LOOP_WAIT * 1000);
				}
				catch (InterruptedException ex) {}
				// Here free disk is measured on the root path, not the spool path used for the
				// start check, and diskFreeGB is overwritten.
				if (System.currentTimeMillis() - time > MSG_DELAY*1000) { 
					File f=new File(XlPaths.root());
					diskFreeGB=(double) f.getFreeSpace() / (double) 1073741824;
					memFreeMB=(double) Runtime.getRuntime().freeMemory() / (double) 1048576;
					Central.log(LogMessage.LOG_TYPE.INFO,"Info(STH075): Job scheduler running("+queuedJobs.size()+"/"+completedJobs.size()+"/"+taskList.size()+")(Mem="+(int)(memFreeMB)+"MB, Disk="+(int)(diskFreeGB)+"GB)...");
					time=System.currentTimeMillis();
					// clean up old completed entries >1 day old
					synchronized (completedJobs) {
						Iterator<TaskThread> it=(Iterator<TaskThread>) completedJobs.iterator();
						while(it !=null && it.hasNext()) {
							TaskThread t=it.next();
							// Entries whose schedule time is more than 86,400,000 ms (24 hours)
							// old are dropped.
							if (System.currentTimeMillis() - t.schedTS > 24*3600*1000) it.remove();
						}
					}
				}
			} catch(Exception ex) {
				Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.STH305,"System error - "+ex);
				ex.printStackTrace();
				try { sleep(LOOP_ERROR * 1000); } catch(java.lang.InterruptedException exx) {}
			}
		} // loop forever
	}
	
	/**
	 * Schedule period seen on the last pass; -1 means not yet recorded.
	 */
	long period=-1;
	private void runSchedule() {
		String sched=ConfigFacade.getConfig().getLocalSetting(ConfigOptions.CONFIG_SETTINGS_SCHEDULE,"");
		if (sched.length()==0) return;
		long newPeriod=IXLMain.getPeriod(sched);
		// The first pass only records the period, so no syncs start when the pool starts up.
		if (period==-1) {period=newPeriod;return;}
		if (period==newPeriod) return;
		// schedule period changed - start syncs for selected tables
		period=newPeriod;
		ConfigManager cmComp=ConfigFacade.getLocalConfig();
		Map<String,Map<String,String>> mapMap=cmComp.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap==null) return;
		ConfigManager cmIngest=ConfigFacade.getIngestConfig();
		// Syncs start only for tables that are selected in the local config and also present in
		// the ingest config.
		for(String tab : mapMap.keySet()) {
			Map<String,String> map=mapMap.get(tab);
			String sel=map.get("select");
			if (sel!=null && sel.equals("Y")) {
				// table is selected - initiate sync
				Map<String,String> compTabMap=cmComp.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
				if (compTabMap!=null) {
					String sel2=compTabMap.get("select");
					if (sel2!=null && sel2.equals("Y")) {
						Map<String,String> ingestTabMap=cmIngest.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
						if (ingestTabMap==null) continue;
						String partitionFolder=cmIngest.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE,tab,"partition_folder","");
						if (partitionFolder.equals("")) partitionFolder=null;
						String pkey=ingestTabMap.get("pkey");
						String sliceCol=map.get("sliceCol");
						String query=map.get("where");
						String slices=map.get("slices");
						String[] fld=SrcDriver.parseSliceLimits(slices);
						// one sync task per slice, at least one
						for(int i=0;i<fld.length-1 || i==0;i++) {
							TaskCreator.createSliceSyncTask(tab,pkey,query,sliceCol,slices,partitionFolder,i);
						}
					}
				}

			}
		}
	}
	
	public static void updateValidity(LicenseDescription desc) {
		String oldProdId=ConfigFacade.getConfig().getLocalSetting("prod_id", "");
		String oldValidity=ConfigFacade.getConfig().getLocalSetting("expiry", "");
		// Settings are written only when the product code or expiry differs, so an unchanged
		// license causes no writes.
		if (!desc.getProdCode().equals(oldProdId) || !desc.getExpiryDescription().equals(oldValidity)) {
			ConfigFacade.getConfig().setLocalSetting("prod_id", desc.getProdCode());
			ConfigFacade.getConfig().setLocalSetting("expiry", desc.getExpiryDescription());
		}
	}

}
