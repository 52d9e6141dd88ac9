/*
 * One shared instance maps full table names to TableStatistics filled by the source driver's
 * populateTableStructure. Hits read the concurrent map without locking; misses and refreshes take
 * a per-name monitor, so each table is populated by one thread at a time.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.xlingest.strategy.Sliceable;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches TableStatistics per table name so the source connector does not
 * have to repeat the table introspection.
 * 
 * <p>Also dedups {@code populateTableStructure} calls when many slices of one
 * table are processed concurrently — two threads asking for the same table
 * simultaneously will not both populate it; the second one waits
 * and then reads the populated entry. Different tables load independently.
 *
 * <p>This is a minimal, non-expiring cache; callers can {@link #clear()} between
 * unrelated workflows if needed.
 */
public final class TableCache {

	private static final TableCache INSTANCE = new TableCache();

	private final ConcurrentHashMap<String, TableStatistics> cache = new ConcurrentHashMap<>();
	/**
	 * One monitor object per table name, created on first miss and kept until clear.
	 */
	private final ConcurrentHashMap<String, Object> loadLocks = new ConcurrentHashMap<>();

	public static TableCache getInstance() {
	    return INSTANCE;
	}

	TableCache() {
	    // Singleton
	}

	public TableStatistics getTableStatistics(Connection conn,
	                                          String fullTableName,
	                                          Sliceable srcDriver) throws Exception {
	    return getTableStatistics(conn, fullTableName, srcDriver, false);
	}

	/**
	 * @param refreshStructure when true, bypass the cache entry and re-run populateTableStructure.
	 *                         The freshly populated stats replace whatever was cached.
	 */
	public TableStatistics getTableStatistics(Connection conn,
	                                          String fullTableName,
	                                          Sliceable srcDriver,
	                                          boolean refreshStructure) throws Exception {

	    TableStatistics stats = cache.get(fullTableName);
	    if (stats != null && !refreshStructure) {
	        return stats;
	    }

	    // computeIfAbsent is atomic, so concurrent callers for one name get the same monitor.
	    Object lock = loadLocks.computeIfAbsent(fullTableName, k -> new Object());
	    synchronized (lock) {
	        // recheck under lock
	        stats = cache.get(fullTableName);
	        if (stats != null && !refreshStructure) {
	            return stats;
	        }
	        // A refresh builds a new object rather than changing the cached one, so callers
	        // holding the old stats keep it unchanged; if populateTableStructure throws, nothing
	        // is cached and the exception reaches the caller.
	        stats = new TableStatistics();
	        srcDriver.populateTableStructure(fullTableName, stats);
	        cache.put(fullTableName, stats);
	        return stats;
	    }
	}

	public void clear() {
	    cache.clear();
	    loadLocks.clear();
	}

	public int size() {
	    return cache.size();
	}

	public Map<String, TableStatistics> asMap() {
	    // Returns the live map, so changes made through it act on the cache itself.
	    return cache;
	}
}
