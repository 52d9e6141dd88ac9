/*
 * Holds the catalogue of customer-facing error conditions as enum constants. Each constant passes,
 * in a fixed order, a Category, a LogMessage.LOG_TYPE severity, a boolean flag, a description and
 * a recommended action. The last two constants also pass a sixth string that spells their name
 * with hyphens. The enum only holds data: nothing here branches, computes or changes state, so the
 * arguments of each constant are the whole behaviour. Constant names act as identifiers, because
 * Enum.valueOf matches them exactly and ordinal() follows declaration order, so renaming or
 * reordering a constant changes both results.
 *
 * Catalogs connector error codes as enum constants, each with a category, a severity, a
 * customer-visibility flag, a message template and optional remediation text. A static index keyed
 * by code string is built once at class initialization, and it backs lookup, visibility checks and
 * the ordered listings. Templates and remediation use {token} placeholders, which render fills
 * from a caller map. Log lines are built as a severity label, the code in parentheses and then a
 * message, and isFormattedIn detects that same prefix in existing text.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.LogMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Error codes for customer error logging. Each constant carries its category, log type, a flag,
 * a description and a suggested action.
 *
 * Connector error-code catalog as an enum. Each constant captures
 * <ul>
 *   <li>{@link #code} &mdash; the stable string surfaced to customers,</li>
 *   <li>{@link #category} &mdash; the Category it belongs to,</li>
 *   <li>{@link #severity} &mdash; its {@link LogMessage.LOG_TYPE},</li>
 *   <li>{@link #customerVisible} &mdash; whether the code is customer-visible, and</li>
 *   <li>{@link #messageTemplate} plus optional {@link #remediation} text that uses
 *       {@code {token}} placeholders rendered via
 *       {@link #formatMessage(Map)} / {@link #formatRemediation(Map)}.</li>
 * </ul>
 *
 * <p>Format for log lines:
 * <pre>&lt;LOG_TYPE&gt;(&lt;errorCode&gt;): &lt;actionable message&gt;</pre>
 * Use {@link #format(Object)} when the caller already has a detailed, actionable
 * error message; use {@link #format()} to fall back to the generic
 * {@link #messageTemplate}.</p>
 */
public enum ErrorCode {

    /**
     * First of three spool-housekeeping codes with ATF152 and ATF161; all three are warnings with
     * the flag false, and this one explains that a lost spool file is re-extracted rather than
     * skipped.
     */
    ATF149(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not flush a spool directory to disk. A spool file lost to a power failure "
                + "will be re-extracted rather than skipped, so no data is lost.",
            "No action required. If this repeats, check the filesystem hosting the spool "
                + "directory for I/O errors."),

    /**
     * Its action text matches ATF161 word for word, and the two descriptions differ only in naming
     * Flow or XL Ingest, so keep the pair in step when editing either one.
     */
    ATF152(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not remove an unused temporary file; processing continues safely.",
            "No action required. If temporary files accumulate, check write permissions and free "
                + "space on the spool directory."),

    /**
     * XL Ingest twin of ATF152, with the same category, level, flag and action; a report can tell
     * the two apart only by the constant name.
     */
    ATF161(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "XL Ingest could not remove an unused temporary file; processing continues safely.",
            "No action required. If temporary files accumulate, check write permissions and free "
                + "space on the spool directory."),

    /**
     * Pairs with BST091 as the other source-timestamp fallback, but this one is logged at ERROR
     * rather than WARNING, although both keep the flag false and both let processing continue.
     */
    BST047(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A timestamp read from the source was shorter than the expected date-time format and "
                + "could not be parsed.",
            "No action required; Flow falls back to a substitute timestamp. Report this if batch "
                + "timings look wrong."),

    /**
     * The description says the current time replaces the missing source timestamp, so any lag
     * figure for such a batch is measured from the recording moment rather than from the source
     * change.
     */
    BST091(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The source did not report a change timestamp for this batch, so Flow recorded the "
                + "current time instead. Reported source lag for this batch is approximate.",
            "No action required."),

    /**
     * First of three configuration-request codes (CCT272, CCT331, CCT354) built on one pattern:
     * CONFIG at ERROR with the flag true, and an action that tells the reader to retry first and
     * then check the inputs and the file permissions.
     */
    CCT272(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The configuration request could not be completed.",
            "Retry the change. If it fails again, verify the request values and that the Flow "
                + "configuration file is writable."),

    /**
     * Metadata-settings member of the CCT family; its action names the submitted settings where
     * CCT272 names request values, and it is otherwise the same as its siblings.
     */
    CCT331(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The metadata settings request could not be completed.",
            "Retry the change. If it fails again, verify the submitted settings and that the Flow "
                + "configuration file is writable."),

    /**
     * Table-configuration member of the CCT family; its action refers to configuration files in
     * the plural because table and slice values are both involved, while CCT272 and CCT331 name a
     * single file.
     */
    CCT354(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The table configuration request could not be completed.",
            "Retry the change. If it fails again, verify the table and slice values and that Flow "
                + "configuration files are writable."),

    /**
     * The general HTTP-rejection code for the OData source; CDS911, CDS965 and CDS977 split the
     * same case into SSL, non-SSL and extraction-stopped variants, so the narrowest one that fits
     * is the one to report.
     */
    CDS901(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData service rejected the request with an HTTP error status.",
            "Check the service URL, entity path, credentials, and authorisations; use the HTTP "
                + "status to distinguish authentication, missing-path, and server failures."),

    /**
     * SSL member of the HTTP-rejection family; its action text is identical to CDS977, so in both
     * a 401 or 403 status points at credentials and a 404 at the service or entity path.
     */
    CDS911(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData service rejected the request with an HTTP error status over the SSL "
                + "connection.",
            "Check the OData service URL, the entity name, and the credentials. A 401 or 403 "
                + "indicates credentials or authorisations; a 404 indicates the service or entity "
                + "path is wrong."),

    /**
     * Host-name lookup failure when opening the connection; CDS973 covers the same lookup failing
     * while the response is read and carries the same action, so the two differ only in timing.
     */
    CDS963(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The configured SAP OData host name could not be resolved.",
            "Correct the host name in the source connection settings and confirm DNS resolution "
                + "from the machine running Flow."),

    /**
     * Plain connection failure; CDS974 is the SSL counterpart with the same action text, so a
     * change to one action should be copied to the other.
     */
    CDS964(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the SAP OData host.",
            "Confirm the host and port are correct, the service is running, and no firewall blocks "
                + "the connection from the machine running Flow."),

    /**
     * Non-SSL member of the HTTP-rejection family started by CDS901; unlike CDS911 and CDS977 its
     * action does not list specific status codes and only asks for the code to be inspected.
     */
    CDS965(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData service rejected the non-SSL request with an HTTP error status.",
            "Check the service URL, entity path, credentials, and authorisations; inspect the "
                + "status code for the specific rejection."),

    /**
     * Covers failure during TLS processing, before any HTTP status exists, which is why its action
     * checks scheme, certificate and protocol and not the status codes used by CDS901 to CDS977.
     */
    CDS966(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData connection failed during SSL/TLS processing.",
            "Verify that the URL scheme and SSL setting match the endpoint, then check the server "
                + "certificate, protocol compatibility, and trust configuration."),

    /**
     * Response-time twin of CDS963 with the same action text; both are CONNECTIVITY errors with
     * the flag true.
     */
    CDS973(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData host name could not be resolved while reading the service response.",
            "Correct the host name in the source connection settings and confirm DNS resolution "
                + "from the machine running Flow."),

    /**
     * SSL twin of CDS964; the description differs only by the word SSL and the action is
     * identical.
     */
    CDS974(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open an SSL connection to the SAP OData host.",
            "Confirm the host and port are correct, the service is running, and no firewall blocks "
                + "the connection from the machine running Flow."),

    /**
     * First of three PERMISSION codes for the OData keystore: this one covers the store as a
     * whole, CDS978 the certificate inside it and CDS979 the private key.
     */
    CDS975(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData keystore could not be opened or interpreted.",
            "Verify the keystore path, password, PKCS#12 format, file permissions, and integrity."),

    /**
     * Like CDS980 this is CONFIG with the flag false, while the neighbouring OData codes set it
     * true; both point at the Java runtime and security provider rather than at settings the user
     * typed.
     */
    CDS976(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The Java runtime does not provide a cryptographic algorithm required for the SAP "
                + "OData SSL connection.",
            "Use a supported Java runtime/security provider and verify the configured keystore "
                + "type and TLS support."),

    /**
     * Shares its action text with CDS911 and adds that extraction stopped; in its description it
     * is the only member of the HTTP-rejection family to say so.
     */
    CDS977(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP OData service rejected the SSL request with an HTTP error status, so "
                + "extraction stopped.",
            "Check the OData service URL, the entity name, and the credentials. A 401 or 403 "
                + "indicates credentials or authorisations; a 404 indicates the service or entity "
                + "path is wrong."),

    /**
     * Middle keystore code between CDS975 and CDS979; its action lists the certificate checks
     * (format, validity dates, chain, issuer) that the other two do not cover.
     */
    CDS978(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The certificate in the SAP OData keystore could not be read or validated.",
            "Verify certificate format, validity dates, chain completeness, and issuing "
                + "authority."),

    /**
     * Last of the three keystore PERMISSION codes; the action names only the password or replacing
     * the key material, since recovering the key is the one step left to fail.
     */
    CDS979(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The private key in the SAP OData keystore could not be recovered.",
            "Correct the keystore/key password or replace the damaged key material."),

    /**
     * Closing code of the OData SSL group and, like CDS976, CONFIG with the flag false; its action
     * asks for diagnostics to be collected once keystore and Java settings check out.
     */
    CDS980(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not initialise SSL key management for the SAP OData connection.",
            "Verify the keystore and Java security configuration; if they are valid, collect "
                + "restricted diagnostics and contact support."),

    /**
     * Opens the PostgreSQL bookmark-probe group CDV100 to CDV106; CDV107 to CDV110 mirror its
     * first four codes for MySQL, and this code pairs with CDV107 as the connection failure.
     */
    CDV100(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not connect to PostgreSQL to check a CDC bookmark before saving it, so the "
                + "bookmark was not confirmed.",
            "Confirm the source host, port, and credentials, and that PostgreSQL is reachable from "
                + "the machine running Flow, then retry the bookmark update."),

    /**
     * Covers the probe starting but not finishing, between a connection failure (CDV100) and an
     * unexpected failure (CDV102); its MySQL counterpart is CDV108, which names binary logs
     * instead of the replication slot.
     */
    CDV101(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The PostgreSQL CDC bookmark probe did not finish, so Flow did not compare the "
                + "submitted position with the replication slot.",
            "Retry the bookmark update. If it keeps failing, confirm the replication slot exists "
                + "and that the Flow user can read it."),

    /**
     * Catch-all for the PostgreSQL probe, paired with CDV109; the flag is true here as for the
     * other probe failures, and false only for the close failure CDV103.
     */
    CDV102(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The PostgreSQL CDC bookmark probe failed unexpectedly, so the bookmark was not "
                + "confirmed.",
            "Retry the bookmark update. If it keeps failing, confirm the source is reachable and "
                + "the Flow user can query the replication slot."),

    /**
     * The flag is false because the probe result was settled before the close failed, so the close
     * changes nothing; CDV110 is the MySQL twin with the same action.
     */
    CDV103(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not close the connection used to probe a PostgreSQL CDC bookmark. The "
                + "probe result itself was already decided.",
            "No action required."),

    /**
     * Rejects the value's form rather than failing to reach the server, hence the flag false and
     * no retry advice; a PostgreSQL LSN is two hexadecimal numbers joined by a slash, for example
     * 0/1A2B3C.
     */
    CDV104(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "PostgreSQL rejected the submitted CDC bookmark as a log sequence number. The value "
                + "was not saved.",
            "No action required. Submit a bookmark in PostgreSQL LSN form."),

    /**
     * A request-body failure that happens before any probe runs, so it is the only CDV code not
     * specific to PostgreSQL or MySQL; the flag is false and the action is to resubmit.
     */
    CDV105(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The CDC bookmark request body could not be read, so nothing was saved.",
            "No action required. Correct the request and submit it again."),

    /**
     * The fallback assumes version 10 or newer, the release in which PostgreSQL renamed its xlog
     * functions to wal ones, so a 9.x server can then fail the probe, which is reported as a
     * separate code.
     */
    CDV106(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the PostgreSQL version while probing a CDC bookmark, so it "
                + "assumed PostgreSQL 10 or newer.",
            "No action required. If the probe then fails on an older server, retry it; the failure "
                + "is reported separately."),

    /**
     * MySQL counterpart of CDV100, with the same action except that it names MySQL; it opens the
     * MySQL half of the CDV group.
     */
    CDV107(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not connect to MySQL to check a CDC bookmark before saving it, so the "
                + "bookmark was not confirmed.",
            "Confirm the source host, port, and credentials, and that MySQL is reachable from the "
                + "machine running Flow, then retry the bookmark update."),

    /**
     * MySQL counterpart of CDV101; where the PostgreSQL version compares against the replication
     * slot, this one compares against the binary logs and asks for read access to the binary log
     * index.
     */
    CDV108(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The MySQL CDC bookmark probe did not finish, so Flow did not compare the submitted "
                + "position with the binary logs.",
            "Retry the bookmark update. If it keeps failing, confirm the Flow user can read the "
                + "binary log index."),

    /**
     * MySQL counterpart of CDV102, with the flag true as for every probe failure that leaves the
     * bookmark unconfirmed.
     */
    CDV109(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The MySQL CDC bookmark probe failed unexpectedly, so the bookmark was not confirmed.",
            "Retry the bookmark update. If it keeps failing, confirm the source is reachable and "
                + "the Flow user can read the binary logs."),

    /**
     * MySQL counterpart of CDV103 and the last CDV code; the flag is false because the probe
     * result was already decided when the close failed.
     */
    CDV110(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not close the connection used to probe a MySQL CDC bookmark. The probe "
                + "result itself was already decided.",
            "No action required."),

    /**
     * Metadata-database connection failure; CEN203, which follows, covers the driver failing to
     * initialise from settings, and it is CONFIG rather than CONNECTIVITY.
     */
    CEN190(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not obtain a connection to the metadata database.",
            "Confirm the metadata database host, port, and credentials, that the database is "
                + "running, and that it is reachable from the machine running Flow."),

    /**
     * Puts the process into a state with no metadata store; the action relies on saving the
     * settings again to start a new initialisation attempt.
     */
    CEN203(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The metadata database driver could not be initialised from the current settings, so "
                + "Flow is running without a metadata store.",
            "Review the metadata settings, in particular the store type and connection details, "
                + "then save them again to trigger a re-initialisation."),

    /**
     * The action names the relative path ./config/ingestxl.xml, which is resolved against the
     * working directory of the process rather than the install location.
     */
    CFD104(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the XL Ingest configuration file.",
            "Verify ./config/ingestxl.xml is readable and valid XML; restore a known-good copy if "
                + "corrupted."),

    /**
     * The linked file lies under the configured home_dir, so with home_dir set to /opt/ingest it
     * would be /opt/ingest/config/config.xml; CFD104 covers the XL Ingest file itself.
     */
    CFD105(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "XL Ingest could not read the linked Ingest configuration file.",
            "Verify home_dir points to the Ingest installation and its config/config.xml is "
                + "readable and valid XML."),

    /**
     * CLG codes describe the error-logging mechanism itself rather than the pipeline, which is why
     * most of them keep the flag false and say the pipeline keeps running.
     */
    CLG101(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Customer error logging has stopped recording to the metadata database. The data "
                + "pipeline itself is unaffected and keeps running.",
            "Check the metadata database connection and that the Flow instance has permission to "
                + "create and write tables in the metadata database."),

    /**
     * Handles a value that does not parse, such as 7.5 or abc; CLG111 handles a value that parses
     * but lies out of range, and both fall back to the built-in default.
     */
    CLG110(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A customer error logging setting was not a whole number, so the built-in default was "
                + "used instead.",
            "In Metadata Settings, set err_retention_days and err_max_rows_per_min to whole numbers, or clear them to accept the defaults."),

    /**
     * The bounds are inclusive in the action text: 3650 days is ten 365-day years, and 60000 rows
     * per minute averages 1000 per second; a value of 0 or 3651 falls back to the default.
     */
    CLG111(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A customer error logging setting was outside its permitted range, so the built-in default was used instead.",
            "In Metadata Settings, set err_retention_days between 1 and 3650 and "
                + "err_max_rows_per_min between 1 and 60000, or clear them to accept the defaults."),

    /**
     * Covers meta_db and err_meta_db holding different values; meta_db wins, and because saving
     * writes both names the conflict cannot return after a save.
     */
    CLG112(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The metadata database is set under its current name and its earlier name with different values, so the current name's value is used.",
            "In Metadata Settings, set the metadata database and save. Saving writes both meta_db and err_meta_db."),

    /**
     * Set when an instance id was generated but not persisted, so a restart would generate a
     * different one; the action offers a writable XL file or an explicit id.
     */
    CLG121(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow generated an instance id but could not save it for future restarts.",
            "Make the XL configuration file writable or configure the instance id explicitly."),

    /**
     * Logging stays off until the missing object exists, which makes this one of the few CLG codes
     * whose effect lasts; the detail it records names the script that failed.
     */
    CLG131(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A table or column expected by this Flow release is missing from the metadata "
                + "database and could not be created. Error logging stays off until it is.",
            "Grant the Flow user CREATE and ALTER permission on the metadata database, or start "
                + "Ingest once with a user that has them. The detail recorded here names the "
                + "script."),

    /**
     * A type mismatch that is tolerated: the column is left as it is and writes continue, hence a
     * warning with the flag false, not an error.
     */
    CLG132(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A column in an error logging table has a different data type than this Flow release "
                + "expects. Flow left it unchanged and continues writing.",
            "No action required unless rows look truncated. To align it, alter the column manually "
                + "to the expected type."),

    /**
     * One of the few INFO-level codes; it records a successful creation rather than a failure, so
     * the action is empty of work.
     */
    CLG133(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.INFO,
                false,
            "Flow created the metadata database on the destination cluster.",
            "No action required."),

    /**
     * Opens the RESOURCE run CLG160 to CLG190 about the background writer; all are warnings with
     * the flag false because none of them affects data movement.
     */
    CLG160(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Error reports are arriving faster than they can be written, so some are being "
                + "dropped. The data pipeline is unaffected.",
            "No action required. Frequent occurrences indicate a large burst of pipeline errors "
                + "worth investigating in the local log."),

    /**
     * Covers the writer as a whole failing, while CLG164 covers a write to the table failing and
     * CLG172 covers a single row being refused.
     */
    CLG161(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The background writer for customer error logging failed while recording reports. The "
                + "data pipeline is unaffected.",
            "Check the metadata database is reachable and that the Flow user can write to the "
                + "error log table."),

    /**
     * Applies only at shutdown, when buffered reports miss the drain deadline; the loss is limited
     * to those buffered occurrences.
     */
    CLG162(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Error reports still buffered at shutdown could not be written before the drain "
                + "deadline, so those occurrences were lost.",
            "No action required. If this happens on every shutdown, check the metadata database "
                + "connection."),

    /**
     * Describes the same per-minute limit as FLOW_INFO_THROTTLE_001, but at WARNING with the flag
     * false; this one lists the first conditions that were counted on the throttle row.
     */
    CLG163(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Error reports exceeded the configured per-minute row limit, so some conditions were "
                + "counted on the throttle row instead of their own row. The data pipeline is "
                + "unaffected.",
            "No action required. This line lists the first conditions that were counted. Raise the "
                + "per-minute error row limit if you need a row for each condition during a large burst."),

    /**
     * The failure is at the table level; the action asks for INSERT permission, while CLG171 asks
     * for DELETE permission for retention.
     */
    CLG164(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not write error reports to the error log table in the metadata database.",
            "Confirm the metadata database is reachable and that the Flow user has INSERT "
                + "permission on the error log table."),

    /**
     * Retention comes from err_retention_days (see CLG110 and CLG111); if deletes keep failing the
     * table grows past that period, but no write stops.
     */
    CLG171(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not delete error rows older than the configured retention period, so the "
                + "error log may grow beyond it.",
            "Confirm the Flow user has DELETE permission on the error log table in the metadata "
                + "database."),

    /**
     * Only one row is refused; the action states the rest of the batch was still written, which
     * separates this code from the table-wide CLG164.
     */
    CLG172(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The error log refused one row because of the values in it, so those occurrences were "
                + "discarded. The data pipeline is unaffected.",
            "No action required. The local log names the condition and the database error. The "
                + "other rows in the batch were still written."),

    /**
     * Last CLG code; the report is dropped, but the failure it was meant to record stays in the
     * local log, so nothing about the original failure is lost.
     */
    CLG190(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An error report could not be recorded and was dropped. The failure that was being "
                + "reported is still in the local log.",
            "No action required. Consult the local log for the underlying failure."),

    /**
     * CMF codes cover the local CDC position files; this code and CMF46 share the same action, and
     * both are CDC_POSITION errors with the flag true.
     */
    CMF189(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read its saved CDC savepoints file, so recorded restart points for "
                + "this source are unavailable.",
            "Confirm the Flow data directory is readable and not full. If the file is corrupt, a "
                + "full re-extract of the affected tables restores a known position."),

    /**
     * Reads the last-position file rather than the savepoints file covered by CMF189; the recovery
     * advice, a full re-extract, is the same.
     */
    CMF46(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the file holding the last recorded CDC position for this source.",
            "Confirm the Flow data directory is readable and not full. If the file is corrupt, a "
                + "full re-extract of the affected tables restores a known position."),

    /**
     * A truncated trailing record is dropped, so extraction resumes one record earlier and some
     * changes are read twice rather than skipped; CMF62 covers the same cleanup done before an
     * append.
     */
    CMF48(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The last CDC position record was written incompletely, typically because the disk "
                + "filled, and was discarded. Extraction resumes from the previous recorded "
                + "position, so a small amount of change data is re-read rather than skipped.",
            "Free space on the filesystem holding the Flow data directory."),

    /**
     * Covers the write failure itself; CMF58 covers the scheduler being stopped because of it, so
     * the two usually appear together.
     */
    CMF57(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not write the CDC position to disk. Until this succeeds, progress cannot "
                + "be recorded safely.",
            "Free space on the filesystem holding the Flow data directory and confirm the Flow "
                + "process can write to it."),

    /**
     * Stopping is chosen over continuing: advancing without a written position would skip data,
     * while stopping only delays it until the disk is freed and the scheduler is turned ON.
     */
    CMF58(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The scheduler was stopped because Flow could not record CDC progress. Continuing "
                + "would have advanced past changes whose position was never written down, which "
                + "would silently skip data.",
            "Free space on the filesystem holding the Flow data directory, then turn the scheduler "
                + "ON to resume from the last recorded position."),

    /**
     * Secondary to CMF58: the halt happened, but the dashboard flag could not be set, so the
     * action asks for a manual check of the scheduler state.
     */
    CMF60(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not mark the scheduler as failed after a position-write failure, so the "
                + "dashboard may not reflect the halt.",
            "Check the scheduler state on the dashboard and stop it manually if it is still shown "
                + "as running."),

    /**
     * The email failure does not undo the stop; the description says the failure is still recorded
     * and the scheduler was still stopped.
     */
    CMF61(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not send the notification email for a CDC position write failure. The "
                + "failure itself is still recorded and the scheduler was still stopped.",
            "Check the SMTP server, port, and credentials in the notification settings."),

    /**
     * Same root cause as CMF48, but detected before appending rather than on read; the removed
     * position is derived again rather than trusted.
     */
    CMF62(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "An incomplete trailing record was removed from the CDC position file before "
                + "appending, typically left behind when the disk filled. The position it held is "
                + "re-derived rather than trusted.",
            "Free space on the filesystem holding the Flow data directory."),

    /**
     * First step of the bookmark sequence CMF63 to CMF67: backup failed, so nothing was written
     * and the live log is unchanged, which is why the retry is safe.
     */
    CMF63(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not back up the sequence log before recording an operator CDC bookmark, so "
                + "the bookmark was not written and the live log was left unchanged.",
            "Free space on the filesystem holding the Flow data directory, confirm that directory "
                + "is writable, then retry the bookmark update."),

    /**
     * The restore failed after a failed save, so the log may hold a bookmark reported as not
     * saved; the action forbids a retry until that last record is known.
     */
    CMF64(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not restore the sequence log after an operator CDC bookmark failed to "
                + "save, so the log may still contain that bookmark.",
            "Stop the pipeline and inspect the last record of the sequence log before resuming. Do "
                + "not retry the bookmark update until that record is known."),

    /**
     * Flag false and labelled as a path that should already have reported its cause, so it always
     * accompanies a separate sequence-log failure.
     */
    CMF65(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Recording an operator CDC bookmark failed after the sequence log had been backed up, "
                + "on a path that should already have reported the write failure.",
            "No action required beyond the sequence-log failure reported alongside this entry. If "
                + "the pipeline halted, inspect the last record of the sequence log before "
                + "resuming."),

