/*
 * Rebuilds, from a JSON record, a task that already ran in a different run. The constructor parses
 * the JSON into the inherited timing, count, slice and result fields, turning timestamp strings
 * into epoch milliseconds through fromTimestamp. The run methods and postRun do nothing, and
 * getType reports the stored task type.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.xlingest.util.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

// *****************************************************************
/***
 * DummyThread is a TaskThread that represents a TaskThread from a different run.
 */
public class DummyThread extends TaskThread {
    String dbJson;
    /**
     * Returned by getType; the constructor overwrites it with taskType, which makes it null if
     * that key is missing.
     */
    String operation = "";

    @SuppressWarnings("unchecked")
    public DummyThread(String json) {
       dbJson = json;
       // Set before parsing, so the task counts as done even if the JSON cannot be parsed; the
       // catch then marks it failed and keeps the error as its result.
       taskStage = TaskThread.TaskStage.STAGE_DONE;
       try {
           HashMap<String, Object> map = JsonUtils.getMapFromJson(json);
           runId = (String) map.get("taskId");
           operation = (String) map.get("taskType");

           tabName = (String) map.get("table");
           // Falls back to the tabName key when the table key is absent.
           if (tabName == null) {
        	   tabName = (String) map.get("tabName");
           }
           schedTS = fromTimestamp(map.get("schedTS"));
           srcStartTS = fromTimestamp(map.get("srcStartTS"));
           srcEndTS = fromTimestamp(map.get("srcEndTS"));
           dstStartTS = fromTimestamp(map.get("dstStartTS"));
           dstEndTS = fromTimestamp(map.get("dstEndTS"));

           Long value = JsonUtils.getLong(map, "schedDuration");
           if (value != null) { schedDuration = value; }

           srcDuration = JsonUtils.getLong(map, "srcDuration");

           value = JsonUtils.getLong(map, "waitDuration");
           if (value != null) { waitDuration = value; }

           dstDuration = JsonUtils.getLong(map, "dstDuration");

           //--- try to get counts
           value = JsonUtils.getLong(map, "srcRecCount");
           if (value != null) { xferCount = value; }

           value = JsonUtils.getLong(map, "dstRecCount");
           if (value != null) { updateCount = value; }

           //--- try to get slice index
           value = JsonUtils.getLong(map, "sliceInx");
           // A missing key becomes -1; the cast keeps only the low 32 bits of a value outside int
           // range.
           sliceInx = (value == null) ? -1 : (int) value.longValue();

           //--- try to get slice count
           value = JsonUtils.getLong(map, "sliceCount");
           totalSlices = (value == null) ? -1 : (int) value.longValue();

           //--- did it fail?
           result = (String) map.get("error");
           // Any error text marks the task as failed and keeps the text as its result; no error
           // key means success.
           taskState = (result == null) ? TaskThread.TaskState.STATE_SUCCESS : TaskThread.TaskState.STATE_FAILURE;
       } catch (Exception ex) {
           result = String.valueOf(ex);
           taskState = TaskThread.TaskState.STATE_FAILURE;
       }
   }

    /**
     * Returns epoch milliseconds, or 0 for null or for text that matches neither pattern. The
     * value must be a String, or the cast throws ClassCastException.
     */
    public static long fromTimestamp(Object value) {
        if (value == null) {
            return 0;
        }
        String text = (String) value;

        //--- try with timezone first
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The trailing Z is matched only as a literal, so the zone must be set here for the
            // time to be read as UTC; the fallback below uses the JVM default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(text).getTime();
        } catch (ParseException ex) {
            //--- parsing with timezone has failed, try without timezone
            try {
                //--- try with no timezone
                return (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(text).getTime());
            } catch (ParseException ex2) {
                return 0;   //--- both tries failed
            }
        }
    }

    @Override
    public String getType() {
        return operation;
    }
    @Override
    public String getTaskCode() {
        // Ends with a colon, e.g. type Count and table t give Count:t:.
        return getType() + ":" + tabName + ":";
    }

    @Override
    public String srcRun(ThreadPool pool) {
    	// dummy method - does nothing
        return null;
    }
    @Override
    public String dstRun(ThreadPool pool) {
    	// dummy method - does nothing
        return null;
    }
    
    public boolean hasDstRun() {
    	return false;
    }

    @Override
    public String postRun() {
    	// dummy method - does nothing
        return null;
    }
}
