/*
 * Describes a license: its expiry date text, product code, mode, and derived row and size limits.
 * A description counts as free whenever its date is missing or does not parse as "dd MMM yyyy".
 * Free descriptions get 10 million rows and 10 GB; licensed ones take their size limit from the
 * mode.
 */
package com.elnenia.flow.xlingest.main;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LicenseDescription {

    /**
     * 1024^3 = 1073741824 bytes.
     */
    private final long BYTES_IN_GB = 1024L * 1024L * 1024L;

    private final long DEFAULT_ROWS_LIMIT = 10 * 1000 * 1000L;
    private final long DEFAULT_SIZE_LIMIT_BYTES = 10 * BYTES_IN_GB;

    private String date;
    private String prodCode;
    private int mode;

    private String modeDescription;
    private long rowsLimit;
    private long sizeLimit;

    /**
     * Free description: no date, mode 0 and the default limits.
     */
    LicenseDescription(String prodCode) {
        this.prodCode = prodCode;
        mode = 0;
        date = null;
        rowsLimit = DEFAULT_ROWS_LIMIT;
        sizeLimit = DEFAULT_SIZE_LIMIT_BYTES;
    }

    /**
     * A date that does not parse makes even a validated license free, with the default limits.
     */
    LicenseDescription(String prodCode, String date, int mode) {
        this.prodCode = prodCode;
        this.mode = mode;
        this.date = date;
        if(isFree()) {
            rowsLimit = DEFAULT_ROWS_LIMIT;
            sizeLimit = DEFAULT_SIZE_LIMIT_BYTES;
        } else {
            initModeDescription();
        }
    }

    private void initModeDescription() {
        int m = mode;
        // Modes above 5 are halved with integer division before the lookup, so mode 6 gives 3 and
        // 1024 GB, and mode 10 gives 5 and 10240 GB. A result outside 1..5 leaves sizeLimit at 0.
        if (m > 5) {
            modeDescription = "Enterprise Edition ";
            m /= 2;
        } else {
            modeDescription = "Standard Edition ";
        }

        switch (m) {
            case 1:
                sizeLimit = 100 * BYTES_IN_GB;
                break;
            case 2:
                sizeLimit = 300 * BYTES_IN_GB;
                break;
            case 3:
                sizeLimit = 1024 * BYTES_IN_GB;
                break;
            case 4:
                sizeLimit = 3 * 1024 * BYTES_IN_GB;
                break;
            case 5:
                sizeLimit = 10 * 1024 * BYTES_IN_GB;
                break;
        }
    }

    public String getProdCode() {
        return prodCode;
    }

    private boolean isDateValid() {
        if(date == null || date.trim().isEmpty()) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        // Strict parsing rejects impossible dates such as "31 Feb 2030"; month names follow the
        // default locale.
        sdf.setLenient(false);
        try {
            sdf.parse(date.trim());
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public boolean isFree() {
        return !isDateValid();
    }

    public long getRowsLimit() {
        return rowsLimit;
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    public int mode() {
        return mode;
    }

    public String getExpiryDescription(){
        if(isFree()) {
            return "Free License";
        } else {
            return "Expires on " + date;
        }
    }
}
