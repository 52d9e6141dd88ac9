/*
 * Keeps per-table transfer results in a sorted in-memory map and mirrors the map to a JSON file,
 * rewriting the whole file after each update. Writers (setTabResults, setTabSliceLimits,
 * copySizingResults, copySlicePlanResults, setSliceResults) create a table block when needed,
 * change it and call save. Readers (getSummary, getTabSummary) derive status and variation figures
 * from the stored source and destination record counts. getSummary also merges in the configured
 * table list and the live task pool state. Most public methods are synchronized on this instance,
 * so their reads and updates of the shared map do not interleave; run is a background checkpoint
 * that saves when dirty is set.
 */
package com.elnenia.flow.xlingest.db;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.driver.Driver;
import com.elnenia.flow.xlingest.driver.DstDriver;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThread;
import com.elnenia.flow.xlingest.thread.ThreadPool;
import com.elnenia.flow.xlingest.util.JsonUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class stores and retrieves transfer results using a JSON file, written
 * whenever an update occurs.
 *
 * The file is a map keyed by table name. Each table entry holds source
 * statistics (count, min, max, row size, slice column and type) and a
 * sliceList with one entry per slice containing:
 *
 * sliceName  - slice identifier
 * sliceMin   - lowest limit
 * sliceMax   - highest limit
 * srcRecords - source count of records
 * dstRecords - destination count of records
 */
public class IXLResultsJson extends Thread implements IXLResults
{
  /**
   * Milliseconds run() sleeps between passes: 60 * 1000 = 60,000, one minute.
   */
  final static int    LOOP_DELAY           = 60 * 1000;    // Let count changes accumulate
  /**
   * Pass count at which run() starts calling reconcile; loopCount is never reset, so every pass
   * from the fifth on does so.
   */
  final static int    LOOP_RECONCILE_COUNT = 5;            // Loops before reconciling

  // Built in names
  public final static String FULL_TAB_SLICE_NAME = "Full Table";

  // Table Keys
  public static final String TAB_NAME             = "tabName";                // Table name and key
  public static final String B_TAB_SELECTED       = "selected";               // Table selected
  public static final String L_TAB_SRC_SLICE_COL  = "sliceCol";               // Field used to slice
  public static final String L_TAB_SRC_SLICE_TYPE = "sliceType";              // Slicing strategy
  public static final String L_TAB_SRC_COUNT      = "srcCount";               // Source record count
  /**
   * Same text as T_SLICE_SRC_START_TS; the two are kept apart only by living in different maps,
   * the table block and a slice entry.
   */
  public static final String T_TAB_SRC_COUNT_TS   = "srcRunTime";             // Source count date
  public static final String T_TAB_SRC_COUNT_END_TS = "srcEndTime";           // Source count end date
  /**
   * Same text as L_SLICE_SRC_DURATION, kept apart only by being stored in the table block rather
   * than in a slice entry.
   */
  public static final String L_TAB_SRC_COUNT_DURATION = "srcDuration";        // Source count in ms
  public static final String L_TAB_SRC_MIN        = "srcMin";                 // Src min
  public static final String L_TAB_SRC_MAX        = "srcMax";                 // Src max
  public static final String L_TAB_SRC_ROW_SIZE   = "srcRowSize";             // Source avg row size
  public static final String L_TAB_SRC_1K_TIME    = "src1KTime";              // Source transfer time per 1K
  public static final String L_TAB_PREFIX_SIZE    = "prefixSize";             // Shortest slice name prefix
  /**
   * Key of the table block entry holding the list of slice maps; getSliceCount and
   * getPartitionCount tell sliced lists from partition lists by whether the first entry has a
   * sliceMax.
   */
  public static final String SLICE_LIST           = "sliceList";              // Slice list key

