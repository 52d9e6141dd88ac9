/*
 * Converts PostgreSQL date, time, timestamp, timestamptz and tstzrange text into fixed-form
 * strings whose years are clamped to 1000..9999. Every public normalizer returns null or empty
 * input unchanged and maps infinity, -infinity and BC values to fixed bounds. Values that carry an
 * offset go through toIsoOffsetTimestamp and normalizeOffset, are parsed with java.time, shifted
 * to UTC, and then printed by formatLocalTimestamp or formatUtcTimestampWithOffset. Zone-less text
 * is patched by string edits instead of being parsed. Range text rewrites its infinity words
 * first, then replaces each matched bound one by one.
 */
package com.elnenia.flow.common.postgres;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canonical formatting/normalization for PostgreSQL date/time/timestamp/timestamptz text.
 */
public final class PostgresTemporalUtil {

    /**
     * Date text that normalizePgDateText treats the same as positive infinity.
     */
    private static final String PG_DATE_POS_INFINITY_TEXT = "8523654-12-01";
    private static final String MIN_DATE = "1000-01-01";
    private static final String MAX_DATE = "9999-12-31";
    private static final String MIN_TSTZ_BOUND = "1000-01-01 00:00:00+00:00";
    private static final String MAX_TSTZ_BOUND = "9999-12-31 23:59:59+00:00";
    private static final String MIN_TIMESTAMP = "1000-01-01 00:00:00.000000";
    private static final String MAX_TIMESTAMP = "9999-12-31 00:00:00.000000";

    private static final DateTimeFormatter TIMESTAMP_NO_FRACTION_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Always prints six fraction digits, so half a second gives ".500000".
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            new DateTimeFormatterBuilder()
                    .appendPattern("yyyy-MM-dd HH:mm:ss")
                    .appendLiteral('.')
                    .appendValue(ChronoField.MICRO_OF_SECOND, 6)
                    .toFormatter();

    /** Time-only with microseconds. */
    private static final DateTimeFormatter TIME_MICROS_FORMATTER =
            new DateTimeFormatterBuilder()
                    .appendPattern("HH:mm:ss")
                    .appendLiteral('.')
                    .appendValue(ChronoField.MICRO_OF_SECOND, 6)
                    .toFormatter();

    /**
     * Fraction digits are optional (1 to 9) and the offset must already be colon-separated, which
     * is why callers pass the suffix through normalizeOffset first.
     */
    private static final DateTimeFormatter OFFSET_TIME_PARSER =
            new DateTimeFormatterBuilder()
                    .appendPattern("HH:mm:ss")
                    .optionalStart()
                    .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
                    .optionalEnd()
                    .appendOffsetId()
                    .toFormatter();

    /**
     * Anchored at the end; on date-only text such as "2024-01-01" it also matches "-01", so
     * callers that expect a timestamp additionally require a space.
     */
    private static final Pattern OFFSET_SUFFIX =
            Pattern.compile("(Z|[+-]\\d{2}(?::?\\d{2})?(?::?\\d{2})?)$");

    /**
     * Matches one quoted or unquoted range bound that has a Z or numeric offset, up to six
     * fraction digits and an optional era word.
     */
    private static final Pattern RANGE_TIMESTAMP_PATTERN = Pattern.compile(
            "\"?\\d{4,}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,6})?(?:Z|[+-]\\d{2}(?::?\\d{2})?(?::?\\d{2})?)(?:\\s+BC|\\s+AD)?\"?");

    private PostgresTemporalUtil() {}

    public static String formatLocalTimestamp(LocalDateTime dateTime) {
        try {
            // Out-of-range years are clamped before formatting, and the catch applies the same
            // choice if formatting fails.
            if (dateTime.getYear() > 9999) {
                return MAX_TIMESTAMP;
            }
            if (dateTime.getYear() < 1000) {
                return MIN_TIMESTAMP;
            }
            return TIMESTAMP_FORMATTER.format(dateTime);
        } catch (DateTimeException ex) {
            return dateTime.getYear() > 9999 ? MAX_TIMESTAMP : MIN_TIMESTAMP;
        }
    }

