/*
 * Implements MetadataStore over a JDBC connection to the destination cluster, set up through
 * Builder from the product's destination section, metadata section and runtime. Every open
 * connects with the URL built by jdbcUrl. The first open for a given prepareKey in the process
 * also creates the metadata database when migrating, then hands the connection to
 * ErrorSchema.prepare; only a successful preparation is recorded in the static PREPARED set.
 * params exposes only the resolved meta_db name, and forgetPrepared resets the per-process marks.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link MetadataStore} on the destination cluster, reached through the SingleStore JDBC driver.
 *
 * <p>Preparation (creating the metadata database when migrating, and preparing the schema) runs
 * once per process for each host, port, database, component, version and migrate flag. The mark
 * is only taken after a successful preparation, so a failed one is retried on the next open.
 */
public final class DestinationConnection implements MetadataStore {

    /**
     * Loaded by name through the DriverLoader, when one is given, before every connect.
     */
    public static final String DRIVER = "com.elnenia.jdbc.Driver";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_USER = "uid";
    public static final String KEY_PASSWORD = "pwd";
    /** Extra JDBC URL options, without a leading separator, e.g. {@code ssl=true&sslmode=required}. */
    public static final String KEY_OPTIONS = "options";

    /** The connect timeout, unless the options set one. */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    /** The socket timeout, unless the options set one. */
    static final int SOCKET_TIMEOUT_MS = 30_000;

    /** The error code for a refused partition count when creating the database. */
    static final int ER_BAD_PARTITION_COUNT = 1504;

    /** Keys of the stores already prepared in this process (see {@link #prepareKey}). */
    private static final Set<String> PREPARED = ConcurrentHashMap.newKeySet();

    /**
     * Host, port and options are trimmed and become null when blank. User and password become null
     * only when empty and are otherwise kept exactly.
     */
    private final String host;
    private final String port;
    private final String user;
    private final String password;
    private final String options;
    /** Sent as the driver's {@code program_name}, so the connection is recognisable in the cluster. */
    private final String programName;
    /** Sent as the driver's {@code program_version}, so the connection is recognisable in the cluster. */
    private final String programVersion;
    /** The component the schema is prepared for. */
    private final String component;
    /** The component version passed to schema preparation. */
    private final String version;

    /**
     * Already checked by SqlIdentifiers.requireSafe in Builder.store, and quoted with backticks
     * before it goes into CREATE DATABASE.
     */
    private final String database;
    /** Whether this store creates the database and migrates the schema. */
    private final boolean migrate;
    /** The parameters returned by {@link #params()}: the resolved metadata database. */
    private final Map<String, String> metadata;
    /** Loads the JDBC driver, or {@code null}. */
    private final DriverLoader loader;

