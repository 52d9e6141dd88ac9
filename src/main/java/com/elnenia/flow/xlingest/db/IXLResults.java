/*
 * Declares the results store for an ingest run. The same calls work whether the results live in
 * memory or in the database. reconcile aligns stored results with the configured tables. The
 * table-level setters and the copy methods move sizing and slice-plan data out of TableStatistics.
 * setSliceResults records each slice outcome, and the summary and count getters read totals back.
 * It extends Runnable, and start() begins any background threads, so an implementation can do its
 * work on a separate thread.
 */
package com.elnenia.flow.xlingest.db;

import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.TableStatistics;

import java.util.HashMap;
import java.util.List;

/**
 * Interface for results - do the right thing whether in memory or DB
 */
public interface IXLResults extends Runnable {

	/**
	 * Reconcile with current progress and config
	 * - remove results for tables that not in config
	 * - set up record for each table
	 */
	public void reconcile(ConfigManager config);
	/**
	 * Set an item for the given destination table
	 */
	public void setTabResults(String tab, String col, Object... val);
	/**
	 * Set slice values
	 */
	public void setTabSliceLimits(String rTab, boolean isMore, List<String> sliceCutList,
		List<Long> sliceCountList);
	/**
	 * Copy results for sizings phase that were stored in stats
	 * structure into results table.
	 */
	public void copySizingResults(String tab,
		TableStatistics stats);

	/**
	 * Copy results for slice planning that were stored in stats
	 * structure into results (JSON/DB) table. This is a similar function
	 * to copySizingResults but has the table rather than view name
	 */
	public void copySlicePlanResults(String rTab,
		TableStatistics stats, String schemaName, String tabName);
	/**
	 * Set a single slice result.
	 * The tab will be a dest tab name.
	 * It can be "Ok", "Fail", "Warn"
	 * and can be followed by pairs of parameter name and value.
	 */
	public void setSliceResults(String tab, String slice,
			String type, String ts, String msg, Object... args);
	/**
	 * Return the count for the given table.
	 * The input table will be a destination tab name.
	 */
	public Long getTabCount(String tab);
	/**
	 * Return a push summary - an array of objects to be moved into JSON
	 */
	public List<HashMap<String,Object>> getSummary();

	/**
	 * Tables are named here with the same tab strings used by the other per-table methods.
	 */
	public List<HashMap<String,Object>> getTabSummary(String tab);

	/** @return number of tables */
	int getTableCount();
	/** @return total records */
	long getRecordCount();
	/** @return total slices */
	int getSliceCount();
	/** @return total partitions */
	int getPartitionCount();

	/**
	 * Start any threads etc for DB
	 */
	void start();

}
