/*
 * Computes a slice plan for one table in the source phase and, after the run, writes that plan
 * into the configuration. srcRun creates the source driver and a SliceStrategy and keeps the
 * strategy, so that postRun can read the plan's column, limits, counts and prefix size; there is
 * no destination phase.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.strategy.SliceStrategy;

/**
 * Runs auto slice.
 *
 */
public class AutoSliceThread extends TaskThread {

	/**
	 * Set by srcRun and read by postRun; it stays null if srcRun failed before creating it, which
	 * postRun checks.
	 */
	private SliceStrategy sliceStrategy;

	public AutoSliceThread(String tab) {
		tabName = tab;
	}

	@Override
	public String srcRun(ThreadPool pool) {
		parent = pool;
		try {
			SrcDriver srcDrv = srcDriver = SrcDriver.create(runId);
			srcStartTS = System.currentTimeMillis();
			// schedDuration is the gap between scheduling (schedTS, set outside this class) and
			// the start of the source phase.
			schedDuration = srcStartTS - schedTS;

			sliceStrategy = new SliceStrategy(tabName, srcDrv);
			sliceStrategy.execute();
			
			// The task's result is whatever error message the strategy reports, returned as is.
			srcErrorMsg = sliceStrategy.getErrorMessage();
			srcEndTS = System.currentTimeMillis();
			srcDuration = srcEndTS - srcStartTS;

			return srcErrorMsg;
			
		} catch (TaskThreadCancelException ex) {
			srcErrorMsg = "Task cancelled";
			return srcErrorMsg;
		} catch (Exception ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTH034, ex);
			srcErrorMsg = ex.toString();
			return srcErrorMsg;
		}
	}

	@Override
	public String dstRun(ThreadPool pool) {
		return null;
	}
	
	public boolean hasDstRun() {
		return false;
	}

	@Override
	public String postRun() {
		// move slice plan to params
		// return failure if task cancelled
		if (srcDriver != null && srcDriver.isCancelled()) {
			return "Task cancelled";
		}
		// Applied only after the cancellation check, so a cancelled run never writes its plan into
		// the configuration.
		if (sliceStrategy != null && sliceStrategy.hasSlicePlan()) {
			// move the slice plan to the params
			ConfigFacade.getConfig().applySlicePlan(tabName, false,
					sliceStrategy.getSliceColumn(), sliceStrategy.getSliceLimits(),
					sliceStrategy.getSliceCounts(), sliceStrategy.getPrefixSize());
		}
		return null;
	}

	@Override
	public String getTaskCode() {
		// For example, table db.orders gives AutoSlice:db.orders:(auto).
		return getType() + ":" + tabName + ":" + "(auto)";
	}

	@Override
	public String getType() {
		return "AutoSlice";
	}

	@Override
	protected Operation getOperation() {
		return Operation.SLICE;
	}
}
