/*
 * Base for queued tasks that run in three steps: source, destination, then post-processing. run()
 * executes a step only while the task is at that stage and in STATE_RUNNING. After a successful
 * source or destination step the state is put back to QUEUED and the next stage is set, and the
 * loop then polls every two seconds until the state is set to RUNNING again through setTaskState,
 * or the stage becomes DONE. A step fails when it returns a non-null string or throws; the task is
 * then marked FAILURE and the error is logged through the per-run customer log scope. The class
 * also gives the compact codes, JSON, sort keys and time-based ids used to list tasks.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.xlingest.custlog.XlCustomerLogContext;
import com.elnenia.flow.xlingest.driver.DstDriver;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JsonUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class TaskThread implements Runnable {
	
	public static enum TaskStage {
		  STAGE_SRC,
		  STAGE_DST,
		  STAGE_POST,
		  STAGE_DONE
	}
	
	public static enum TaskState {
		  STATE_QUEUED,
		  STATE_RUNNING,
		  STATE_SUCCESS,
		  STATE_FAILURE,
		  STATE_CANCEL
	}

	/**
	 * Assigned by getNextId in the constructor; TaskGroup cancels by this value and the task JSON
	 * reports it as taskId.
	 */
	protected String runId;
	protected final String customerRunToken;
	protected Timestamp srcDate;
	protected Timestamp dstDate;
	protected Timestamp serverDate;
	protected long srcStartTS;
	protected long dstStartTS;
	protected long srcEndTS;
	protected long dstEndTS;
	protected long schedDuration;
	protected long srcDuration;
	protected long dstDuration;
	protected long waitDuration;
	/**
	 * Null means the last step succeeded; any other value is that step's error text, echoed as
	 * "error" in getTaskJson.
	 */
	protected String result = null;
	protected String srcErrorMsg;
	protected String dstErrorMsg;
	/**
	 * Optional cause for the outer task failure. When set, it is logged in place of the fallback
	 * message. Reset at the start of each step.
	 */
	protected Throwable taskErrorCause;
	protected long updateCount = 0L;
	protected long xferCount = 0L;
	protected long dstCount = -1L;
	protected long srcCount = -1L;
	/**
	 * -1 means no slice; getTaskJson writes null for it, and the same holds for totalSlices.
	 */
	protected int sliceInx = -1;
	protected int totalSlices = -1;
	protected String tabName;
	protected SrcDriver srcDriver;
	protected DstDriver dstDriver;
	protected ThreadPool parent;
	protected volatile TaskState taskState = TaskState.STATE_QUEUED;
	protected volatile TaskStage taskStage = TaskStage.STAGE_SRC;
	/**
	 * Taken when the object is built, so the schedule time is construction time; it feeds the JSON
	 * and getSortKey.
	 */
	protected long schedTS = System.currentTimeMillis();
	/**
	 * The CustomerLog {@link CustomerLog.Scope} of the current run. Set at the start
	 * of {@link #run()} and cleared when the run completes. Used by {@link #logStepFailure}
	 * to decide whether a failure is routed through {@link Central#log} or {@link Central#logLocal}.
	 */	

    private CustomerLog.Scope customerScope;	
	
	/**
	 * The customer run token is the runId by default, unless getCustomerRunId is overridden.
	 */
	public TaskThread() {
		this.runId = TaskThread.getNextId();
		this.customerRunToken =  this.runId ;
	}
	
	  /**
	   * FAILURE and CANCEL both map to 'F', so the code cannot tell them apart.
	   */
	  public char getTaskStateCode() {
		  char ret;
		  switch (this.taskState) {
		  	case STATE_QUEUED:
		  		ret = 'Q';
		  		break;
		  	case STATE_RUNNING:
		  		ret = 'R';
		  		break;
		  	case STATE_FAILURE:
		  	case STATE_CANCEL:
		  		ret = 'F';
		  		break;
		  	case STATE_SUCCESS:
		  		ret = 'C';
		  		break;
		  	default:
		  		ret = '?';
		  }
		  return ret;
	  }
	  
	  public TaskState getTaskState() {
		  return this.taskState;
	  }
	  
	  public void setTaskState(TaskState state) {
		  this.taskState = state;
	  }
	  
	  public char getTaskStageCode() {
		  char ret;
		  switch (this.taskStage) {
		  	case STAGE_SRC:
		  		ret = 'S';
		  		break;
		  	case STAGE_DST:
		  		ret = 'D';
		  		break;
		  	case STAGE_POST:
		  		ret = 'P';
		  		break;
		  	case STAGE_DONE:
		  		ret = 'C';
		  		break;
		  	default:
		  		ret = '?';
		  }
		  return ret;		  
	  }
	  
	  /**
	   * STAGE_DONE collapses to "C"; otherwise stage code then state code, e.g. STAGE_DST with
	   * STATE_RUNNING gives "DR".
	   */
	  public String getTaskStageState() {
		  if (this.taskStage == TaskStage.STAGE_DONE) {
			  return "C";
		  }
		  return "" + getTaskStageCode() + getTaskStateCode();
	  }
	  
	  public TaskStage getTaskStage() {
		  return this.taskStage;
	  }
	  
	  public void setTaskStage(TaskStage stage) {
		  this.taskStage = stage;
	  }
	  
	  public abstract String getTaskCode();

	  /**
	   * Compares only getTaskCode values. It does not override equals, so collections do not use
	   * it.
	   */
	  public boolean isEquals(Object o) {
		  if (o instanceof TaskThread) {
			  return isTaskEquals((TaskThread)o);
		  }
		  return false;
	  }
	  
	  public boolean isTaskEquals(TaskThread t) {
			  return getTaskCode().equals(t.getTaskCode());
	  }
	  
	  public abstract String srcRun(ThreadPool pool) ;
	  public abstract String dstRun(ThreadPool pool);
	  public abstract String postRun();

	/**
	 * Releases resources held by this task. Default is a no-op; subclasses may override.
	 */
	public void releaseResources() {
	}
	

	  /**
	   * Only the source and destination stages forward to a driver, and only if one is set; in
	   * POST or DONE nothing happens. taskState is left unchanged.
	   */
	  public void cancelTask() {
		  switch (this.taskStage) {
		  	case STAGE_SRC:
		  		if (srcDriver != null) {
		  			srcDriver.cancelTask();
		  		}
		  		break;
		  	case STAGE_DST:
		  		if (dstDriver != null) {
		  			dstDriver.cancelTask();
		  		}
		  		break;
		  }
	  }
	  

	  @Override
	  public void run() {
		  // try-with-resources closes the scope on every return path. It is stored in a field so
		  // that logStepFailure can check it for a report.
		  try (CustomerLog.Scope scope = openCustomerLogScope()) {
			  this.customerScope = scope;
			  while (true) { 
				  // srcRun signals success by returning null; any returned string is treated as
				  // the failure text.
				  if ((this.taskStage == TaskStage.STAGE_SRC) && (this.taskState == TaskState.STATE_RUNNING)) {
					  this.taskErrorCause = null;
					  scope.beginStep();
					  try {
						  this.result = srcRun(this.parent); //derived run method
					  } catch (Exception ex) {
						  this.result = errorText(ex);
						  this.taskErrorCause = ex;
					  }
					  if (this.result != null) {
						  this.taskState = TaskState.STATE_FAILURE;
						  logOuterFailure(ErrorCode.TTH172, "Source failed - " + this.result, this.taskErrorCause);
						  return;
					  }
					  // Going back to QUEUED means the destination step waits until the state is
					  // set to RUNNING again.
					  this.taskState = TaskState.STATE_QUEUED;
					  this.taskStage = TaskStage.STAGE_DST;
				  } 
				  if ((this.taskStage == TaskStage.STAGE_DST) && (this.taskState == TaskState.STATE_RUNNING)) {
					  this.taskErrorCause = null;
					  scope.beginStep();
					  try {
						  this.result = dstRun(this.parent); //derived run method
					  } catch (NullPointerException ex) {
						  this.result = errorText(ex);
						  this.taskErrorCause = ex;
						  ex.printStackTrace();
					  } catch (Exception ex) {
						  this.result = errorText(ex);
						  this.taskErrorCause = ex;
						  ex.printStackTrace();
					  }
					  if (this.result != null) {
						  this.taskState = TaskState.STATE_FAILURE;
						  logOuterFailure(ErrorCode.TTH190, "Dest. failed - " + this.result, this.taskErrorCause);
						  return;
					  }
					  // Same hand-off as after the source step: queued, now waiting to run the
					  // post stage.
					  this.taskState = TaskState.STATE_QUEUED;
					  this.taskStage = TaskStage.STAGE_POST;
				  } 
				  if ((this.taskStage == TaskStage.STAGE_POST) && (this.taskState == TaskState.STATE_RUNNING)) {
					  this.taskErrorCause = null;
					  scope.beginStep();
					  try {
						  this.result = postRun(); //derived run method
					  } catch (NullPointerException ex) {
						  this.result = errorText(ex);
						  this.taskErrorCause = ex;
						  ex.printStackTrace();
					  } catch (Exception ex) {
						  this.result = errorText(ex);
						  this.taskErrorCause = ex;
					  }
					  // On success the stage is left at STAGE_POST; run() never sets STAGE_DONE
					  // itself and only exits when it sees it.
					  if (this.result == null) {
						  this.taskState = TaskState.STATE_SUCCESS;
						  this.taskStage = TaskStage.STAGE_POST;
						  return;
					  }
					  this.taskState = TaskState.STATE_FAILURE;
					  logOuterFailure(ErrorCode.TTH211, "Result failed - " + this.result, this.taskErrorCause);
					  return;
				  } 
				  // Reached when no step ran on this pass. Unless the stage is DONE, the loop
				  // sleeps two seconds and checks again, and an interrupt only shortens that wait.
				  if (this.taskStage == TaskStage.STAGE_DONE) {
					  return;
				  }
				  try {
					  Thread.sleep(2000L);
				  } catch (InterruptedException ex) {
					  //nothing
				  }
			  }
		  } finally {
			  // Clear the per-run scope
			  this.customerScope = null;
		  }
	  }

	/**
	 * Opens the {@link CustomerLog.Scope} for this task from its operation, customer run id,
	 * customer file id and table.
	 */
	CustomerLog.Scope openCustomerLogScope() {
		// Its inputs come from the overridable getters and tabName, read when run() starts.
		return XlCustomerLogContext.open(getOperation(), getCustomerRunId(), getCustomerFileId(), tabName);
	}

	/**
	 * The exception's message, or its toString when it has none, so a failed step never leaves a
	 * null result that reads as success.
	 */
	static String errorText(Exception ex) {
		return (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
	}

	/**
	 * Operation used by {@link #openCustomerLogScope()}. Default returns {@code null}.
	 */
	protected Operation getOperation() {
		return null;
	}

	/**
	 * Customer run id used by {@link #openCustomerLogScope()}; defaults to {@link #customerRunToken}.
	 */
	protected String getCustomerRunId() {
		return this.customerRunToken;
	}

	/**
	 * Logs an outer failure, using the cause when present and the fallback message otherwise.
	 */
	private void logOuterFailure(ErrorCode code, String fallback, Throwable cause) {
		// When an exception was caught, it is logged in place of the built message, so that text
		// is not logged.
		logStepFailure(code, cause != null ? cause : fallback);
	}

	/**
	 * Emits a failure through {@link Central#logLocal} when the current scope has a report,
	 * otherwise through {@link Central#log}.
	 */
	protected void logStepFailure(ErrorCode code, Object detail) {
		// Read once into a local, so the null check and the hasReport call use the same scope.
		final CustomerLog.Scope scope = this.customerScope;
		if ((scope == null) || ! scope.hasReport()) {
			Central.log(code, detail);
			return;
		}
		Central.logLocal(code, detail);
	}

    /**
     * Customer file id used by {@link #openCustomerLogScope()}. The base class returns null.
     */
    protected String getCustomerFileId() {
        return null;
    }

	  
	  /**
	   * Zero means the time was never recorded and gives null. Each call builds its own formatter,
	   * so no SimpleDateFormat is shared between threads.
	   */
	  public static String toTimestamp(long time) {
		  if (time == 0) {
			  return null;
		  }
		  SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		  f.setTimeZone(TimeZone.getTimeZone("UTC"));
		  return f.format(new Date(time));
	  }
	  
	  /**
	   * Checked in this order, so the first matching instanceof decides the label. Unmatched
	   * subclasses report "Unknown".
	   */
	  public String getType() {
		  if (this instanceof CountThread) {
			  return "Count"; 
		  } else if (this instanceof ExtractLoadThread) {
			  return "Sync";
		  } else if (this instanceof QuickCompareThread) {
			  return "QComp";
		  } else if (this instanceof AutoSliceThread) {
			  return "AutoSlice";
		  } else if (this instanceof SliceThread) {
			  return "Slice";
		  } else if (this instanceof DummyThread) {
			  return ((DummyThread)this).operation;
		  }
		  return "Unknown";
	  }
	  
	  public String getTable() {
		  return this.tabName;
	  }
	  
	  /**
	   * Hand-built JSON. Only the table, slice name and error text go through JsonUtils.escape,
	   * and slice values of -1 become the null literal.
	   */
	  public String getTaskJson() {
		  StringBuffer sb = new StringBuffer();
		  sb.append("{");
		  sb.append("\"taskId\":\"" + this.runId + "\",");
		  sb.append("\"taskType\":\"" + getType() + "\",");
		  sb.append("\"stage\":\"" + getTaskStageCode() + "\",");
		  sb.append("\"status\":\"" + getTaskStateCode() + "\",");
		  sb.append("\"table\":\"" + JsonUtils.escape(getTable()) + "\",");
		  sb.append("\"sliceInx\":" + String.valueOf(getSliceInx() == -1 ? "null" : getSliceInx()) + ",");
		  sb.append("\"sliceCount\":" + String.valueOf(this.totalSlices == -1 ? "null" : this.totalSlices) + ",");
		  sb.append("\"sliceName\":\"" + JsonUtils.escape(getSliceName()) + "\",");
		  sb.append("\"schedTS\":\"" + toTimestamp(schedTS) + "\",");
		  sb.append("\"srcStartTS\":\"" + toTimestamp(this.srcStartTS) + "\",");
		  sb.append("\"schedDuration\":" + this.schedDuration + ",");
		  sb.append("\"srcEndTS\":\"" + toTimestamp(srcEndTS) + "\",");
		  sb.append("\"srcDuration\":" + this.srcDuration + ",");
		  sb.append("\"dstStartTS\":\"" + toTimestamp(dstStartTS) + "\",");
		  sb.append("\"dstEndTS\":\"" + toTimestamp(dstEndTS) + "\",");
		  sb.append("\"waitDuration\":" + this.waitDuration + ",");
		  sb.append("\"dstDuration\":" + this.dstDuration + ",");
		  sb.append("\"srcRecCount\":" + this.xferCount + ",");
		  sb.append("\"dstRecCount\":" + this.updateCount);
		  if (this.result != null) {
			  // Before escaping, double quotes become single quotes, carriage returns are dropped
			  // and other control characters become spaces.
			  sb.append(",\"error\":\"" + JsonUtils.escape(this.result.replaceAll("\"", "'").replaceAll("\r","").replaceAll("[\\x00-\\x1F]", " ")) + "\"");
		  }
		  sb.append("}");
		  return sb.toString();
	  }
	  
	  public int getSliceInx() {
		  return this.sliceInx;
	  }
	  
	  public String getSliceName() {
	    return "None";
	  }
	  
	  /**
	   * Sorting ascending puts finished tasks ("0") first, then running ("1"), then queued ("2").
	   * Within each group the order is by schedule time to the second, in the default time zone.
	   */
	  public String getSortKey() {
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  String dt = sdf.format(new Date(schedTS));
		  switch (this.taskState) {
		  case STATE_QUEUED:
			  return "2:" + dt;
		  case STATE_RUNNING:
			  return "1:" + dt;
		  case STATE_FAILURE:
		  case STATE_CANCEL:
		  case STATE_SUCCESS:
			  return "0:" + dt;
		  }
		  return "?:" + dt;
		  
	  }
	  
	  /**
	   * Shared by all instances; lastTS and seq are touched only inside the synchronized
	   * getNextId.
	   */
	  static long lastTS = 0;
	  static int seq = 0;
	  
	  /**
	   * Id is "Run", then the millisecond time in hex padded to 12 digits, then a per-millisecond
	   * counter in hex padded to 4. Two calls in the same millisecond end in "0001" and "0002",
	   * and the counter restarts at 1 on the next millisecond.
	   */
	  public synchronized static String getNextId() {
	    long now = System.currentTimeMillis();
	    if (now == lastTS) {
	      seq++;
	    } else {
	      lastTS = now;
	      seq = 1;
	    }
	    String ts = Long.toHexString(lastTS);
	    String s = Integer.toHexString(seq);
	    return "Run" + "000000000000".substring(ts.length()) + ts + "0000".substring(s.length()) + s;
	  }

}
