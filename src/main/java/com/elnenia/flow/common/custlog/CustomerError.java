/*
 * Holds one customer-visible error as an immutable value: an error code, the operation, run and
 * file ids, source and destination names, an optional cause and a timestamp. The static factories
 * fill in source type, source database and destination database from the installed runtime through
 * Host, while the Builder sets only what the caller supplies. withoutCause copies an error without
 * its throwable and keeps the timestamp. tokens exposes the context fields as an ordered
 * name-to-value map.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomerError {

    private final ErrorCode code;
    private final String operation;
    private final String runId;
    private final String fileId;
    private final String sourceType;
    private final String srcDatabase;
    private final String srcSchema;
    private final String srcTable;
    private final String dstDatabase;
    private final String dstTable;
    private final Throwable cause;
    private final long occurredAt;

    /**
     * Static, shared by every error. Holds the last endpoint failure text logged so the same
     * failure is not logged again. Unlike ConfigBackedRuntime, it is never cleared on success.
     */
    private static String loggedEndpointFailure;

    private CustomerError(
            final ErrorCode code,
            final String operation,
            final String runId,
            final String fileId,
            final String sourceType,
            final String srcDatabase,
            final String srcSchema,
            final String srcTable,
            final String dstDatabase,
            final String dstTable,
            final Throwable cause,
            final long occurredAt
    ) {
        this.code = code;
        this.operation = operation;
        this.runId = runId;
        this.fileId = fileId;
        this.sourceType = sourceType;
        this.srcDatabase = srcDatabase;
        this.srcSchema = srcSchema;
        this.srcTable = srcTable;
        this.dstDatabase = dstDatabase;
        this.dstTable = dstTable;
        this.cause = cause;
        // Zero means unset, so an error built without occurredAt takes the construction time. An
        // explicit 0 is replaced the same way.
        this.occurredAt = occurredAt == 0L ? System.currentTimeMillis() : occurredAt;
    }

    /**
     * Carries only the code and cause, yet still looks up the three endpoint fields.
     */
    static CustomerError of(final ErrorCode code, final Throwable cause) {
        return fromContext(code, null, null, null, null, null, null, cause);
    }

    /**
     * Each call makes three separate endpoint lookups, one per field, and each one calls Host.get
     * itself. The explicit arguments are copied unchanged, and null stays null.
     */
    static CustomerError fromContext(
            final ErrorCode code,
            final String operation,
            final String runId,
            final String fileId,
            final String srcSchema,
            final String srcTable,
            final String dstTable,
            final Throwable cause
    ) {
        return builder(code)
                .operation(operation)
                .runId(runId)
                .fileId(fileId)
                .sourceType(endpoint(Endpoint.SRC_TYPE))
                .srcDatabase(endpoint(Endpoint.SRC_DB))
                .srcSchema(srcSchema)
                .srcTable(srcTable)
                .dstDatabase(endpoint(Endpoint.DST_DB))
                .dstTable(dstTable)
                .cause(cause)
                .build();
    }

    /**
     * Pipeline-level error with no table, operation or cause, only endpoint fields.
     */
    public static CustomerError forPipeline(final ErrorCode code) {
        return fromContext(code, null, null, null, null, null, null, null);
    }

    /**
     * Sets srcTable only; the schema and destination table stay null.
     */
    public static CustomerError forSourceTable(final ErrorCode code, final String srcTable) {
        return fromContext(code, null, null, null, null, srcTable, null, null);
    }

    /**
     * Unlike the factories, the builder never queries the runtime, so unset endpoint fields stay
     * null.
     */
    public static Builder builder(final ErrorCode code) {
        return new Builder(code);
    }

    public static final class Builder {

        private final ErrorCode code;
        private String operation;
        private String runId;
        private String fileId;
        private String sourceType;
        private String srcDatabase;
        private String srcSchema;
        private String srcTable;
        private String dstDatabase;
        private String dstTable;
        private Throwable cause;
        private long occurredAt;

        private Builder(final ErrorCode code) {
            this.code = code;
        }

        public Builder operation(final String value) {
            this.operation = value;
            return this;
        }

        public Builder runId(final String value) {
            this.runId = value;
            return this;
        }

        public Builder fileId(final String value) {
            this.fileId = value;
            return this;
        }

        public Builder sourceType(final String value) {
            this.sourceType = value;
            return this;
        }

        public Builder srcDatabase(final String value) {
            this.srcDatabase = value;
            return this;
        }

        public Builder srcSchema(final String value) {
            this.srcSchema = value;
            return this;
        }

        public Builder srcTable(final String value) {
            this.srcTable = value;
            return this;
        }

        public Builder dstDatabase(final String value) {
            this.dstDatabase = value;
            return this;
        }

        public Builder dstTable(final String value) {
            this.dstTable = value;
            return this;
        }

        public Builder cause(final Throwable value) {
            this.cause = value;
            return this;
        }

        public Builder occurredAt(final long value) {
            this.occurredAt = value;
            return this;
        }

        /**
         * Leaves the builder unchanged, so repeated calls give separate errors with the same
         * fields. With occurredAt unset, each error gets its own build time.
         */
        public CustomerError build() {
            return new CustomerError(
                    this.code,
                    this.operation,
                    this.runId,
                    this.fileId,
                    this.sourceType,
                    this.srcDatabase,
                    this.srcSchema,
                    this.srcTable,
                    this.dstDatabase,
                    this.dstTable,
                    this.cause,
                    this.occurredAt
            );
        }
    }

    private enum Endpoint { SRC_TYPE, SRC_DB, DST_DB }

    /**
     * Returns null when no runtime is installed. Only RuntimeException is caught: it is logged
     * once per distinct text, and null is returned. An empty string is folded to null, so
     * destinationDatabase() returning "" gives a null dstDatabase.
     */
    private static String endpoint(final Endpoint field) {
        final String value;
        try {
            final var runtime = Host.get();
            if (runtime == null) {
                return null;
            }

            value = switch (field) {
                case SRC_TYPE -> runtime.sourceType();
                case SRC_DB -> runtime.sourceDatabase();
                case DST_DB -> runtime.destinationDatabase();
            };
        } catch (final RuntimeException ex) {
            final var detail = String.valueOf(ex);
            if (!detail.equals(loggedEndpointFailure)) {
                loggedEndpointFailure = detail;
                FlowLogger.log(LogMessage.LOG_TYPE.ERROR,
                        "Customer logging could not read an endpoint - " + ex);
            }
            return null;
        }

        return (value == null || value.isEmpty()) ? null : value;
    }

    public ErrorCode getCode() {
        return this.code;
    }

    public String getOperation() {
        return this.operation;
    }

    public String getRunId() {
        return this.runId;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public String getSrcDatabase() {
        return this.srcDatabase;
    }

    public String getSrcSchema() {
        return this.srcSchema;
    }

    public String getSrcTable() {
        return this.srcTable;
    }

    public String getDstDatabase() {
        return this.dstDatabase;
    }

    public String getDstTable() {
        return this.dstTable;
    }

    public Throwable getCause() {
        return this.cause;
    }

    /**
     * Returns this when there is already no cause. Otherwise it copies every field except the
     * cause, and the nonzero occurredAt passes through the constructor unchanged.
     */
    CustomerError withoutCause() {
        if (this.cause == null) {
            return this;
        }

        return new CustomerError(
                this.code,
                this.operation,
                this.runId,
                this.fileId,
                this.sourceType,
                this.srcDatabase,
                this.srcSchema,
                this.srcTable,
                this.dstDatabase,
                this.dstTable,
                null,
                this.occurredAt
        );
    }

    public long getOccurredAt() {
        return this.occurredAt;
    }

    /**
     * Builds a new LinkedHashMap on each call, with keys in the fixed order shown. Null values are
     * kept under their keys, and the code, cause and timestamp are left out.
     */
    public Map<String, String> tokens() {
        final var t = new LinkedHashMap<String, String>();
        t.put("operation", this.operation);
        t.put("run_id", this.runId);
        t.put("file_id", this.fileId);
        t.put("src_type", this.sourceType);
        t.put("src_database", this.srcDatabase);
        t.put("src_schema", this.srcSchema);
        t.put("src_table", this.srcTable);
        t.put("dst_database", this.dstDatabase);
        t.put("dst_table", this.dstTable);
        return t;
    }
}
