/*
 * Describes the host product to customer logging. The only abstract methods are componentName and
 * metadataStore; every other member has a default that reads configuration through siteSection and
 * mainSetting. A runtime that overrides only those two gets no sections, a null source type and
 * null databases, an endpoint of two NUL characters, and identity resolution that never saves.
 * resolveIdentity wraps the runtime as a FlowIdentityResolver.Source, so a product feeds identity
 * resolution by overriding siteSection, mainSetting, persistsIdentity and saveIdentity.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;

/**
 * What customer logging needs to know about the product it serves: its name and version, its
 * configuration sections, its metadata store and how its identity is stored.
 */
public interface CustomerLogRuntime {

    /** Configuration section ids. */
    String SITE_METADATA = "CDCMETA";
    String SITE_SOURCE = "CDCSRC";
    String SITE_DESTINATION = "CDCDST";

    String KEY_TYPE = "type";
    String KEY_DATABASE = "db";

    /** The main-section setting holding the source database name, used for identity resolution. */
    String KEY_SOURCE_DATABASE = "src_db_name";

    /** The component name. */
    String componentName();

    /** The component version, taken from the package's implementation version. */
    default String componentVersion() {
        // getClass returns the implementing class, so the version comes from that class's package.
        // It is null when the package is unknown or its manifest gives no implementation version.
        Package pkg = getClass().getPackage();
        return pkg == null ? null : pkg.getImplementationVersion();
    }

    /** Sent as the driver's {@code program_name}, so the connection is recognisable in the cluster. */
    default String programName() {
        return componentName();
    }

    /** Sent as the driver's {@code program_version}, so the connection is recognisable in the cluster. */
    default String programVersion() {
        return componentVersion();
    }

    /** The JDBC driver loader, or {@code null} to rely on the driver being found as it is. */
    default DestinationConnection.DriverLoader driverLoader() {
        return null;
    }

    /** The destination metadata store. */
    MetadataStore metadataStore();

    /**
     * A configuration section: {@link #SITE_METADATA}, {@link #SITE_SOURCE} or
     * {@link #SITE_DESTINATION}; {@code null} when it is not available.
     */
    default Map<String, String> siteSection(String id) {
        return null;
    }

    /** A parameter from the main section, or {@code null}. */
    default String mainSetting(String name) {
        return null;
    }

    /** Whether identity resolution may write the resolved identity back to the configuration. */
    default boolean persistsIdentity() {
        return false;
    }

    /**
     * Writes the resolved identity back to the configuration.
     *
     * @return true only when the write succeeded
     */
    default boolean saveIdentity(String resolvedName, String resolvedId, boolean writeName, boolean writeId) {
        return false;
    }

    /** The metadata connection section - exactly {@code siteSection(SITE_METADATA)}. */
    default Map<String, String> metadataSettings() {
        return siteSection(SITE_METADATA);
    }

    /** The source section's {@code type}, or {@code null} when unset or empty. */
    default String sourceType() {
        // An empty type counts as unset and comes back as null, not as an empty string.
        return param(siteSection(SITE_SOURCE), KEY_TYPE);
    }

    /** The source section's {@code db}, or {@code null} when unset or empty. */
    default String sourceDatabase() {
        return param(siteSection(SITE_SOURCE), KEY_DATABASE);
    }

    /** The destination section's {@code db}, or {@code null} when unset or empty. */
    default String destinationDatabase() {
        return param(siteSection(SITE_DESTINATION), KEY_DATABASE);
    }

    /**
     * The destination's host, port and user, separated by NUL characters; a missing value is empty.
     */
    default String destinationEndpoint() {
        // Host, port and user are taken without trimming. With host h, no port and user u, the
        // result is h, NUL, NUL, u, so each of the three keeps its position.
        Map<String, String> dst = siteSection(SITE_DESTINATION);
        return text(param(dst, DestinationConnection.KEY_HOST)) + "\0"
                + text(param(dst, DestinationConnection.KEY_PORT)) + "\0"
                + text(param(dst, DestinationConnection.KEY_USER));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null and empty both come back as null, but whitespace is kept, so a value of ' ' is returned
     * unchanged.
     */
    private static String param(Map<String, String> section, String name) {
        if (section == null) {
            return null;
        }
        String value = section.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * The flow identity, resolved from the metadata section, the source database name and the
     * environment, saved back when {@link #persistsIdentity()} allows it.
     */
    default FlowIdentity resolveIdentity() {
        return resolveIdentity(System::getenv);
    }

    /** {@link #resolveIdentity()} with the environment lookup injected; {@code null} means an empty environment. */
    default FlowIdentity resolveIdentity(FlowIdentity.EnvLookup env) {
        // A null lookup becomes one that finds no variable, so the resolver never has to test for
        // null.
        FlowIdentity.EnvLookup lookup = env == null ? (name -> null) : env;
        // Each Source method calls into this runtime when it is invoked; nothing is copied at this
        // point.
        return FlowIdentityResolver.resolve(new FlowIdentityResolver.Source() {
            @Override
            public Map<String, String> metadataSection() {
                return CustomerLogRuntime.this.siteSection(SITE_METADATA);
            }

            @Override
            public String sourceDatabaseName() {
                return CustomerLogRuntime.this.mainSetting(KEY_SOURCE_DATABASE);
            }

            @Override
            public boolean persists() {
                return CustomerLogRuntime.this.persistsIdentity();
            }

            @Override
            public boolean save(String resolvedName, String resolvedId, boolean writeName, boolean writeId) {
                return CustomerLogRuntime.this.saveIdentity(resolvedName, resolvedId, writeName, writeId);
            }
        }, lookup);
    }
}