  // Slices
  public static final String L_SLICE_SEQ          = "sliceSeq";               // Slice limit sequence
  public static final String S_SLICE_STATUS       = "status";                 // Ingest status
  public static final String S_SLICE_LIMIT_LOW    = "sliceMin";               // sliceMin
  public static final String S_SLICE_LIMIT_HIGH   = "sliceMax";               // sliceMax
  public static final String S_SLICE_LIMIT_NAME   = "sliceName";              // sliceName
  public static final String L_SLICE_SRC_REC_COUNT= "srcRecords";             // Source count of records
  public static final String L_SLICE_DST_REC_COUNT= "dstRecords";             // Destination count of records
  public static final String T_SLICE_SCHED_TS     = "schedTime";              // Slice scheduled time (SQL Format)
  public static final String T_SLICE_SRC_START_TS = "srcRunTime";             // Slice source start time (SQL Format)
  public static final String T_SLICE_SRC_END_TS   = "srcEndTime";             // Slice source end time   (SQL Format)
  public static final String T_SLICE_DST_START_TS = "dstRunTime";             // Slice ingest start time (SQL Format)
  public static final String T_SLICE_DST_END_TS   = "dstEndTime";             // Slice ingest end time   (SQL Format)
  public static final String L_SLICE_SCHED_DURATION = "schedDuration";        // Duration of ingest
  public static final String L_SLICE_SRC_DURATION = "srcDuration";            // Duration of source count
  public static final String L_SLICE_WAIT_DURATION = "waitDuration";          // Duration waiting to source count
  public static final String L_SLICE_DST_DURATION = "dstDuration";            // Duration of dest count
  public static final String S_SLICE_FILE_NAME    = "fileName";               // Name of target file

  /**
   * Path read by load and fully rewritten by each save.
   */
  protected String  inpFile;
  /**
   * Read by run() to decide whether to checkpoint, and cleared after each such save.
   */
  protected boolean dirty    = false;
  /**
   * Maps each table name to its table block; a TreeMap so the saved JSON lists tables in name
   * order. load replaces this map rather than clearing it.
   */
  Map<String, Object> results     = new TreeMap<String, Object>();

  /**
   * Loads at once, so a missing file is created empty during construction; the checkpoint loop
   * runs only after start() is called on this thread.
   */
  public IXLResultsJson(String file)
  {
    inpFile = file;
    load();
  }

  /**
   * Checkpoint results.
   */
  @Override
  public void run()
  {
    int loopCount = 0;
    while (true)
    {
      // Pre-increment plus a sleep after each pass means the first reconcile happens on the fifth
      // pass, about four minutes after start.
      if (++loopCount >= LOOP_RECONCILE_COUNT)
      {
        reconcile(ConfigFacade.getIngestConfig());
      }
      if (dirty)
      {
        // save logs its own errors and does not throw, so dirty is always cleared after this call.
        save();
        dirty = false;
      }
      try
      {
        // An interrupt only cuts one sleep short; the loop has no exit, so interrupting never
        // stops the thread.
        sleep(LOOP_DELAY);
      }
      catch (InterruptedException ex)
      {
        // do nothing
      }
    }
  }

  /**
   * Reconcile the results against the configuration.
   *
   * @param cm the config manager instance
   */
  @Override
  public synchronized void reconcile(ConfigManager cm)
  {
    // not currently implemented
  }

  /**
   * Get the count for the table.
   *
   * @param  tabName source table key to the results.
   * @return         count of records in the source table.
   */
  @Override
  public synchronized Long getTabCount(String tabName)
  {
    // Returns null both when the table has no block and when srcCount is absent or is neither an
    // Integer nor a Long.
    HashMap<String, Object> tab = JsonUtils.getHashMap(results.get(tabName));
    if (tab == null)
    {
      return null;
    }
    Object o = tab.get(L_TAB_SRC_COUNT);
    if (o != null)
    {
      // The stored count may be an Integer or a Long; an Integer is widened, e.g. 42 becomes 42L.
      if (o instanceof Integer)
      {
        return new Long(((Integer)o).intValue());
      }
      else if (o instanceof Long)
      {
        return (Long)o;
      }
    }
    return null;
  }