    /**
     * States the result of CMF64 from the reader's side: the bookmark may be present although it
     * was reported as not saved.
     */
    CMF66(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The sequence log may still contain an operator CDC bookmark that was reported as not "
                + "saved, because the log could not be restored from its backup.",
            "Stop the pipeline and inspect the last record of the sequence log before resuming."),

    /**
     * The only warning in the CMF63 to CMF67 sequence: the bookmark is written, and the leftover
     * backup is replaced by the next save.
     */
    CMF67(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not remove the sequence-log backup after an operator CDC bookmark was "
                + "saved. The bookmark itself is written, and the next save replaces the backup.",
            "No action required."),

    /**
     * Monthly archiving failing leaves the current file intact; warning with the flag false, since
     * extraction continues.
     */
    CMF96(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not archive the previous month's CDC position file. The current file is "
                + "unaffected and extraction continues.",
            "Confirm the Flow data directory is writable and has free space."),

    /**
     * Storing an empty value is chosen over storing plaintext, so after this code the setting
     * reads back as empty until it is entered again.
     */
    CMG318(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not encrypt a configuration value, so the value was stored empty rather "
                + "than in plaintext.",
            "Confirm the Flow encryption key is configured correctly, then re-enter the affected "
                + "setting."),

    /**
     * Opens the decryption run CMG336 to CMG341; this code covers the cryptographic processing
     * itself failing, rather than a key mismatch.
     */
    CMG336(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not decrypt a stored setting because cryptographic processing failed.",
            "Verify the current encryption key and Java security configuration; if they are valid, "
                + "collect restricted diagnostics and contact support."),

    /**
     * The stored value is malformed rather than encrypted under another key, so no key change
     * helps; entering the secret again is the only action.
     */
    CMG337(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A stored encrypted setting is malformed and cannot be read.",
            "Re-enter the affected secret so Flow stores a valid encrypted value."),

    /**
     * An AES-256 key is 256 bits, or 32 bytes, and 32 bytes in Base64 make 44 characters including
     * one trailing = pad, a quick check on both configured keys.
     */
    CMG338(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not decrypt a stored setting because the configured key fallback failed "
                + "unexpectedly.",
            "Verify both current and previous encryption keys are valid Base64 AES-256 keys; if "
                + "valid, collect restricted diagnostics and contact support."),

    /**
     * A mismatch with no previous key to try; the action offers either configuring the previous
     * key or entering the secret again under the current one.
     */
    CMG339(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A stored encrypted setting does not match the current key, and no previous key is "
                + "configured.",
            "Configure the previous encryption key for rotation or re-enter the affected secret "
                + "under the current key."),

    /**
     * Refuses to treat undecryptable legacy ciphertext as plaintext, so the setting is unusable
     * until it is entered again or the old key or environment is restored.
     */
    CMG340(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A legacy encrypted setting could not be decrypted, and Flow refused to use its "
                + "ciphertext as plaintext.",
            "Re-enter the affected secret under the current key or restore the key/environment "
                + "used before upgrade."),

    /**
     * The last resort, after the current, previous and legacy keys have all failed; it differs
     * from CMG339, where no previous key was configured.
     */
    CMG341(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A stored encrypted setting could not be decrypted with the current, previous, or "
                + "legacy key.",
            "Restore the matching encryption key or re-enter the affected secret under the current "
                + "key."),

    /**
     * Falls back to unadjusted time; a missing one-hour offset would shift a window that should
     * start at 02:00 local to 02:00 unadjusted, which is why the action points at the time zone.
     */
    CMN230(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not determine the local time offset when computing a schedule window, so "
                + "it fell back to the unadjusted time.",
            "No action required. If schedules fire at unexpected times, check the system time zone "
                + "on the machine running Flow."),

    /**
     * The previous file contents are kept, so a failed save never leaves a half-written
     * configuration; the change is simply not applied.
     */
    CMX121(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not save the configuration file. The previous contents were kept, so the "
                + "change was not applied.",
            "Confirm the configuration file is writable by the Flow process and that the "
                + "filesystem has free space, then retry."),

    /**
     * Names are made unique by adding numeric suffixes; when every available suffix is taken the
     * table cannot load, so the fix must remove one of the colliding columns.
     */
    CNM01(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Two source columns map to the same destination column name after name cleaning, and "
                + "every available numeric suffix is taken, so the table cannot be loaded.",
            "Rename one of the colliding columns at the source, or exclude one of them from the "
                + "table's column selection."),

    /**
     * Pairs with CNM01 as a name-mapping failure that blocks the whole table; here the source
     * column has no destination match at all.
     */
    CNM02(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A source column has no matching column in the destination table, so the table cannot "
                + "be loaded.",
            "Add the missing column to the destination table, or drop the column from the table's "
                + "selection in Flow so it is no longer extracted."),

    /**
     * General form of the whole-number check repeated by CTH063, JDE113 and others; the invalid
     * value is ignored and the default is used.
     */
    CNM355(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A numeric option was set to a value that is not a whole number, so Flow ignored it "
                + "and used its default.",
            "Correct the setting to a whole number, or clear it to accept the default."),

    /**
     * The name has a four-digit suffix with a leading zero, and valueOf matches names exactly, so
     * a lookup of CPT189 would not find this constant.
     */
    CPT0189(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A date value from the source did not match the date format configured for its column, so the value could not be converted.",
            "Correct the date format configured for this column so it matches the values the source actually sends."),

    /**
     * The units in the examples convert as 30s to 30 seconds, 15m to 900, 2h to 7200 and 1d to
     * 86400; any other character drops part of the interval rather than failing it.
     */
    CPT075(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A schedule interval contains a character Flow does not recognise, so part of the "
                + "interval was ignored.",
            "Express the interval using supported units only, for example 30s, 15m, 2h, or 1d."),

    /**
     * Generic request-handling failure with the flag false; the action points at the local log,
     * which holds the cause.
     */
    CSV055(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A web request to the Flow service failed while being handled.",
            "Retry the action. If it keeps failing, consult the local log for the underlying "
                + "failure."),

    /**
     * The rejection is limited to an unknown command name; the action links a sighting during
     * normal UI use to a stale console and suggests a reload.
     */
    CSV096(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The Flow service received a request naming a command it does not recognise, and "
                + "rejected it.",
            "No action required for normal use. If this appears during ordinary UI use, the "
                + "browser may be running a mismatched version of the Flow console \u2014 reload "
                + "it."),

    /**
     * Counts are unavailable, but the description mentions no data loss; compare MA1171 and
     * QCT074, which are reached by row-count work as well.
     */
    CTH034(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A row-count comparison task failed against the source, so counts for the affected "
                + "tables are unavailable.",
            "Confirm the source is reachable and the selected tables still exist, then re-run the "
                + "count."),

    /**
     * Falls back to the default session count; note that the action asks for a positive number,
     * while the description mentions only a whole one.
     */
    CTH063(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The configured source session count is not a valid whole number, so Flow used its default.",
            "Set the source session count to a positive whole number or clear it to use the default."),

    /**
     * The table is skipped rather than failing the run; CTL446 covers a table that is missing
     * altogether and is deselected.
     */
    CTL443(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read or process the selected source table definition, so the table was skipped.",
            "Check recent schema changes and source metadata permissions, then retry synchronization."),

    /**
     * The deselection from CTL446 was made but not persisted, so it is retried on the next run;
     * the flag is false.
     */
    CTL445(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow automatically deselected a table that could no longer be read, but could not save that change, so it will be retried on the next run.",
            "Confirm the Flow configuration file is writable."),

    /**
     * Deselection is automatic here; re-selecting the table after access is restored brings it
     * back.
     */
    CTL446(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A selected source table is missing or no longer accessible, so Flow deselected it.",
            "Restore the table or source permissions, then re-select it; otherwise leave it deselected."),

    /**
     * Covers the destination side; the action lists case sensitivity of the catalog, schema and
     * name among the things to check.
     */
    CTL508(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not find any destination columns for the requested table.",
            "Confirm the destination table exists, the catalog/schema/name and case are correct, and the Flow user can read its metadata."),

    /**
     * The connection is discarded whether or not the close succeeds, so the only effect is the log
     * entry; the flag is false.
     */
    DA35(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A database connection did not close cleanly. The connection is discarded either way.",
            "No action required."),

    /**
     * Refers to the embedded driver rather than the configured metadata driver (JMD070); the
     * action treats it as an incomplete installation.
     */
    DBA067(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The embedded database driver could not be loaded, so local state storage may be unavailable.",
            "Report this with the recorded detail; it indicates an incomplete Flow installation."),

    /**
     * The statement's change is not applied; DS151 is the destination counterpart with the same
     * wording.
     */
    DBA181(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A statement against the metadata database failed, so the change it carried was not applied.",
            "Confirm the metadata database is reachable, has free space, and that the Flow user can write to its tables."),

    /**
     * Next-id allocation depends on reading the current highest id, so while this persists no new
     * id can be issued.
     */
    DBA197(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the highest recorded id from the metadata database, so it cannot allocate the next one.",
            "Confirm the metadata database is reachable and that the Flow user has SELECT permission on the metadata tables."),

    /**
     * DBA212 and DBA280 differ only in naming Flow or XL Ingest; both describe an internal gap
     * rather than a configuration problem.
     */
    DBA212(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not run an internal metadata statement because a parameter used an unsupported type.",
            "Report the operation and the recorded parameter type to SingleStore Support; this is an internal gap, not a configuration error."),

    /**
     * XL Ingest twin of DBA212; keep the two descriptions and actions aligned.
     */
    DBA280(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "XL Ingest could not run a metadata statement because a parameter used an unsupported type.",
            "Report the operation and the recorded parameter type to SingleStore Support; this is an internal gap, not a configuration error."),

    /**
     * Single-attempt form of DBA532; both leave the spool file in place, because loading it
     * without knowing its state could duplicate or skip data.
     */
    DBA497(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not determine whether a spool file had already been loaded, so it is left in place rather than risking a duplicate or a skip.",
            "Confirm the metadata database is reachable. The spool file is reprocessed automatically once it is."),

    /**
     * Load status is missing from history, but the data was loaded, so the flag is false and no
     * rerun is needed.
     */
    DBA507(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow found no matching batch row when recording a table's load status, so that status is missing from run history. The data itself was loaded.",
            "No action required. Frequent occurrences suggest the metadata tables were modified or truncated outside Flow."),

    /**
     * Stale running rows are cosmetic; they do not block new runs, hence a warning with the flag
     * false.
     */
    DBA520(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Rows left in a running state by a previous shutdown could not be marked failed, so "
                + "run history may still show them as running.",
            "No action required. The stale rows are cosmetic and do not block new runs."),

    /**
     * Retry-in-progress warning for writes; DBA531 is the matching code for reads, and DBA532 is
     * what follows if reads run out of retries.
     */
    DBA530(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Writing pipeline state to the metadata store failed and is being retried.",
            "No action required unless it exhausts its retries. Persistent retries indicate the "
                + "metadata database is unreachable or overloaded."),

    /**
     * Read-side twin of DBA530; both warn during retries and expect nothing from the user unless
     * retries run out.
     */
    DBA531(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Reading batch state from the metadata store failed and is being retried.",
            "No action required unless it exhausts its retries. Persistent retries indicate the "
                + "metadata database is unreachable or overloaded."),

    /**
     * Escalation of DBA531 after retries are exhausted; the file is still kept untouched and is
     * reprocessed automatically once the store is reachable.
     */
    DBA532(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not determine whether a spool file had already been loaded, even after "
                + "retries. The spool file is kept untouched so no data is duplicated or skipped, "
                + "and it is reprocessed once the metadata store is reachable.",
            "Restore connectivity to the metadata database. No manual cleanup of the spool file is needed."),

    /**
     * The setting asks for SingleStore tables, but no connection is configured, so the embedded
     * database is used; the action offers either configuring the connection or clearing the
     * option.
     */
    DBA540(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Settings ask for the pipeline-state tables to live in SingleStore, but no SingleStore metadata connection is configured, so Flow kept them in its embedded local database.",
            "Configure the metadata store type and connection details for SingleStore, or clear the option so the embedded database is used deliberately."),

    /**
     * The retry goes ahead with the settings already in memory, so the failure to reload them does
     * not stop the retry itself.
     */
    DBE121(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not reload the source connection settings while retrying a failed connection, so it retried with the settings already in memory.",
            "Confirm the source connection settings are present and valid, then save them again."),

    /**
     * Local time replaces source time, so if the two clocks differ by, say, 30 seconds, each
     * change window is shifted by that amount.
     */
    DBE139(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the current time from the source database, so it used the "
                + "local machine time instead. Change windows for this run may be slightly off if "
                + "the two clocks differ.",
            "No action required. If rows appear missed at window boundaries, check that the source "
                + "and Flow host clocks agree."),

    /**
     * Unlike DBE78, no retry can help here: without a driver there is no connection at all, and
     * the action ends with a restart.
     */
    DBE33(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No JDBC driver is available for the configured source type, so Flow cannot connect "
                + "to the source at all.",
            "Install the JDBC driver for this source type in the Flow drivers directory, then "
                + "restart Flow."),

    /**
     * Extraction is marked in error while the connection is retried; compare DBE33, where no
     * driver exists and no retry can succeed.
     */
    DBE78(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not connect to the source database. Extraction is marked in error and "
                + "the connection is retried.",
            "Confirm the source host, port, database name, and credentials, that the database is "
                + "running, and that it is reachable from the machine running Flow."),

    /**
     * The metadata table could not be created, so history may be missing; it needs CREATE TABLE
     * permission, unlike the write codes that follow it.
     */
    DBS052(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not create a metadata table it needs, so run history may not be recorded.",
            "Confirm the Flow user has CREATE TABLE permission in the metadata database and that "
                + "the database has free space."),

    /**
     * Covers the statement reporting failure; DBS170 covers the commit failing afterwards, so a
     * change can fail at either step.
     */
    DBS159(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A metadata update statement reported a failure, so that state change was not recorded.",
            "Confirm the metadata database is reachable and writable."),

    /**
     * The commit step failing leaves durability uncertain, where DBS159 says outright that the
     * change was not recorded.
     */
    DBS170(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A metadata update could not be committed, so the state change may not be durable.",
            "Confirm the metadata database is reachable and not out of space."),

    /**
     * A slowness warning rather than a failure; the flag is true, unlike most warnings about
     * run-state recording.
     */
    DBS174(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Recording run state in the metadata database took unusually long, which slows the pipeline.",
            "Check load and disk latency on the metadata database. Moving the metadata store off a busy or slow disk usually resolves it."),

    /**
     * Retry-in-progress for run-state writes; the connection is discarded before the retry, and
     * DBS193 follows once retries are exhausted.
     */
    DBS183(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Recording run state in the metadata database failed; the connection is discarded and the write is retried.",
            "No action required unless retries are exhausted."),

    /**
     * Final stage after DBS183; history is incomplete, but the description states that data
     * movement is unaffected.
     */
    DBS193(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Recording run state in the metadata database failed after all retries, so this "
                + "run's history is incomplete. Data movement itself is unaffected.",
            "Confirm the metadata database is reachable, writable, and not out of space."),

    /**
     * Close failure at the end of a run, with the flag false and no action; same pattern as DA35
     * and DS134.
     */
    DBS37(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A metadata connection did not close cleanly at the end of a run.",
            "No action required."),

    /**
     * DBS51 and DBS77 share their action text exactly; this one is for reading run state and DBS77
     * for recording it.
     */
    DBS51(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the destination to read run state.",
            "Confirm the destination host, port, and credentials, that the destination is running, and that it is reachable from the machine running Flow."),

    /**
     * The missing destination loader blocks both state recording and loading, so the action ends
     * with a scheduler restart after a destination is saved.
     */
    DBS73(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No destination loader is configured, so Flow cannot record run state or load data.",
            "Configure a destination connection for this pipeline and save it, then restart the scheduler."),

    /**
     * Recording-side twin of DBS51, with identical action text.
     */
    DBS77(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the destination, so run state could not be recorded.",
            "Confirm the destination host, port, and credentials, that the destination is running, and that it is reachable from the machine running Flow."),

    /**
     * Only the year is replaced, so a source date of 0000-05-17 would load as 1000-05-17; OBE613
     * applies the same floor to Oracle dates before year 1000.
     */
    DRV050(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A date from the source had a year of zero, which SingleStore cannot store. Flow "
                + "substituted year 1000 so the row still loads.",
            "No action required. To keep the original value, correct the zero-year dates at the "
                + "source."),

    /**
     * Destination counterpart of DA35 for shutdown; a warning with the flag false.
     */
    DS134(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A destination connection did not close cleanly during shutdown.",
            "No action required."),

    /**
     * Destination twin of DBA181, which describes the same failure against the metadata database.
     */
    DS151(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A statement against the destination failed, so the change it carried was not applied.",
            "Confirm the destination is reachable, has free space, and that the Flow user can write to the target tables."),

    /**
     * Extract-side task failure; ELT137 is the load-side twin, and both leave the task's tables
     * unloaded for this run.
     */
    ELT082(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "An extract task failed and its tables were not loaded for this run.",
            "Check the source connection and the selected tables, then re-run the task. The "
                + "recorded detail identifies the underlying failure."),

    /**
     * Load-side twin of ELT082; its action names destination checks where ELT082 names source
     * checks.
     */
    ELT137(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A load task failed, so its tables were not written to the destination for this run.",
            "Check the destination connection and that the target tables exist and are writable, "
                + "then re-run the task."),

    /**
     * One of the few codes with an underscore name; valueOf needs FM_LOAD exactly, and the
     * counters are the only thing affected.
     */
    FM_LOAD(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not fully restore its saved metric counters at startup. Data movement is "
                + "unaffected.",
            "Check that the metrics file is readable and contains valid numeric counters; delete "
                + "it to let Flow recreate the counters if necessary."),

    /**
     * Save-side twin of FM_LOAD; its action asks that the directory support an atomic rename, so a
     * half-written metrics file never replaces a good one.
     */
    FM_SAVE(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not save its metric counters, so totals may be stale or reset after a "
                + "restart. Data movement is unaffected.",
            "Confirm the Flow data directory is writable, has free space, and supports an atomic "
                + "rename in the metrics file directory."),

    /**
     * FST273 covers building the status record, FST288 serialising it; in both, external
     * monitoring misses that update but no data is affected.
     */
    FST273(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not build the status record it publishes for monitoring, so this status "
                + "update was not sent.",
            "No action required. Persistent occurrences mean external monitoring will show stale "
                + "status."),

    /**
     * Serialisation failure leaves the status endpoint empty for that request only; a retry may
     * succeed.
     */
    FST288(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not serialise its status record, so the status endpoint returned nothing "
                + "for this request.",
            "Retry the status request. If it keeps failing, report this with the recorded detail."),

    /**
     * Saved but untested is a warning rather than an error; INS439 and INS441 record the two
     * outcomes once a test is run.
     */
    INS162(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The connection details were saved but have not been tested, so Flow does not yet "
                + "know whether they work.",
            "Use Test Connection to verify the details before starting the scheduler."),

    /**
     * A failed read-endpoint test does not stop extraction, which keeps using the primary source,
     * so no data is missed.
     */
    INS163(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The read endpoint connection test failed. Extraction still runs against the "
                + "primary source, so no data is missed, but the read endpoint is not being used.",
            "Check the read endpoint host, port and credentials on the source connection page, "
                + "then test the connection again."),

    /**
     * Failure outcome of the connection test; INS441 is the success outcome and IST253 the case
     * where the test itself reports an error.
     */
    INS439(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The connection test failed, so these details cannot be used to reach the database.",
            "Correct the host, port, database name, and credentials shown in the connection form, "
                + "then test again."),

    /**
     * Validation rejects the whole save, so nothing is written; compare INS162, where the save
     * succeeds but the details are untested.
     */
    INS440(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The connection could not be saved because the settings were rejected by validation. "
                + "Nothing was saved.",
            "Correct the highlighted connection settings and save again."),

    /**
     * Success counterpart of INS439; INFO with the flag false.
     */
    INS441(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.INFO,
                false,
            "The connection test succeeded, so these details can be used to reach the database.",
            "No action required."),

    /**
     * First of three bookmark-save codes (INS442 to INS444); here the position is unchanged, so a
     * retry is safe.
     */
    INS442(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not save an operator CDC bookmark, so the position was not updated.",
            "Retry the bookmark update. If it keeps failing, confirm the Flow data directory is "
                + "writable and has free space."),

    /**
     * Follows a failed save from INS442; the running endpoint may now differ from config.xml, so
     * the action requires a restart before resuming.
     */
    INS443(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "After a CDC bookmark save failed, Flow could not put the running source endpoint back. The process may not match config.xml until it is restarted.",
            "Restart Flow so the running source matches config.xml, then confirm the CDC bookmark before resuming."),

    /**
     * Refuses a host or port change on its own once the initial extract has completed, because a
     * new endpoint needs a matching new CDC bookmark.
     */
    INS444(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source host or port was not saved. The initial extract has already completed, so those fields can no longer be changed on their own.",
            "Use Edit next to Port to change the host and port together with a new CDC bookmark. Nothing was saved."),

    /**
     * Read-side results-file failure; deleting the file lets it be recreated at the cost of
     * historical results only.
     */
    IRJ104(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read its saved results file, so previous task results are unavailable.",
            "Confirm the Flow data directory is readable. If the file is corrupt, delete it and "
                + "Flow will recreate it, losing only historical results."),

    /**
     * Write-side twin of IRJ104; only this run's results are lost.
     */
    IRJ114(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not write its results file, so this run's results were not recorded.",
            "Confirm the Flow data directory is writable and has free space."),

    /**
     * The test itself raised an error, so the connection state falls back to untested rather than
     * failed (compare INS439).
     */
    IST253(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The connection test reported an error, so the connection was marked untested.",
            "Correct the connection settings named in the error, then test again."),

    /**
     * Start-of-run recording failure; JBR081 and JR19 cover the end of an extract and of a load,
     * so a run can be missing at either end.
     */
    JBR019(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not record the start of a run in the metadata database, so this run will "
                + "be missing from history. Data movement continues.",
            "Confirm the metadata database is reachable and writable."),

    /**
     * The extract is not recorded as finished, so it may appear unfinished in history; data
     * movement is not mentioned as affected.
     */
    JBR081(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not record the completion of an extract in the metadata database, so this "
                + "run may appear unfinished in history.",
            "Confirm the metadata database is reachable and writable."),

    /**
     * A spool file with no matching run is never loaded on a guess; discarding it is safe because
     * the next extract picks up its data.
     */
    JBR336(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A spool file left over from before a restart has no matching extract run recorded, "
                + "so Flow cannot safely load it and will not guess at its contents.",
            "Discard the orphaned spool file identified in the detail. The data it held is picked "
                + "up by the next extract."),

    /**
     * Without a primary key only a full load works; JDE124 and JDE139 are the errors raised when
     * slicing or change capture is then requested.
     */
    JDB295(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The source table has no primary key. Flow can still do a full load, but change "
                + "capture and parallel slicing need one.",
            "Add a primary key to the source table, or accept full reloads for this table instead "
                + "of incremental change capture."),

    /**
     * Falls back to a single slice, i.e. a slice count of 1, rather than failing the table.
     */
    JDE113(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The slice count configured for this table is not a number, so Flow used a single slice.",
            "Set the table's slice count to a positive whole number, or clear it to disable "
                + "slicing."),

    /**
     * Raised when the slice count is above 1 and no key exists; setting it to 1 removes the need
     * for a key, as the action says.
     */
    JDE124(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Parallel slicing was requested for this table, but the table has no primary key to "
                + "slice on, so the extract cannot run.",
            "Add a primary key to the source table, or set the table's slice count to 1 to extract "
                + "it in a single pass."),

    /**
     * Falls back to the default records-per-slice, unlike JDE113, which falls back to one slice.
     */
    JDE128(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The records-per-slice value configured for this table is not a number, so Flow used "
                + "its default.",
            "Set the table's records-per-slice value to a positive whole number, or clear it to "
                + "accept the default."),

    /**
     * Error form of the missing-key case for change capture; JDB295 is the warning issued when
     * only a full load is done.
     */
    JDE139(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "This table needs a primary key for change capture, but none is defined, so it cannot "
                + "be extracted incrementally.",
            "Add a primary key to the source table, or switch the table to a full-reload strategy "
                + "in Flow."),

    /**
     * TIME values pass through with no zone shift, so a stored value of 10:00 loads as 10:00
     * whatever the server offset is.
     */
    JDE227(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A PostgreSQL TIME value was read for a column, which Flow passes through without "
                + "timezone adjustment.",
            "No action required. If the loaded value looks shifted, store the column as TIMESTAMP at the source instead."),

    /**
     * The value passes through unchanged and may then fail to load, so this warning can precede a
     * load error for the same row.
     */
    JDE229(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the year from a source timestamp, so the value was passed "
                + "through unchanged and may fail to load.",
            "Check the affected column at the source for malformed or out-of-range timestamps."),

    /**
     * Only trailing zeros are removed, so a value like 12.3400 becomes 12.34 with its numeric
     * value unchanged.
     */
    JDE230(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A numeric value from the source exceeds the precision SingleStore supports, so Flow "
                + "removed trailing zeros to fit it.",
            "No action required in most cases. If precision matters, reduce the column's "
                + "precision at the source or store it as a string."),

