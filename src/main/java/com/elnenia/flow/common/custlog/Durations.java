/*
 * Millisecond lengths of a second, minute, hour and day; hour and day are multiplied out from
 * minute.
 */
package com.elnenia.flow.common.custlog;

/** Durations in milliseconds. */
final class Durations {

    static final long SECOND_MS = 1000L;
    static final long MINUTE_MS = 60_000L;
    static final long HOUR_MS = 60 * MINUTE_MS;
    static final long DAY_MS = 24 * HOUR_MS;

    private Durations() {
    }
}