  /**
   * Get the summary
   *
   * @return list of records with summary info
   */
  @Override
  public synchronized List<HashMap<String, Object>> getSummary()
  {
    // One summary map per selected table in the local config, in the section's key order; the list
    // is empty if that section is missing.
    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    ConfigManager cm      = ConfigFacade.getLocalConfig();   // Use local file to get latest updates
    Map<String, Map<String, String>> mapMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
    if (mapMap == null)
    {
      return list;
    }

    // May be null, in which case no Running or Scheduled status and no taskProgress is reported.
    ThreadPool pool = IXLMain.getPool();

    // Build the sets of tables with tracked tasks in flight, and of those with a
    // task actually running.
    Set<String> activeTables  = new HashSet<String>();
    Set<String> runningTables = new HashSet<String>();
    if (pool != null)
    {
      for (TaskThread t : pool.getCurrentTaskList())
      {
        // Only tasks the pool tracks for table progress count: a table is active if any such task
        // exists, and running if one of them has state code 'R'.
        if (t.getTable() != null && ThreadPool.tracksTableProgress(t))
        {
          activeTables.add(t.getTable());
          if (t.getTaskStateCode() == 'R')    // running
          {
            runningTables.add(t.getTable());
          }
        }
      }
    }

    for (String key : mapMap.keySet())
    {
      Map<String, String> map = mapMap.get(key);
      String              sel = map.get("select");
      // A table with no select parameter counts as selected; any value other than "Y" excludes it.
      if (sel == null || sel.equals("Y"))
      {
        HashMap<String, Object> tabMap     = new HashMap<String, Object>();

        tabMap.put(TAB_NAME, key);

        HashMap<String, Object> tabResult  = JsonUtils.getHashMap(results.get(key));
        // "Z" marks that no slice has been seen yet, and it sorts after timestamps that start with
        // digits, so the first real timestamp replaces it. Once any slice lacks a start time the
        // value becomes null and stays null, so no srcRunTime is reported.
        String srcRunTime = "Z";
        int    srcSlices  = 0;
        long   srcCount   = 0;
        long   dstCount   = 0;
        int    successCount = 0;
        int    failureCount = 0;
        int    unknownCount = 0;
        if (tabResult != null)
        {
          List<Object>sliceList = JsonUtils.getList(tabResult, SLICE_LIST);
          if (sliceList != null)
          {
            for (Object o1 : sliceList)
            {
              HashMap<String, Object> slice = JsonUtils.getHashMap(o1);

              // Every entry counts as a slice, whether or not it has counts.
              srcSlices++;

              Long sl = JsonUtils.getLong(slice, L_SLICE_SRC_REC_COUNT);
              if (sl != null)
              {
                srcCount += sl.longValue();
              }
              Long dl = JsonUtils.getLong(slice, L_SLICE_DST_REC_COUNT);
              if (dl != null)
              {
                dstCount += dl.longValue();
              }

              // A slice is a success when both counts exist and the destination is within 10% of
              // the source, a failure when both exist but differ by more, and unknown until both
              // are recorded.
              if (sl != null && dl != null)
              {
                if (isNearEnough(sl, dl))
                {
                  successCount++;
                }
                else
                {
                  failureCount++;
                }
              }
              else
              {
                unknownCount++;        // Not both counted yet
              }

              String ts = (String)slice.get(T_SLICE_SRC_START_TS);
              if (ts == null)
              {
                srcRunTime = null; // No timestamp
              }
              else
              {
                // Keeps the lexicographically smallest start time, which for fixed-width SQL
                // timestamps is the earliest.
                if (srcRunTime != null)
                {
                  if (srcRunTime.compareTo(ts) > 0)
                  {
                    srcRunTime = ts;
                  }
                }
              }
            }
          }
        }

        // skip defaults to "N" when the table config sets none.
        String s = map.get("skip");
        if (s == null)
        {
          s = "N";
        }
        tabMap.put ("skip", s);
        if (srcRunTime != null && !srcRunTime.equals("Z"))
        {
          tabMap.put(T_TAB_SRC_COUNT_TS, srcRunTime);
        }
        tabMap.put("srcSlices",         srcSlices);
        tabMap.put("srcRecCount",       srcCount);
        tabMap.put("dstRecCount",       dstCount);
        tabMap.put("successCount",      successCount);
        tabMap.put("failureCount",      failureCount);
        tabMap.put("unknownCount",      unknownCount);
        // Any failure gives Error even when some slices are unknown. OK needs no failures and no
        // unknowns, so a table with no slices reports OK. Three successes and one unknown give
        // Unknown.
        if (failureCount == 0 && unknownCount == 0)
          tabMap.put(S_SLICE_STATUS, "OK");
        else if (failureCount > 0)
          tabMap.put(S_SLICE_STATUS, "Error");
        else
          tabMap.put(S_SLICE_STATUS, "Unknown");

        // Report completed/total task counts for tables still in flight; drop the
        // progress entry of tables that are no longer in flight.
        int[] progress = (pool == null) ? null : pool.getTableProgress(key);
        // A non-null progress holds completed and total task counts; for an active table they
        // override the status and appear as, e.g., "3/8". Progress for a table with no tracked
        // task left is dropped here, so reading the summary also clears finished entries.
        if (progress != null)
        {
          if (activeTables.contains(key))
          {
            tabMap.put(S_SLICE_STATUS, runningTables.contains(key) ? "Running" : "Scheduled");
            tabMap.put("taskProgress", progress[0] + "/" + progress[1]);
          }
          else
          {
            pool.dropTableProgress(key);
          }
        }
        // Variation is the destination shortfall as a rounded percentage of the source: src 1000
        // and dst 945 give 100 * 55 / 1000 = 5.5, and 5.5 + 0.5 truncates to "6%". With no source
        // records it is "100%" when dst is also 0 and "0%" otherwise.
        if (srcCount == 0)
        {
          tabMap.put ("variation", (dstCount == 0) ? "100%" : "0%");
        }
        else
        {
          double perc = 100 * (1.0 * srcCount - dstCount) / srcCount;
          int    intPerc = (int)(perc + 0.5);
          tabMap.put ("variation", "" + intPerc + "%");
        }

        // The compression-restricted flag comes from a DstDriver created with the name "null"; it
        // is true when that driver reports it cannot be queried.
        DstDriver dd = DstDriver.create("null");
        tabMap.put ("isCompRestricted", !dd.isQueryable());

        list.add(tabMap);
      }
    }
    return list;
  }