    /**
     * A parse failure turns the value into NULL; unlike JDE230 the value is lost, hence the flag
     * true.
     */
    JDE231(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A numeric value from the source could not be parsed, so Flow loaded it as NULL.",
            "Check the affected column at the source for non-numeric or malformed values."),

    /**
     * The unit is hours; an invalid value turns the timeout off entirely rather than using a
     * default.
     */
    JDE328(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The query timeout setting is not a valid whole number, so this extract is running without a query timeout.",
            "Set the query timeout to a whole number of hours, or clear it to disable the timeout deliberately."),

    /**
     * The unit is minutes; an invalid value means no look-back at all for this window, while
     * PGE541 falls back to a default.
     */
    JDE329(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SAP HANA source look-back window is not a valid whole number, so no look-back was applied to this change-capture window.",
            "Set the source look-back window to a whole number of minutes, or clear it to use the default."),

    /**
     * INFO with the flag false; extraction goes on with the layout the source reports rather than
     * the stored one.
     */
    JDE348(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.INFO,
                false,
            "A source column has changed position or name since Flow last read the table "
                + "definition. Flow is extracting the table using the layout the source reported.",
            "No action required. If the table was altered deliberately, re-select it in Flow so "
                + "the stored definition matches."),

    /**
     * A column-count mismatch on the change-capture table triggers a structure refresh;
     * re-selecting the table is the fallback if the refresh does not settle.
     */
    JDE350(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The change-capture table for this source returned a different number of columns than expected, which means the table structure changed at the source. Flow triggers a structure refresh.",
            "No immediate action required. If the refresh does not settle, re-select the table in Flow so its definition is rebuilt."),

    /**
     * Slicing accepts only integer or character keys; a key of, for example, a date type is
     * rejected, and a slice count of 1 avoids the check.
     */
    JDE487(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Parallel slicing needs a primary key of an integer or character type, and this "
                + "table's key is neither, so it cannot be sliced.",
            "Set the table's slice count to 1, or slice on a table whose primary key is an "
                + "integer or character column."),

    /**
     * Validation did not finish, so unsupported types may go unreported; the flag is false since
     * extraction is not described as blocked.
     */
    JDE804(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not finish validating a source table's columns, so unsupported types may "
                + "not be reported for it.",
            "Re-run the table check. If it keeps failing, confirm the Flow user can read the table "
                + "definition at the source."),

    /**
     * Metadata-side twin of DBE33; without the driver no connection or retry is possible.
     */
    JMD070(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No JDBC driver is available for the configured metadata store type, so Flow cannot connect to the metadata database.",
            "Install the JDBC driver for the metadata store type in the Flow drivers directory, "
                + "then restart Flow."),

    /**
     * Retry-in-progress for the metadata connection; JMD070 is the no-driver case where retrying
     * cannot help.
     */
    JMD073(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not connect to the metadata database and is retrying.",
            "Confirm the metadata host, port, database name, and credentials, that the database is "
                + "running, and that it is reachable from the machine running Flow."),

    /**
     * Retry stage for housekeeping statements; JMD181 follows once retries run out.
     */
    JMD180(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A housekeeping statement against the metadata database failed and is being retried.",
            "No action required unless retries are exhausted."),

    /**
     * After all retries the statement is skipped and tried again at the next start, so the cost is
     * stale run status, not data.
     */
    JMD181(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A housekeeping statement against the metadata database failed after all retries and was skipped. Data and change capture are unaffected, but run history may show stale status for runs interrupted by an earlier shutdown.",
            "Confirm the metadata database is reachable and writable. The statement is attempted again the next time Flow starts."),

    /**
     * Skipping is chosen over running a statement the translation cannot handle correctly.
     */
    JMD182(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A statement could not be translated for the metadata store, so it was skipped rather than run incorrectly.",
            "Report this with the recorded detail; it indicates a statement the metadata driver does not yet handle."),

    /**
     * Load-side counterpart of JBR081: the load is not recorded as finished.
     */
    JR19(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not record the completion of a load in the metadata database, so this run "
                + "may appear unfinished in history.",
            "Confirm the metadata database is reachable and writable."),

    /**
     * Per-table result missing; JR73 is the matching failure at the start of a table's processing.
     */
    JR37(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not record a table's per-table result in the metadata database, so run "
                + "history for that table is incomplete.",
            "Confirm the metadata database is reachable and writable."),

    /**
     * Start-of-table twin of JR37; the table is missing from history, not from the data.
     */
    JR73(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not record the start of a table's processing in the metadata database, so "
                + "that table is missing from run history.",
            "Confirm the metadata database is reachable and writable."),

    /**
     * Diagnostics stop going to disk while this persists; the action lists directory existence,
     * write access and free space.
     */
    L18(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open its log file, so diagnostics for this run are not being written to disk.",
            "Confirm the log directory exists, is writable by the Flow process, and that the "
                + "filesystem has free space."),

    /**
     * The prior row image is gone, so the update cannot be assembled; a full reload is the only
     * listed recovery.
     */
    LBF082(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A change record referenced a prior row image that Flow no longer holds, so the "
                + "update could not be assembled.",
            "Re-run the affected table as a full reload to restore a consistent starting point."),

    /**
     * Differing column counts between the before and after images usually mean a schema change
     * mid-stream, so the action rebuilds the definition before reloading.
     */
    LBF089(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The before and after images of a changed row have different column counts, so the "
                + "update could not be assembled. This usually follows a schema change mid-stream.",
            "Re-select the table in Flow so its definition is rebuilt, then re-run it as a full reload."),

    /**
     * One worker failed on one position; the action checks availability of the redo or archive log
     * before a retry.
     */
    LMT38(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "An Oracle redo-log mining worker failed while processing a change-capture position, so that worker did not complete the position.",
            "Confirm the required redo or archive log is still available and readable, then retry the change-capture run; inspect the internal log for the underlying failure."),

    /**
     * The LOB value may be missing or truncated; a full reload fetches it directly instead of
     * assembling it from the change log.
     */
    LOE34(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not assemble a large-object (LOB) value from the source change log, so "
                + "that value may be missing or truncated in the loaded row.",
            "Re-run the affected table as a full reload to fetch the LOB values directly."),

    /**
     * Source-side count failure; QCT074 is the per-table comparison failure and CTH034 the
     * task-level one.
     */
    MA1171(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read row counts from the source, so the count comparison is unavailable.",
            "Confirm the source is reachable and the Flow user has SELECT permission on the selected tables, then re-run the count."),

    /**
     * MAP2034 and MAP2035 cover the throughput graph; this one is a general failure, the next one
     * a stale connection that was refreshed.
     */
    MAP2034(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not build the throughput graph from run history, so the current graph request did not complete.",
            "Confirm the metadata database and run-history tables are available and readable; inspect the internal log if the failure persists."),

    /**
     * The connection was refreshed, so a retry of the graph request can succeed; the flag is
     * false.
     */
    MAP2035(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The run-history connection was no longer usable. Flow refreshed it, but the current throughput graph request did not complete.",
            "Retry the graph request. If this recurs, check metadata-database availability and idle-connection timeouts."),

    /**
     * Starting is refused while a bookmark save is in progress, so the start does not interleave
     * with the save.
     */
    MAP944(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The scheduler was not started because a CDC bookmark save is still in progress.",
            "Retry starting the scheduler once the bookmark save has finished."),

    /**
     * Its description and action are identical to MYE615 and MYF139; a report names the code path
     * only through the constant, so keep all three texts in step.
     */
    MCE139(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no primary key, so change capture skips it. Its initial data is "
                + "loaded, but later changes are not.",
            "Add a primary key to the source table, or switch the table to a full-reload strategy."),

    /**
     * The change is still applied; only its source time is lost, which affects reported lag alone.
     */
    MCI053(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A timestamp in a MySQL change record could not be parsed, so Flow has no source time "
                + "for that change. The change itself is still applied.",
            "No action required. If reported source lag looks wrong, report this with the "
                + "recorded detail."),

    /**
     * A whole binlog record is lost, unlike MCI053; a diagnostic dump comes with the entry and a
     * full reload recovers the changes.
     */
    MCI083(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A MySQL binary log record could not be parsed, so the changes it carried were not "
                + "applied. A diagnostic dump of the record accompanies this entry.",
            "Re-run the affected table as a full reload to recover the missed changes, then "
                + "report this with the recorded detail."),

    /**
     * MCI200 fails to load the column definitions; MCI201 is the consequence, with that table's
     * changes skipped and not retried.
     */
    MCI200(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not load the column definitions for a table named in the change log, so "
                + "changes for it cannot be applied.",
            "Confirm the table still exists at the source and that the Flow user has permission "
                + "to read its definition."),

    /**
     * Skipped changes are not retried automatically, so re-selecting the table and a full reload
     * are both needed to recover them.
     */
    MCI201(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Changes for a table were skipped because Flow has no column definitions for it. "
                + "Those changes are not loaded and will not be retried automatically.",
            "Re-select the table in Flow so its definition is loaded, then run a full reload of "
                + "that table to recover the skipped changes."),

    /**
     * MCR053 and MCR054 are both lost-position cases: the resume point has left the oplog, or it
     * was overwritten before being read; both need a full re-sync.
     */
    MCR053(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The MongoDB change stream resume point is no longer in the oplog, so Flow cannot "
                + "continue from where it stopped without missing changes.",
            "Run a full re-sync of the affected collections. To prevent recurrence, increase the "
                + "MongoDB oplog size or reduce the time Flow is stopped."),

    /**
     * Overwrite before read means changes are already lost, not just at risk; a bigger oplog keeps
     * more history to prevent a repeat.
     */
    MCR054(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow's position in the MongoDB oplog was overwritten before it could be read, so "
                + "changes have been lost from the stream.",
            "Increase the MongoDB oplog size so it retains more history, then run a full re-sync "
                + "of the affected collections."),

    /**
     * The reader has stopped, so capture stays stopped until the scheduler is restarted; MCR056
     * covers a single rejected command.
     */
    MCR055(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The MongoDB change reader failed and stopped, so no further changes are captured "
                + "until it restarts.",
            "Confirm the MongoDB connection details and that the replica set is reachable, then "
                + "restart the scheduler."),

    /**
     * Rejection of one command or query; the action checks oplog permission and that the
     * deployment is a replica set.
     */
    MCR056(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "MongoDB rejected a command or query from the change reader.",
            "Confirm the Flow user has permission to read the oplog and the selected collections, "
                + "and that the deployment is a replica set."),

    /**
     * Opens the binlog-read failure cluster: MCR187 records where it stopped and MCR188 a nested
     * failure that points back here.
     */
    MCR186(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read changes from the MySQL binary log, so change capture has "
                + "stalled at its last position.",
            "Confirm the mysqlbinlog utility is installed and on the PATH, that the binary log "
                + "files are readable by Flow, and that binary logging is enabled at the source."),

    /**
     * Detail-only companion to MCR186 with the flag false; it carries the file and position at
     * which capture stopped.
     */
    MCR187(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The binary log file and position at which change capture stopped, recorded to "
                + "identify where to resume.",
            "No action required. This detail accompanies the binary log read failure reported "
                + "alongside it."),

    /**
     * Its action sends the reader to MCR186 and MCR187 for the file and position, so it is read
     * alongside them rather than alone.
     */
    MCR188(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The MySQL binary-log reader stopped after a nested processing failure; change capture is no longer running.",
            "Use MCR186 and MCR187 for the failing file and position, resolve that failure, and restart change capture."),

    /**
     * Errors from the mysqlbinlog utility; MCR192 names the file being read at the time.
     */
    MCR191(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The mysqlbinlog utility reported errors while reading the binary log, so some "
                + "changes may not have been captured.",
            "Check the reported output. Missing or purged binary log files usually mean the "
                + "retention at the source is shorter than Flow's polling interval."),

    /**
     * Detail-only companion to MCR191, flag false.
     */
    MCR192(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The binary log file being read when mysqlbinlog reported problems.",
            "No action required. This detail accompanies the binary log read failure reported "
                + "alongside it."),

    /**
     * Reader not running, and a restart was attempted; MCR233 carries the failure detail and
     * MCR234 logs each restart.
     */
    MCR213(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The MySQL binary log reader is not running, so change capture has stopped. Flow "
                + "attempted to restart it.",
            "Confirm the source is reachable and binary logging is enabled. If restarts keep "
                + "failing, stop and start the scheduler to reset the reader."),

    /**
     * Detail line including the last position processed; the flag is false.
     */
    MCR233(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Details of the binary log reader failure, including the last position processed.",
            "No action required. This detail accompanies the binary log reader failure reported "
                + "alongside it."),

    /**
     * Logged on each restart after MCR213; continuous repeats point at the source connection or
     * binlog settings.
     */
    MCR234(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow is restarting the MySQL binary log reader after detecting it had stopped.",
            "No action required. If restarts repeat continuously, the source connection or binary "
                + "log configuration needs attention."),

    /**
     * The interruption is expected during shutdown, hence a warning with the flag false.
     */
    MCR235(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The change reader was interrupted while waiting for changes, normally during shutdown.",
            "No action required."),

    /**
     * SQL Server gave no current change-tracking version at the database level; MCT312 covers
     * tracking being on for the database but off for a table.
     */
    MCT310(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "SQL Server did not return a current change-tracking version for the source database, so Flow cannot advance this table's change capture.",
            "Enable SQL Server Change Tracking for the database and selected tables, and confirm the Flow user can read the change-tracking state."),

    /**
     * With no WAL position this cycle cannot advance; the action names the WAL-location function,
     * whose name depends on the server version.
     */
    MCT311(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "PostgreSQL did not return a current WAL position, so Flow cannot advance change capture for this cycle.",
            "Confirm WAL is enabled and the Flow source user can execute the current WAL-location function for this PostgreSQL version."),

    /**
     * Changes made while tracking was off are not recovered by a delta, so a full extract must
     * come before deltas resume; the warning clears on the next delta after that.
     */
    MCT312(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "SQL Server Change Tracking is enabled for the database but not for this table, so Flow skips its change capture.",
            "Enable Change Tracking on the table (ALTER TABLE ... ENABLE CHANGE_TRACKING) and grant the Flow login VIEW CHANGE TRACKING, or set the table to full transfer. Changes made while tracking was off are not recovered by a delta. Run a full extract of the table before resuming deltas. The warning clears on the next delta after that full extract."),

    /**
     * Records without a source timestamp still load; only the reported lag is affected.
     */
    ME260(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Some extracted records carried no source timestamp. They are still loaded, but their source time is unknown.",
            "No action required. If reported source lag looks wrong for this table, check that "
                + "its change-tracking column is populated."),

    /**
     * Mid-extract connection loss with retries; the flag is false because a retry is expected to
     * succeed.
     */
    MET052(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The connection to the source was lost mid-extract and is being retried.",
            "No action required unless retries are exhausted. Persistent occurrences suggest "
                + "network instability or an idle timeout at the source."),

    /**
     * The table is skipped for this run, and the other tables go on; the action points at the
     * table-specific internal log.
     */
    MET073(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Extraction failed for a table, so that table was skipped in this run.",
            "Check the table-specific internal log and source schema or permissions, correct the underlying failure, and rerun the extract."),

    /**
     * Same description pattern as PGE771; the table stays unextractable until its new definition
     * can be loaded.
     */
    MFE183(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source table structure changed, but Flow could not reload the new definition, so the table cannot be extracted until it resolves.",
            "Confirm the table still exists at the source and the Flow user can read its definition, then re-select the table in Flow."),

    /**
     * Its name breaks the alphabetical run of MFT codes; it is a warning about the parent
     * connection after a multi-file load and shares its wording with RML191.
     */
    MLH183(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The parent destination connection did not close cleanly after a multi-file load; the load itself was unaffected.",
            "No action required. Investigate destination connectivity only if this repeats on every load."),

    /**
     * The binlog client was never initialised, so the reader stops before reading anything; the
     * action is to save and test the connection, then restart.
     */
    MFT102(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The MySQL binary log client was never initialised, so the fast change reader stopped before reading anything.",
            "Confirm the source connection details are saved and tested, then restart the scheduler."),

    /**
     * The wait for shutdown has a time limit; after the window the process stops waiting, and
     * MFT114 covers a new reader being deferred meanwhile.
     */
    MFT113(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The fast change reader did not stop within its shutdown window, so Flow stopped waiting for it.",
            "No action required. If this happens on every shutdown, report it with the recorded detail."),

    /**
     * The new reader is deferred to a later tick while the previous one shuts down, so two readers
     * are never started at once.
     */
    MFT114(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The previous fast change reader is still shutting down, so a new one was not started on this tick. It starts on a later tick.",
            "No action required."),

    /**
     * The binlogs no longer cover the needed position, so changes are lost and a full extract is
     * the only recovery; compare MFT252, where a re-seed is forbidden.
     */
    MFT189(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source binary logs no longer cover the position Flow needs, so change capture cannot advance and changes have been lost.",
            "Run a full extract of the configured tables to re-seed the pipeline. To prevent recurrence, increase binary log retention at the source or reduce how long Flow stays stopped."),

    /**
     * A rollback is deferred because the old reader still runs, and it is retried on the next
     * tick; MFT196 is the same condition for a plain restart.
     */
    MFT190(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not roll back the change reader to an earlier position because the previous reader was still running. It retries on the next tick.",
            "No action required unless it repeats indefinitely, which indicates the reader thread is stuck."),

    /**
     * The recorded position cannot be used, so an automatic rollback is impossible and a full
     * extract must re-seed the position.
     */
    MFT191(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow cannot roll the change reader back to a safe earlier position because the recorded position is unusable, so change capture cannot recover on its own.",
            "Run a full extract of the configured tables to re-seed the pipeline position."),

    /**
     * The previous position is kept rather than moving to one that cannot be interpreted; a
     * re-seed is needed only if capture stops advancing.
     */
    MFT192(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A recorded change-capture position could not be interpreted, so Flow kept its previous position rather than moving to an unknown one.",
            "No action required. If change capture does not advance, run a full extract to re-seed the position."),

    /**
     * Restarted but not reconnected; the action adds checking the replication user's permissions
     * to the usual reachability checks.
     */
    MFT193(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The change reader restarted but has not reconnected to the source, so change capture is not advancing.",
            "Confirm the source is reachable and accepting replication connections from the machine running Flow, and that the replication user's permissions are intact."),

    /**
     * Positions from different binlog series cannot be compared, so no ordering decision is made;
     * MFT195 is the same case without any sequence at all.
     */
    MFT194(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Two change-capture positions come from different binary log series and cannot be compared, so Flow made no ordering decision.",
            "No action required. This usually follows a source restore or binary log reset; a full extract re-seeds the position if capture stalls."),

    /**
     * Twin of MFT194 for positions that carry no binlog sequence.
     */
    MFT195(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Two change-capture positions carry no binary log sequence and cannot be compared, so Flow made no ordering decision.",
            "No action required. If change capture stalls, run a full extract to re-seed the position."),

    /**
     * Restart-side twin of MFT190; both retry on the next tick and flag a stuck thread only if
     * they repeat without end.
     */
    MFT196(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not restart the change reader because the previous one was still running. It retries on the next tick.",
            "No action required unless it repeats indefinitely, which indicates the reader thread is stuck."),

    /**
     * INFO while a rollback waits for in-flight work; turning the scheduler OFF lets that work
     * drain, so the rollback can apply.
     */
    MFT197(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.INFO,
                false,
            "A rollback could not be applied yet because extraction or loading was still in progress. The rollback is retried automatically on the next cycle.",
            "No action required. If the rollback never applies, turn the scheduler OFF so the in-flight work drains, then retry."),

    /**
     * The rows in that event are not applied; frequent repeats usually mean an unsupported column
     * type on the table.
     */
    MFT201(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A change event could not be decoded, so the rows it carried were not applied.",
            "Re-run the affected table as a full reload to recover the missed rows. Frequent occurrences usually mean an unsupported column type on that table."),

    /**
     * Disconnect with automatic reconnect; MFT204 is the case where capture pauses at its
     * position.
     */
    MFT202(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The change reader disconnected from the source. Flow reconnects automatically.",
            "No action required unless it repeats frequently, which suggests network instability or a short connection timeout at the source."),

    /**
     * Capture pauses and resumes from the recorded position, so no changes are skipped while the
     * source is away.
     */
    MFT204(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The change reader lost its connection to the source at its current position, so change capture has paused.",
            "Confirm the source is reachable and accepting replication connections. Capture resumes from the recorded position once it is."),

    /**
     * A suspend that is not clean may hold a source connection briefly; the flag is false.
     */
    MFT206(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not cleanly suspend the change reader, so it may still hold a connection to the source briefly.",
            "No action required."),

    /**
     * MFT209 blocks the start and MFT212 blocks a resume; both need a full extract to create the
     * first position.
     */
    MFT209(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow has no recorded change-capture position, so the change reader cannot start.",
            "Run a full extract of the configured tables to establish a starting position for change capture."),

    /**
     * Resume-side twin of MFT209 with the same action.
     */
    MFT212(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow has no recorded position to resume change capture from, so it stayed suspended.",
            "Run a full extract of the configured tables to establish a starting position for change capture."),

    /**
     * Start failure of the reader; the action checks connection validity and replication
     * acceptance before a restart.
     */
    MFT213(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The change reader failed to start, so no changes are being captured.",
            "Confirm the source connection details are valid and that the source accepts replication connections, then restart the scheduler."),

    /**
     * Missing definitions block extraction of that table; the action names information_schema as
     * the place the definitions are read from.
     */
    MFT220(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not read the column definitions for a table, so that table cannot be extracted until the definitions resolve.",
            "Confirm the table exists at the source and the Flow user has permission to read its definition in information_schema."),

