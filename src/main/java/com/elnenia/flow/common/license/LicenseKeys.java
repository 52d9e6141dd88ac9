package com.elnenia.flow.common.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest-based license keys: six dash-separated groups of five characters carrying the expiry
 * date and a units limit next to a digest over the product code and those fields.
 *
 * <p><b>Two digest algorithms.</b> {@code HmacSHA256} is the current one; {@code MD5} is the
 * legacy one. {@link #validate} accepts a key signed by either algorithm, {@link #rollbackKey}
 * re-signs a current key with {@code MD5}, and {@link #productCode} always uses the current
 * algorithm.</p>
 *
 * <p>The universal product code is accepted as a validation candidate in addition to the
 * per-host product code.</p>
 */
public final class LicenseKeys {

    /** Total key length, including the dashes: 6 groups of 5 + 5 separators. */
    static final int LENGTH = 35;

    /** Universal product code, accepted by validation for any host. */
    static final String UNIVERSAL_PRODUCT_CODE = Integer.toHexString(699050).toUpperCase() + "-"
            + Integer.toHexString(768955).toUpperCase() + "-" + Integer.toHexString(838860).toUpperCase()
            + "-" + Integer.toHexString(908765).toUpperCase() + "-" + Integer.toHexString(978670).toUpperCase()
            + "-" + Integer.toHexString(1048575).toUpperCase();

    /** First expiry year the key can encode. */
    static final int FIRST_YEAR = 2010;

    /** Last expiry year the key can encode. */
    static final int LAST_YEAR = 2034;

    /** Source of the digest seed (the seed is this value without its dots). */
    static final String VERSION_NO = "2b.|.!2.b";

    private static final String SEED = VERSION_NO.replace(".", "");

    private LicenseKeys() {
    }

    /** Result of a successful {@link #validate}: the expiry stored in the key and its units limit. */
    public static final class License {
        private final int year;
        private final int month;
        private final int day;
        private final int units;

        License(int year, int month, int day, int units) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.units = units;
        }

        /** Four-digit expiry year. */
        public int year() {
            return year;
        }

        /** Expiry month, 1-12. */
        public int month() {
            return month;
        }

        /** Expiry day of the month. */
        public int day() {
            return day;
        }

        /** Units limit carried by the key. */
        public int units() {
            return units;
        }

        /** True when {@code today} is after the expiry date. */
        public boolean isExpiredOn(Calendar today) {
            int thisYear = today.get(Calendar.YEAR);
            int thisMonth = today.get(Calendar.MONTH);
            int calendarMonth = this.month - 1;
            return year < thisYear
                    || (year == thisYear && calendarMonth < thisMonth)
                    || (year == thisYear && calendarMonth == thisMonth && this.day < today.get(Calendar.DATE));
        }

        /** Human-readable expiry in {@code dd MMM yyyy} style. */
        public String expiryDescription() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DATE, day);
            return new SimpleDateFormat("dd MMM yyyy").format(cal.getTime());
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "License[%04d-%02d-%02d, %d units]", year, month, day, units);
        }
    }

    /** Derives the per-host product code with the current digest algorithm. */
    public static String productCode(String host) {
        return Algorithm.CURRENT.encode(host, 0, 0, 0, 0);
    }

    /** True when a units limit fits into the key's two unit characters. */
    static boolean canCarryUnits(int units) {
        return units >= 1 && units / 36 <= 25 && units % 36 <= 25;
    }

    /** True when the expiry year lies within the range the key can encode. */
    static boolean canCarryExpiry(LocalDate expiry) {
        return expiry.getYear() >= FIRST_YEAR && expiry.getYear() <= LAST_YEAR;
    }

    /** Generate a key for (productCode, expiry, units). */
    static String issue(Algorithm algorithm, String productCode, LocalDate expiry, int units) {
        if (!canCarryExpiry(expiry)) {
            throw new IllegalArgumentException("a key cannot carry expiry " + expiry);
        }
        if (!canCarryUnits(units)) {
            throw new IllegalArgumentException("a key cannot carry " + units + " units");
        }
        return algorithm.encode(
                productCode,
                expiry.getDayOfMonth(),
                expiry.getMonthValue(),
                expiry.getYear() - 2000,
                units);
    }

    /**
     * Validates a license key against the given host, accepting both digest algorithms and both
     * the per-host and the universal product code. Returns the decoded expiry on success.
     */
    public static Optional<License> validate(String key, String host) {
        return validate(key, host, Algorithm.values());
    }

    /**
     * Re-issues a key signed with the current algorithm as its legacy MD5 equivalent: same expiry
     * and units, signed under the host's legacy product code. Returns empty when {@code key} does
     * not validate against the host with the current algorithm.
     */
    public static java.util.Optional<String> rollbackKey(String key, String host) {
        return validate(key, host, Algorithm.CURRENT)
                .map(license -> Algorithm.LEGACY.encode(
                        Algorithm.LEGACY.encode(host, 0, 0, 0, 0),
                        license.day(),
                        license.month(),
                        license.year() - 2000,
                        license.units()));
    }

    private static Optional<License> validate(String key, String host, Algorithm... algorithms) {
        if (key == null || key.length() != LENGTH) {
            return Optional.empty();
        }

        int day = dayValue(key.charAt(0));
        int month = fieldValue(key.charAt(10));
        int year = fieldValue(key.charAt(21));
        if (year < 10) {
            year += 25;
        }
        int units = fieldValue(key.charAt(32)) * 36 + fieldValue(key.charAt(33));

        for (Algorithm algorithm : algorithms) {
            for (String prod : new String[] { algorithm.encode(host, 0, 0, 0, 0), UNIVERSAL_PRODUCT_CODE }) {
                if (key.equals(algorithm.encode(prod, day, month, year, units))) {
                    return Optional.of(new License(2000 + year, month, day, units));
                }
            }
        }
        return Optional.empty();
    }

    // Letters map to 0-25, digits from '1' upwards continue at 26.
    private static int dayValue(char c) {
        return c > '9' ? c - 'A' : (c - '1') + 26;
    }

    private static int fieldValue(char c) {
        return c > 'Z' ? (c - '1') + 26 : c - 'A';
    }

    private static char[] fieldChars(int day, int month, int year, int units) {
        char[] fields = new char[5];
        fields[0] = day < 26 ? (char) ('A' + day) : (char) ('1' + (day - 26));
        fields[1] = (char) ('A' + month);
        fields[2] = (char) ('A' + (year > 25 ? year - 25 : year));
        int digit = units / 36;
        fields[3] = (char) ('A' + (digit > 25 ? digit - 25 : digit));
        digit = units % 36;
        fields[4] = (char) ('A' + (digit > 25 ? digit - 25 : digit));
        return fields;
    }

    private static String format(char[] fields, byte[] digest) {
        long[] words = new long[4];
        int word = 0;
        for (int i = 0; i < digest.length; i++) {
            words[word] <<= 8;
            words[word] += digest[i];
            if ((i + 1) % 5 == 0) {
                word++;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i < fields.length) {
                sb.append(fields[i]);
                if (i == 3) {
                    sb.append(fields[i + 1]);
                }
            }
            if ((sb.length() + 1) % 6 == 0) {
                sb.append('-');
            }
            for (int j = 0; j < 8; j++) {
                int code = (int) (words[i] & 31);
                sb.append(code < 26 ? (char) ('A' + code) : (char) ('1' + (code - 26)));
                words[i] >>= 5;
                if ((i == words.length - 1 && j > 1) || sb.length() >= LENGTH) {
                    break;
                }
                if ((sb.length() + 1) % 6 == 0) {
                    sb.append('-');
                }
            }
        }
        return sb.toString();
    }

    enum Algorithm {
        /** HMAC-SHA-256 over (product code + fields) keyed with the seed, truncated to 16 bytes. */
        CURRENT {
            @Override
            byte[] digest(String prod, String fields) throws GeneralSecurityException {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(SEED.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] digest = mac.doFinal((prod + fields).getBytes(StandardCharsets.UTF_8));
                return Arrays.copyOf(digest, 16);
            }
        },
        /** Legacy MD5 digest over (product code + seed + fields). */
        LEGACY {
            @Override
            byte[] digest(String prod, String fields) throws GeneralSecurityException {
                MessageDigest md = MessageDigest.getInstance("MD5");
                return md.digest((prod + SEED + fields).getBytes());
            }
        };

        abstract byte[] digest(String prod, String fields) throws GeneralSecurityException;

        String encode(String prod, int day, int month, int year, int units) {
            char[] fields = fieldChars(day, month, year, units);
            try {
                return format(fields, digest(prod, new String(fields)));
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(name() + " license digest unavailable", ex);
            }
        }
    }
}