  /**
   * Get the list of slices for the table.
   *
   * @param  tab source table key to the results.
   * @return     list of maps with limit info for each slice.
   */
  @Override
  public synchronized List<HashMap<String, Object>>getTabSummary(String tab)
  {
    HashMap<String, Object> tabResult   = JsonUtils.getHashMap(results.get(tab));
    List<HashMap<String, Object>> list  = null;

    // Seeds the slice list on first read. A table with no sliceList and no partition_folder in the
    // ingest config gets a list built from its configured slices parameter, and that list is
    // saved.
    if (tabResult == null || tabResult.get(SLICE_LIST) == null)
    {
      // No slices recorded yet; unless the table is partitioned, build them from
      // the configured slice limits.
      Map<String, String>configParams =
          ConfigFacade.getIngestConfig().
          getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
      boolean isPartition = false;
      if (configParams != null)
      {
        String partFolder = configParams.get("partition_folder");
        if (partFolder != null && partFolder.length() > 0)
        {
          isPartition = true;
        }
      }
      if (!isPartition)
      {
        ConfigManager cm    = ConfigFacade.getLocalConfig();   // Use local file to get latest updates
        String slices = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab,
                "slices", "");
        String []fld  = SrcDriver.parseSliceLimits(slices);
        // No parsed limits gives a single Full Table slice; n limits give n - 1 range slices.
        if (fld.length == 0)
        {
          setTabSliceLimits(tab, false, null, null);
        }
        else
        {
          setTabSliceLimits(tab, false, Arrays.asList(fld), null);
        }
        // Re-read because setTabSliceLimits has just stored a new slice list in the table block.
        tabResult   = JsonUtils.getHashMap(results.get(tab));
      }
    }
    // For a partitioned table with nothing recorded yet, the result stays null.
    if (tabResult != null && tabResult.get(SLICE_LIST) != null)
    {
      list = JsonUtils.getHMList(tabResult, SLICE_LIST);

      for (HashMap<String, Object> map : list)
      {
        // Status and variation are set on the returned maps using the same 10% and rounding rules
        // as getSummary; a slice missing either count is Unknown.
        if (map.get(L_SLICE_SRC_REC_COUNT) != null &&
            map.get(L_SLICE_DST_REC_COUNT) != null)
        {
          long srcRecs = JsonUtils.getLong(map, L_SLICE_SRC_REC_COUNT);
          long dstRecs = JsonUtils.getLong(map, L_SLICE_DST_REC_COUNT);
          if (isNearEnough(srcRecs, dstRecs))
            map.put(S_SLICE_STATUS, "OK");
          else
            map.put(S_SLICE_STATUS, "Error");
          if (srcRecs == 0)
          {
            map.put ("variation", (dstRecs == 0) ? "100%" : "0%");
          }
          else
          {
            double perc = 100 * (1.0 * srcRecs - dstRecs) / srcRecs;
            int    intPerc = (int)(perc + 0.5);
            map.put ("variation", "" + intPerc + "%");
          }
        }
        else
        {
          map.put(S_SLICE_STATUS, "Unknown");
        }
      }
    }