    /**
     * Stored definitions disagree with what the change log reports, so the table waits until
     * re-selection and a full reload line them up.
     */
    MFT221(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The column definitions Flow holds for a table do not match what the change log reports, which means the table changed at the source. The table cannot be extracted until they line up.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload of that table."),

    /**
     * Cell-level decode failure: only that value becomes NULL, and MFT224 sums these failures up
     * for a whole window.
     */
    MFT222(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A single column value from the change log could not be decoded. That cell is "
                + "written as NULL and the rest of the row is still written.",
            "Re-run the affected table as a full reload to restore the correct value for that column."),

    /**
     * Rows in the event are not written, but the binlog window is read again next cycle; a repeat
     * at the same position suggests an unsupported type.
     */
    MFT223(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A change event could not be processed, so the rows it carried were not written. The binary log window is re-read on the next cycle.",
            "No immediate action required. If it recurs at the same position, the table involved likely uses a column type change capture does not support; run it as a full reload instead."),

    /**
     * Window-level summary of MFT222 failures; the rest of each row is written normally.
     */
    MFT224(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Some column values in this change window could not be decoded and were written as NULL. The rest of each affected row was written normally.",
            "Re-run the affected tables as a full reload to restore the correct values for those columns."),

    /**
     * Hex writes two characters per byte, so a 100 MB value becomes 200 million characters before
     * the spool and loader copies; the warning is logged before the allocation.
     */
    MFT225(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A very large binary value is being hex-encoded, which temporarily needs several times its size in memory. The spool and loader keep further copies, so Flow may run out of memory on this row.",
            "Exclude the large binary column from this table's selection, or raise the Flow heap size. Note this is logged before the allocation, so a crash may follow it."),

    /**
     * Like MFT223 the window is read again next cycle, so the dropped rows come back without
     * action.
     */
    MFT226(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "One or more change events were dropped in this window, so the rows they carried were not written. The window is re-read on the next cycle, so the rows are recovered automatically.",
            "No immediate action required. If the same window keeps failing, the table involved likely uses a column type change capture does not support; run it as a full reload instead."),

    /**
     * MFT227 covers one binlog column type and MFT229 a table-level unsupported type; both suggest
     * deselecting or changing the capture strategy.
     */
    MFT227(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Fast change capture does not support this MySQL binlog column type, so the value was not extracted.",
            "Deselect the table, or move it to log-based change capture or a full-reload strategy."),

    /**
     * The binlog alone cannot tell text from binary columns, so without metadata the table is
     * refused rather than risking corrupted values.
     */
    MFT228(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Fast change capture cannot extract this table because the change log alone cannot distinguish its text columns from its binary columns, and the column metadata Flow needs was unavailable.",
            "Resolve the column metadata problem reported alongside this entry, so the Flow user can read the table's definition in information_schema. Otherwise move the table to log-based change capture."),

    /**
     * Table-level form of MFT227 with identical action text.
     */
    MFT229(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Fast change capture cannot process a selected table because it contains an unsupported MySQL column type.",
            "Deselect the table, or move it to log-based change capture or a full-reload strategy."),

    /**
     * Refuses to guess text or binary without the definition, as MFT228 does; the action asks for
     * read access to information_schema.
     */
    MFT238(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow cannot tell whether a column holds text or binary data without its definition, so it refused to guess and risk corrupting the value.",
            "Grant the Flow user permission to read the table's definition in information_schema, or move the table to log-based change capture."),

    /**
     * An internal type-handling gap with the flag false, reported like MST12 and the other
     * internal codes.
     */
    MFT239(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A binary column value arrived in an unexpected internal form and could not be encoded.",
            "Report this with the recorded detail; it indicates an internal type-handling gap rather than a configuration problem."),

    /**
     * First of the rollback codes MFT240 to MFT246; this one logs that a rollback was requested,
     * and the rewind happens on the next cycle.
     */
    MFT240(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.INFO,
                false,
            "A rollback was requested. Change capture rewinds to the savepoint position on the next cycle.",
            "No action required."),

    /**
     * The rollback left no usable position, so capture stays where it is and the rolled-back
     * window is not read again until a full reload.
     */
    MFT241(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A rollback left no usable change-log position, so change capture stayed where it was and the rolled-back window is not being re-read.",
            "Run a full reload of the configured tables to re-establish the capture position."),

    /**
     * The rewind is retried because the reader was still running; MFT244 is the end state if the
     * reader never stops.
     */
    MFT242(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Change capture could not rewind to the rollback position because the reader was still running. The rewind is retried automatically on the next cycle.",
            "No immediate action required. If it keeps retrying, turn the scheduler OFF to let the reader stop, then retry the rollback."),

    /**
     * Success INFO for the rollback; the next extract starts reading from the savepoint.
     */
    MFT243(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.INFO,
                false,
            "Change capture was rolled back to the savepoint position. The next extract re-reads from there.",
            "No action required."),

    /**
     * The saved position is rolled back but the reader is not, a split state that a restart or a
     * full reload resolves.
     */
    MFT244(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Change capture gave up rewinding to the rollback position because the reader would not stop. The saved position is rolled back but the reader is not, so the rolled-back window is not being re-read.",
            "Restart Flow, or run a full reload of the configured tables to re-establish the capture position."),

    /**
     * Holding for in-flight work is INFO, like MFT197; it applies by itself once that work
     * completes.
     */
    MFT245(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.INFO,
                false,
            "A rollback is being held until the work already in flight finishes. It is applied automatically once that completes.",
            "No action required."),

    /**
     * Re-read requests are ignored while capture is parked after a failed rollback; only a retried
     * rollback or a full reload clears that state.
     */
    MFT246(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.INFO,
                false,
            "A re-read request was ignored because change capture is parked after a rollback it could not complete. The window is re-read once the rollback is retried or a full reload re-establishes the position.",
            "Retry the rollback, or run a full reload of the configured tables."),

    /**
     * INFO only: these trailing columns are generated by the source for a unique index, are not
     * customer data and are never extracted.
     */
    MFT247(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.INFO,
                false,
            "Flow is ignoring trailing internal columns on a table that the source generates for a unique index. They are not customer data and are not extracted.",
            "No action required."),

    /**
     * Same refusal as MFT228, but for telling internal unique-index columns apart from real
     * columns.
     */
    MFT248(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Fast change capture cannot extract this table because the change log alone cannot tell the internal columns the source generates for a unique index apart from real columns, and the column metadata Flow needs was unavailable.",
            "Resolve the column metadata problem reported alongside this entry, so the Flow user can read the table's definition in information_schema. Otherwise move the table to log-based change capture."),

    /**
     * The only PERMISSION code in the MFT run; extraction stalls rather than writing internal
     * columns as data, until SELECT or PROCESS is granted.
     */
    MFT249(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not determine whether a table carries internal columns generated for a unique index. Extraction of that table stalls rather than risk writing those columns as data.",
            "Grant the change-capture account SELECT on the table, or the global PROCESS privilege, then retry."),

    /**
     * Partial row images make a missing value look like a real empty one, so binlog_row_image=FULL
     * is required for these tables.
     */
    MFT250(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Fast change capture cannot extract this table because the source sent only part of each changed row, and the table carries internal columns that make a missing value indistinguishable from a real empty one.",
            "Set binlog_row_image=FULL on the source, or move the table to log-based change capture or a full-reload strategy."),

    /**
     * Without column names in the binlog the trailing columns are treated as real;
     * binlog_row_metadata=FULL supplies the names.
     */
    MFT251(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow cannot confirm that trailing columns on a table are internal ones generated by the source, so it is treating them as real columns. The table cannot be extracted until this resolves.",
            "Set binlog_row_metadata=FULL on the source so the change log carries column names, then retry."),

    /**
     * 1073741824 bytes is 2^30, i.e. 1 GiB; the position is not moved past the event, so raising
     * the limit lets the same window be read again, while a full extract would skip the row.
     */
    MFT252(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Fast change capture stopped on a binlog event larger than the source max_allowed_packet. That row was not written, and the binlog position was not moved past it.",
            "Raise @@GLOBAL.max_allowed_packet on the source above the row event (1073741824 is enough). The same window is re-read from the last loaded position. Do not re-seed with a full extract."),

    /**
     * Same limit as MFT252 but refused by the source; the action warns that a re-seed would skip
     * the row.
     */
    MFT253(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source refused a binlog event because it is larger than max_allowed_packet. The row was not written and the binlog position stays at the last loaded window.",
            "Raise @@GLOBAL.max_allowed_packet on the source above the row event (1073741824 is enough). Do not re-seed with a full extract; that would skip the row."),

    /**
     * The reader started past the last captured position, so it is restarted there and the gap is
     * read before a new position is saved.
     */
    MFT256(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Fast change capture found its binlog reader started past the last captured position, so the changes between the two had not been read.",
            "No action needed. Flow restarts the reader at the last captured position and re-reads that range before it saves a new position."),

    /**
     * Without the staging file the window cannot be recorded safely; the action adds inodes to
     * free space, since either can block file creation.
     */
    MFT295(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open the MySQL CDC staging file, so the current capture window cannot be recorded safely.",
            "Free space and inodes on the Flow data filesystem and confirm the process can create and write staging files."),

    /**
     * Harmless leftover; only disk space is affected, hence the flag false.
     */
    MFT296(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not delete an abandoned staging file. The leftover file is harmless but consumes disk space.",
            "Confirm the Flow data directory is writable. The file can be removed manually if space is tight."),

    /**
     * No offset is assumed, so a source on UTC+2 would see captured timestamps shifted by two
     * hours; MYE139 is the twin for the MYE path.
     */
    MFT306(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read the source server's time zone offset, so it assumed no offset. Captured timestamps may be shifted if the source is not on UTC.",
            "Confirm the Flow user can run SELECT against the source. If timestamps look shifted by a fixed number of hours, this is the cause."),

    /**
     * The extract is dropped rather than run with session settings that could corrupt values.
     */
    MJE328(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not apply the session settings SQL Server extraction requires, so the extract was abandoned rather than run with settings that could corrupt values.",
            "Confirm the Flow user can execute SET statements on the source and that no server-level policy blocks them."),

    /**
     * The utility's own output is logged above this entry, so that output is where the cause is
     * read.
     */
    MJE369(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The external bulk-copy utility failed while extracting a table, so the table was not refreshed. Its output is recorded in the log above this entry.",
            "Review the utility output in the log. Common causes are missing permissions on the source table, an unreachable source, or no space in the staging directory."),

    /**
     * Reading the archived-log catalogue fails, so the capture limit is unknown; the action names
     * v$archived_log.
     */
    MLE252(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the Oracle archived log catalogue, so it cannot determine how far change capture can advance.",
            "Grant the Flow user SELECT on v$archived_log, and confirm the database is mounted and archive logging is enabled."),

    /**
     * Startup failure stops the pipeline; the action names an unreachable metadata database or
     * invalid configuration as the usual causes.
     */
    MNN131(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow failed during startup, so the pipeline did not start.",
            "Review the recorded detail and the stack trace in the local log. Most causes are an unreachable metadata database or invalid configuration."),

    /**
     * For example a password such as ab"c} contains both rejected characters; either character
     * alone is enough to trigger this code.
     */
    MSH216(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source password contains characters that the external bulk-copy utility cannot accept, so extraction with it will fail.",
            "Change the source password to remove double-quote and closing-brace characters, or switch this source to JDBC extraction."),

    /**
     * One of the *_STATS codes (MYE_STATS, OBE_STATS, PGE_STATS) for size figures; data movement
     * is unaffected in each.
     */
    MSH_STATS(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read SQL Server row-count and allocation statistics for some tables, so their size figures are missing. Data movement is unaffected.",
            "Grant the Flow user visibility of the sys catalog views (sys.tables, "
                + "sys.partitions, sys.allocation_units) and confirm the source is reachable."),

    /**
     * Detail-only dump accompanying a load failure, with the flag false.
     */
    MST098(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Diagnostic dump of the statement that failed while loading to the destination.",
            "No action required. This detail accompanies the load failure reported alongside it."),

    /**
     * MST12 to MST37 report internal calls on worker threads that should not be reachable; all are
     * CONFIG errors with the flag false and the same action.
     */
    MST12(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow made an invalid internal request for field metadata on a loader worker thread.",
            "Report this with the recorded detail; it indicates an internal call path that should "
                + "not be reachable."),

    /**
     * Database-URL variant of the loader-thread internal request; same action as MST12.
     */
    MST15(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow made an invalid internal database-URL request on a loader worker thread.",
            "Report this with the recorded detail; it indicates an internal call path that should "
                + "not be reachable."),

    /**
     * JDBC-driver variant of the same internal-request family.
     */
    MST19(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow made an invalid internal JDBC-driver request on a loader worker thread.",
            "Report this with the recorded detail; it indicates an internal call path that should "
                + "not be reachable."),

    /**
     * MST29, MST34 and MST37 cover open, direct-write and close on multi-load worker threads.
     */
    MST29(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow made an invalid internal open request on a multi-load worker thread.",
            "Report this with the recorded detail; it indicates an internal call path that should "
                + "not be reachable."),

    /**
     * Direct-write member of the multi-load trio.
     */
    MST34(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow made an invalid internal direct-write request on a multi-load worker thread.",
            "Report this with the recorded detail; it indicates an internal call path that should "
                + "not be reachable."),

    /**
     * Close member of the multi-load trio.
     */
    MST37(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow made an invalid internal close request on a multi-load worker thread.",
            "Report this with the recorded detail; it indicates an internal call path that should "
                + "not be reachable."),

    /**
     * Rollback of a failed load failed, so the table may hold a partial batch; a full reload
     * rebuilds it from a known state.
     */
    MST87(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A failed load could not be rolled back, so the destination table may hold a partial batch.",
            "Re-run the affected table as a full reload so the destination is rebuilt from a known state."),

    /**
     * Commit failure means the batch was not applied, in contrast to MST87, where a partial batch
     * may remain.
     */
    MST88(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The load of a table could not be committed, so its batch was not applied to the destination.",
            "Confirm the destination is reachable, has free space, and that the Flow user can write to the target table, then re-run."),

    /**
     * The data is loaded, so a leftover spool file is only a space concern; compare SSR127 and
     * SSW215.
     */
    MST90(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The spool file could not be deleted after a successful load. The data is safely in the destination; only the temporary file remains.",
            "Confirm the spool directory is writable. The leftover file can be removed manually if space is tight."),

    /**
     * Without the ENUM value list the table cannot be created, but a table created by hand before
     * the first load avoids the need.
     */
    MYE1085(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not read the list of allowed values for an ENUM column, so it cannot create this table at the destination.",
            "Grant the Flow extract user SELECT on INFORMATION_SCHEMA.COLUMNS at the source, or create the destination table manually before the first load."),

    /**
     * Twin of MFT306 for the MYE path; no offset is assumed.
     */
    MYE139(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the source server's time offset, so it assumed none. Captured timestamps may be shifted if the source is not on UTC.",
            "Confirm the Flow user can run SELECT against the source. If timestamps look shifted by a fixed number of hours, this is the cause."),

    /**
     * MYE171 covers inspecting the binlogs for the current position, and MYE172 finding the next
     * file after a saved one.
     */
    MYE171(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not inspect the source binary logs to determine the current change-capture position.",
            "Confirm binary logging is enabled, the source is reachable, and the Flow user has permission to run SHOW BINARY LOGS."),

    /**
     * The next file is unknown when the saved one's successors have been purged; the action checks
     * both purging and SHOW BINARY LOGS access.
     */
    MYE172(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not determine the next MySQL binary-log file after the saved change-capture position.",
            "Confirm the source is reachable, the required binary logs have not been purged, and the Flow user can run SHOW BINARY LOGS."),

    /**
     * MYE332 and MYE342 are close failures of a source connection, one on expiry and one during
     * recovery; both are warnings with the flag false.
     */
    MYE332(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An expired source connection did not close cleanly before being replaced.",
            "No action required."),

    /**
     * Recovery-time twin of MYE332.
     */
    MYE342(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A source connection did not close cleanly while recovering from an earlier error.",
            "No action required."),

    /**
     * Out of numeric order after MYE342; the raw value passes through and may fail to load later.
     */
    MYE871(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A timestamp value from the change log could not be converted, so it was left in its "
                + "raw form and may fail to load.",
            "No action required in most cases. If the column fails to load, check the source for "
                + "out-of-range timestamps."),

    /**
     * Same description and action as MCE139 and MYF139; placed after MYE871 rather than in numeric
     * order.
     */
    MYE615(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no primary key, so change capture skips it. Its initial data is "
                + "loaded, but later changes are not.",
            "Add a primary key to the source table, or switch the table to a full-reload strategy."),

    /**
     * MySQL member of the *_STATS family; the action names information_schema.TABLES.
     */
    MYE_STATS(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read MySQL row-count and size statistics for some tables, so their size figures are missing. Data movement is unaffected.",
            "Grant the Flow user access to information_schema.TABLES and confirm the source is "
                + "reachable."),

    /**
     * A resume error may mean capture did not restart on this attempt; action is needed only if
     * capture stops advancing.
     */
    MYF102(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The change reader reported an error while resuming, so change capture may not have restarted on this attempt.",
            "No action required unless change capture stops advancing, in which case restart the scheduler."),

    /**
     * MYF106 and MYF109 confirm a disconnect during shutdown and during recovery; MYF111 is the
     * case where the disconnect was not clean.
     */
    MYF106(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The change reader confirmed its disconnect from the source while shutting down.",
            "No action required."),

    /**
     * A communication error pauses capture and leads to a reconnect; the only error-level code
     * among these MYF connectivity codes with the flag true.
     */
    MYF107(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The change reader hit a communication error with the source, so change capture paused and will reconnect.",
            "Confirm the source is reachable and accepting replication connections from the machine running Flow."),

    /**
     * Recovery-time twin of MYF106.
     */
    MYF109(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The change reader confirmed its disconnect from the source while recovering from an error.",
            "No action required."),

    /**
     * Not-clean disconnect, at ERROR level but with the flag false and no action.
     */
    MYF111(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The change reader did not disconnect cleanly from the source.",
            "No action required."),

    /**
     * A port that is not a number stops the reader from connecting; a value such as 33o6 with a
     * letter o would trigger it.
     */
    MYF112(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source port is not a valid number, so the change reader cannot connect.",
            "Correct the port in the source connection settings to a number, then restart the scheduler."),

    /**
     * Third copy of the no-primary-key text shared with MCE139 and MYE615.
     */
    MYF139(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no primary key, so change capture skips it. Its initial data is "
                + "loaded, but later changes are not.",
            "Add a primary key to the source table, or switch the table to a full-reload strategy."),

    /**
     * The window is read again next cycle once writes succeed, so freeing space is enough to
     * recover the changes.
     */
    MYF140(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The staging file for captured changes was missing or incomplete, so this window's changes were not loaded. The window is re-read on the next cycle.",
            "Free space on the filesystem holding the Flow data directory. The changes are recovered automatically once writes succeed."),

    /**
     * No starting position means the reader does not start; the action names REPLICATION CLIENT
     * and REPLICATION SLAVE.
     */
    MYF171(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not establish a starting position for fast change capture, so the change reader did not start.",
            "Confirm binary logging is enabled at the source and that the Flow user has the REPLICATION CLIENT and REPLICATION SLAVE permissions."),

    /**
     * Logs processed before the stop are kept, and later ones wait for the next cycle, so progress
     * is partial rather than undone.
     */
    O1R335(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Oracle catch-up stopped before the reported position after some archive logs had already been processed. Those logs are kept; later ones were not read in this cycle.",
            "No action required for the logs already processed. Resolve the failure reported alongside this entry before the next cycle."),

    /**
     * A parse failure drops that statement's changes; same recovery as the other redo parse codes
     * OLE671 and OMR363.
     */
    O1R639(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A statement in the Oracle redo log could not be parsed, so the changes it carried were not applied.",
            "Re-run the affected table as a full reload to recover the missed changes, then report this with the recorded detail."),

    /**
     * The leftover filter rows are keyed by this run, so they match nothing later; the published
     * batch is not mined again.
     */
    O1R836(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not clear Oracle log-filter rows after a batch was already published. The leftover rows are keyed by this run and match nothing later.",
            "No action required. The published batch is not mined again."),

    /**
     * The count is reported as zero in the summary, which is a display effect only; OBE520 is the
     * twin for row counts as a whole.
     */
    OBE123(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not count the rows in a source table, so the count is reported as zero in the run summary. The data itself is unaffected.",
            "Confirm the Flow user has SELECT permission on the table at the source."),

    /**
     * Same fallback as MYE139 and MFT306 but for change windows, which may be off by the source's
     * offset from UTC.
     */
    OBE139(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not determine the source database's time offset, so it assumed none. "
                + "Change windows may be slightly off if the source is not on UTC.",
            "No action required. If rows appear missed at window boundaries, check the source "
                + "database time zone."),

    /**
     * Twin of OBE123; counts are missing from the summary rather than shown as zero.
     */
    OBE520(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read row counts for a table, so counts are missing from the run "
                + "summary. The data itself is unaffected.",
            "Confirm the Flow user has SELECT permission on the table at the source."),

    /**
     * An XMLTYPE value that could not be read again may be missing; a full reload fetches it
     * directly.
     */
    OBE612(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not re-read an XMLTYPE column value, so that value may be missing from "
                + "the loaded row.",
            "Re-run the affected table as a full reload to fetch the XML values directly."),

    /**
     * Dates before year 1000 are floored to 1000-01-01 00:00:00, so 0500-03-01 and 0900-07-15 both
     * land on the same value; reloading applies the same floor, so the rows stay merged.
     */
    OBE613(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow stored an Oracle date before year 1000 as 1000-01-01 00:00:00. When that "
                + "column is part of the key, different source rows can land on the same "
                + "destination row.",
            "Use a key that is still unique after the year floor. Reloading applies the same "
                + "floor, so those rows stay collapsed."),

    /**
     * A changed row that could not be read again means that change was not applied.
     */
    OBE614(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not re-read a changed row from the source, so that change was not applied.",
            "Confirm the Flow user can still select from the table, then re-run the affected table "
                + "as a full reload."),

    /**
     * Oracle member of the *_STATS family; row counts also depend on current DBMS_STATS data.
     */
    OBE_STATS(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read Oracle row-count and segment-size statistics for some tables, so their size figures are missing. Data movement is unaffected.",
            "Grant the Flow user SELECT on ALL_TABLES and ALL_SEGMENTS and confirm the source is "
                + "reachable. Row counts also depend on DBMS_STATS being current."),

    /**
     * Without physical column positions a delete that the log cannot name after a column change is
     * not applied; the action names ALL_TAB_COLS.
     */
    OBE615(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the physical column positions of a source table, so a delete of "
                + "it that the change log cannot name after a column change is not applied.",
            "No action required; change capture continues. If this repeats, confirm the Flow user "
                + "can read ALL_TAB_COLS."),

    /**
     * Falls back to the driver's own default fetch size; PGE204 is the PostgreSQL twin.
     */
    OCT204(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The configured extract fetch size is not a whole number, so Flow ignored it and used the driver default.",
            "Set the fetch size to a positive whole number of rows, or clear it to accept the default."),

    /**
     * Only the failing line's record is not loaded; the action lists delimiter and field-count
     * mistakes.
     */
    OCT225(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A line of the input file could not be processed, so that record was not loaded.",
            "Check the reported line in the source file for a malformed value, wrong delimiter, or the wrong number of fields."),

    /**
     * A truncated redo entry loses its changes; a full reload recovers them.
     */
    OCT468(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A redo log entry was truncated, so the changes it carried could not be applied.",
            "Re-run the affected table as a full reload to recover the missed changes. If it recurs, report it with the recorded detail."),

    /**
     * OE65 finds the next archive log, OE73 the next archive position; both block capture from
     * advancing.
     */
    OE65(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not determine the next archive log to read, so change capture cannot advance.",
            "Confirm archive logging is enabled, that the archive log destination is reachable, and that the Flow user can query v$archived_log."),

    /**
     * Twin of OE65 for the position rather than the file.
     */
    OE73(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not determine the next archive log position, so change capture cannot advance.",
            "Confirm the source database is reachable and that the Flow user can query the archive log catalogue."),

    /**
     * A new mining task waits for the previous one on the same position; endless repeats mean
     * mining is falling behind.
     */
    OFP090(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A previous log mining task for this position is still running, so a new one was not started yet.",
            "No action required unless it repeats indefinitely, which suggests mining is falling behind the rate of change at the source."),

    /**
     * One archive log failed; if the log is gone, a full reload is the fallback, as in OLE226.
     */
    OFP102(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A log mining task failed for one archive log, so the changes it held were not captured.",
            "Confirm the reported archive log is still present and readable by the Flow user, then re-run. If it is gone, re-run the affected tables as a full reload."),

    /**
     * Retry stage for a mining worker; the final failure is reported separately.
     */
    OFP103(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An Oracle log-mining worker failed on one archive log and Flow is running it again.",
            "No action required unless the retries run out, which is reported separately."),

    /**
     * A transaction file that was never applied is left on disk; only space is affected.
     */
    OFP105(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not delete a transaction file that was never applied. The file is left on disk.",
            "No action required. If these files accumulate, check that the Flow data directory is writable and that nothing else is holding the files open."),

    /**
     * INFO: a scheduler stop while waiting on mining is expected; OLE396 is the twin for waiting
     * to retry.
     */
    OFP106(
            Category.CONFIG,
            LogMessage.LOG_TYPE.INFO,
                false,
            "The scheduler stopped while Flow was waiting for an Oracle archive log to finish mining.",
            "No action required."),

    /**
     * Connection for log mining; OMP090 and ORE078 cover the same connection with a permissions
     * and a retry angle.
     */
    OLE090(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the Oracle source for log mining.",
            "Confirm the host, port, service name, and credentials, and that the listener accepts connections from the machine running Flow."),

    /**
     * Detail-only cause line for a redo parse failure, with the flag false.
     */
    OLE167(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The underlying cause of the redo log parse failure.",
            "No action required. This detail accompanies the log parse failure reported alongside it."),

    /**
     * An UPDATE without usable values is skipped; a full reload covers the case where the source
     * row changed.
     */
    OLE197(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "An Oracle redo UPDATE contained no usable row values, so Flow skipped that change.",
            "Run a full reload of the affected table if the source row may have changed; report repeated occurrences."),

    /**
     * The archive log for the needed sequence is missing, often because a backup job deleted it; a
     * full reload recovers if it is gone.
     */
    OLE226(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not locate the archive log file for a sequence it needs, so changes at "
                + "that position were not captured.",
            "Confirm the archive log for the reported sequence still exists at the source and has "
                + "not been deleted by a backup job. If it is gone, re-run the affected tables as a "
                + "full reload."),

    /**
     * Timestamp missing only, so lag timing may be unavailable while the data continues.
     */
    OLE264(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read the timestamp for an Oracle change position; change data can continue, but source-lag timing may be unavailable.",
            "Confirm the Flow user can query v$archived_log and that the Oracle source is reachable."),

    /**
     * Parsing failed at a named stage, and changes from that point are not applied.
     */
    OLE269(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Parsing of a redo log failed at the reported stage, so changes from that point in the "
                + "log were not applied.",
            "Re-run the affected table as a full reload to recover the missed changes, then report this with the recorded detail."),

    /**
     * OLE338 is a check that ran and failed, OLE339 a check that could not run; the action differs
     * accordingly.
     */
    OLE338(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The Oracle source did not pass Flow's log-mining prerequisite checks.",
            "Review the reported check result and enable archive and supplemental logging or grant the required catalog permissions."),

    /**
     * The check runs once; a restart reruns it after connectivity and permissions are fixed.
     */
    OLE339(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not complete the Oracle log-mining prerequisite check.",
            "Confirm source connectivity and catalog permissions, then restart Flow to rerun the one-time check if needed."),

    /**
     * The unit is minutes; an invalid value falls back to the default.
     */
    OLE372(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The redo extract timeout setting is not a valid number, so Flow used its default.",
            "Set the redo timeout to a whole number of minutes, or clear it to accept the default."),

    /**
     * A timeout makes the same sequence be tried again; storage latency of the archive logs is the
     * first thing to check.
     */
    OLE390(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Oracle redo extraction exceeded its configured timeout and Flow is retrying the same sequence.",
            "If this persists, check archive-log storage latency and source responsiveness; investigate overlapping retry threads."),

    /**
     * The batch is published, so the session is abandoned rather than mined again.
     */
    OLE394(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not end an Oracle LogMiner session after its batch was already published. The published changes are kept.",
            "No action required. The session is abandoned rather than mined again."),

    /**
     * INFO twin of OFP106 for the retry wait.
     */
    OLE396(
            Category.CONFIG,
            LogMessage.LOG_TYPE.INFO,
                false,
            "The scheduler stopped while Flow was waiting to retry an Oracle archive log.",
            "No action required."),

    /**
     * Interrupted during the retry wait, so the log was not mined; this is expected only when the
     * process is stopping.
     */
    OLE397(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow was interrupted while waiting to retry an Oracle archive log, so that log was not mined.",
            "No action required if Flow was stopped. If this happens while the scheduler is running, report it with the recorded detail."),

    /**
     * Without database configuration the capture support check cannot run; the action names
     * v$database.
     */
    OLE502(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the source database's configuration, so it cannot confirm change capture is supported there.",
            "Grant the Flow user SELECT on v$database and the related system views, and confirm "
                + "the database is open."),

    OLE623(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not assemble an Oracle XML redo change, so the XML value was not applied.",
            "Run a full reload of the affected table to restore XML values; report repeated occurrences."),

    /**
     * An empty XML document leaves the column empty rather than failing the row.
     */
    OLE624(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An XML document in the redo log had no content, so the column was left empty in the loaded row.",
            "Re-run the affected table as a full reload if the column should not be empty."),

    /**
     * The pre-change key cannot be read, so the destination may keep the old row; excluding only
     * the column does not help, because the source still logs every change to the table this way.
     */
    OLE625(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A row was deleted or had its key changed at the source, but the key it had before the change could not be read from Oracle's change log: the table has a column type LogMiner cannot read (a collection such as a VARRAY or nested table), or the change was mined across a column change Flow could not decode (the Flow log says which). The destination may still hold the row under that key.",
            "Re-run the affected table as a full reload to drop the row. For a collection column, avoid this by removing the column from the source table or excluding the whole table from change capture; excluding only the column in Flow does not help, because Oracle still logs every change to the table this way."),

    /**
     * Several pending LOB changes match one row, so the chosen value may be wrong; a full reload
     * restores it.
     */
    OLE628(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Several pending large-object changes matched the same row, so Flow could not tell "
                + "which one to apply and may have attached the wrong value.",
            "Re-run the affected table as a full reload to restore the correct large-object values."),

    /**
     * The position is not advanced past an unparsed change, so the table stays in error until the
     * same position is mined successfully.
     */
    OLE640(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not parse an Oracle redo change, so it did not advance past that change. "
                + "The table stays in error until the same position is mined successfully.",
            "Let Flow retry the same position. If the redo cannot be parsed, re-run the affected "
                + "table as a full reload."),

    /**
     * Warning-level twin of O1R639 with the same recovery.
     */
    OLE671(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A redo log statement could not be parsed, so the changes it carried were not applied.",
            "Re-run the affected table as a full reload to recover the missed changes, then report this with the recorded detail."),

    /**
     * Requires always-on all-column supplemental logging; after enabling it a full reload is
     * needed, because earlier changes lack the columns.
     */
    OLE689(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Oracle supplemental logging for the table is not configured as always-on all-column logging.",
            "Run ALTER TABLE <table> ADD SUPPLEMENTAL LOG DATA (ALL) COLUMNS, then full-reload the table."),

    /**
     * The schema-change check is skipped for this batch only; capture continues.
     */
    OLE780(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the source table structures before a change capture batch, so this batch was not checked for a schema change.",
            "No action required; change capture continues. If this repeats, confirm the Flow user can read the Oracle catalog views."),

    /**
     * When the structure is known to have changed the batch is retried and capture waits, rather
     * than applying rows against an old layout.
     */
    OLE781(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read a table's structure after the change log showed it may have changed. When the structure is known to have changed, the batch is retried and change capture waits until it can be read.",
            "If this repeats, confirm the table still exists and is readable."),

    /**
     * INFO with the flag true; the new structure is sent ahead of the changed rows, and no_sync=Y
     * leaves the destination unaltered.
     */
    OLE785(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.INFO,
                true,
            "A column of this table changed at the source. Flow sends the new structure ahead "
                + "of the changed rows, so the destination table is altered to match unless "
                + "no_sync=Y is set. The columns, their old and new definitions, the SCN and the "
                + "DDL are in the Flow log, on the OLE785 lines for this table.",
            "No action required. With no_sync=Y the destination is left as it is; update it "
                + "yourself to match the source."),

    /**
     * Only the report of the change failed; capture continues.
     */
    OLE786(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not write the report of a source schema change.",
            "No action required; change capture continues."),

    /**
     * Same no-key case as ORE295 and PGE295; the table is skipped for incremental capture.
     */
    OLE877(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no primary key, so incremental change capture cannot identify rows and the table was skipped.",
            "Add a primary key to the source table, or switch the table to a full-reload strategy in Flow."),

    /**
     * Out of numeric order after OLE877; it covers the next archive position on all required
     * nodes.
     */
    OLE98(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not determine the next Oracle archive-log position, so CDC cannot advance.",
            "Confirm the Oracle source and archive catalog are reachable and readable on all required nodes."),

    /**
     * Same condition as OE65 with the same action.
     */
    OLM76(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not work out which archive log to read next, so change capture cannot advance.",
            "Confirm archive logging is enabled, the archive log destination is reachable, and the Flow user can query v$archived_log."),

    /**
     * Cluster form of OLE226: the archive log must be queryable on every node.
     */
    OLR056(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not look up the Oracle archive log file for a change position on the cluster, so changes at that position were not captured.",
            "Confirm the Flow user can query v$archived_log on every cluster node and that the archive log for the reported sequence has not been removed by a backup job."),

    /**
     * Cluster form of OLE264: lag is unavailable, but changes are still applied.
     */
    OLR094(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read the source commit time for a change position on the Oracle cluster, so reported source lag for those changes is unavailable. The changes themselves are still applied.",
            "No action required unless reported lag looks wrong; then confirm the Flow user can query v$archived_log on every cluster node."),

    /**
     * Remote-reader failure for a whole cycle; the remote archive location must be mounted and
     * readable.
     */
    OLR267(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Change capture failed for this cycle on the remote Oracle log reader, so no changes were captured.",
            "Confirm the remote archive log location is mounted and readable, and that the source is reachable, then re-run."),

    /**
     * A dictionary mismatch means the table changed; re-selecting, a full reload and possibly a
     * dictionary rebuild are needed.
     */
    OLR443(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The table definition recorded in the redo log dictionary does not match the definition Flow holds, which means the table changed at the source. Its changes cannot be applied safely.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload of that table. Rebuild the log mining dictionary at the source if the mismatch persists."),

    /**
     * Twin of OLE090 with the emphasis on log-mining permissions.
     */
    OMP090(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a log mining connection to the Oracle source.",
            "Confirm the host, port, service name, and credentials, and that the Flow user has the permissions log mining requires."),

    /**
     * A line of mining output that cannot be interpreted loses its changes; same recovery as the
     * other parse codes.
     */
    OMR363(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A line of log mining output could not be interpreted, so the changes it carried were not applied.",
            "Re-run the affected table as a full reload to recover the missed changes, then report this with the recorded detail."),

    /**
     * No current SCN means no new position this cycle.
     */
    ONE096(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read Oracle's current SCN, so no new CDC position was produced for this cycle.",
            "Confirm the Flow user can query V$DATABASE and the source connection is healthy."),

    /**
     * Detail-only resume position, logged alongside the failure.
     */
    ORD066(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The change-capture position Flow was resuming from, recorded to show where the failure occurred.",
            "No action required. This detail accompanies the change-capture failure reported alongside it."),

    /**
     * A whole number of minutes is expected for the redo window.
     */
    ORD083(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The Oracle redo-window setting is not a valid whole number.",
            "Set the redo window to a whole number of minutes; note that current source may still fail because the database-date assignment is commented out."),

    /**
     * A saved CDC date in the wrong format; re-seeding with a full extract replaces it.
     */
    ORD084(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The saved Oracle CDC date is not in the expected format.",
            "Re-seed the CDC position with a full extract or correct it to the configured date format; also fix the null database-date path."),

    /**
     * A close failure while preparing the next window stops this cycle from advancing; idle
     * timeouts or resource profiles are named causes.
     */
    ORE053(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not close its Oracle source connection while preparing the next redo window, so change capture did not advance this cycle.",
            "Confirm the source is reachable and that Flow sessions are not being terminated by an idle timeout or resource profile."),

    /**
     * CONFIG twin of ORE053 for determining the next window.
     */
    ORE054(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not close the Oracle source connection while determining the next redo window.",
            "Check source connection health and review the underlying JDBC error."),

    /**
     * Fails after retrying; the action adds the user's session limit to the usual connection
     * checks.
     */
    ORE078(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a log mining connection to the Oracle source, even after retrying.",
            "Confirm the host, port, service name, and credentials, that the listener is accepting connections, and that the Flow user's session limit has not been reached."),

    /**
     * Same no-key case as OLE877 and PGE295.
     */
    ORE295(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no primary key, so change capture cannot identify rows and the table will not be captured incrementally.",
            "Add a primary key to the source table, or switch the table to a full-reload strategy in Flow."),

    /**
     * The log range cannot be calculated, so capture does not start this cycle; v$archived_log and
     * v$log are both needed.
     */
    ORE429(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not calculate the log range to mine, so change capture did not start this cycle.",
            "Confirm archive logging is enabled at the source and that the Flow user can query v$archived_log and v$log, then re-run."),

    /**
     * The next SCN window cannot be opened from the last position; an invalid stored SCN is
     * replaced by a full extract.
     */
    ORE98(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open the next Oracle SCN window from the last position it processed, so change capture cannot advance.",
            "Confirm the source is reachable and that the stored change-capture position is a valid SCN; re-seed it with a full extract if it is not."),

    /**
     * Pluggable-database variant of ORE053 with the flag false; capture may then fail for an
     * unrelated-looking reason.
     */
    ORP162(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not close its Oracle source connection while preparing the next "
                + "pluggable-database redo window; change capture may fail immediately afterwards "
                + "for an unrelated-looking reason.",
            "Report this with the recorded detail, and confirm the source is reachable; the redo "
                + "window cannot be computed on this path."),

    /**
     * Pluggable-database form of the archive-log lookup failure.
     */
    ORP163(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not look up the Oracle archive log file for a pluggable-database change "
                + "position, so changes at that position were not captured.",
            "Confirm the Flow user can query v$archived_log and that the archive log for the "
                + "position still exists."),

    /**
     * Pluggable-database form of the missing-source-time case; changes are still applied.
     */
    ORP201(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read the source time for a pluggable-database archive position, so reported source lag for those changes is unavailable. The changes themselves are still applied.",
            "No action required unless reported lag looks wrong."),

    /**
     * One statement skipped, the rest continue; a full reload recovers the skipped change.
     */
    ORP347(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not parse one Oracle LogMiner redo statement; it skipped that statement and continued.",
            "Run a full reload of the affected table to recover the skipped change, then provide sanitized diagnostics to support."),

    /**
     * No archive files located means nothing was captured this cycle.
     */
    ORP509(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not locate the archive log files it needs, so no changes were captured this cycle.",
            "Confirm the archive log destination is reachable and its files are readable by the Flow user, then re-run."),

    /**
     * Sequence information must be read on every cluster node; one unreachable node blocks the
     * cycle.
     */
    ORP642(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the archive log sequence information it needs, so no changes were captured this cycle.",
            "Confirm every cluster node is reachable and that the Flow user can query v$archived_log on each."),

    /**
     * Extraction stopped after a statement failure; a full reload applies when the range cannot be
     * replayed.
     */
    ORT73(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Oracle redo extraction stopped after a statement-processing failure.",
            "Correct the reported redo/parsing issue and retry; use a full reload if the failed range cannot be replayed safely."),

    /**
     * Partition metadata for the table could not be read; catalog read access is required.
     */
    PGE011(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read PostgreSQL partition metadata for the table.",
            "Grant catalog read access, verify connectivity, and retry partition discovery."),

    /**
     * An unparsed version string leads to a baseline assumption, so features of newer versions
     * stay off.
     */
    PGE192(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not interpret the source PostgreSQL version string, so it assumed a baseline version. Features that depend on newer versions are not used.",
            "No action required in most cases. If change capture behaves unexpectedly, report the source version with this entry."),

    /**
     * PostgreSQL twin of OCT204, falling back to the driver default.
     */
    PGE204(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The PostgreSQL extract fetch size is not a whole number, so Flow ignored it and used the driver default.",
            "Set the fetch size to a positive whole number of rows, or clear it to accept the default."),

    /**
     * Both new-tuple parsing attempts failed; PGE287 logs the first one failing before the
     * fallback runs.
     */
    PGE284(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A PostgreSQL UPDATE record could not be parsed after both new-tuple parsing "
                + "attempts and was not applied.",
            "Full-reload the affected table; if repeated, capture the replication record format "
                + "and verify the decoding plugin output."),

    /**
     * PGE285 to PGE291 are decoding-record shape failures, each dropping one record; the flag is
     * true only for PGE284 and PGE290.
     */
    PGE285(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A PostgreSQL logical-decoding record did not contain the expected table prefix and was not applied.",
            "Full-reload affected tables and capture the local parse diagnostics if it recurs."),

    /**
     * Malformed text between table name and operation drops the record.
     */
    PGE286(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A PostgreSQL logical-decoding record was malformed between its table name and operation and was not applied.",
            "Full-reload the affected table and capture local parser diagnostics if repeated."),

    /**
     * First-pass miss before the fallback parser runs; no action unless the fallback also fails.
     */
    PGE287(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow's first pass did not find the PostgreSQL UPDATE new-tuple marker and is trying "
                + "its fallback parser.",
            "No customer action for this internal recoverable branch; act only if the fallback "
                + "also fails."),

    /**
     * A missing delimiter before the column data drops the record.
     */
    PGE289(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A PostgreSQL change record was missing the expected delimiter before column data and was not applied.",
            "Full-reload the affected table and capture local parser diagnostics if repeated."),

    /**
     * A malformed quoted column name drops the record; identifiers with awkward quote characters
     * are the suspected cause.
     */
    PGE290(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A PostgreSQL replication record contained a malformed quoted column name and was not applied.",
            "Full-reload the table; inspect or rename identifiers containing problematic quote characters if repeated."),

    /**
     * A malformed quoted value drops the record.
     */
    PGE291(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A PostgreSQL replication record contained a malformed quoted value and was not applied.",
            "Full-reload the affected table and capture the decoding output if repeated."),

    /**
     * Same no-key case as the Oracle codes, with REPLICA IDENTITY FULL offered as an extra fix.
     */
    PGE295(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no primary key, so change capture cannot identify rows for updates and deletes.",
            "Add a primary key to the source table, set REPLICA IDENTITY FULL on it, or switch the table to a full-reload strategy."),

    /**
     * The current time replaces an unreadable commit timestamp, so lag is approximate and the data
     * is unaffected.
     */
    PGE416(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A commit timestamp in the replication stream could not be read, so Flow recorded the current time instead. Reported source lag for these changes is approximate.",
            "No action required. The change data itself is unaffected."),

    /**
     * 1h30s is 3600 + 30 = 3630 seconds and 15m is 900; 0 turns the window off, and an invalid
     * value falls back to the default.
     */
    PGE541(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The catch-up window setting is not a valid duration, so Flow used its default window.",
            "Set the catch-up window to a number of minutes or a duration such as 10s, 15m, or 1h30s. Use 0 to disable it."),

    /**
     * Same wording pattern as MFE183 for the PostgreSQL path.
     */
    PGE771(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source table structure changed, but Flow could not load the new definition, so its changes cannot be applied until it resolves.",
            "Confirm the table still exists at the source and the Flow user can read its definition, then re-select the table in Flow."),

    /**
     * No live connection means change detection is skipped this cycle only.
     */
    PGE772(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A table's structure changed at the source but Flow had no live connection to read the new definition, so change detection was skipped for it.",
            "Confirm the source is reachable, then re-run. The structure is picked up on the next successful cycle."),

    /**
     * The batch stops before applying an undecodable message; protocol version 1 of pgoutput is
     * expected.
     */
    PGE773(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A pgoutput replication message could not be decoded, so the delta batch stopped before applying it.",
            "Confirm the replication slot uses the pgoutput plugin with protocol version 1, then re-run. If it recurs, capture the message type from the log."),

    /**
     * The bookmark is not moved, but changes written before the publication existed cannot be read
     * through it, so the slot must be recreated.
     */
    PGE774(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The replication slot skipped changes because its publication did not exist at that point in the WAL, so the delta batch stopped without moving the bookmark.",
            "Create the publication, then recreate the replication slot so it starts after the publication exists, and run an initial extract. Changes written before the publication existed cannot be read through it."),

    /**
     * Only test_decoding and pgoutput are accepted, and the plugin must match the one the slot was
     * created with.
     */
    PGE775(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source's decoding plugin is not one Flow supports, so the delta batch did not start.",
            "Set the source's plugin to test_decoding or pgoutput, matching the plugin the replication slot was created with."),

    /**
     * pgoutput needs server 18 or later and test_decoding 11 or later, so a version 16 server can
     * use only test_decoding.
     */
    PGE777(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The PostgreSQL server version does not support the selected decoding plugin.",
            "pgoutput needs PostgreSQL 18 or later and test_decoding needs 11 or later. Keep test_decoding, or upgrade the server."),

    /**
     * Logical decoding needs wal_level = logical or the managed-service setting named in the
     * action, and a server restart.
     */
    PGE778(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source server is not configured for logical decoding.",
            "Set wal_level = logical (Amazon RDS and Aurora: rds.logical_replication = 1; Google Cloud SQL: cloudsql.logical_decoding = on) and restart the server."),

    /**
     * A warning rather than an error, since the replication rights only appear missing.
     */
    PGE779(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The connecting user does not appear to have replication rights.",
            "Grant REPLICATION, or the service's replication role: rds_replication, azure_pg_admin or cloudsqlsuperuser."),

    /**
     * Either the slot is missing or max_replication_slots is used up; the action covers both
     * cases.
     */
    PGE780(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The replication slot does not exist yet, or there is no free slot to create it.",
            "Create the slot with pg_create_logical_replication_slot before the first extract, after the publication for pgoutput. Drop an unused slot or raise max_replication_slots if all slots are in use."),

    /**
     * pgoutput reads through a publication, so it must exist before the slot is created.
     */
    PGE781(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The publication the pgoutput plugin reads through does not exist.",
            "Create the publication with the tables to capture before creating the replication slot."),

    /**
     * The three publication settings named in the action are all required.
     */
    PGE782(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The publication does not publish everything Flow needs.",
            "Set publish = 'insert, update, delete', publish_via_partition_root = true and publish_generated_columns = stored on the publication."),

    /**
     * Tables outside the publication would lose their changes; ALTER PUBLICATION ... ADD TABLE
     * adds them.
     */
    PGE783(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Some selected tables are not in the publication, so their changes would not be captured.",
            "Add the tables to the publication with ALTER PUBLICATION ... ADD TABLE."),

    /**
     * Managing the publication's tables needs ownership; otherwise the user manages them.
     */
    PGE784(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow manages the publication's tables, but the connecting user does not own the publication or the selected tables.",
            "Make the connecting user the owner, or manage the publication's tables yourself."),

    /**
     * REPLICA IDENTITY NOTHING or no key makes updates and deletes fail at the source itself.
     */
    PGE785(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The publication includes tables without a primary key or with REPLICA IDENTITY NOTHING, so their updates and deletes fail at the source.",
            "Add a primary key, set REPLICA IDENTITY FULL, or remove the tables from the publication."),

    /**
     * Row filters or column lists send only part of the changes, so both must be removed.
     */
    PGE786(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The publication filters the rows or columns of selected tables, so some of their changes are not sent.",
            "Remove the row filter and column list for those tables from the publication."),

    /**
     * A pre-start check could not run, which is a warning, as against the failed checks PGE777 to
     * PGE786.
     */
    PGE787(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A pre-start check could not run.",
            "Check the connecting user's access to the PostgreSQL catalogs and run Test Connection again."),

    /**
     * Changes made before the setting do not carry the generated columns, so the listed tables
     * need a full reload after it.
     */
    PGE788(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The publication does not publish stored generated columns, which some selected tables have, so the delta batch stopped without moving the bookmark.",
            "Run ALTER PUBLICATION <publication> SET (publish_generated_columns = stored), then full-reload the listed tables: changes written before the change do not carry those columns."),

    /**
     * Deletes arrive without the key, so they cannot be applied; REPLICA IDENTITY FULL or an index
     * on the key fixes it.
     */
    PGE789(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The replica identity of selected tables does not include Flow's key, so their deletes arrive without it and cannot be applied at the destination.",
            "Set REPLICA IDENTITY FULL on those tables, or use an index on Flow's key as their replica identity."),

    /**
     * Creation or change of the slot or publication failed; the message carries the statements to
     * run by hand.
     */
    PGE790(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not create the replication slot or the publication, or change the publication's tables.",
            "Run the statements in the message as a user with the rights to, then run the extract again."),

    /**
     * INFO with the flag true, recording a change made on the source.
     */
    PGE791(
            Category.CONFIG,
            LogMessage.LOG_TYPE.INFO,
                true,
            "Flow created the replication slot or the publication on the source, or changed the publication's tables.",
            "No action required."),

    /**
     * Tables that left the publication lost the changes made in between, so they are added back
     * and marked for reload.
     */
    PGE792(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Selected tables had left the publication, for example because they were dropped and recreated at the source, so their changes in between were not captured. Flow added them back and marked them for reload.",
            "Run a new-table sync to reload the listed tables."),

    /**
     * The existing-slot mode does not create the slot; the message carries the statement to create
     * it.
     */
    PGE793(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The replication slot does not exist, and Flow is set to use an existing slot rather than create one.",
            "Create the slot with the statement in the message, check the slot name, or let Flow create the slot."),

    /**
     * Unlogged tables or tables without a keyed replica identity are left out, so their changes
     * are not captured.
     */
    PGE794(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Some selected tables cannot be in the publication, so Flow leaves them out and their changes are not captured.",
            "Make each a logged table whose replica identity has a key, then full-reload it."),

    /**
     * Extra tables are left alone because the publication was not created by this process; a
     * COMMENT can mark it as owned.
     */
    PGE795(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The publication includes tables Flow does not capture. Flow did not create the publication, so it leaves them.",
            "Drop them from the publication with the statement in the message if nothing else reads them, or mark the publication as Flow's with the COMMENT in the message so Flow drops them."),

    /**
     * PostgreSQL member of the *_STATS family; row counts depend on ANALYZE having run.
     */
    PGE_STATS(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read PostgreSQL row-count and relation-size statistics for some tables, so their size figures are missing. Data movement is unaffected.",
            "Confirm the Flow user can read pg_class and pg_namespace and call pg_total_relation_size, and that the source is reachable. Row counts also depend on ANALYZE having run."),

    /**
     * The load failed at a named stage; the action lists locking, space and a source drop.
     */
    PGT54(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A table failed at the reported stage of its load, so it was not refreshed in this "
                + "run.",
            "Review the recorded detail. Common causes are the destination table being locked, "
                + "out of space, or the source connection dropping mid-load."),

    /**
     * PGT541, PGT542 and PGT543 pass values through unnormalised; offsets may be wrong.
     */
    PGT541(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A timestamp-with-timezone value could not be normalised, so it was passed through as read and may load with the wrong offset.",
            "No action required in most cases. If the loaded value looks shifted, check the source column for out-of-range or malformed timestamps."),

    /**
     * Range values that cannot be normalised are passed through unchanged.
     */
    PGT542(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A range value could not be normalised, so it was passed through as read and may not load correctly.",
            "No action required in most cases. If the column fails to load, check the source for malformed range values."),

    /**
     * Time-with-zone twin of PGT541.
     */
    PGT543(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A time-with-timezone value could not be normalised, so it was passed through as read and may load with the wrong offset.",
            "No action required in most cases. If the loaded value looks shifted, check the source column for malformed values."),

    /**
     * Only the helper's output is lost; the helper's own failure, if any, is reported separately.
     */
    PS34(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read the output of an external helper program, so its messages may be missing from the log.",
            "No action required. If the operation that used the helper also failed, its own entry "
                + "carries the cause."),

    /**
     * Generic date or time pass-through, like the PGT541 family.
     */
    PSD541(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A date or time value could not be normalised, so it was passed through as read and may not load correctly.",
            "No action required in most cases. If the column fails to load, check the source for out-of-range or malformed values."),

    /**
     * Per-table comparison failure; both sides must be readable.
     */
    QCT074(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The row-count comparison failed for a table, so no comparison result is available for it.",
            "Confirm the table exists at both source and destination and that the Flow user can read both, then re-run the comparison."),

    /**
     * Slice configuration is read from the destination; without it parallel extraction cannot be
     * planned.
     */
    RDT090(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the slice configuration for a table from the destination, so parallel extraction could not be planned.",
            "Confirm the destination is reachable and that the Flow user can read the Flow metadata tables there."),

    /**
     * Fails after retrying; compare RDT111 and RLD117, which report the retry while it is in
     * progress.
     */
    RDT108(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the destination, even after retrying.",
            "Confirm the destination host, port, and credentials, and that the destination is running and reachable from the machine running Flow."),

    /**
     * XL Ingest twin of RLD117.
     */
    RDT111(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "XL Ingest could not connect to the destination and is retrying.",
            "Confirm the destination host, port, and credentials, and that the destination is accepting connections."),

    /**
     * The slice count went ahead without its history filter, so counts may differ until the
     * configuration is restored.
     */
    RDT163(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow found no configuration entry for this table and continued the slice count without its history-table filter.",
            "Re-select or restore the table configuration, then re-run the slice count so history filtering is applied."),

    /**
     * Twin of RDT090 in more general wording.
     */
    RDT166(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read a table's slice configuration, so parallel extraction could not be planned for it.",
            "Confirm the destination is reachable and that the Flow metadata tables there are readable."),

    /**
     * The batch is kept and retried after the setup, driver or submission error is fixed.
     */
    REL229(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not start or submit part of a multi-table load, so the batch will be retried.",
            "Correct the underlying setup, driver, or submission error before retrying the retained batch."),

    /**
     * Create or recreate of a destination table failed; RL272 covers a rebuild after a schema
     * change.
     */
    RL186(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not create or recreate the destination table.",
            "Check destination connectivity, DDL permissions, name conflicts, and the local SQL diagnostics, then retry/full-reload."),

    /**
     * Existence of the schema or table could not be read, so no create or skip decision was
     * possible.
     */
    RL187(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read destination metadata to determine whether the target schema or "
                + "table exists.",
            "Confirm destination reachability and catalog permissions, then retry."),

    /**
     * An empty create instruction is skipped; RL205 covers an instruction with no table name.
     */
    RL204(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A table-create instruction arrived with no content and was skipped, so no table was created from it.",
            "Re-select the table in Flow so its definition is rebuilt, then re-run. Report this if it repeats."),

    /**
     * Twin of RL204 for a missing table name.
     */
    RL205(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A table-create instruction carried no table name, so it was skipped and no table was "
                + "created from it.",
            "Re-select the table in Flow so its definition is rebuilt, then re-run. Report this with the recorded detail if it persists."),

    /**
     * The retry happens before any change at the destination; RL265 follows if it keeps failing.
     */
    RL264(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the destination table's layout before recreating it and is "
                + "retrying. Nothing has been changed at the destination yet.",
            "No action required; the retry usually succeeds. If it does not, the failure is "
                + "reported separately."),

    /**
     * The recreate is refused rather than rebuilding with the wrong distribution; no data changed,
     * so a retry is safe.
     */
    RL265(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the destination table's existing shard and sort keys before "
                + "recreating it, so it refused to recreate the table rather than rebuild it with "
                + "the wrong distribution. No data was changed.",
            "This is usually a transient failure reading the destination catalog: retry the reload. "
                + "If it persists, confirm the destination cluster is reachable and the Flow user can "
                + "read the table's definition."),

    /**
     * Keys whose columns are gone are dropped from the recreated table; a new key must be chosen
     * by hand.
     */
    RL266(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Columns used by the destination table's shard or sort key no longer exist after the "
                + "source schema change, so that key was not carried over to the recreated table.",
            "Choose a new shard or sort key on the destination table from the columns that remain."),

    /**
     * A leftover rebuild table may block the next rebuild; RLD1037 is the change-buffer twin.
     */
    RL268(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A leftover table from an earlier rebuild could not be dropped, and it may block the "
                + "next rebuild of this table.",
            "Drop the reported leftover table at the destination manually, or grant the Flow user permission to drop tables in that database."),

    /**
     * A rebuild after a schema change failed; a full reload follows the fix.
     */
    RL272(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not rebuild the destination table after a source schema change.",
            "Check destination DDL/write permissions and local SQL diagnostics, then full-reload the table."),

    /**
     * A recreate is refused when no columns are shared, since it would delete every row; the user
     * must decide.
     */
    RL273(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source table changed so much that it shares no columns with the destination. Flow refused to recreate the destination, because doing so would delete every existing row.",
            "If the change is intended, drop the destination table yourself and run a full reload. If not, confirm the table was not replaced by a different one at the source."),

    /**
     * A missing key column blocks matching for updates and deletes; a full reload recreates the
     * table with the key.
     */
    RL397(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A primary key column named by the source is not present in the destination table, so Flow cannot match rows for updates and deletes.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload so the destination is recreated with the key column."),

    /**
     * An empty change instruction is skipped; RL424 covers a missing table name.
     */
    RL423(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A change instruction arrived with no content and was skipped, so no rows were applied from it.",
            "No action required unless it repeats, in which case re-run the affected table as a full reload."),

    /**
     * Twin of RL423 for a missing table name; the skipped changes need a full reload.
     */
    RL424(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A change instruction carried no table name, so it was skipped and no rows were applied from it.",
            "Re-run the affected table as a full reload to recover the skipped changes, then report this with the recorded detail."),

    /**
     * Some column details may be incomplete; the flag is false.
     */
    RL817(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read destination table metadata, so some destination column details may be incomplete.",
            "Check that the destination table exists and that the Flow user can read its metadata."),

    /**
     * Applying staged changes failed; the stage and JDBC diagnostics narrow down the cause.
     */
    RL887(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow failed while applying staged changes to the destination table.",
            "Use the stage and local JDBC diagnostics to check destination capacity, locks, permissions, and schema, then retry."),

    /**
     * The buffer table is unknown, so pending changes are not merged; a full reload rebuilds the
     * buffer.
     */
    RLD1025(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not determine which buffer table holds this table's pending changes, so those changes were not merged into the destination.",
            "Confirm the Flow user can read the destination catalog, then re-run. If it persists, run the table as a full reload to rebuild its buffer."),

    /**
     * Older buffered changes load the new columns as NULL; RLD1036 is the single-column form.
     */
    RLD1032(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "New columns were added to the change buffer, but Flow could not fill them in for "
                + "changes buffered before the columns existed. Those older changes will load "
                + "those columns as NULL.",
            "Run a full reload of the affected table once, so the destination is rebuilt with complete values for the new columns."),

    /**
     * Buffer progress cannot be confirmed; only a stop in merging calls for a reload.
     */
    RLD1034(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read the latest sequence number in the change buffer, so it could not confirm how far buffering had progressed.",
            "Confirm the Flow user can read the buffer table at the destination. If changes stop merging, run the table as a full reload."),

    /**
     * Merging may overwrite a loaded value with NULL for a new column, hence a full reload.
     */
    RLD1036(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not fill in a newly added column for changes buffered before that column existed, so merging those changes may overwrite the loaded value with NULL.",
            "Run a full reload of the affected table so the destination is rebuilt with correct values for that column."),

    /**
     * Twin of RL268 for the change buffer.
     */
    RLD1037(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A leftover table from an earlier change-buffer rebuild could not be dropped, and it may block the next rebuild of that buffer.",
            "Drop the reported leftover table at the destination manually, or grant "
                + "the Flow user permission to drop tables in that database."),

    /**
     * The buffer still does not match after a rebuild, so merging is unsafe; dropping it and
     * reloading rebuilds both together.
     */
    RLD1038(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The change buffer table still does not match the destination table after being rebuilt, so buffered changes cannot be merged safely.",
            "Drop the reported buffer table at the destination and run a full reload of the affected table so both are rebuilt together."),

    /**
     * The load did not run; the action adds the user's connection limit.
     */
    RLD112(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not obtain a connection to the destination, so the load did not run.",
            "Confirm the destination is reachable and accepting connections, and that the "
                + "connection limit for the Flow user has not been reached."),

    /**
     * Retry-in-progress form; RLD118 and RDT108 cover failure outright.
     */
    RLD117(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not connect to the destination and is retrying.",
            "Confirm the destination host, port, and credentials, and that the destination is accepting connections."),

    /**
     * Plain destination connection failure.
     */
    RLD118(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the destination.",
            "Confirm the destination host, port, and credentials, and that the destination is running and reachable from the machine running Flow."),

    /**
     * Session settings could not be read, so defaults apply and may explain later load failures.
     */
    RLD121(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the destination's session settings, so the load ran with defaults that may not suit the destination.",
            "Confirm the Flow user can query the destination's configuration variables. If loads fail afterwards, this is a likely cause."),

    /**
     * The update-phase limit stays in place, so a large merge may be rejected; smaller batches
     * avoid it.
     */
    RLD1217(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not relax the destination's update-phase limit for this table, so a large merge may be rejected by the destination.",
            "Grant the Flow user permission to set session variables at the destination, or reduce the batch size for this table."),

    /**
     * Rename retries; repeated failures may mean the batch is not loaded.
     */
    RLP29(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A staging file could not be renamed, so Flow is retrying. Repeated failures mean this batch of changes may not be loaded.",
            "Confirm the Flow data directory is writable and that no antivirus or backup process is holding files open there."),

    /**
     * A stale file was removed so the rename could proceed; no action.
     */
    RLP30(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A stale staging file was removed so the rename could proceed.",
            "No action required."),

    /**
     * Partial transaction files from an aborted mining pass are left behind; only space is
     * affected.
     */
    RLP31(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not delete a partial transaction file left by an aborted Oracle log-mining pass.",
            "No action required. If these files accumulate, check that the Flow data directory is writable."),

    /**
     * Staging files are kept for failed tables, so the same changes are tried again next cycle.
     */
    RML187(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Some tables failed during this load, so Flow kept their staging files and will retry "
                + "the same changes on the next cycle.",
            "No action required. Resolve the table errors reported alongside this entry so the retry can succeed."),

    /**
     * Tables with errors were not loaded; the kept spool is tried again after the fix.
     */
    RML188(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A load file finished with table errors, so those tables were not loaded in this run.",
            "Resolve the table-specific load errors, then resume; Flow retries the retained spool."),

    /**
     * RML191, RML198, RML201, RML237 and RTL211 are destination close warnings around multi-file
     * loads; none affects the load.
     */
    RML191(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A destination connection did not close cleanly after a multi-file load; the load itself was unaffected.",
            "No action required. Investigate destination connectivity only if this repeats on every load."),

    /**
     * Close during cleanup, no action.
     */
    RML198(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A destination connection closed during loader cleanup.",
            "No action required."),

    /**
     * Close of a connection from the dispose list; same wording as RML191.
     */
    RML201(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A destination connection taken from the dispose list did not close cleanly after a multi-file load; the load itself was unaffected.",
            "No action required. Investigate destination connectivity only if this repeats on every load."),

    /**
     * Close on release; no action.
     */
    RML237(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A destination connection did not close cleanly when it was released.",
            "No action required."),

    /**
     * Missing trailing values leave columns empty; a full reload recovers them.
     */
    RPR120(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A record in the extracted data had fewer values than the table has columns, so the missing columns were left empty.",
            "Re-run the affected table as a full reload. If it recurs, report it with the recorded detail."),

    /**
     * The update is dropped because its new values are missing.
     */
    RPR189(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "An update's new row values were missing from the extracted data, so the update was not applied.",
            "Re-run the affected table as a full reload to recover the missed update, then report this with the recorded detail."),

    /**
     * Some rows may not have been applied; the action lists width, type and space causes.
     */
    RSM51(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The destination reported errors while finishing a load, so some rows may not have been applied.",
            "Review the recorded detail. Common causes are values too wide for a destination column, a type mismatch, or the destination running out of space."),

    /**
     * Unused connection close after a multi-file load.
     */
    RTL211(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An unused destination connection did not close cleanly after a multi-file load; the load itself was unaffected.",
            "No action required."),

    /**
     * Close during a pool reset.
     */
    RTL291(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A destination connection did not close cleanly while the connection pool was being reset.",
            "No action required."),

    /**
     * An unrecognised connection is discarded; an internal tracking gap.
     */
    RTL548(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A connection was returned to the pool that the pool did not recognise, so it was discarded.",
            "Report this with the recorded detail; it indicates an internal connection-tracking gap rather than a configuration problem."),

    /**
     * A nested value that cannot be parsed is not written; repeats may mean an unsupported nested
     * type.
     */
    RUL107(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A structured (nested) value could not be parsed, so that value was not written to the destination.",
            "Re-run the affected table as a full reload. If it recurs, the nested type in that "
                + "column may not be supported; report it with the recorded detail."),

    /**
     * A structure change failed after retrying; the kept batch is tried again after the fix.
     */
    RUL110(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not apply a destination table structure change after retrying.",
            "Check destination DDL permissions and the reported schema change, then retry the retained batch."),

    /**
     * RUL130 and RUL137 lose dashboard messages only; data movement is unaffected.
     */
    RUL130(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not send a status message to the central process, so this activity may be missing from the dashboard. Data movement is unaffected.",
            "No action required. If the dashboard stays blank, confirm the Flow services can reach each other on the configured port."),

    /**
     * The staging file could not be reopened before writing; RUL53 covers create or open failing
     * after retries.
     */
    RUL131(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not reopen the table staging file before writing.",
            "Check staging-directory permissions, free space, and file health, then retry the batch."),

    /**
     * Email failure only; the load errors are inspected separately.
     */
    RUL133(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not send the load-error notification email.",
            "Check mail settings and connectivity; inspect the load errors separately."),

    /**
     * Twin of RUL130.
     */
    RUL137(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not send a message to the central process, so this activity may be missing from the dashboard. Data movement is unaffected.",
            "No action required. If the dashboard stays blank, confirm the Flow services can reach each other on the configured port."),

    /**
     * The last part of the load may be missing because finishing and closing failed.
     */
    RUL149(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The loader could not finish and close cleanly, so the final part of this load may not have been applied.",
            "Confirm the destination is reachable and has free space, then re-run the affected table."),

    /**
     * The destination rejected this table at a stage; fix it and retry the batch.
     */
    RUL213(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The destination rejected this table load at the reported stage.",
            "Correct the table/destination error and retry the batch."),

    /**
     * Metadata refresh after a schema change failed; a full reload is advised.
     */
    RUL223(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Destination metadata refresh failed after schema change.",
            "Verify destination access/schema, then full-reload the table."),

    /**
     * An unsupported staging type is skipped; keep the file until confirmed obsolete.
     */
    RUL224(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "An unsupported staging-file type was skipped.",
            "Retain and report the file type; remove only if confirmed obsolete."),

    /**
     * Records missing required fields are skipped; a full reload recovers them.
     */
    RUL24(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow skipped a spool record missing required table or record-type fields.",
            "Run a full reload to recover skipped data and report repeated malformed spool records."),

    /**
     * Data-file load failure for one table.
     */
    RUL27(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Loading a table's data file failed, so that table was not refreshed.",
            "Confirm the destination is reachable and has free space, then re-run the affected table."),

    /**
     * Source time in the statistics is missing; data unaffected.
     */
    RUL278(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A source timestamp in the run statistics could not be parsed, so the source time reported for this table is unavailable. The data itself is unaffected.",
            "No action required."),

    /**
     * S/E control records are not handled by this loader and are skipped.
     */
    RUL28(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow skipped an unsupported S/E spool control record in the table-data loader.",
            "Run a full reload if data may be incomplete and report repeated routing/format mismatches."),

    /**
     * An invalid retry count falls back to the default.
     */
    RUL41(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The load retry count setting is not a valid number, so Flow used its default.",
            "Set the load retry count to a whole number, or clear it to accept the default."),

    /**
     * Create or open failed after retrying; the batch is kept.
     */
    RUL53(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not create or open the table staging file after retrying.",
            "Check staging-directory permissions and free space, then retry the retained batch."),

    /**
     * A binary value that cannot be decoded may be missing; a full reload fetches it directly.
     */
    RUL75(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A binary value in a staged record could not be decoded, so that value may be missing from the loaded row.",
            "Re-run the affected table as a full reload to fetch the value directly."),

    /**
     * Output file creation failed, so that table's data was not written.
     */
    SAF086(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not create the output file for a table, so that table's data was not written.",
            "Confirm the output directory exists, is writable by the Flow process, and that the filesystem has free space."),

    /**
     * The effective-date column index is past the record's field count, so the column cannot be
     * set.
     */
    SAF140(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A record had too few fields for the configured effective-date column, so Flow could not set that column.",
            "Confirm the effective-date column configured for this table matches an actual source column, then re-run."),

    /**
     * The whole record is not written when one binary value fails; SAF87 is the XL Ingest twin.
     */
    SAF145(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A binary column value could not be decoded, so the record containing it was not written.",
            "Re-run the affected table as a full reload to fetch the value directly. If it recurs, report it with the recorded detail."),

    /**
     * An append failed; the action includes Avro value compatibility.
     */
    SAF162(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not append a record to the table staging file.",
            "Check free space, permissions, file health, and Avro value compatibility, then retry."),

    /**
     * The failed output is renamed with .err so it is not loaded; it can be removed after a
     * successful run.
     */
    SAF203(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A table's output file could not be written and was set aside with an .err suffix, so that table's data was not loaded.",
            "Confirm the output directory is writable and has free space, then re-run the affected table. The .err file can be removed once the run succeeds."),

    /**
     * Finalising failed, so the output may be incomplete and is not loaded.
     */
    SAF204(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A table's output file could not be finalised, so the data it holds may be incomplete and was not loaded.",
            "Confirm the output directory is writable and has free space, then re-run the affected table."),

    /**
     * An odd-length hex string such as ABC holds one and a half bytes; it is refused rather than
     * truncated to AB.
     */
    SAF238(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A binary value arrived with an incomplete final byte. Flow refused to decode it rather than silently truncate the value, so that value was not written.",
            "Re-run the affected table as a full reload to fetch the value directly. Report this with the recorded detail if it recurs."),

    /**
     * A character such as G is outside 0-9 and A-F, so the value cannot be decoded and is not
     * written.
     */
    SAF239(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A binary value contained a character that is not valid hexadecimal, so the value could not be decoded and was not written.",
            "Re-run the affected table as a full reload to fetch the value directly. Report this with the recorded detail if it recurs."),

    /**
     * Empty record skipped.
     */
    SAF50(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A record arrived with no content and was skipped, so nothing was written for it.",
            "No action required unless it repeats, in which case re-run the affected table as a full reload."),

    /**
     * Too few fields to identify the owner, so it is skipped.
     */
    SAF51(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A record had too few fields to identify what it belonged to, so it was skipped and not written.",
            "Re-run the affected table as a full reload to recover the skipped record, then report this with the recorded detail."),

    /**
     * XL Ingest twin of SAF145.
     */
    SAF87(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "XL Ingest could not decode a binary column value, so the record containing it was not written.",
            "Re-run the affected table as a full reload to fetch the value directly. If it recurs, report it with the recorded detail."),

    /**
     * XL Ingest twin of SAF162 for the Avro staging file; placed after SAF87 rather than in
     * numeric order.
     */
    SAF107(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "XL Ingest could not append a record to the Avro staging file.",
            "Check free space, permissions, and file health, then retry."),

    /**
     * INFORMATION_SCHEMA shows only privileged tables, so a missing grant hides the attributes and
     * the created table uses mapped types only.
     */
    SAT001(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not read the DEFAULT, AUTO_INCREMENT or collation of a source table, so tables it creates for it use mapped column types only.",
            "Check the error in the log. INFORMATION_SCHEMA shows the Flow extract user only tables it holds privileges on, so grant it SELECT on the source table, then re-run a full extract of the table."),

    /**
     * Attributes are ignored when they cannot be sent with or do not match the structure record.
     */
    SAT002(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The source attributes of a table could not be sent with, or do not match, its structure record, so they were ignored and the table was created from mapped column types only.",
            "No action required. Re-run a full extract of the table to apply the attributes."),

    /**
     * Closest attribute used or left out; PAD SPACE collations make abc and abc followed by a
     * space compare equal.
     */
    SAT003(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A column attribute (collation, DEFAULT or AUTO_INCREMENT) has no exact SingleStore equivalent, or the column's new type cannot hold it, so Flow used the closest one or left it out. SingleStore collations pad trailing spaces, so values a MySQL 8 _0900_ (NO PAD) collation keeps apart by trailing spaces compare equal.",
            "Review the destination table. If a different attribute is needed, ALTER the destination column."),

    /**
     * A counter left behind the loaded rows lets application inserts collide; the AGGREGATOR SYNC
     * statement moves it forward.
     */
    SAT004(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not move the AUTO_INCREMENT counter of a destination table past the loaded rows, so rows the application inserts without an id may collide with loaded ones.",
            "Run AGGREGATOR SYNC AUTO_INCREMENT ON <db>.<table> ALL on the destination before applications write to the table."),

    /**
     * An id of 0 would be replaced by a generated id, so the table is marked for reload and its
     * changes skipped while other tables keep loading.
     */
    SAT005(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A change carries id 0 for an AUTO_INCREMENT destination column. SingleStore would store a generated id instead, so the row would land under another key. The table is marked for reload: its changes are skipped, and the other tables keep loading.",
            "Run a new-table sync or a full extract of the table: Flow recreates it and, seeing the 0, leaves AUTO_INCREMENT out. If the table is kept (init_truncate), drop it first. If it skips its initial extract (XL Ingest copied it), turn that off first: a new-table sync of a skipped table does not reload it."),

    /**
     * The destination kept its own attributes during a rebuild; a full extract with dst_src_attrs
     * takes the source's.
     */
    SAT006(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A schema change rebuilt a destination table and kept a column's own collation, DEFAULT or AUTO_INCREMENT, or the table's collation, which differs from what the source declares.",
            "No action if the destination was set this way on purpose. To take the source's attributes, re-run a full extract of the table with dst_src_attrs on (with init_truncate, which keeps the table, drop it first)."),

    /**
     * Looser comparison merges keys such as ABC and abc into one destination row.
     */
    SAT007(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A primary key column compares more loosely at the destination than at the source (case- or accent-insensitive there), so source rows whose keys differ only in case or accents merge into one destination row.",
            "Re-run a full extract of the table with dst_src_attrs on: Flow recreates it with the source's collation (with init_truncate, which keeps the table, drop it first)."),

    /**
     * Too few fields to match the table's columns means the record is not written; usually after a
     * schema change.
     */
    SAF90(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A record had fewer fields than the table has columns, so it could not be written. "
                + "This usually follows a schema change at the source.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload of that table."),

    /**
     * Records older than a structure change are realigned; where no old structure exists they are
     * mapped by position, so missing columns load as NULL and extra values are dropped.
     */
    SAF91(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A record predates a structure change on this table. Flow realigned its values to the current columns; where the old structure was unavailable, the values were mapped by position, so missing columns load as NULL and extra values are dropped.",
            "Run a full reload of the affected table if any column values look wrong after the schema change."),

    /**
     * SAM141 covers a whole table and SAM147 one column missing from SAP metadata; both fall back
     * to defaults.
     */
    SAM141(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow found no SAP metadata entry for this table, so column handling will use defaults.",
            "Confirm the SAP metadata source contains the table and is readable; otherwise no action if values load correctly."),

    /**
     * Column-level twin of SAM141.
     */
    SAM147(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow found no SAP metadata entry for this column, so its handling will use defaults.",
            "Confirm the SAP metadata source contains the column and is readable; otherwise no action if values load correctly."),

    /**
     * A column's SAP metadata could not be read, so the column's type gets default handling.
     */
    SAM160(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read a column's SAP metadata, so it used default handling for that column's type.",
            "Confirm the Flow user can read the SAP data dictionary tables. If values in that column load incorrectly, this is the likely cause."),

    /**
     * SB108, SB109 and SB135 are JSON and map conversion failures with the flag false.
     */
    SB108(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "JSON could not be parsed, so its fields are unavailable.",
            "Correct malformed JSON at its source."),

    /**
     * A value expected to be a map had another type.
     */
    SB109(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A value expected to be a map had an incompatible type.",
            "Correct the producing value to a map."),

    /**
     * Conversion to JSON failed, for example on a cyclic object.
     */
    SB135(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A value could not be converted to JSON.",
            "Correct unsupported or cyclic object values."),

    /**
     * Purging old audit records failed, but extraction completed.
     */
    SCE076(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Old SAP HANA audit records could not be purged; extraction still completed.",
            "Grant DELETE permission and verify source access."),

    /**
     * Without an audit schema the change-tracking objects cannot be located.
     */
    SCE122(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No audit schema is configured for this SAP HANA source, so Flow cannot locate the "
                + "change-tracking objects it needs.",
            "Set the audit schema in the source connection settings, then re-run."),

    /**
     * The table definition file could not be written, so the table was not set up.
     */
    SCE219(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not write a table definition file, so that table was not set up at the destination.",
            "Confirm the output directory exists, is writable by the Flow process, and that the filesystem has free space."),

    /**
     * A required CDC object could not be created; the generated SQL can be run by hand.
     */
    SCE366(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A required HANA CDC object could not be created automatically.",
            "Grant metadata/CREATE rights or run generated SQL."),

    /**
     * Recording the failed DDL failed; the original creation failure is resolved separately.
     */
    SCE367(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not record failed SAP HANA change-tracking DDL for diagnostics.",
            "Check diagnostic-output permissions and separately resolve the preceding creation failure."),

    /**
     * Close of the setup connection failed; the flag is false.
     */
    SCE375(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not close the SAP HANA setup connection cleanly.",
            "Check source connectivity and connection health; resolve any preceding creation error separately."),

    /**
     * SCE546 counts all key columns and SCE547 binary key columns; both offer reducing the key or
     * a full reload.
     */
    SCE546(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Too many primary-key columns for HANA CDC.",
            "Reduce the key or use full reload."),

    /**
     * Binary-key twin of SCE546.
     */
    SCE547(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Too many binary primary-key columns for HANA CDC.",
            "Reduce the key or use full reload."),

    /**
     * Diagnostic-only query dump accompanying an extraction failure.
     */
    SD191(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Diagnostic: Flow recorded the SQL query associated with the extraction failure.",
            "Use the accompanying extraction error to fix the cause; provide the sanitized query to support if needed."),

    /**
     * INFO reporting which endpoint is read and whether a fallback to the primary happened.
     */
    SDR080(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.INFO,
                false,
            "Reports which source endpoint XL Ingest is reading from, and whether it fell back "
                + "to the primary source because the read replica was unreachable.",
            "No action required. If it reports a fallback you did not expect, check the read "
                + "replica endpoint and credentials."),

    /**
     * Close failure after reading statistics; repeated failures may leave connections piling up.
     */
    SDR090(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not close a source connection after reading table statistics.",
            "Check source and network health and JDBC driver behaviour; re-run if source "
                + "connections accumulate or the failure recurs."),

    /**
     * Statistics unavailable from the source.
     */
    SDR145(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Source row count/statistics are unavailable.",
            "Verify source access, table, and query."),

    /**
     * Slice count unreadable.
     */
    SDR205(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Slice count could not be read.",
            "Verify slice values, query, and SELECT rights."),

    /**
     * Slice boundaries could not be calculated; SDR543 is the null-values case.
     */
    SDR329(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Slice boundaries could not be calculated.",
            "Verify slice column/type, prefix, query, and count."),

    /**
     * XL Ingest partition-group calculation failure.
     */
    SDR402(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "XL Ingest could not calculate partition groups for the table.",
            "Verify source connectivity, metadata, partition expression, filter, and catalog permissions, then retry."),

    /**
     * Without a partition count the table cannot be extracted partition by partition.
     */
    SDR456(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not count a table's partitions, so it cannot extract the table partition "
                + "by partition.",
            "Confirm the Flow user can read the source catalog views for partitions, or set the "
                + "table to extract without partitioning."),

    /**
     * Nulls in the slice column block boundary calculation; a slice count of 1 avoids it.
     */
    SDR543(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not derive slice boundaries because the slice column contains null values.",
            "Choose a slice column without nulls, clean the source values, or set the table's slice count to 1, then re-run."),

    /**
     * Over the row limit, so no slices were planned.
     */
    SDR576(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The table exceeds the row limit allowed by the current licence or configuration, so Flow did not plan its slices.",
            "Reduce the selected data, raise the applicable limit or licence tier, or contact support, then re-run."),

    /**
     * Destination load failure for one slice.
     */
    SDT319(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Destination slice load failed.",
            "Check destination access, space, schema, and detail."),

    /**
     * A mismatched date format may give a wrong or empty value; CPT0189 is the error-level
     * counterpart.
     */
    SDX164(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A date value did not match the configured input format, so the converted value may be wrong or empty.",
            "Correct the date format configured for this column so it matches the source values, then re-run the table as a full reload."),

    /**
     * SDX76 covers a source record and SDX80 the destination table mismatching in column count.
     */
    SDX76(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A source record had a different number of columns than the table definition expects, "
                + "so it could not be transformed. This usually follows a schema change at the source.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload of that table."),

    /**
     * Destination-side twin of SDX76.
     */
    SDX80(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The destination table has a different number of columns than the transformation expects, so the record could not be written.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload so the destination is recreated to match."),

    /**
     * The retry waits a minute, i.e. 60 seconds, before asking for the job status again.
     */
    SFE1005(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Salesforce did not respond to a job status request, so Flow is waiting a minute and "
                + "retrying.",
            "No action required unless retries are exhausted. Persistent failures usually mean "
                + "Salesforce API limits have been reached or the connection is unstable."),

    /**
     * Record counts unavailable for this run.
     */
    SFE143(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read record counts from Salesforce, so the counts are unavailable for "
                + "this run.",
            "Confirm the Salesforce credentials and API access are valid and that the API request "
                + "limit has not been exhausted."),

    /**
     * SFE167, SFE191, SFE349 and SFE733 are diagnostic query dumps with the flag false.
     */
    SFE167(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Diagnostic dump of the Salesforce query that failed while reading column metadata "
                + "for the table.",
            "No action required on its own. Use it with the accompanying extract failure, which "
                + "for this step usually means missing object or field metadata access."),

    /**
     * Query dump for row extraction.
     */
    SFE191(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Diagnostic dump of the Salesforce query that failed while extracting rows from the "
                + "table.",
            "No action required on its own. Use it with the accompanying extract failure, which "
                + "for this step usually means a query, API limit, or row access problem."),

    /**
     * A range of records was not extracted.
     */
    SFE206(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not retrieve a range of records from Salesforce, so those records were not extracted.",
            "Confirm the Salesforce credentials and API access are valid and that the API request "
                + "limit has not been exhausted, then re-run."),

    /**
     * An unknown OData type is passed through unchanged into the created table; SFE298 reads such
     * a type as text.
     */
    SFE297(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "An SAP OData field type is not recognised by Flow and was passed through unchanged "
                + "when creating the destination table.",
            "Verify the destination accepts that type name; if table creation fails or the type "
                + "is wrong, deselect the column or report the type with this entry."),

    /**
     * Read-side twin of SFE297.
     */
    SFE298(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "An SAP OData field type is not recognised by Flow and was read as text.",
            "No action required if text is acceptable. If the column must keep its native type, "
                + "deselect it or report the type with this entry."),

    /**
     * A Salesforce unknown type is treated as text at the destination.
     */
    SFE299(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A Salesforce field uses a type Flow does not recognise, so it was treated as text at "
                + "the destination.",
            "No action required if text is acceptable. If the column must keep its native type, "
                + "deselect it or report the type with this entry."),

    /**
     * Login rejected; SFE436 covers an exception during OAuth and SFE439 a failure to build the
     * JWT.
     */
    SFE303(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Salesforce rejected the login request, so Flow could not connect.",
            "Confirm the Salesforce client credentials, username, and security token are correct "
                + "and that the connected app permits this login flow."),

    /**
     * Query dump for listing objects.
     */
    SFE349(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Diagnostic dump of the Salesforce query that failed while listing objects.",
            "No action required. This detail accompanies the failure reported alongside it."),

    /**
     * An error returned instead of results means the object is not extracted.
     */
    SFE390(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Salesforce returned an error instead of query results, so the affected object was not extracted.",
            "Review the returned message. Common causes are a field the user cannot see, an object not enabled for the Bulk API, or an exhausted API limit."),

    /**
     * Object definitions rejected, so the structure is unknown.
     */
    SFE400(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Salesforce rejected the request for object definitions, so Flow could not read the object's structure.",
            "Confirm the Salesforce credentials and API access are valid, and that the user can view the object's metadata."),

    /**
     * Exception during OAuth login.
     */
    SFE436(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Salesforce OAuth login raised an exception.",
            "Verify URL, credentials/app, and network."),

    /**
     * The JWT signing key must be a Base64 PKCS#8 RSA key.
     */
    SFE439(
            Category.PERMISSION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Salesforce signed JWT could not be built.",
            "Verify Base64 PKCS#8 RSA key and JWT settings."),

    /**
     * A truncated count response leaves that count unavailable.
     */
    SFE500(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A Salesforce count response was truncated, so the count for that object is unavailable.",
            "No action required. Re-run the count if the figure is needed."),

    /**
     * Query dump for bulk extraction.
     */
    SFE733(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Diagnostic dump of the Salesforce query that failed during bulk extraction.",
            "No action required. This detail accompanies the extract failure reported alongside it."),

    /**
     * Chunk retry; persistent failure points at API limits.
     */
    SFE745(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not retrieve a chunk of Salesforce data and is retrying.",
            "No action required unless retries are exhausted. Persistent failures usually mean "
                + "Salesforce API limits have been reached."),

    /**
     * The load worker did not start because the state database could not be opened; SOP41 is the
     * startup twin.
     */
    SIP27(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not open its internal pipeline-state database while starting the load "
                + "worker, so loading did not run.",
            "Check that the state database is reachable and its directory is writable, correct "
                + "the configuration, then restart Flow."),

    /**
     * Unexpected load-worker failure with an automatic retry; SOP123 is the extraction twin.
     */
    SIP50(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The load worker hit an unexpected internal failure and will retry automatically.",
            "No action if loading resumes. If the entry repeats, review the surrounding load "
                + "errors and report this entry."),

    /**
     * Invalid configuration stops loading until it is fixed.
     */
    SIP51(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Loading stopped because the pipeline configuration is invalid.",
            "Correct the reported configuration problem, then turn the scheduler back on."),

    /**
     * Load failure stops the scheduler.
     */
    SIP57(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Loading data into the destination failed and the scheduler was stopped.",
            "Review the destination or table-level failure reported alongside this entry, correct "
                + "it, then turn the scheduler back on."),

    /**
     * A failure in managing the load cycle stops the scheduler.
     */
    SIP68(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The load worker failed while managing its load cycle and the scheduler was stopped.",
            "No direct action. Review the recorded detail with any load errors logged just before "
                + "it, and report this entry if it repeats."),

    /**
     * Opening a slice output file failed.
     */
    SLW064(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open the output file for a slice of a table, so that part of the table was not written.",
            "Confirm the output directory exists, is writable by the Flow process, and that the filesystem has free space."),

    /**
     * Unreadable service metadata leaves no tables that can be selected.
     */
    SME060(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not read the SAP service's metadata description, so the tables and "
                + "columns it offers are unknown and none can be selected.",
            "Confirm the SAP service URL is correct and reachable, and that the account may "
                + "read the service metadata, then retry."),

    /**
     * A rollback for an unknown table does nothing.
     */
    SME226(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow was asked to roll a table back to its previous position but has no record of "
                + "that table, so nothing was rolled back.",
            "No action required. If the table needs to be re-extracted, run it as a full reload."),

    /**
     * No previous position, so the current one is kept.
     */
    SME236(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow has no previous change-capture position recorded for this table, so it could "
                + "not roll back and kept its current position.",
            "No action required. If changes appear to be missing, run the table as a full reload "
                + "to re-seed its position."),

    /**
     * A rollback that was not recorded does not take effect.
     */
    SME241(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not record a rollback, so the extraction position is unchanged and the "
                + "rollback did not take effect.",
            "Free disk space on the Flow host, then retry the rollback."),

    /**
     * Statistics copy failure; figures may be missing.
     */
    SMN548(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not copy the run statistics for a batch, so some figures may be missing "
                + "from the run summary. The data itself is unaffected.",
            "No action required."),

    /**
     * No primary key for the OData table means rows cannot be identified.
     */
    SO143(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the configured primary key for the OData table, so change "
                + "capture cannot identify its rows.",
            "Set a valid primary key for the table in its configuration, then re-run."),

    /**
     * No initial extract means no baseline; SSP90 is the twin.
     */
    SOC90(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A combined change capture cannot run because there has never been an initial extract, "
                + "so there is no baseline to apply changes to.",
            "Run a full extract first, then enable change capture."),

    /**
     * OData count could not be retrieved.
     */
    SOE202(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "SAP OData count could not be retrieved.",
            "Verify URL, credentials, metadata, and filter."),

    /**
     * An unreadable column definition is treated as DateTime.
     */
    SOE203(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A column definition was unreadable and was treated as DateTime.",
            "Correct/report metadata before loading."),

    /**
     * OData extraction failure for an entity.
     */
    SOE215(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Extraction from the SAP OData service failed, so the affected entity was not refreshed.",
            "Confirm the OData service URL and credentials are correct and that the service is "
                + "reachable, then re-run."),

    /**
     * OData initialisation failed, so nothing was extracted.
     */
    SOE271(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not initialise the SAP OData connection, so nothing was extracted.",
            "Confirm the OData service URL, credentials, and any required client or system "
                + "settings, then re-run."),

    /**
     * The metadata service was unreachable while looking up the key.
     */
    SOE891(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not reach the SAP OData metadata service to look up the table's primary key.",
            "Check the OData service URL, availability, credentials, and network access from the Flow host, then re-run."),

    /**
     * Unclean extractor shutdown.
     */
    SOP105(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The source extractor did not shut down cleanly while Flow was stopping.",
            "No action if Flow restarts normally. If source sessions or files are left behind, "
                + "check the source for leftover connections after shutdown."),

    /**
     * Extraction-worker twin of SIP50.
     */
    SOP123(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The extraction worker hit an unexpected internal failure and will retry automatically.",
            "No action if extraction resumes. If the entry repeats, review the surrounding extraction "
                + "errors and report this entry."),

    /**
     * Capture cannot start until the initial extract succeeds.
     */
    SOP163(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The initial full extract failed, so the selected tables were not seeded at the destination.",
            "Review the recorded detail, then re-run. Change capture cannot start until the "
                + "initial extract succeeds."),

    /**
     * Table definitions unreadable, so the table list could not be written.
     */
    SOP166(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the definitions of the selected tables, so it could not write the table list this run needs.",
            "Confirm the source is reachable and the Flow user can read the table definitions, "
                + "then re-select the tables in Flow."),

    /**
     * The last position has left the change log; a full extract and longer retention fix it.
     */
    SOP275(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The source change log no longer contains Flow's last change-capture position, so those changes cannot be read.",
            "Run a full extract to re-establish a baseline, and increase the source's change-log retention so it outlasts the gap between runs."),

    /**
     * Cycle failure that stops the scheduler.
     */
    SOP276(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Change capture failed for this cycle, so no changes were applied and the scheduler was stopped.",
            "Review the reported reason. Common causes are the source being unreachable, missing replication permissions, or purged change logs."),

    /**
     * The causes are listed in the entries that follow.
     */
    SOP277(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The binary log reader failed, so change capture has stopped. The likely causes are listed in the entries that follow.",
            "Work through the listed causes: confirm binary logging is enabled, the logs have not been purged past Flow's position, and the replication permissions are intact."),

    /**
     * Detail-only cause line.
     */
    SOP278(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The underlying cause of the change capture failure.",
            "No action required. This detail accompanies the change capture failure reported "
                + "alongside it."),

    /**
     * Close warning after a structure sync.
     */
    SOP369(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A connection did not close cleanly after a structure sync.",
            "No action required."),

    /**
     * The skip mark failed, so the table may be fully extracted next run.
     */
    SOP372(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not mark a table as skipped for the initial extract, so it may be "
                + "extracted in full on the next run.",
            "Confirm the Flow metadata database is reachable and writable, then re-apply the skip setting."),

    /**
     * Startup twin of SIP27.
     */
    SOP41(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not open its internal pipeline-state database during startup, so the "
                + "pipeline did not run.",
            "Check that the state database is reachable and its directory is writable, correct "
                + "the configuration, then restart Flow."),

    /**
     * No extraction driver means nothing can be extracted; SOP620 turns the scheduler off for the
     * same gap.
     */
    SOP466(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No extraction driver is configured for this source, so nothing can be extracted from it.",
            "Set the source type in the connection settings and confirm the matching JDBC driver is installed, then restart the scheduler."),

    /**
     * SOP614 to SOP619 describe one binlog-read failure, from the file itself (SOP614) to partial
     * progress kept (SOP619).
     */
    SOP614(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read a binary log file, so the changes in it were not applied.",
            "Confirm the reported binary log still exists at the source and has not been purged, and that the mysqlbinlog utility is available to Flow."),

    /**
     * Parse failure during combined delta processing; refers to SOP614 and SOP616.
     */
    SOP615(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not parse a binary-log file during combined delta processing.",
            "Check SOP614 and SOP616 for the file and last processed position, then resolve the source log problem before re-running."),

    /**
     * Detail-only position and file count.
     */
    SOP616(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The change-capture position and number of log files processed before the failure, recorded to show where to resume.",
            "No action required. This detail accompanies the binary log failure reported alongside it."),

    /**
     * Nested cause line; SOP614 to SOP616 remain the primary context.
     */
    SOP617(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The combined delta parse failure reported alongside this line had an underlying nested cause.",
            "Treat SOP614 to SOP616 as the primary failure context; this line needs no separate action."),

    /**
     * Nothing was captured before the failure, so the error is passed upward.
     */
    SOP618(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The failure occurred before any changes could be applied, so this cycle captured nothing and the error is being reported upward.",
            "Resolve the binary log failure reported alongside this entry, then re-run."),

    /**
     * Partial progress is kept and resumed from.
     */
    SOP619(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Some binary log files were read successfully before the failure, so Flow kept those "
                + "changes and will resume from that point.",
            "No action required. Resolve the binary log failure reported alongside this entry so "
                + "the remaining files can be read."),

    /**
     * The scheduler is turned off rather than run without extracting.
     */
    SOP620(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No driver is available for the configured source type, so Flow turned the scheduler off "
                + "rather than run without extracting anything.",
            "Install the JDBC driver for this source type in the Flow drivers directory, or correct the source "
                + "type, then restart the scheduler."),

    /**
     * Earlier keys in the batch are not kept, and the spool may be partial.
     */
    SOP621(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A change-capture batch failed while it was being published, so Flow did not keep "
                + "the earlier keys in that batch. The failed key may have left records in the "
                + "spool.",
            "Resolve the publish failure reported alongside this entry, then re-run. Do not "
                + "treat the spool file as a complete batch."),

    /**
     * INFO: processed files are kept.
     */
    SOP622(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.INFO,
                false,
            "Change capture stopped before the reported key. Files already processed in this "
                + "batch are kept.",
            "No action required."),

    /**
     * INFO: stop caused by the scheduler stopping.
     */
    SOP623(
            Category.CONFIG,
        LogMessage.LOG_TYPE.INFO,
            false,
            "The delta extract stopped because the scheduler stopped.",
            "No action required."),

    /**
     * The scheduler is turned off on an error that cannot be recovered automatically.
     */
    SOP649(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow turned the scheduler off because change capture hit an error it cannot recover "
                + "from on its own.",
            "Resolve the error reported alongside this entry, then turn the scheduler back on. "
                + "If change logs were lost, run a full extract first."),

    /**
     * Invalid catch-up count falls back to the default.
     */
    SOP717(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The catch-up count setting is not a valid number, so Flow used its default.",
            "Set the catch-up count to a whole number, or clear it to accept the default."),

    /**
     * No configuration entry aborts extraction; compare RDT163, which continues without the
     * history filter.
     */
    SOP892(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow has no configuration entry for this table, so its extraction was aborted.",
            "Re-select or restore the table configuration, then retry the extract."),

    /**
     * The reporting period cannot be determined; data unaffected.
     */
    SOP904(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A source date could not be interpreted, so the reporting period for this extract "
                + "could not be determined. The data itself is unaffected.",
            "No action required. If run history shows the wrong period for this table, report "
                + "this with the recorded detail."),

    /**
     * Failed key is not retried in the same batch; the partial spool must not be loaded as
     * complete.
     */
    SPB053(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Publishing a change-capture batch failed part way and may have left records in the "
                + "spool. Flow will not retry that key as part of the same batch.",
            "Resolve the cause reported with this error, then re-run the extract. Do not reload "
                + "the partial spool file as if it were complete."),

    /**
     * Partition settings unreadable without a configuration entry.
     */
    SPI70(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "This table has no entry in the Flow configuration, so its partition settings could not be read.",
            "Re-select the table in Flow so its configuration is created, then re-run."),

    /**
     * A partition without a filter is read in full.
     */
    SRD844(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not build a filter for one partition, so that partition was read in full "
                + "instead of being filtered.",
            "No action required. If the extract is slower than expected, set the table to "
                + "extract without partitioning."),

    /**
     * An unknown type is carried over unchanged.
     */
    SSCDC001(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A SingleStore column type was not recognised, so it was carried over to the "
                + "destination unchanged.",
            "No action required in most cases. If the column fails to create at the "
                + "destination, report the type with this entry."),

    /**
     * A missing type becomes VARCHAR(255), so a value of 300 characters would be rejected or
     * truncated.
     */
    SSCDC002(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A column's source type was missing, so Flow created it as VARCHAR(255) at the "
                + "destination. Longer values in that column will be rejected or truncated.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload "
                + "so the column is created with its real type."),

    /**
     * Load failure for a destination table.
     */
    SSL198(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Loading data into a destination table failed, so that table was not refreshed.",
            "Review the recorded detail. Common causes are the destination running out of space, "
                + "a locked table, or values too wide for a destination column."),

    /**
     * Unknown reference-table status leads to a sharded staging table, so loading into a reference
     * table will fail.
     */
    SSL201(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not tell whether a destination table is a reference table. Its staging table is built sharded, and a load into a reference table will fail.",
            "Confirm the destination cluster is reachable and the Flow user can read the destination table's definition. The next load re-reads the catalog, so a transient failure clears on its own."),

    /**
     * INFO: staging tables follow the reference type.
     */
    SSL202(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.INFO,
                false,
            "A destination table is a reference table, so Flow builds its staging tables as reference tables too.",
            "No action required."),

    /**
     * A bookkeeping table could not be created, so state cannot be recorded.
     */
    SSM150(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not create one of its own bookkeeping tables at the destination, so the "
                + "pipeline cannot record its state.",
            "Grant the Flow user permission to create tables in the destination database, then re-run."),

    /**
     * SQL dump for a failed extract query.
     */
    SSP72(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "An extract query failed, and Flow recorded the SQL that was running.",
            "Use the accompanying extraction error to fix the cause; provide the sanitized query to support if needed."),

    /**
     * SSP467 covers the current position and SSP468 the previous one.
     */
    SSP467(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No current CDC position was available.",
            "Verify CDC; full-extract if a new anchor is needed."),

    /**
     * Previous-position twin of SSP467.
     */
    SSP468(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "No previous CDC position was available for this table.",
            "Verify CDC; full-extract if a new anchor is needed."),

    /**
     * Same baseline rule as SOC90.
     */
    SSP90(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Change capture cannot run because the data has never been extracted in full, so there is no baseline to apply changes to.",
            "Run a full extract first, then enable change capture."),

    /**
     * The file is kept and tried again.
     */
    SSR110(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Loading a staged file into the destination failed, so the changes it held were not applied. The file is kept and retried.",
            "Review the recorded detail. Common causes are the destination being unreachable, out of space, or the table being locked."),

    /**
     * Loaded but not recorded, so the file may be loaded again.
     */
    SSR120(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A file loaded successfully but Flow could not record that fact, so the same file may be loaded again and produce duplicate work.",
            "Confirm the Flow metadata database is reachable and writable, then re-run."),

    /**
     * Kept for retry; no changes lost.
     */
    SSR121(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A load failed, so Flow kept the staged file and will retry the same changes on the next cycle. No changes are lost.",
            "No action required. Resolve the load failure reported alongside this entry so the retry can succeed."),

    /**
     * The scheduler is turned off on a file-load failure.
     */
    SSR122(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow turned the scheduler off because a file failed to load, so no further data is moved until the cause is resolved.",
            "Resolve the load failure reported alongside this entry, then turn the scheduler back on. The failed file is retried automatically."),

    /**
     * The scheduler error state was not recorded, so the UI may show it as running.
     */
    SSR124(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not record the scheduler's error state, so the dashboard may still show the scheduler as running.",
            "Confirm the Flow metadata database is reachable and writable. Check the scheduler state in the UI before relying on it."),

    /**
     * Email failure only.
     */
    SSR125(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not send the load-failure notification email, so no one was alerted by mail. The failure itself is still recorded.",
            "Confirm the mail server settings and that the machine running Flow can reach the mail server."),

    /**
     * Leftover staged file after a successful load.
     */
    SSR127(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A staged file could not be deleted after use. The data was loaded successfully; only the temporary file remains.",
            "Confirm the spool directory is writable. The leftover file can be removed manually if space is tight."),

    /**
     * Stale-file handling not recorded, so it may be processed again.
     */
    SSR128(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not record that a stale file had been dealt with, so it may be reprocessed and produce duplicate work.",
            "Confirm the Flow metadata database is reachable and writable, then re-run."),

    /**
     * Discarded without advancing the position, so no changes are skipped.
     */
    SSR129(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A staged file is being re-extracted. Flow discarded it without advancing its change-capture position, so no changes are skipped.",
            "No action required. The changes are re-extracted on the next cycle."),

    /**
     * Discard failed, so the old file may be processed again.
     */
    SSR130(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not discard a file it intended to re-extract, so the same file may be processed again in its old form.",
            "Confirm the Flow metadata database and spool directory are both writable, then re-run."),

    /**
     * Kept for retry; duplicate work possible but nothing lost.
     */
    SSR131(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A file loaded but Flow could not record it, so the staged file is kept and the same "
                + "changes will be retried. This may produce duplicate work but loses nothing.",
            "Confirm the Flow metadata database is reachable and writable."),

    /**
     * Kept until startup reconciliation resolves it.
     */
    SSR132(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An already-loaded file is being kept because Flow could not record that it was "
                + "loaded. Startup reconciliation resolves it.",
            "Confirm the Flow metadata database is reachable and writable."),

    /**
     * Recorded as loaded, so it is deleted at the next startup and not loaded again.
     */
    SSR133(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A loaded file could not be deleted. It is recorded as loaded and is removed at the "
                + "next startup, so it will not be loaded again.",
            "Confirm the spool directory is writable. No data is affected."),

    /**
     * Discard not recorded; reconciliation resolves it against the change log.
     */
    SSR134(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A discarded file is being kept because Flow could not record the discard. Startup "
                + "reconciliation resolves it against the change log.",
            "Confirm the Flow metadata database is reachable and writable."),

    /**
     * State store unreachable, so batches are kept rather than risk losing changes.
     */
    SSR135(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Flow could not reach its own state store, so it cannot tell whether a batch loaded. "
                + "The staged file is kept and retried rather than risk losing the changes.",
            "Confirm the Flow metadata database is reachable and writable. Until it is, no changes "
                + "are lost but none are confirmed either."),

    /**
     * Failed tables are skipped until they are reloaded, while other tables continue.
     */
    SSR136(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "One or more tables in a full extract or new-table sync failed to load. Flow continued with the remaining tables.",
            "Fix the destination issue, then run a new-table sync or full extract to reload the failed tables. Their changes are skipped until then."),

    /**
     * An expected staged file is missing.
     */
    SSR62(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A staged file Flow expected to load is missing, so the changes it held were not applied.",
            "Confirm nothing outside Flow is deleting files in the spool directory, then re-run the affected tables as a full reload."),

    /**
     * Staged file kept after a read or apply failure.
     */
    SSR96(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A staged file could not be read/applied and was retained.",
            "Fix underlying spool/destination issue and resume."),

    /**
     * Metadata refresh by the load thread failed.
     */
    SST051(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The SingleStore load thread could not refresh destination metadata after a schema change.",
            "Verify destination access and schema, then full-reload the table."),

    /**
     * Worker failure for one table.
     */
    SST099(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The worker loading this table failed, so the table was not refreshed in this run.",
            "Review the recorded detail. Common causes are the destination being unreachable, out of space, or the table being locked."),

    /**
     * Leftover spool file during reconciliation.
     */
    SSW215(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A spool file could not be deleted during reconciliation. The leftover file is harmless but consumes disk space.",
            "Confirm the spool directory is writable. The file can be removed manually if space is tight."),

    /**
     * A spool write failure means the batch was not staged.
     */
    SSW54(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not write a record to its spool file, so the extracted data was not staged and this batch was not loaded.",
            "Free space on the filesystem holding the spool directory and confirm the Flow process can write to it, then re-run."),

    /**
     * Part-file creation failed; inodes can also run out.
     */
    SSW56(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Spool part file could not be created.",
            "Check spool space, inodes, and permissions."),

    /**
     * A stale open spool file is dropped and its changes re-extracted.
     */
    SSW57(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A spool file from an earlier attempt was still open. Flow dropped it and started a new one, so those changes are re-extracted.",
            "No action required. The changes are recovered on the next cycle."),

    /**
     * An invalid identifier is refused rather than writing to an unknown place.
     */
    SSW59(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow was given an invalid spool file identifier, so it did not write to an unknown location.",
            "Report this with the recorded detail; it indicates an internal sequencing gap rather than a configuration problem."),

    /**
     * Publication bookkeeping incomplete.
     */
    SSW66(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Spool publication bookkeeping did not complete.",
            "Verify metadata/spool access and restart/resume."),

    /**
     * Finalisation failed; the action mentions atomic install.
     */
    SSW67(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Complete spool file could not be finalized.",
            "Check filesystem capacity/permissions/atomic install."),

    /**
     * An incomplete spool file is not published; re-extraction replaces partial loading.
     */
    SSW68(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A spool file is incomplete because a record could not be written, so it was not published. The changes are re-extracted rather than loaded partially.",
            "Free space on the filesystem holding the spool directory, then re-run."),

    /**
     * Sequence record failure; the file was dropped.
     */
    SSW69(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Spool sequence record failed; file was dropped safely.",
            "Verify sequence metadata and resume."),

    /**
     * Unpublished leftover is not loaded; startup clears it.
     */
    SSW70(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not discard an unpublished spool file, so a leftover file remains. It is not loaded, so no data is affected.",
            "Confirm the spool directory is writable and the Flow metadata database is reachable. Startup reconciliation clears it."),

    /**
     * Extract marker not recorded, so the file is not published.
     */
    SSW71(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A spool file could not be published because Flow could not record its extract marker, so its changes were not loaded and will be re-extracted.",
            "Confirm the Flow metadata database is reachable and writable, then re-run."),

    /**
     * Kept because the discard was not durable; not loaded.
     */
    SSW72(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An unpublished spool file is being kept because Flow could not durably record its discard. It is not loaded, so no duplicate data is applied.",
            "Confirm the Flow metadata database is reachable and writable. Startup reconciliation removes the file once the discard can be recorded."),

    /**
     * Renamed out of the load name, so it cannot be loaded.
     */
    SSW73(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "An abandoned spool file was renamed so it cannot be loaded, because Flow could not durably record its discard. No duplicate data is applied.",
            "Confirm the Flow metadata database is reachable and writable. Startup clears the file once the discard can be recorded."),

    /**
     * The rename failed, so a restart could apply the changes twice; deleting the file prevents
     * that.
     */
    SSW74(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "An abandoned spool file could not be moved out of the name Flow loads from. If Flow restarts while it is there, the changes in it may be applied a second time.",
            "Delete the reported file from the spool directory before restarting Flow."),

    /**
     * Flush failure means the batch was neither written nor loaded.
     */
    SSW76(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not flush staged data to disk, so this batch was not written and was not loaded.",
            "Free space on the filesystem holding the spool directory and confirm the Flow process can write to it, then re-run."),

    /**
     * Column-count mismatch on the XL path.
     */
    SSXL001(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "The source returned a different number of columns than Flow expects for this table, which means the table changed at the source.",
            "Re-select the table in Flow so its definition is rebuilt, then run a full reload of that table."),

    /**
     * Unknown BIT width may load a value with the wrong number of bits, for example a BIT(3) value
     * read as BIT(8).
     */
    SSXL002(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not determine the width of a BIT column, so its values may load with the wrong number of bits.",
            "No action required in most cases. If the values look wrong, re-select the table in Flow so its definition is rebuilt."),

    /**
     * An unreadable BIT value may be missing.
     */
    SSXL003(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "A BIT value could not be read, so that value may be missing from the loaded row.",
            "Re-run the affected table as a full reload. Report this with the recorded detail if it recurs."),

    /**
     * An unsupported VECTOR element type is decoded as F32.
     */
    SSXL004(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Unsupported VECTOR type was decoded as F32.",
            "Use supported type or exclude/report column."),

    /**
     * The VECTOR value is replaced with an empty array.
     */
    SSXL005(
            Category.DATA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "VECTOR value was replaced with an empty array.",
            "Correct/report encoding and rerun table."),

    /**
     * Incomplete staging file not loaded.
     */
    STF412(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "A table's staging file is incomplete because it could not be written in full, so that table was not loaded.",
            "Free space on the filesystem holding the staging directory, then re-run the affected table."),

    /**
     * No configuration entry for the table.
     */
    STF70(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "This table has no entry in the Flow configuration, so Flow has no settings to process it with.",
            "Re-select the table in Flow so its configuration is created, then re-run."),

    /**
     * Worker thread failure.
     */
    STH305(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "A worker thread failed unexpectedly, so the work it was doing did not complete.",
            "Review the recorded detail and the stack trace in the local log, then re-run. Report it if it repeats."),

    /**
     * Underscore name; size figures missing from the configuration view.
     */
    SVC_TAB_SIZES(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read table size information, so those figures are missing from the "
                + "configuration view. Data movement is unaffected.",
            "Confirm the Flow user has permission to read table statistics at the source."),

    /**
     * Cache load failure starts with an empty cache.
     */
    TCH065(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not load its cached table definitions, so it started with an empty cache "
                + "and will re-read definitions from the source.",
            "No action required. If the cache file is corrupt it is rebuilt automatically; confirm "
                + "the Flow data directory is readable."),

    /**
     * Cache save failure makes the next run slower but not incorrect.
     */
    TCH118(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not save its cached table definitions, so it will re-read them from the "
                + "source on the next run. This is slower but not incorrect.",
            "Confirm the Flow data directory is writable and has free space."),

    /**
     * An unlinked partition may be extracted on its own.
     */
    TCH142(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not link a partition to its parent table, so that partition may be extracted "
                + "on its own rather than as part of the table.",
            "Confirm the Flow user can read the source catalog views for partitions. If rows are "
                + "duplicated or missing, run the table as a full reload."),

    /**
     * A structure check failure may hide a schema change.
     */
    TCH185(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not check whether a table's structure changed, so a schema change at "
                + "the source may go unnoticed for this table.",
            "Confirm the source is reachable and the Flow user can read the table's definition, "
                + "then re-run."),

    /**
     * Change detection is skipped this cycle only.
     */
    TCH194(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The table's current structure was unavailable, so Flow skipped change detection for it "
                + "this cycle.",
            "No action required. Change detection runs again on the next cycle once the source is "
                + "readable."),

    /**
     * Archived structures unreadable, so mapping is by position.
     */
    TCH240(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read its archived table structures, so records that predate a schema "
                + "change may be mapped by position rather than by column name.",
            "Confirm the Flow data directory is readable. If values land in the wrong columns, run the "
                + "affected table as a full reload."),

    /**
     * Single-structure twin of TCH240.
     */
    TCH241(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "Flow could not read one archived table structure, so records that predate that schema "
                + "change may be mapped by position rather than by column name.",
            "Confirm the Flow data directory is readable. If values land in the wrong columns, run the "
                + "affected table as a full reload."),

    /**
     * TCR136 covers the XL side and TCR137 the linked Ingest side.
     */
    TCR136(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Table is not configured in XL.",
            "Add it to XL or remove task."),

    /**
     * Linked-config twin of TCR136.
     */
    TCR137(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Table is missing from linked Ingest config.",
            "Configure it in Ingest."),

    /**
     * Earlier history unreadable; summary incomplete.
     */
    THP040(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not read earlier run history for the summary view, so the summary may be "
                + "incomplete. Data movement is unaffected.",
            "Confirm the Flow metadata database is reachable and that the run history tables are readable."),

    /**
     * The task finished, so it needs no rerun.
     */
    THP259(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The task finished, but Flow could not record its result in run history.",
            "Confirm the Flow metadata database is reachable and writable. The task itself does "
                + "not need to be re-run."),

    /**
     * Internal-error twin of THP259.
     */
    THP260(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "The task finished, but an internal error stopped Flow from recording its result in "
                + "run history.",
            "No direct action. The task does not need to be re-run; report this entry with the "
                + "stack trace if it repeats."),

    /**
     * TKN242 covers date-time values and TKN260 date values.
     */
    TKN242(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not interpret a date or time value in the extracted data, so it may be missing from the loaded row.",
            "Re-run the affected table as a full reload. Report this with the recorded value if it recurs."),

    /**
     * Date-only twin of TKN242.
     */
    TKN260(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not interpret a date value in the extracted data, so it may be missing from the loaded row.",
            "Re-run the affected table as a full reload. Report this with the recorded value if it recurs."),

    /**
     * Metadata connection refresh failed.
     */
    TT359(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not refresh its connection to the metadata database, so it may be unable "
                + "to record this run's state.",
            "Confirm the metadata database is reachable and that the Flow user's session has not "
                + "been revoked."),

    /**
     * Exclusive access to the state database was not obtained, so startup stopped.
     */
    TT48(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not get exclusive access to its embedded state database and stopped starting up.",
            "Stop the other process using the same working directory, or start this instance from its own directory, then start Flow again."),

    /**
     * Started degraded without the state database.
     */
    TT55(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                false,
            "Flow could not open its embedded state database after initialisation, and started anyway in a degraded state.",
            "Check the database directory permissions and any StreamIn initialisation error logged earlier, correct it, then restart Flow."),

    /**
     * TTH172, TTH190 and TTH211 are task-level read, write and general failures.
     */
    TTH172(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Reading from the source failed for this task, so no data was extracted.",
            "Review the reported reason. Common causes are the source being unreachable, missing permissions, or the table no longer existing."),

    /**
     * Write-side task failure.
     */
    TTH190(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Writing to the destination failed for this task, so the data was not loaded.",
            "Review the reported reason. Common causes are the destination being unreachable, out of space, or the table being locked."),

    /**
     * General task failure.
     */
    TTH211(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "This task failed, so its table was not refreshed in this run.",
            "Review the reported reason and the source and destination entries around this one."),

    /**
     * An invalid new-column position falls back to the default placement.
     */
    TXF051(
            Category.CONFIG,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "The new-column position setting is not valid, so Flow used its default placement for added columns.",
            "Set the new-column position to one of the accepted values, or clear it to accept the default."),

    /**
     * TXF078 covers a column transformation and TXF131 a new transformed column.
     */
    TXF078(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A column transformation specification could not be read, so that transformation was not applied.",
            "Correct the column specification in this table's transformation settings, then re-run."),

    /**
     * New-column twin of TXF078.
     */
    TXF131(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "A specification for a new transformed column could not be read, so that column was not added.",
            "Correct the new-column specification in this table's transformation settings, then re-run."),

    /**
     * The next source row could not be read, so the extract stopped short.
     */
    TXF166(
            Category.DATA,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not read the next row from the source, so the extract stopped short and the table was not fully refreshed.",
            "Confirm the source is reachable and the query has not timed out, then re-run."),

    /**
     * Destination connection failure; the load did not run.
     */
    VL62(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Flow could not open a connection to the destination, so the load did not run.",
            "Confirm the destination host, port, and credentials, and that the destination is "
                + "accepting connections from the machine running Flow."),

    /**
     * The old shard key conflicts with the primary key, so the primary key is used.
     */
    VL63(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The destination's existing shard key cannot coexist with this table's primary key, so it was not re-applied. The table is sharded on its primary key instead.",
            "No action required unless the old distribution matters for query performance. To keep it, remove or change the primary key at the source."),

    /**
     * Health check error; a stuck component may be missed this cycle.
     */
    WDG037(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                false,
            "The internal health monitor hit an error on this check, so it may not have detected a stuck component this cycle.",
            "No action required. If the pipeline appears stalled, restart the scheduler."),

    /**
     * XOB codes cover handoff and onboarding; this one leaves changes buffered.
     */
    XOB(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Handoff failed; changes remain buffered.",
            "Fix cause and retry, or force full extract."),

    /**
     * Rows merged, but activation failed; the retry replays the buffer over them.
     */
    XOB_ACTIVATE_FAIL(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.ERROR,
                true,
            "Handoff merged the rows but could not activate the table, so onboarding is in error.",
            "Retry the handoff. The rows are already in the destination and the retry replays the buffer over them."),

    /**
     * Automatic onboarding failure.
     */
    XOB_AUTO_FAILED(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Automatic onboarding operation failed.",
            "Review Ingest response/logs and retry."),

    /**
     * Automatic request failure.
     */
    XOB_AUTO_REQUEST_FAIL(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Automatic request could not complete.",
            "Verify service/port and retry."),

    /**
     * CDC buffer creation failed.
     */
    XOB_BUFFER_CREATE_FAIL(
            Category.CDC_POSITION,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Required CDC buffer could not be created.",
            "Fix destination DDL rights and restart onboarding."),

    /**
     * Cancellation left a buffer behind.
     */
    XOB_CANCEL_BUFFER_FAIL(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Cancellation left a CDC buffer.",
            "Drop leftover buffer manually."),

    /**
     * Cleanup failed after cancellation.
     */
    XOB_CANCEL_CLEANUP_FAIL(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Cancellation config saved but cleanup failed.",
            "Clean leftover buffer/anchor before retry."),

    /**
     * Handoff did not confirm active state.
     */
    XOB_HANDOFF_STATE_MISMATCH(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Handoff response did not confirm active state.",
            "Check Ingest state/logs."),

    /**
     * Invalid table key, so the operation was not sent.
     */
    XOB_INVALID_TABLE_KEY(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Operation not sent: invalid table key.",
            "Correct/reselect identifier."),

    /**
     * Missing schema, so the operation was not sent.
     */
    XOB_MISSING_SCHEMA(
            Category.CONFIG,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Operation not sent: missing schema.",
            "Use schema-qualified table."),

    /**
     * Handoff left an orphan buffer.
     */
    XOB_ORPHAN_BUFFER(
            Category.RESOURCE,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Handoff succeeded but left an orphan CDC buffer.",
            "Drop buffer manually after confirming active."),

    /**
     * A step after the merge failed.
     */
    XOB_POST_MERGE_FAIL(
            Category.SCHEMA,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Merge completed, but a later handoff step failed.",
            "Check active state and orphan cleanup."),

    /**
     * Status request rejected.
     */
    XOB_STATUS_HTTP(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Ingest rejected status request.",
            "Check service and HTTP response."),

    /**
     * Status request failed.
     */
    XOB_STATUS_REQUEST(
            Category.CONNECTIVITY,
            LogMessage.LOG_TYPE.WARNING,
                true,
            "Could not retrieve onboarding status.",
            "Verify Ingest service/port."),
    /**
     * Takes a sixth argument, its name with underscores turned into hyphens
     * (FLOW_INFO_THROTTLE_001 to FLOW-INFO-THROTTLE-001); same limit as CLG163, but INFO with the
     * flag true.
     */
    FLOW_INFO_THROTTLE_001(
        Category.RESOURCE,
        LogMessage.LOG_TYPE.INFO,
        true,
        "Error reports exceeded the configured per-minute limit. Suppressed reports were not "
            + "written as their own rows. See the local log for the detail. The data pipeline is "
            + "unaffected.",
        "No action required. Raise the per-minute error row limit if more distinct conditions "
            + "should be recorded.",
            "FLOW-INFO-THROTTLE-001"),

    /**
     * The semicolon after this last constant is required because the enum body goes on with the
     * nested Category; its description holds a {flow_instance_name} placeholder.
     */
    FLOW_INFO_START_001(
        Category.CONFIG,
        LogMessage.LOG_TYPE.INFO,
        true,
        "Customer error logging is active for {flow_instance_name}. The data pipeline is "
            + "unaffected.",
        "No action required.",
        "FLOW-INFO-START-001");

    /** String rendered for a tokenized field whose value is missing. */
    public static final String UNKNOWN_TOKEN_VALUE = "unknown";

    /**
     * This is initialized after every constant has been constructed, so values() is complete here;
     * a duplicate code makes index throw, which fails initialization of the whole enum.
     */
    private static final Map<String, ErrorCode> BY_CODE = index();

    private final String code;
    private final Category category;
    private final LogMessage.LOG_TYPE severity;
    private final boolean customerVisible;
    private final String messageTemplate;
    private final String remediation;

    ErrorCode(Category category, LogMessage.LOG_TYPE severity, boolean customerVisible,
              String messageTemplate, String remediation) {
        this(category, severity, customerVisible, messageTemplate, remediation, null);
    }

    /**
     * Constructor used by entries whose {@code code} must not be derived from
     * {@link #name()}; a null {@code code} falls back to {@link #name()}.
     */
    ErrorCode(Category category, LogMessage.LOG_TYPE severity, boolean customerVisible,
              String messageTemplate, String remediation, String code) {
        this.category = category;
        this.severity = severity;
        this.customerVisible = customerVisible;
        this.messageTemplate = messageTemplate;
        this.remediation = remediation;
        // When no explicit code is given, the constant name becomes the customer-facing string.
        this.code = (code != null) ? code : name();
    }

    private static Map<String, ErrorCode> index() {
        Map<String, ErrorCode> map = new LinkedHashMap<>();
        for (ErrorCode entry : values()) {
            // The LinkedHashMap keeps insertion order, which is declaration order, so all() and
            // codes() list entries in the order they are declared.
            ErrorCode prev = map.put(entry.getCode(), entry);
            if (prev != null) {
                throw new IllegalStateException(
                        "Duplicate customer error code " + entry.getCode() + " on " + prev
                                + " and " + entry);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /** Look up an error code by its string form, or null if it is not in the catalog. */
    public static ErrorCode byCode(String code) {
        // A null code returns null without touching the map, and an unlisted string also yields
        // null.
        return (code == null) ? null : BY_CODE.get(code);
    }

    /** True if the given code is in the catalog and flagged customer-visible. */
    public static boolean isCustomerVisible(String code) {
        return isCustomerVisible(byCode(code));
    }

    public static boolean isCustomerVisible(ErrorCode entry) {
        // Unknown codes resolve to a null entry and therefore count as not customer-visible.
        return entry != null && entry.customerVisible;
    }

    /** All codes in declaration order. */
    public static Collection<ErrorCode> all() {
        // This returns a view of the unmodifiable map, so callers cannot add or remove entries
        // through it.
        return BY_CODE.values();
    }

    /** All code strings in declaration order. */
    public static List<String> codes() {
        // This is an immutable snapshot of the keys, independent of the map view.
        return List.copyOf(BY_CODE.keySet());
    }

    public String getCode() { return code; }
    public Category getCategory() { return category; }
    public LogMessage.LOG_TYPE getSeverity() { return severity; }
    public boolean isCustomerVisible() { return customerVisible; }
    public String getMessageTemplate() { return messageTemplate; }
    public String getRemediation() { return remediation; }

    /**
     * Render {@link #messageTemplate} by substituting each {@code {token}} with
     * {@code tokens.get(token)}. Any missing or empty token is replaced with
     * {@link #UNKNOWN_TOKEN_VALUE}.
     */
    public String formatMessage(Map<String, String> tokens) {
        return render(messageTemplate, tokens);
    }

    /** Render {@link #remediation} with the same token rules as {@link #formatMessage(Map)}. */
    public String formatRemediation(Map<String, String> tokens) {
        return render(remediation, tokens);
    }

    static String render(String template, Map<String, String> tokens) {
        // Null or brace-free templates are returned as-is, so a null remediation stays null.
        if (template == null || template.indexOf('{') == -1) {
            return template;
        }
        StringBuilder out = new StringBuilder(template.length() + 16);
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            if (open == -1) {
                out.append(template, pos, template.length());
                break;
            }
            // An opening brace with no closing brace after it leaves the remainder, including that
            // brace, copied verbatim.
            int close = template.indexOf('}', open + 1);
            if (close == -1) {
                out.append(template, pos, template.length());
                break;
            }
            out.append(template, pos, open);
            // The token name is the raw text between the braces and is not trimmed or validated,
            // so "{a{b}" looks up "a{b".
            String name = template.substring(open + 1, close);
            String value = (tokens == null) ? null : tokens.get(name);
            // For example, "Cannot reach {host}:{port}" with tokens {host=db1} renders as "Cannot
            // reach db1:unknown". The same fallback applies when the whole map is null.
            out.append((value == null || value.isEmpty()) ? UNKNOWN_TOKEN_VALUE : value);
            // Scanning resumes after the closing brace, so substituted values are never rescanned
            // for placeholders.
            pos = close + 1;
        }
        return out.toString();
    }

    // ---- log-line formatting -------------------------------------------------

    /** {@code <LOG_TYPE>(<errorCode>): } built from this entry. */
    private String prefix() {
        // This yields "<label>(<code>): " with a trailing space, and isFormattedIn matches on
        // exactly this string.
        return label() + "(" + getCode() + "): ";
    }

    /**
     * Builds a log-ready message in the format
     * {@code <LOG_TYPE>(<errorCode>): <actionable message>}.
     *
     * @param detail an optional error (or any {@link Object}) whose
     *               string form is used as the actionable message;
     *               when null or blank, falls back to {@link #getMessageTemplate()}
     */
    public String format(Object detail) {
        // The detail's string form is trimmed. A Throwable therefore contributes its toString,
        // including the class name.
        final String detailText = (detail == null) ? null : String.valueOf(detail).trim();
        // A blank detail falls back to the raw template, which is not rendered, so any {token}
        // placeholders appear literally.
        final String message = (detailText == null || detailText.isEmpty())
                ? getMessageTemplate()
                : detailText;
        return prefix() + message;
    }

    /** Convenience overload that uses {@link #getMessageTemplate()} verbatim. */
    public String format() {
        return format(null);
    }

    /** True when {@code message} contains the prefix that {@link #format(Object)} produces for this entry. */
    public boolean isFormattedIn(String message) {
        // The check uses contains rather than startsWith, so the prefix is also found in the
        // middle of a longer line, such as after a timestamp.
        return message != null && message.contains(prefix());
    }

    private String label() {
        return severity.label();
    }

    /**
     * Functional classification of an error code.
     */
    public enum Category {
        /**
         * Category constants are ordered, so CONNECTIVITY.ordinal() is 0; inserting a new category
         * shifts every later ordinal.
         */
        CONNECTIVITY,
        PERMISSION,
        AUTH,
        /**
         * Used by CDC position codes such as CMF58 and the MFT rollback codes.
         */
        CDC_POSITION,
        DATA,
        SCHEMA,
        RESOURCE,
        /**
         * Last category, so CONFIG.ordinal() is 7 with the eight constants shown.
         */
        CONFIG
    }

}