    public static String formatUtcTimestamp(OffsetDateTime dateTime) {
        // Example: 10:00 at +05:00 becomes 05:00 UTC, printed as "... 05:00:00.000000".
        return formatLocalTimestamp(dateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    /** PostgreSQL DATE text; clamps years to 1000..9999. */
    public static String normalizePgDateText(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String v = value.trim();
        if (isPositiveInfinity(v) || v.equals(PG_DATE_POS_INFINITY_TEXT)) {
            return MAX_DATE;
        }
        if (isNegativeInfinity(v)) {
            return MIN_DATE;
        }
        if (hasBcEraSuffix(v)) {
            return MIN_DATE;
        }
        v = stripEraSuffix(v);
        if (v.equals("0000:00:00")) {
            return MIN_DATE;
        }
        // The leading zero is replaced before the year check, so "0999-05-00" becomes "1999-05-00"
        // and is not clamped to MIN_DATE.
        if (v.length() >= 4 && v.charAt(0) == '0') {
            v = '1' + v.substring(1);
        }
        // Colons become dashes and a "-00" month or day becomes "-01", so "1999-05-00" ends as
        // "1999-05-01".
        v = v.replaceAll(":", "-").replace("-00", "-01");
        int dash = v.indexOf('-');
        // Only a parsable year before the first dash is clamped; "12000-02-03" becomes
        // "9999-02-03", and an unparsable prefix leaves the text unchanged.
        if (dash > 0) {
            try {
                int year = Integer.parseInt(v.substring(0, dash));
                if (year > 9999) {
                    v = "9999" + v.substring(dash);
                } else if (year < 1000) {
                    return MIN_DATE;
                }
            } catch (NumberFormatException ignored) {
                // leave as-is
            }
        }
        return v;
    }

    /** PostgreSQL TIMESTAMP (no zone) text. */
    public static String normalizePgTimestampLocalText(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String v = value.trim();
        if (isPositiveInfinity(v)) {
            return MAX_TIMESTAMP;
        }
        if (isNegativeInfinity(v)) {
            return MIN_TIMESTAMP;
        }
        if (hasBcEraSuffix(v)) {
            return MIN_TIMESTAMP;
        }
        v = stripEraSuffix(v);
        // Text without a colon has no time part and is returned as is after the infinity and era
        // handling.
        if (!v.contains(":")) {
            return v;
        }
        if (v.startsWith("0000-00-00 00:00:00")) {
            v = "1000-01-01 00:00:00";
        } else if (v.length() >= 4 && v.charAt(0) == '0') {
            v = '1' + v.substring(1);
        } else if (v.length() >= 4) {
            int dash = v.indexOf('-');
            if (dash > 0) {
                try {
                    int year = Integer.parseInt(v.substring(0, dash));
                    if (year > 9999) {
                        v = "9999" + v.substring(dash);
                    } else if (year < 1000) {
                        return MIN_TIMESTAMP;
                    }
                } catch (NumberFormatException ignored) {
                    // leave as-is
                }
            }
        }
        // The dash and "-01" fixes are applied only up to the first space, so the time part keeps
        // its colons and "00" fields.
        int sp = v.indexOf(' ');
        if (sp > 0) {
            v = v.substring(0, sp).replaceAll(":", "-").replaceAll("-00", "-01")
                    + v.substring(sp);
        }
        return v;
    }

    /** PostgreSQL TIMESTAMPTZ text → UTC timestamp text with microseconds. */
    public static String normalizePgTimestamptzText(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Surrounding quotes are removed as well as whitespace, so quoted range bounds can be
        // passed through this method.
        String trimmed = stripRangeBoundDecor(value);
        if (isPositiveInfinity(trimmed)) {
            return MAX_TIMESTAMP;
        }
        if (isNegativeInfinity(trimmed)) {
            return MIN_TIMESTAMP;
        }
        if (hasBcEraSuffix(trimmed)) {
            return MIN_TIMESTAMP;
        }
        trimmed = stripEraSuffix(trimmed);
        int firstDash = trimmed.indexOf('-');
        // Only a four-digit year gets its leading zero replaced with 1.
        if (firstDash == 4 && trimmed.charAt(0) == '0') {
            trimmed = '1' + trimmed.substring(1);
        }
        Matcher matcher = OFFSET_SUFFIX.matcher(trimmed);
        // The space check stops a date-only value from being treated as having an offset; values
        // with no offset fall back to the zone-less path. Example: "2024-01-01 10:00:00+05" gives
        // "2024-01-01 05:00:00.000000".
        if (matcher.find() && trimmed.indexOf(' ') != -1) {
            String isoValue = toIsoOffsetTimestamp(trimmed, matcher.start());
            OffsetDateTime dateTime =
                    OffsetDateTime.parse(isoValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return formatUtcTimestamp(dateTime);
        }
        return normalizePgTimestampLocalText(trimmed);
    }

    /** PostgreSQL TIME / TIME WITH TIME ZONE → UTC time-of-day text. */
    public static String normalizePgTimetzToUtcTime(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String v = value.trim();
        Matcher matcher = OFFSET_SUFFIX.matcher(v);
        // Plain TIME text without Z or a signed suffix is returned trimmed and unconverted.
        if (!matcher.find()) {
            return v;
        }
        String timePart = v.substring(0, matcher.start());
        String offsetPart = normalizeOffset(v.substring(matcher.start()));
        // Parse errors are not caught here. Example: "10:00:00+05:30" shifts to "04:30:00.000000",
        // and "10:00:00-02" shifts to "12:00:00.000000".
        OffsetTime offsetTime = OffsetTime.parse(timePart + offsetPart, OFFSET_TIME_PARSER);
        LocalTime utc = offsetTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalTime();
        return TIME_MICROS_FORMATTER.format(utc);
    }

    /** Each timestamptz bound inside a tstzrange → UTC canonical bound text. */
    public static String normalizeTstzRangeText(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // The infinity words are rewritten before matching so they become ordinary offset bounds
        // that RANGE_TIMESTAMP_PATTERN can find.
        value = normalizeRangeInfinityLiterals(value);
        Matcher matcher = RANGE_TIMESTAMP_PATTERN.matcher(value);
        if (!matcher.find()) {
            return value;
        }
        // The matched text includes any quotes, but the replacement does not, so quoted bounds
        // come out unquoted. For example, ["2024-01-01 10:00:00+05",infinity) becomes [2024-01-01
        // 05:00:00+00:00,9999-12-31 23:59:59+00:00).
        StringBuffer sb = new StringBuffer();
        do {
            String match = matcher.group();
            matcher.appendReplacement(
                    sb,
                    Matcher.quoteReplacement(normalizePgTimestamptzRangeBound(match)));
        } while (matcher.find());
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String normalizeRangeInfinityLiterals(String value) {
        String result = value;
        // "-infinity" must be replaced first; otherwise the second pattern would match inside it
        // and leave a stray minus before MAX_TSTZ_BOUND.
        result = result.replaceAll("(?i)-infinity", MIN_TSTZ_BOUND);
        result = result.replaceAll("(?i)infinity", MAX_TSTZ_BOUND);
        return result;
    }

    private static String normalizePgTimestamptzRangeBound(String value) {
        String bound = stripRangeBoundDecor(value);
        if (isPositiveInfinity(bound)) {
            return MAX_TSTZ_BOUND;
        }
        if (isNegativeInfinity(bound)) {
            return MIN_TSTZ_BOUND;
        }
        if (hasBcEraSuffix(bound)) {
            return MIN_TSTZ_BOUND;
        }
        bound = stripEraSuffix(bound);
        Matcher matcher = OFFSET_SUFFIX.matcher(bound);
        if (matcher.find() && bound.indexOf(' ') != -1) {
            String isoValue = toIsoOffsetTimestamp(bound, matcher.start());
            OffsetDateTime dateTime =
                    OffsetDateTime.parse(isoValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return formatUtcTimestampWithOffset(dateTime);
        }
        // A bound without a space or offset is returned exactly as matched, quotes included.
        return value;
    }

    private static String stripRangeBoundDecor(String value) {
        String v = value.trim();
        if (v.startsWith("\"")) {
            v = v.substring(1);
        }
        if (v.endsWith("\"")) {
            v = v.substring(0, v.length() - 1);
        }
        return v.trim();
    }

    private static boolean isPositiveInfinity(String value) {
        return value.equalsIgnoreCase("infinity");
    }

    private static boolean isNegativeInfinity(String value) {
        return value.equalsIgnoreCase("-infinity");
    }

    /**
     * Callers check this before stripEraSuffix so that BC values clamp to the minimum instead of
     * being read as AD years.
     */
    private static boolean hasBcEraSuffix(String value) {
        return value.toUpperCase().endsWith(" BC");
    }

    /**
     * The three removed characters are the space and the two era letters; the check is
     * case-insensitive.
     */
    private static String stripEraSuffix(String value) {
        String upper = value.toUpperCase();
        if (upper.endsWith(" BC")) {
            return value.substring(0, value.length() - 3).trim();
        }
        if (upper.endsWith(" AD")) {
            return value.substring(0, value.length() - 3).trim();
        }
        return value;
    }

    private static String formatUtcTimestampWithOffset(OffsetDateTime dateTime) {
        OffsetDateTime utc = dateTime.withOffsetSameInstant(ZoneOffset.UTC);
        int year = utc.getYear();
        if (year > 9999) {
            return MAX_TSTZ_BOUND;
        }
        if (year < 1000) {
            return MIN_TSTZ_BOUND;
        }
        LocalDateTime utcDateTime = utc.toLocalDateTime();
        // Whole seconds print without a fraction, so MAX_TSTZ_BOUND maps to itself; any
        // nanoseconds print as six microsecond digits.
        if (utcDateTime.getNano() == 0) {
            return TIMESTAMP_NO_FRACTION_FORMATTER.format(utcDateTime) + "+00:00";
        }
        return TIMESTAMP_FORMATTER.format(utcDateTime) + "+00:00";
    }

    private static String toIsoOffsetTimestamp(String value, int offsetStart) {
        StringBuilder sb = new StringBuilder(value);
        int sep = value.indexOf(' ');
        if (sep >= 0) {
            // The first space becomes the ISO 'T'. Because this keeps the length the same,
            // offsetStart still points at the offset for the replace below.
            sb.setCharAt(sep, 'T');
        }
        String offsetPart = value.substring(offsetStart);
        sb.replace(offsetStart, value.length(), normalizeOffset(offsetPart));
        // The sign is inserted last so it does not shift offsetStart. Example: "12345-01-01
        // 00:00:00+00" becomes "+12345-01-01T00:00:00+00:00".
        int firstDash = sb.indexOf("-");
        // years with more than four digits need an explicit sign for ISO parsing
        if (firstDash > 4) {
            sb.insert(0, '+');
        }
        return sb.toString();
    }

    /**
     * Turns the compact forms into colon form: "+05" becomes "+05:00", "+0530" becomes "+05:30",
     * and "+053015" becomes "+05:30:15". Any other form is returned unchanged.
     */
    private static String normalizeOffset(String offset) {
        if ("Z".equalsIgnoreCase(offset)) {
            return "Z";
        }
        if (offset.length() == 3) {
            return offset + ":00";
        }
        if (offset.length() == 5 && offset.charAt(3) != ':') {
            return offset.substring(0, 3) + ":" + offset.substring(3);
        }
        if (offset.length() == 6 && offset.charAt(3) == ':') {
            return offset;
        }
        if (offset.length() == 7
                && offset.charAt(3) != ':'
                && offset.charAt(5) != ':') {
            return offset.substring(0, 3) + ":" + offset.substring(3, 5) + ":"
                    + offset.substring(5);
        }
        if (offset.length() == 9 && offset.charAt(3) == ':' && offset.charAt(6) == ':') {
            return offset;
        }
        return offset;
    }
}