    return list;
  }

  /**
   * Add a results message to store the current values in the tables.
   *
   * @param  tabName source table key to the results.
   * @param  type    table operation type (create ddl, source count, etc.)
   * @param  args    results to store with key value.
   */
  @Override
  public synchronized void setTabResults(String tabName, String type, Object... args)
  {
    // Update pieces in memory
    HashMap<String, Object> tab = JsonUtils.getHashMap(results.get(tabName));
    HashMap<String, Object> rec = new HashMap<String, Object>();

    rec.put(TAB_NAME, tabName);
    rec.put ("operation", type);

    // Creates the table block on first use, so results can be recorded before any slicing exists.
    if (tab == null)
    {
      tab = new HashMap<String, Object>();
      results.put(tabName, tab);
    }
    // args alternate key and value, e.g. ("srcCount", 500L) stores srcCount = 500. Keys must be
    // Strings, an odd count throws on the missing value, and existing keys are overwritten.
    for (int i=0; i<args.length; i+=2)
    {
      tab.put((String)args[i], args[i+1]);
      rec.put((String)args[i], args[i+1]);
    }

    // Update file
    save();
  }

  /**
   * Set the slice limits for the table.
   *
   * @param  tabName       source table key to the results.
   * @param  isPartition   true if this is not sliced or is a partition list
   * @param  limitValues   if !isPartition, values of limits else file names of metadata files
   * @param  limitCounts   count for each metadata file or null
   */
  @Override
  public synchronized void setTabSliceLimits(String tabName, boolean isPartition,
                                             List<String> limitValues,
                                             List<Long>   limitCounts)
  {
    // Update pieces in memory
    HashMap<String, Object> tab = ensureTab(tabName);

    // Replaces any existing slice list, dropping counts and times recorded for the old slices.
    tab.put(SLICE_LIST, buildSliceList(isPartition, limitValues, limitCounts));

    // Update file
    save();
  }

  // Write sizing results into the table block. Only non-null fields are copied.
  @Override
  public synchronized void copySizingResults(String tabName, TableStatistics stats)
  {
    // A null stats object changes nothing and writes nothing.
    if (stats == null)
    {
      return;
    }
    HashMap<String, Object> tab = ensureTab(tabName);
    boolean changed = false;
    // Each null field leaves the stored value as it was; the file is rewritten only if at least
    // one field was copied.
    if (stats.count != null)
    {
      tab.put(L_TAB_SRC_COUNT, stats.count);
      changed = true;
    }
    if (stats.minColValue != null)
    {
      tab.put(L_TAB_SRC_MIN, stats.minColValue);
      changed = true;
    }
    if (stats.maxColValue != null)
    {
      tab.put(L_TAB_SRC_MAX, stats.maxColValue);
      changed = true;
    }
    if (stats.rowSize != null)
    {
      tab.put(L_TAB_SRC_ROW_SIZE, stats.rowSize);
      changed = true;
    }
    if (stats.xferDurationUsPerRec != null)
    {
      tab.put(L_TAB_SRC_1K_TIME, stats.xferDurationUsPerRec);
      changed = true;
    }
    if (changed)
    {
      save();
    }
  }

  // Write a resolved slicing plan into the table block, replacing its slice list.
  @Override
  public synchronized void copySlicePlanResults(String tabName, TableStatistics stats,
                                                String sliceCol, String sliceType)
  {
    if (stats == null)
    {
      return;
    }
    HashMap<String, Object> tab = ensureTab(tabName);
    // An empty (not null) limits list means the plan is unsliced: slice column and type are
    // removed and the list becomes a single Full Table entry. A null list keeps the existing slice
    // list but still updates column, type and prefix size.
    boolean unsliced = (stats.sliceLimitsList != null && stats.sliceLimitsList.isEmpty());
    if (unsliced)
    {
      tab.remove(L_TAB_SRC_SLICE_COL);
      tab.remove(L_TAB_SRC_SLICE_TYPE);
    }
    else
    {
      // Empty column or type leaves the previous value in place.
      if (sliceCol != null && sliceCol.length() > 0)
      {
        tab.put(L_TAB_SRC_SLICE_COL, sliceCol);
      }
      if (sliceType != null && sliceType.length() > 0 && !unsliced)
      {
        tab.put(L_TAB_SRC_SLICE_TYPE, sliceType);
      }
    }
    // prefixSize is written on every call, even when it is null.
    tab.put(L_TAB_PREFIX_SIZE, stats.prefixSize);
    if (unsliced)
    {
      tab.put(SLICE_LIST, buildSliceList(false, null, null));
    }
    else if (stats.sliceLimitsList != null)
    {
      // Counts in sliceCountList pair with slices by index; a slice with no matching count is left
      // without srcRecords.
      tab.put(SLICE_LIST, buildSliceList(false, stats.sliceLimitsList, stats.sliceCountList));
    }
    save();
  }

  /**
   * Get the table block, creating the table and its block if needed.
   *
   * @param  tabName source table key to the results.
   * @return         the table's result block.
   */
  private HashMap<String, Object> ensureTab(String tabName)
  {
    HashMap<String, Object> tab = JsonUtils.getHashMap(results.get(tabName));
    if (tab == null)
    {
      tab = new HashMap<String, Object>();
      results.put(tabName, tab);
    }
    return tab;
  }

  /**
   * Build the standard sliceList entries (no limits, or partition name + count, or one
   * entry per sliced range). Shared by setTabSliceLimits and copySlicePlanResults.
   *
   * @param  isPartition   true if this is not sliced or is a partition list
   * @param  limitValues   if !isPartition, values of limits else file names of metadata files
   * @param  limitCounts   count for each metadata file or null
   * @return               the new sliceList
   */
  private List<Object> buildSliceList(boolean isPartition, List<String> limitValues,
                                      List<Long> limitCounts)
  {
    List<Object> sList = new ArrayList<Object>();
    // For partitions, each name in limitValues becomes one entry with no limits, and its count is
    // taken by index or set to 0 when absent. limitValues must be non-null here.
    if (isPartition)
    {
      for (int i=0; i<limitValues.size(); i++)
      {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(S_SLICE_LIMIT_NAME, limitValues.get(i));
        if (limitCounts != null && i < limitCounts.size())
        {
          map.put(L_SLICE_SRC_REC_COUNT, limitCounts.get(i));
        }
        else
        {
          map.put(L_SLICE_SRC_REC_COUNT, 0);
        }
        sList.add(map);
      }
    }
    else if (limitValues == null)
    {
      // No limits: one Full Table entry whose null sliceMin and sliceMax make sameLimits match it
      // by name.
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put(S_SLICE_LIMIT_LOW, null);
      map.put(S_SLICE_LIMIT_HIGH, null);
      map.put(S_SLICE_LIMIT_NAME, FULL_TAB_SLICE_NAME);
      sList.add(map);
    }
    else
    {
      // Consecutive limits bound each slice, so n values give n - 1 slices. ["0", "100", "200"]
      // yields 0–100 and 100–200 with sliceSeq 0 and 1, while a single value yields none. Names
      // come from Driver.getLimitName.
      for (int i=0; i<(limitValues.size() - 1); i++)
      {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(L_SLICE_SEQ, i);
        map.put(S_SLICE_LIMIT_LOW, limitValues.get(i));
        map.put(S_SLICE_LIMIT_HIGH, limitValues.get(i+1));
        map.put(S_SLICE_LIMIT_NAME, Driver.getLimitName(limitValues.get(i), limitValues.get(i+1)));
        if (limitCounts != null && i < limitCounts.size())
        {
          map.put(L_SLICE_SRC_REC_COUNT, limitCounts.get(i));
        }
        sList.add(map);
      }
    }
    return sList;
  }

  /**
   * Add a slice message to store the current values in the tables.
   *
   * @param  tabName     source table key to the results.
   * @param  type        table operation type (create ddl, source count, etc.)
   * @param  sliceName   name of the slice
   * @param  sliceMin    lowest limit of the slice
   * @param  sliceMax    highest limit of the slice
   * @param  args        results to store with key value.
   */
  @Override
  public synchronized void setSliceResults(String tabName, String type,
          String sliceName, String sliceMin, String sliceMax, Object... args)
  {
    HashMap<String, Object> rec = new HashMap<String, Object>();

    // Update pieces in memory
    rec.put(TAB_NAME, tabName);
    // The log record shows "Full Table" whenever sliceMin is null or empty, and "min-max"
    // otherwise.
    if (sliceMin == null || sliceMin.length() == 0)
      rec.put("sliceLimits", "Full Table");
    else
      rec.put("sliceLimits", sliceMin + "-" + sliceMax);
    rec.put ("operation", type);

    HashMap<String, Object> sliceMap = null;
    HashMap<String, Object> tab = JsonUtils.getHashMap(results.get(tabName));
    if (tab == null)
    {
      tab = new HashMap<String, Object>();
      results.put(tabName, tab);
    }
    List<Object> sList = JsonUtils.getList(tab, SLICE_LIST);
    if (sList == null)
    {
      sList = new ArrayList<Object>();
      tab.put(SLICE_LIST, sList);
    }
    // Finds the stored slice with the same limits, or with the same name when neither side has
    // limits; only the first match is updated.
    for (Object o2 : sList)
    {
      HashMap<String, Object> sMap = JsonUtils.getHashMap(o2);

      String s1 = (String)sMap.get(S_SLICE_LIMIT_LOW);
      String s2 = (String)sMap.get(S_SLICE_LIMIT_HIGH);
      String s3 = (String)sMap.get(S_SLICE_LIMIT_NAME);

      // if both have no limits, match on the slice name
      if (sameLimits(s1, s2, s3, sliceMin, sliceMax, sliceName))
      {
        sliceMap = sMap;
        break;
      }
    }

    // An unmatched slice is appended with the given name and limits, so a slice reported before
    // any plan exists still gets an entry.
    if (sliceMap == null)
    {
      sliceMap = new HashMap<String, Object>();
      sliceMap.put(S_SLICE_LIMIT_NAME, sliceName);
      sliceMap.put(S_SLICE_LIMIT_LOW,  sliceMin);
      sliceMap.put(S_SLICE_LIMIT_HIGH, sliceMax);
      sList.add(sliceMap);
    }

    // Uses the same alternating key/value convention as setTabResults; each pair goes both into
    // the stored slice and into the INFO log record.
    for (int i=0; i<args.length; i+=2)
    {
      sliceMap.put((String)args[i], args[i+1]);
      rec.put((String)args[i], args[i+1]);
    }

    Central.log(LogMessage.LOG_TYPE.INFO, JsonUtils.getJsonFromMap(rec));

    save();
  }

  /**
   * Read the current entries into memory
   */
  protected void load()
  {
    try
    {
      // Read saved entries
      String s = JsonUtils.getStringFromFile(inpFile);
      // Copying into a TreeMap keeps table keys sorted after a reload.
      results = new TreeMap<String, Object>(JsonUtils.getMapFromJson(s));
    }
    catch (Exception ex)
    {
      // A missing file is not an error: results start empty and an empty file is written at once.
      // Any other failure is logged and leaves results unchanged, which at construction is the
      // empty map from the field initializer.
      if (ex instanceof FileNotFoundException)
      {
        Central.log(LogMessage.LOG_TYPE.INFO, "Results file not found - creating it.");
        results = new TreeMap<String, Object>();
        save();
      }
      else
      {
        Central.log(LogMessage.LOG_TYPE.ERROR , ErrorCode.IRJ104,
                "reading file " + inpFile + " - " + ex.getMessage());
      }
    }
  }

  /**
   * Write the current entries out.
   */
  protected void save()
  {
    try
    {
      // Write using a sorted map.
      String s = JsonUtils.getJsonFromTMap(new LinkedHashMap<String, Object>(results));
      // The whole file is replaced on each call; write failures are logged, never thrown, so
      // callers go on with only the in-memory copy updated.
      JsonUtils.putStringToFile(inpFile, s);
    }
    catch (Exception ex)
    {
      Central.log(LogMessage.LOG_TYPE.ERROR , ErrorCode.IRJ114,
              "writing file " + inpFile + " - " + ex.getMessage());
    }
  }

  /**
   * Get number of tables processed
   *
   * @return   number of tables
   */
  @Override
  public int getTableCount()
  {
    // Counts every table block, including ones created only by setSliceResults or setTabResults.
    return results.size();
  }

  /**
   * Get results for table
   *
   * @param  tab  source table key to the results.
   * @return      table result
   */
  public Map<String,Object> getResults(String tab)
  {
    return JsonUtils.getHashMap(results.get(tab));
  }

  /**
   * Get total record count
   *
   * @return  total record count
   */
  @Override
  public long getRecordCount()
  {
    // A table's srcCount is used when stored as an Integer or a Long; only when it is absent are
    // the slice srcRecords summed, so a table never contributes both. A srcCount of any other type
    // contributes nothing.
    long recCount = 0;
    for (Object val : results.values())
    {
      HashMap<String, Object> map = JsonUtils.getHashMap(val);
      Object o = map.get(L_TAB_SRC_COUNT);
      if (o instanceof Integer)
      {
        recCount += ((Integer)o).longValue();
      }
      else if (o instanceof Long)
      {
        recCount += ((Long)o).longValue();
      }
      else if (o == null)
      {
        List<Object> sList = JsonUtils.getList(map, SLICE_LIST);
        if (sList != null)
        {
          for (Object os : sList)
          {
            HashMap<String, Object> sMap = JsonUtils.getHashMap(os);
            Object o2 = sMap.get(L_SLICE_SRC_REC_COUNT);
            if (o2 instanceof Integer)
            {
              recCount += ((Integer)o2).longValue();
            }
            else if (o2 instanceof Long)
            {
              recCount += ((Long)o2).longValue();
            }
          }
        }
      }
    }

    return recCount;
  }

  /**
   * Get slice count
   *
   * @return   slice count
   */
  @Override
  public int getSliceCount()
  {
    int sliceCount = 0;

    for (Object val : results.values())
    {
      HashMap<String, Object> map = JsonUtils.getHashMap(val);
      List<Object> list = JsonUtils.getList(map, SLICE_LIST);
      // A list counts as sliced when its first entry has a sliceMax; only that first entry is
      // checked, and then all entries are added.
      if (list != null && list.size() > 0)
      {
        HashMap<String, Object> map2 = JsonUtils.getHashMap(list.get(0));
        if (map2.get(S_SLICE_LIMIT_HIGH) != null)
        {
          sliceCount += list.size();
        }
      }
    }

    return sliceCount;
  }

  /**
   * Get partition count
   *
   * @return   partition count
   */
  @Override
  public int getPartitionCount()
  {
    int sliceCount = 0;

    for (Object val : results.values())
    {
      HashMap<String, Object> map = JsonUtils.getHashMap(val);
      List<Object> list = JsonUtils.getList(map, SLICE_LIST);
      if (list != null && list.size() > 0)
      {
        HashMap<String, Object> map2 = JsonUtils.getHashMap(list.get(0));
        // Adds the entries of lists whose first slice has no sliceMax, which covers partition
        // lists and also single Full Table entries.
        if (map2.get(S_SLICE_LIMIT_HIGH) == null)
        {
          sliceCount += list.size();
        }
      }
    }

    return sliceCount;
  }

  /**
   * Check is sample count is close to actual count (10%).
   *
   * @return   true if close enough
   */
  public static boolean isNearEnough(long sl, long dl)
  {
    // Inclusive band of 90% to 110% of the source, computed with integer division. sl 1000 accepts
    // 900..1100; sl 5 accepts 4..5, since 45/10 = 4 and 55/10 = 5; sl 0 accepts only 0.
    if (dl >= ((sl * 9) / 10) &&
        dl <= ((sl *11) / 10))
      return true;
    else
      return false;
  }

  /**
   * Compare limits
   *
   * @return   true if the limits are the same
   */
  public static boolean sameLimits(String s1, String s2, String sn,
                                   String d1, String d2, String dn)
  {
    if (s1 == null)
      s1 = "";
    if (s2 == null)
      s2 = "";
    if (d1 == null)
      d1 = "";
    if (d2 == null)
      d2 = "";

    if (sn == null)
      sn = "";
    if (dn == null)
      dn = "";

    // Missing limits count as empty, so null and "" match. Names decide only when no side has any
    // limit; otherwise names are ignored, so ("0","100","a") matches ("0","100","b").
    if ((s1 + s2 + d1 + d2).length() == 0)
    {
      // Special name case - no limit value matching
      return sn.equals(dn);
    }
    else
    {
      return s1.equals(d1) && s2.equals(d2);
    }
  }
}
