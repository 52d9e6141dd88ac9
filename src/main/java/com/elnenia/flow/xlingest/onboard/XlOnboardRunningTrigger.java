/*
 * Moves an XL table from xl_pending to xl_running at Ingest. It reads the table's Ingest status
 * and calls setRunning only when init_mode is xl and onboard_state is xl_pending, both compared
 * ignoring case.
 */
package com.elnenia.flow.xlingest.onboard;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.web.IngestOnboardClient;

import java.util.HashMap;

/**
 * Calls Ingest {@code xl-running} when an XL table still in {@code xl_pending} starts its build.
 */
public final class XlOnboardRunningTrigger {

    private XlOnboardRunningTrigger() {}

    /**
     * @param configTableKey table key as used in the Ingest config
     */
    public static void maybeSetRunning(String configTableKey) {
        if (configTableKey == null || configTableKey.length() == 0) {
            return;
        }
        HashMap<String, Object> status = IngestOnboardClient.getStatus(configTableKey);
        if (status == null) {
            return;
        }
        // String.valueOf turns a missing init_mode into the text null, which never matches xl, so
        // such tables are skipped.
        if (!"xl".equalsIgnoreCase(String.valueOf(status.get("init_mode")))) {
            return;
        }
        String onboardState = (String) status.get("onboard_state");
        if (onboardState == null) {
            onboardState = "none";
        }
        // Any other state, including none, active and xl_running, is left alone, so repeat calls
        // after the first transition do nothing.
        if (!"xl_pending".equalsIgnoreCase(onboardState)) {
            return;
        }
        if (IngestOnboardClient.setRunning(configTableKey)) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(XOB): Ingest onboard_state=xl_running for " + configTableKey);
        }
    }

}
