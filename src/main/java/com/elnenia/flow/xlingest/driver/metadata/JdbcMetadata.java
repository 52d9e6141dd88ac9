/*
 * Provides a JDBC-backed metadata store. Subclasses supply the driver class, URL, field list and
 * table creation, and this class opens connections, retries them and runs schema-qualified SQL.
 * createConn loads the driver and connects with the uid and pwd entries of the inherited params
 * map. createConnRetry repeats that until it succeeds, and getConnection keeps one connection in
 * conn_, probing it before each reuse. getMaxId and runSql both use that shared connection,
 * substitute the schema placeholder and run one statement, and they are synchronized on the
 * instance so only one caller uses conn_ at a time.
 */
package com.elnenia.flow.xlingest.driver.metadata;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.db.DbAccess;
import com.elnenia.flow.xlingest.db.NullValue;
import com.elnenia.flow.xlingest.driver.Metadata;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JdbcDriverLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Metadata based on JDBC DB
 */
public abstract class JdbcMetadata extends Metadata {
    /**
     * Wait between connection attempts: 2 * 60 * 1000 = 120000 ms, which the retry log shows as
     * 120 seconds.
     */
    public static final long CONN_RETRY_MS = 2 * 60 * 1000;

    /**
     * Keys looked up in the inherited params map; uid, pwd and schema are read in this class.
     */
    public static final String CONFIG_DB_HOST = "host";
    public static final String CONFIG_DB_PORT = "port";
    public static final String CONFIG_DB_DB = "db";
    public static final String CONFIG_DB_UID = "uid";
    public static final String CONFIG_DB_PWD = "pwd";
    public static final String CONFIG_DB_SCHEMA = "schema";
    public static final String CONFIG_DB_OPTIONS = "options";

    /**
     * Gets details of the parameters required for the source driver as dictionary (key/description)
     *
     * @return
     */
    abstract public String[][] getFields();

    /**
     * Get DB driver class name
     *
     * @return
     */
    public abstract String getDriver();

    /**
     * Get schema DB URL, must be defined in derived class
     *
     * @return
     */
    public abstract String getDbUrl();

    /**
     * Validates the connection, returns non-null string with error message if error
     *
     * @return
     */
    @Override
    public String testConn() {
        // Opens a connection and closes it at once, so a failure in either driver loading or
        // connecting comes back as the exception message; null means success.
        try {
            Connection c = createConn();
            c.close();
        } catch (Exception ex) {
            return ex.getMessage();
        }
        return null;
    }

    /**
     * Creates DB metadata connection
     *
     * @return
     * @throws Exception
     */
    public Object createDbConn() throws Exception {
        return createConn();
    }

    /**
     * Creates the connection
     *
     * @return
     * @throws Exception
     */
    public Connection createConn() throws Exception {
        try {
            JdbcDriverLoader.load(getDriver());
        } catch (ClassNotFoundException ex) {
            // createConnRetry matches this message prefix to stop retrying, so the text must stay
            // identical in both places.
            throw new Exception("Driver not found for " + ex.getMessage());
        }
        // create connection
        Connection c = DriverManager.getConnection(getDbUrl(), params.get(CONFIG_DB_UID), params.get(CONFIG_DB_PWD));
        return c;
    }

    /**
     * Closes DB connection
     *
     * @param conn
     * @throws Exception
     */
    public void closeDbConn(Object conn) throws Exception {
        ((Connection) conn).close();
    }

    /**
     * Retry DB connection operation every CONN_RETRY_MS, returns null if the driver is not found
     */
    public Object createConnRetry() {
        // Counts attempts only for the log message; the loop ends only by returning a connection
        // or null.
        int retries = 1;
        while (true) {
            try {
                Object conn = createDbConn();
                return conn;
            } catch (Exception ex) {
                // Waiting will not make a missing driver appear, so this case logs once and
                // returns null; every other failure sleeps CONN_RETRY_MS and tries again with no
                // limit.
                if (ex.getMessage().startsWith("Driver not found for ")) {
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JMD070, ex);
                    return null;
                }
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JMD073, "Connection error " + ex);
                Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + retries + " in " + CONN_RETRY_MS / 1000 + " seconds...");
                try {
                    Thread.sleep(CONN_RETRY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            retries++;
        }
    }

