/*
 * Validates license keys for this installation and keeps the latest result, and can swap the
 * stored key for a legacy one on request. updateLicenseForKey asks LicenseKeys to validate the key
 * for host(), drops it if it has expired on the stored calendar, and otherwise falls back to a
 * free description. It stores the result for getCurrentLicenseDescription. The roll-back methods
 * check a flag value, replace the stored license code in the main config section, and save it only
 * at start-up.
 */
package com.elnenia.flow.xlingest.main;

import com.elnenia.flow.common.license.LicenseKeys;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.Build;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

public class LicenseManager {

    /**
     * Null until updateLicenseForKey has run.
     */
    private LicenseDescription licenseDescription = null;
    private Calendar calendar = null;

    LicenseManager(Calendar calendar){
        this.calendar = calendar;
    }

    /**
     * Validates the key for this installation; an expired key or a key that
     * cannot be validated for this installation is accounted as free.
     *
     * @param key flow license key
     * @return validated license description
     */
    public LicenseDescription updateLicenseForKey(String key) {
        String prodCode = Build.licencePrefix + "-" + LicenseKeys.productCode(host());
        // An invalid or expired key becomes the free description; a valid one passes its expiry
        // text as the date and its units as the mode.
        licenseDescription = LicenseKeys.validate(key, host())
                .filter(license -> !license.isExpiredOn(calendar))
                .map(license -> new LicenseDescription(prodCode, license.expiryDescription(), license.units()))
                .orElseGet(() -> new LicenseDescription(prodCode));
        return licenseDescription;
    }

    public LicenseDescription getCurrentLicenseDescription() {
        return licenseDescription;
    }

    /** Environment flag requesting a license roll-back. */
    public static final String ROLLBACK_ENV = "FLOW_LICENSE_ROLLBACK";

    public static boolean rollbackRequested(String flag) {
        // Accepts true, yes, y or 1 after trimming and lowercasing, so " YES " is accepted and
        // "on" is not.
        return flag != null && Arrays.asList("true", "yes", "y", "1")
                .contains(flag.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Replaces the stored key with the legacy license key for this
     * installation when a roll-back was requested.
     *
     * @return true if the stored key was replaced
     */
    public static boolean prepareRollback(ConfigManager cm, String flag) {
        if (!rollbackRequested(flag)) {
            return false;
        }
        String key = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_LIC_CODE, "");
        // An empty result leaves the config untouched and reports false.
        Optional<String> legacy = LicenseKeys.rollbackKey(key, host());
        if (!legacy.isPresent()) {
            return false;
        }
        // Not saved here; prepareRollbackAtStartup calls saveConfig after this returns true.
        cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_LIC_CODE,
                legacy.get());
        return true;
    }

    /**
     * Performs the requested roll-back at start-up and logs its outcome.
     */
    public static void prepareRollbackAtStartup(ConfigManager cm, String flag) {
        if (prepareRollback(cm, flag)) {
            cm.saveConfig();
            Central.log(LogMessage.LOG_TYPE.WARNING, "FLOW_LICENSE_ROLLBACK is set: the license key was replaced"
                    + " by the legacy key for this installation, with the same expiry and units,"
                    + " which older Flow versions accept. Stop Flow, install the older version,"
                    + " and unset FLOW_LICENSE_ROLLBACK.");
        } else if (rollbackRequested(flag)) {
            // Reached when the flag is set but no key was replaced.
            Central.log(LogMessage.LOG_TYPE.INFO, "FLOW_LICENSE_ROLLBACK is set, but there is no current license"
                    + " key to replace; older Flow versions read the stored key as it is.");
        }
    }

    private static String host() {
        // Validation and the product code both use this one string, so a key is tied to it.
        return Build.prog + IXLMain.hn;
    }
}
