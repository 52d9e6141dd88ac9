/*
 * Opens the customer log metadata store for a product. The instance remembers the text of the last
 * logged failure, so the same failure is not logged twice in a row.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;

import java.util.Map;

/**
 * Builds the {@link MetadataStore} from a product's configuration sections. No destination host
 * means no store; an invalid setting gives a failing store; any other failure is logged once per
 * distinct failure and gives no store.
 */
public final class CustomerLogStore {

    /** The last open failure logged, so a repeated failure is not logged again. */
    private String loggedFailure;

    /**
     * @param destination       destination connection settings (host, port, uid, pwd, options)
     * @param metadata          the metadata configuration section
     * @param runtime           the product's runtime: component, program and driver loader
     */
    public MetadataStore open(Map<String, String> destination, Map<String, String> metadata,
            CustomerLogRuntime runtime) {
        try {
            // No destination host configured yet: nothing to open.
            if (DestinationConnection.trimmed(destination == null ? null : destination.get(DestinationConnection.KEY_HOST)) == null) {
                loggedFailure = null;
                return null;
            }
            // Builds the connection from the sections and sets migration from the component's
            // schema role. The result can still be null when the metadata section turns logging
            // off.
            MetadataStore store = DestinationConnection.fromSections(destination, metadata, runtime)
                    .migrate(SchemaRole.of(runtime.componentName()).migrates()).store();
            loggedFailure = null;
            return store;
        } catch (IllegalArgumentException ex) {
            // Success, a missing host and an invalid setting all reset the memory, so a failure
            // seen before them is logged again if it comes back.
            loggedFailure = null;
            return MetadataStore.failing(ex);
        } catch (Throwable t) {
            // Failures are compared by their toString text, so the same exception type with a
            // different message counts as a new failure.
            String detail = String.valueOf(t);
            if (!detail.equals(loggedFailure)) {
                loggedFailure = detail;
                FlowLogger.log(LogMessage.LOG_TYPE.ERROR, "Customer logging could not read the destination - " + t);
            }
            return null;
        }
    }
}
