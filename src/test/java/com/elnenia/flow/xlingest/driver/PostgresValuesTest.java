package com.elnenia.flow.xlingest.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnenia.flow.common.postgres.PostgresTemporalUtil;

import org.junit.jupiter.api.Test;

/** The value conversions PgresSrcDriver and PostgresTemporalUtil apply. */
class PostgresValuesTest {

	@Test
	void temporalValuesAreClampedAndMovedToUtc() {
		assertEquals("9999-12-31", PostgresTemporalUtil.normalizePgDateText("infinity"));
		assertEquals("1000-01-01", PostgresTemporalUtil.normalizePgDateText("0044-03-15 BC"));
		assertEquals("9999-05-06", PostgresTemporalUtil.normalizePgDateText("12345-05-06"));
		assertEquals("2026-01-02", PostgresTemporalUtil.normalizePgDateText("2026-01-02"));
		assertEquals("9999-12-31 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestampLocalText("infinity"));
		assertEquals("1000-01-01 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestampLocalText("-infinity"));
		assertEquals("2026-01-02 03:04:05", PostgresTemporalUtil.normalizePgTimestampLocalText("2026-01-02 03:04:05"));
		assertEquals("2026-01-02 01:04:05.000000", PostgresTemporalUtil.normalizePgTimestamptzText("2026-01-02 03:04:05+02"));
		assertEquals("2026-01-02 08:34:05.500000", PostgresTemporalUtil.normalizePgTimestamptzText("2026-01-02 03:04:05.5-05:30"));
		assertEquals("1000-01-01 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestamptzText("-infinity"));
	}

	@Test
	void bitsAndTimezoneColumns() {
		assertEquals("5", PgresSrcDriver.pgBitStringToDecimal("101"));
		assertEquals("1", PgresSrcDriver.pgBitStringToDecimal("0001"));
		assertEquals("", PgresSrcDriver.pgBitStringToDecimal(""));
		assertEquals(true, PgresSrcDriver.isPgTimestampWithTimezone("timestamptz", java.sql.Types.TIMESTAMP));
		assertEquals(false, PgresSrcDriver.isPgTimestampWithTimezone("timestamp", java.sql.Types.TIMESTAMP));
		assertEquals(true, PgresSrcDriver.isPgTimestampWithoutTimezone("timestamp", java.sql.Types.TIMESTAMP));
	}
}
