/*
 * Pushes run and table fields onto the CustomerLog context for one operation, and returns the
 * scope that CustomerLog gives back. The encoded "db:schema.table" key is split by TabUtils into
 * schema and table names. The destination table name is computed through DstDriver. open passes it
 * as a supplier, so it is computed only when asked for. tableContext computes the same three
 * values eagerly.
 */
package com.elnenia.flow.xlingest.custlog;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.xlingest.driver.DstDriver;
import com.elnenia.flow.xlingest.util.TabUtils;

/**
 * Convenience wrapper for pushing table/destination fields onto the
 * {@link CustomerLog} context, deriving {@code table} /
 * {@code destination_table} from the encoded {@code "db:schema.table"} key
 * in one place.
 */
public final class XlCustomerLogContext {

	private static final String DEFAULT_CATALOG = "default:";

	private XlCustomerLogContext() {
	}

	/**
	 * Push operation + run-level context, and (when {@code encodedTab} is
	 * non-empty) the per-table fields. The destination is resolved lazily.
	 */
	public static CustomerLog.Scope open(Operation operation, String runId, String request,
			String encodedTab) {
		// With no table key, only the operation, run id and request are pushed, and all table
		// fields are null.
		if (encodedTab == null || encodedTab.isEmpty())
			return CustomerLog.pushContext(operation, runId, request, null, null,
				(String) null);
		// Index 1 of the split holds the schema and index 2 the table. Index 0, the database part,
		// is not used.
		String[] src = TabUtils.splitEncodedTable(encodedTab);
		return CustomerLog.pushContext(operation, runId, request, src[1], src[2],
			() -> destination(encodedTab));
	}

	/**
	 * Build the source schema, source table and destination table for the
	 * given encoded {@code "db:schema.table"} key; all null when
	 * {@code encodedTab} is null/empty.
	 */
	static String[] tableContext(String encodedTab) {
		if (encodedTab == null || encodedTab.isEmpty())
			return new String[] {null, null, null};
		String[] src = TabUtils.splitEncodedTable(encodedTab);
		// The destination name is computed now, unlike in open.
		return new String[] {src[1], src[2], destination(encodedTab)};
	}

	private static String destination(String encodedTab) {
		// Strip the default catalog prefix before looking up the destination
		String key = encodedTab.startsWith(DEFAULT_CATALOG)
			? encodedTab.substring(DEFAULT_CATALOG.length())
			: encodedTab;
		try {
			// A new driver of kind "null" is created on each call only to map the source key to
			// its destination table name.
			return DstDriver.create("null").getDestTab(key);
		} catch (Exception ex) {
			// Fall back to the encoded source key
			return encodedTab;
		}
	}
}
