/*
 * Checks SlicePlan.validate, which returns null for an acceptable list of slice limits and
 * otherwise a message. It also checks that SingleColumnPkSliceStrategy refuses integer primary
 * keys whose min or max lie outside the range it can slice. The second test drives the strategy
 * through a Sliceable whose determineSlices only records the prefix size it was given. The number
 * of recorded calls therefore shows whether slicing went ahead, and lastStats keeps the failure
 * message.
 */
package com.elnenia.flow.xlingest.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.config.TableStatistics.ColumnType;
import com.elnenia.flow.xlingest.config.TableStructure;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules a slice plan rests on: limit validation and the integer key checks. */
class SlicePlanRulesTest {

	@Test
	void validateRejectsPlansThatWouldSliceWrongly() {
		// Two counts match three limits, but one count does not.
		assertNull(SlicePlan.validate(ColumnType.INTEGER, List.of("1", "10", "20"), List.of(5L, 7L)));
		assertTrue(SlicePlan.validate(ColumnType.INTEGER, List.of("1", "10", "20"), List.of(5L)).contains("counts"));
		// Equal neighbours such as 10 and 10 count as not increasing, so limits must rise
		// strictly.
		assertTrue(SlicePlan.validate(ColumnType.INTEGER, List.of("1", "10", "10", "20"), null).contains("not increasing"));
		assertTrue(SlicePlan.validate(ColumnType.INTEGER, List.of("1", "x", "20"), null).contains("not an integer"));
		// beyond the long range still compares exactly
		assertNull(SlicePlan.validate(ColumnType.INTEGER, List.of("9223372036854775807", "9223372036854775808", "x"), null));
		// For VARCHAR keys a repeated limit is refused, and a limit holding a single quote is
		// refused as unusable.
		assertTrue(SlicePlan.validate(ColumnType.VARCHAR, List.of("a", "a", "b"), null).contains("more than once"));
		assertTrue(SlicePlan.validate(ColumnType.VARCHAR, List.of("a'b", "c"), null).contains("cannot be used"));
	}

	@Test
	void integerKeyOutsideTheSlicerRangeIsRefused() {
		// A min of -5 is refused as negative, and a 20-digit max above Long.MAX_VALUE is refused
		// as exceeding. Both give no determineSlices call, while 1 to 100 gives exactly one call
		// and leaves failureMessage null.
		assertEquals(0, attempts("-5", "100").size());
		assertTrue(lastStats.failureMessage.contains("negative"));
		assertEquals(0, attempts("1", "99999999999999999999").size());
		assertTrue(lastStats.failureMessage.contains("exceeds"));
		assertEquals(1, attempts("1", "100").size());
		assertNull(lastStats.failureMessage);
	}

	/**
	 * Holds the statistics of the latest attempts call, so a test can read failureMessage after
	 * execute returns.
	 */
	TableStatistics lastStats;

	List<Integer> attempts(String min, String max) {
		List<Integer> tried = new ArrayList<>();
		// Builds a table with one column, id, as its only primary key, 100 rows and the given min
		// and max. getColumnType answers INTEGER for any column, so only the bounds vary between
		// calls.
		TableStatistics stats = lastStats = new TableStatistics();
		stats.structure = new TableStructure();
		MDColumn id = new MDColumn();
		id.colName = "id";
		stats.structure.columnList = new ArrayList<>(List.of(id));
		stats.structure.primaryKeyList = new ArrayList<>(List.of(0));
		stats.minColValue = min;
		stats.maxColValue = max;
		stats.count = 100L;
		new SingleColumnPkSliceStrategy().execute(new Sliceable() {
			public void executeGetTableStatistics(String t) { }
			public void populateTableStructure(String t, TableStatistics s) { }
			public void getTableSizing(TableStatistics s, MDColumn c) { }
			public ColumnType getColumnType(MDColumn c) { return ColumnType.INTEGER; }
			public void determineSlices(TableStatistics s) { tried.add(s.prefixSize); }
		}, stats);
		return tried;
	}
}