    private DestinationConnection(String host, String port, String user, String password,
            String options, String programName, String programVersion, String component, String version,
            String database, boolean migrate, Map<String, String> metadata, DriverLoader loader) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.options = options;
        this.programName = programName;
        this.programVersion = programVersion;
        this.component = component;
        this.version = version;
        this.database = database;
        this.migrate = migrate;
        this.metadata = metadata;
        this.loader = loader;
    }

    /**
     * Starts a builder with only the destination section. Without metadata, store() resolves the
     * default database and treats logging as enabled unless FLOW_ERR_LOG_ENABLE says N.
     */
    public static Builder destination(Map<String, String> destination) {
        return new Builder(destination);
    }

    /**
     * A builder from the configuration sections a product already holds: the destination section
     * for the cluster and credentials, the metadata section for the database and the enable flag,
     * and the runtime for the component, program and driver loader.
     */
    public static Builder fromSections(Map<String, String> destination, Map<String, String> metadata,
            CustomerLogRuntime runtime) {
        // A null metadata section is replaced by an empty map, which gives the same defaults. The
        // runtime must be non-null, because its methods are called here.
        return destination(destination)
                .metadata(metadata == null ? Collections.<String, String>emptyMap() : metadata)
                .component(runtime.componentName(), runtime.componentVersion())
                .program(runtime.programName(), runtime.programVersion())
                .loader(runtime.driverLoader());
    }

    /** Loads a JDBC driver by class name. */
    @FunctionalInterface
    public interface DriverLoader {

        void load(String className) throws ClassNotFoundException;
    }

    public static final class Builder {

        private final Map<String, String> destination;
        private String programName;
        private String programVersion;
        private String component;
        private String version;
        private String database;
        /**
         * Defaults to false, so nothing creates the database or migrates the schema unless
         * migrate(true) is called.
         */
        private boolean migrate;
        private Map<String, String> metadata;
        private DriverLoader loader;

        private Builder(Map<String, String> destination) {
            this.destination = destination;
        }

        public Builder program(String name, String version) {
            this.programName = name;
            this.programVersion = version;
            return this;
        }

        public Builder component(String component, String version) {
            this.component = component;
            this.version = version;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder migrate(boolean migrate) {
            this.migrate = migrate;
            return this;
        }

        public Builder metadata(Map<String, String> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder loader(DriverLoader loader) {
            this.loader = loader;
            return this;
        }

        /**
         * The store, or {@code null} when customer logging is not enabled. The database name is
         * checked first, whether or not logging is enabled.
         */
        public DestinationConnection store() {
            // An explicit non-empty database wins. Otherwise the name is resolved from the
            // metadata section, which can log a meta_db and err_meta_db conflict even when the
            // store then turns out disabled.
            String resolved = database == null || database.isEmpty() ? databaseName(metadata) : database;
            SqlIdentifiers.requireSafe(resolved);
            // The flag comes from the metadata section together with the FLOW_ERR_LOG_ENABLE
            // environment variable.
            if (!CustomerLogConfig.from(metadata).isEnabled()) {
                return null;
            }
            // The store's parameters carry the resolved database.
            Map<String, String> params = new LinkedHashMap<>();
            params.put(CustomerLogConfig.PARAM_META_DB, resolved);
            // The destination section is read only here, so later changes to that map do not reach
            // a store that is already built.
            return new DestinationConnection(trimmed(field(KEY_HOST)), trimmed(field(KEY_PORT)),
                    secret(field(KEY_USER)), secret(field(KEY_PASSWORD)), trimmed(field(KEY_OPTIONS)),
                    programName, programVersion, component, version, resolved, migrate, params, loader);
        }

        private String field(String key) {
            // A null destination section yields nulls, so store() still builds and open() later
            // fails for lack of a host.
            return destination == null ? null : destination.get(key);
        }
    }

    /**
     * The configured metadata-database name, defaulting when unset (see {@link CustomerLogConfig}).
     */
    public static String databaseName(Map<String, String> metadata) {
        return CustomerLogConfig.metaDb(metadata);
    }

    /** A set-but-empty setting is treated as unset. */
    public static String trimmed(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** A credential is never trimmed: a password's edges may be part of the password. */
    public static String secret(String raw) {
        // An empty credential becomes null, and that null is what DriverManager receives; ' pw '
        // is passed with its spaces.
        return raw == null || raw.isEmpty() ? null : raw;
    }

    /**
     * The JDBC URL for a host and port, with the program name and version as connection
     * attributes, default timeouts unless the options set them, and the options appended.
     */
    public static String jdbcUrl(String host, String port, String options,
            String programName, String programVersion) {
        // With host h, port 3306, no options, program name 'flow app' and a null version, the part
        // after the scheme is
        // h:3306/?connectionAttributes=program_name:flow%20app,program_version:&connectTimeout=10000&socketTimeout=30000.
        // A null port drops the colon, and options come after the timeouts.
        return "jdbc:singlestore://" + host + (port == null ? "" : ":" + port) + "/"
                + "?connectionAttributes=program_name:" + attribute(programName)
                + ",program_version:" + attribute(programVersion)
                + timeoutSuffix(options)
                + (options == null ? "" : '&' + options);
    }

    /** A connection attribute value, URL-encoded, with spaces written as {@code %20}. */
    private static String attribute(String value) {
        // A null name or version becomes an empty attribute value, not the text null.
        if (value == null) {
            return "";
        }
        // Commas and colons are percent-encoded, so a value cannot break the name:value,name:value
        // list. The replace only rewrites encoded spaces, because a literal plus has already
        // become %2B.
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /** Drops the preparation marks, so the next open prepares every store again. */
    public static void forgetPrepared() {
        // Only the marks are dropped; stores already built and connections already open are
        // unaffected.
        PREPARED.clear();
    }

    private static Connection connect(String host, String port, String user, String password,
            String options, String programName, String programVersion, String database, DriverLoader loader)
            throws Exception {
        // Checked before the driver is loaded, so a store with no host fails with this message
        // even when the driver is missing.
        if (host == null || host.isEmpty()) {
            throw new SQLException("No destination connection is configured, so there is no cluster to hold "
                    + database + " yet; save the destination connection first");
        }
        if (loader != null) {
            try {
                loader.load(DRIVER);
            } catch (ClassNotFoundException ex) {
                // Wrapped in a plain Exception whose message names the class that was not found.
                throw new Exception("Driver not found for " + ex.getMessage(), ex);
            }
        }
        return DriverManager.getConnection(
                jdbcUrl(host, port, options, programName, programVersion), user, password);
    }

    /**
     * Acquires a connection. The first time for its {@link #prepareKey}, it also creates the
     * database (when migrating) and prepares the schema; on failure the connection is closed.
     */
    @Override
    public Connection open() throws Exception {
        // The ownership check runs before connecting, so if it throws, no connection is opened.
        if (migrate) {
            ErrorSchema.requireSchemaOwner(component);
        }
        Connection c = connect(host, port, user, password, options, programName, programVersion,
                database, loader);
        String key = prepareKey();
        // This exact key is already prepared: the connection is returned as is, with no database
        // or schema check.
        if (PREPARED.contains(key)) {
            return c;
        }
        try {
            if (migrate) {
                ensureDatabase(c, database);
            }
            ErrorSchema.prepare(c, database, migrate, component, version);
            PREPARED.add(key);
            return c;
        } catch (Exception ex) {
            // The connection is closed before rethrowing, because the caller never receives it and
            // so cannot close it.
            closeQuietly(c);
            throw ex;
        }
    }

    /**
     * Host, port, database, component, version and migrate flag: preparation runs once per
     * distinct key.
     */
    private String prepareKey() {
        // NUL separators keep fields from running together: host a with port bc and host ab with
        // port c give different keys. Migrate true and false also give different keys, so a
        // migrating open after a plain one still prepares.
        return host + "\0" + (port == null ? "" : port) + "\0" + database
                + "\0" + (component == null ? "" : component)
                + "\0" + (version == null ? "" : version)
                + "\0" + migrate;
    }

    @Override
    public Map<String, String> params() {
        // When built by Builder.store, this holds only meta_db with the resolved name.
        return metadata == null ? Collections.<String, String>emptyMap() : metadata;
    }

    String component() {
        return component;
    }

    /** Whether this connection creates the database and migrates the schema. */
    boolean migrates() {
        return migrate;
    }

    /** The destination host. */
    String host() {
        return host;
    }

    /** Creates the metadata database when it does not exist yet. */
    static void ensureDatabase(Connection c, String database) throws SQLException {
        // Probes information_schema first, so an existing database is neither created again nor
        // logged.
        try (PreparedStatement probe = c.prepareStatement(
                "SELECT 1 FROM information_schema.schemata WHERE schema_name = ?")) {
            probe.setString(1, database);
            try (ResultSet rs = probe.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        }
        // Quoted with backticks because the name is spliced into the statement text instead of
        // being bound as a parameter.
        String safeDb = SqlIdentifiers.quote(database, SqlIdentifiers.Dialect.BACKTICK);
        createDatabase(c, safeDb);
        FlowLogger.log(ErrorCode.CLG133, "Created metadata database " + database + " on the destination cluster");
    }

    /**
     * Creates the database with one partition; when the cluster refuses the partition count, with
     * the cluster default instead.
     *
     * @throws SQLException when the cluster refuses the database for any other reason
     */
    private static void createDatabase(Connection c, String safeDb) throws SQLException {
        try (Statement stmt = c.createStatement()) {
            // IF NOT EXISTS stops a database created between the probe and this statement from
            // failing it.
            stmt.execute("CREATE DATABASE IF NOT EXISTS " + safeDb + " PARTITIONS 1");
        } catch (SQLException ex) {
            // Only a refused partition count is retried; any other error is passed on.
            if (ex.getErrorCode() != ER_BAD_PARTITION_COUNT) {
                throw ex;
            }
            FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Destination will not create " + safeDb + " with one partition (" + ex.getMessage()
                            + "); using the cluster default instead");
            try (Statement stmt = c.createStatement()) {
                // The retry has no partition clause, so the cluster's default count applies; any
                // error from it is passed on.
                stmt.execute("CREATE DATABASE IF NOT EXISTS " + safeDb);
            }
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (Exception ignore) {
            // Best effort: the preparation failure is what the caller needs to see.
        }
    }

    /** The default connect and socket timeout options, unless the options already set them. */
    private static String timeoutSuffix(String options) {
        // Matching uses lower-cased text, so any capitalisation of connectTimeout suppresses that
        // default. Options sslmode=required get both defaults; connectTimeout=5000 gets only
        // socketTimeout.
        String lower = options == null ? "" : options.toLowerCase(Locale.ROOT);
        StringBuilder extra = new StringBuilder();
        if (!lower.contains("connecttimeout=")) {
            extra.append("&connectTimeout=").append(CONNECT_TIMEOUT_MS);
        }
        if (!lower.contains("sockettimeout=")) {
            extra.append("&socketTimeout=").append(SOCKET_TIMEOUT_MS);
        }
        return extra.toString();
    }

}