    /**
     * Connection shared by all getConnection callers; null means none is open.
     */
    private Connection conn_ = null;

    protected Connection getConnection() throws SQLException {
        // Every call probes the cached connection with isValid; a dead one is closed quietly and
        // dropped so that a new one is made below.
        if (conn_ != null) {
            if (!isValid(conn_)) {
                try {
                    conn_.close();
                } catch (SQLException e) {
                } finally {
                    conn_ = null;
                }
            }
        }
        if (conn_ == null) {
            // Blocks until the database is reachable, because createConnRetry retries without
            // limit.
            conn_ = (Connection) createConnRetry();
            try {
                // Every new connection has autocommit forced on; if that call fails, the
                // connection is dropped.
                if (conn_ != null) {
                    conn_.setAutoCommit(true);
                }
            } catch (SQLException ex) {
                conn_ = null;
            }
        }
        if (conn_ == null) {
            throw new SQLException("No metadata connection available");
        }
        return conn_;
    }

    /**
     * Replaces every "{s}" in s with the schema plus a dot, or with nothing when schema is null.
     * Example: schema "app" and "select max(id) from {s}log" give "select max(id) from app.log"; a
     * null schema gives "select max(id) from log".
     */
    public static String getSql(String schema, String s) {
        int inx;
        while ((inx = s.indexOf("{s}")) != -1) {
            s = s.substring(0, inx) + (schema == null ? "" : schema + ".") + s.substring(inx + "{s}".length());
        }
        return s;
    }

    /**
     * Derived classes must overwrite this method to create purge table
     * @param schema
     * @param table
     * @throws SQLException
     */
    abstract public void createTab(String schema, String table) throws SQLException;

    /**
     * Extra monitor taken inside the synchronized getMaxId.
     */
    Object idLock = new Object();

    public synchronized long getMaxId(String sql) throws SQLException {
        synchronized (idLock) {
            // Stays 0 when the query returns no row; JDBC getLong also yields 0 for a SQL NULL,
            // such as MAX over an empty table.
            long maxId = 0;
            Connection conn = getConnection();
            sql = DbAccess.getSql(params.get(CONFIG_DB_SCHEMA), sql);
            try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    maxId = rs.getLong(1);
                }
            } catch (SQLException ex) {
                // Logged here and then rethrown, so callers still see the failure.
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DBA197, "getting max id " + ex);
                throw ex;
            }
            return maxId;
        }
    }

    /**
     * Executes a single update statement with positional parameters
     * @param sql
     * @param par
     * @throws SQLException
     */
    public synchronized void runSql(String sql, Object[] par) throws SQLException {
        try {
            Connection conn = getConnection();
            sql = DbAccess.getSql(params.get(CONFIG_DB_SCHEMA), sql);
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                // Binds par[i] to placeholder i + 1 because JDBC positions start at 1. A NullValue
                // binds a typed SQL NULL, and a value of any other type is not bound. par may be
                // null for statements without placeholders.
                for (int i = 0; par != null && i < par.length; i++) {
                    if (par[i] instanceof String) {
                        stmt.setString(i + 1, (String) par[i]);
                    } else if (par[i] instanceof NullValue) {
                        stmt.setNull(i + 1, ((NullValue) par[i]).getSqlType());
                    } else if (par[i] instanceof Long) {
                        stmt.setLong(i + 1, (Long) par[i]);
                    } else if (par[i] instanceof Integer) {
                        stmt.setInt(i + 1, (Integer) par[i]);
                    } else if (par[i] instanceof Timestamp) {
                        stmt.setTimestamp(i + 1, (Timestamp) par[i]);
                    }
                }
                stmt.executeUpdate();
            }
            // getConnection turns autocommit on, so this commit runs only if autocommit was later
            // switched off on the shared connection.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException e) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.DS151, e);
            throw e;
        }
    }

    /**
     * @return true if DB connection is valid, false otherwise
     */
    private boolean isValid(Connection c) {
        try {
            // A cheap round-trip query; any SQLException, including one from a closed connection,
            // counts as invalid.
            try (PreparedStatement stmt = c.prepareStatement("SELECT NOW()"); ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return true;
            }
        } catch (SQLException ex) {
            return false;
        }
    }
}
