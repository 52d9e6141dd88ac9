/*
 * Builds and tracks a group of tasks that work through one table's summary rows. addTaskGroup
 * refuses to start when the pool already holds a running group for the table, or any unfinished
 * task on it. Otherwise it picks the rows to run, creates and queues one task per row and
 * registers the group with the pool under the table name. A rejected request still returns a
 * TaskGroup, but one that carries errorMessage, has no threads and is never registered. Progress
 * is read later by scanning the stages of the group's own tasks.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskGroup {

	  /**
	   * Checked with a strict greater-than against the pool's queued count plus the jobs added in
	   * this call. With 49999 already queued, two tasks are added (49999 and 50000 pass) and the
	   * loop stops at 50001. Public, static and not final, so it can be changed at runtime.
	   */
	  public static int MAX_QUEUED_JOBS = 50000;
	  
	  /**
	   * isCompare selects the kind of task to create, and isForce makes addTaskGroup also schedule
	   * rows whose status is OK. getCode is what getStatusJson writes as "type".
	   */
	  public static enum GroupType {
		  TG_COMPARE("QC"),
		  TG_COMPARE_ALL("FC"),
		  TG_SYNC("SY"),
		  TG_SYNC_ALL("FS")
		  ;
		
		  String cd;
		  GroupType(String code) {
			  cd = code;
		  }
		
		  public String getCode() {
			  return cd;
		  }
		  
		  public boolean isCompare() {
			  return (this == TG_COMPARE) || (this == TG_COMPARE_ALL) ;
		  }
		  
		  public boolean isForce() {
			  return (this == TG_COMPARE_ALL) || (this == TG_SYNC_ALL) ;
		  }
	  }

	  
	  GroupType groupType;
	  /**
	   * Holds only the tasks this group created; it stays empty for rejected groups.
	   */
	  List<TaskThread> threadList = new ArrayList<TaskThread>();
	  /**
	   * Cached result of the last isRunning() call; nothing else in this class writes it.
	   */
	  boolean isRunning = false;
	  String table;
	  /**
	   * Non-null only on groups built by the failure constructor, and getStatusJson switches its
	   * output on it.
	   */
	  protected String errorMessage = null;
	  protected String warningMessage = null;

	  
	  /*
	   * Creates a new Task Group, scheduling all tasks required to service the specified request
	   */
	  @SuppressWarnings("unchecked")
	  public static TaskGroup addTaskGroup(GroupType type, String table) {
		  // A finished group for the same table is not an obstacle; it is replaced by the
		  // setTaskGroup call on success.
		  TaskGroup tg = IXLMain.getPool().getTaskGroup(table);
		  if (tg != null && tg.isRunning()) {
			  //failure
			  return new TaskGroup(type, table, "Task Group for " + table + " already running");
		  }
		  // Second guard: catches unfinished tasks on this table that belong to no registered
		  // group.
		  List<TaskThread> tList = IXLMain.getPool().getCurrentTaskList();
		  for (TaskThread t : tList) {
			  if (t.getTable() != null && t.getTable().equals(table) && t.getTaskStage() != TaskThread.TaskStage.STAGE_DONE) {
				  //failure
				  return new TaskGroup(type, table, table + " has running tasks");
			  }
		  }
		  List<HashMap<String, Object>> runList = new ArrayList<HashMap<String, Object>>();
		  List<HashMap<String, Object>> list = ConfigFacade.getResults().getTabSummary(table);
		  if (list == null) {
			  //failure
			  return new TaskGroup(type, table, table + " has no results summary");
		  }
		  // Without force, only rows whose status is exactly "OK" are skipped, so rows with a null
		  // or any other status are rescheduled.
		  for (HashMap<String, Object> map : list) {
			  if (type.isForce()) {
				  runList.add(map);
			  } else {
				  String status = (String)map.get("status");
				  if ((status != null) && status.equals("OK")) {
					  continue;
				  }
				  runList.add(map);
			  }
		  }
		  // Happens, for example, on a non-force request where every row is already OK.
		  if (runList.size() == 0) {
			  //failure
			  return new TaskGroup(type, table, table + " has no tasks to run");
		  }
		  tg = new TaskGroup(type, table);
		  int queuedJobs = IXLMain.getPool().getQueuedJobCount();
		  for (HashMap<String, Object> map : runList) {
			  if (queuedJobs > MAX_QUEUED_JOBS) {
				  //limit the total number of queued jobs
				  break;
			  }
			  int sliceSeq;
			  // A missing key and a null value both fall back to slice sequence 0.
			  if (! map.containsKey("sliceSeq")) {
				  sliceSeq = 0;
			  } else {
				  Integer i = (Integer)map.get("sliceSeq");
				  if (i == null) {
					  sliceSeq = 0;
				  } else {
					  sliceSeq = i;
				  }
			  }
			  // Each task is recorded in the group before it is queued, so status and cancel see
			  // every task that was handed to TaskCreator.
			  TaskThread t = TaskCreator.createTaskThread(table, sliceSeq, type.isCompare());
			  if (t == null) {
				  continue;
			  }
			  tg.threadList.add(t);
			  TaskCreator.addTask(t);
			  queuedJobs++;
		  }
		  // Registration happens even when the cap stopped the loop before any task was added;
		  // such a group has an empty list and isRunning reports false.
		  IXLMain.getPool().setTaskGroup(table, tg);
		  return tg;
		  
	  }
	  
	  /**
	   * Failure constructor: it sets only the message, so threadList stays empty.
	   */
	  private TaskGroup(GroupType type, String tab, String msg) {
		  this.groupType = type;
		  this.table = tab;
		  this.errorMessage = msg;
	  }
	  
	  private TaskGroup(GroupType type, String tab) {
		  this.groupType = type;
		  this.table = tab;
	  }

	  /*
	   * Gets details on the task group as JSON
	   */
	  public String getStatusJson() {
		  // Error groups report isRunning false with the message. Otherwise the stages are
		  // counted: for three tasks with two at STAGE_DONE it gives tasksTotal 3, tasksComplete 2
		  // and isRunning true.
		  HashMap<String, Object> map = new HashMap<String, Object>();
		  map.put("type", this.groupType.getCode());
		  if (errorMessage != null) {
			  map.put("table", this.table);
			  map.put("isRunning", false);
			  map.put("error", this.errorMessage);
		  } else {
			  map.put("table", this.table);
			  map.put("tasksTotal", threadList.size());      
			  boolean running = false;
			  int taskComplete = 0;
			  for (TaskThread t : threadList) {
				  TaskThread.TaskStage stage = t.getTaskStage();
				  if (stage != TaskThread.TaskStage.STAGE_DONE) {
					  running = true;
				  } else {
					  taskComplete++;
				  }
			  }
			  map.put("tasksComplete", taskComplete);
			  map.put("isRunning", running);
		  }
		  String json = JsonUtils.getJsonFromMap(map);
		  return json;
	  }
	  
	  /**
	   * Stops at the first task not at STAGE_DONE and refreshes the cached field. An empty group
	   * is never running.
	   */
	  public boolean isRunning() {
		  boolean running = false;
		  for (TaskThread t : threadList) {
			  TaskThread.TaskStage stage = t.getTaskStage();
			  if (stage != TaskThread.TaskStage.STAGE_DONE) {
				  running = true;
				  break;
			  }
		  }
		  isRunning = running;
		  return this.isRunning;
	  }
	  
	  /**
	   * Goes through the pool by runId for every task, including ones already at STAGE_DONE.
	   */
	  public void cancelGroup() {
		  for (TaskThread t : threadList) {
			  IXLMain.getPool().cancelTask(t.runId);    
		  }
	  }
		  
}
