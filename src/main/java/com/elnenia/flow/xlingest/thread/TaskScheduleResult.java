/*
 * Reply to a task scheduling request, built only through its static factories: an existing task, a
 * general failure, or a scheduled task with its runId. toStringJson turns it into a status/message
 * object, adding taskId only on success.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.xlingest.util.JsonUtils;

import java.util.HashMap;

public class TaskScheduleResult {
	
	  /**
	   * Returned whenever JsonUtils gives back null, so callers always receive a JSON string.
	   */
	  private static final String ENCODE_FAILURE_JSON = "{\"status\":\"FAILURE\",\"message\":\"Unable to encode response\"}";

	  boolean success = false;
	  String message;
	  String taskId;
	  
	  public String toStringJson() {
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    map.put("status", success ? "SUCCESS" : "FAILURE");
	    // A null message becomes an empty string rather than being left out.
	    map.put("message", message == null ? "" : message);
	    if (success) {
	      map.put("taskId", taskId);
	    }
	    String json = JsonUtils.getJsonFromMap(map);
	    return json == null ? ENCODE_FAILURE_JSON : json;
	  }
	  
	  public static TaskScheduleResult getTaskExists() {
	    TaskScheduleResult tsr = new TaskScheduleResult();
	    tsr.success = false;
	    tsr.message = "Task already exists";
	    return tsr;
	  }
	  
	  public static TaskScheduleResult getFailure(String message) {
	    TaskScheduleResult tsr = new TaskScheduleResult();
	    tsr.success = false;
	    tsr.message = message;
	    return tsr;
	  }
	  
	  public static TaskScheduleResult getTaskScheduled(TaskThread t) {
	    TaskScheduleResult tsr = new TaskScheduleResult();
	    tsr.success = true;
	    tsr.message = "Task scheduled";
	    tsr.taskId = t.runId;
	    return tsr;
	  }

}
