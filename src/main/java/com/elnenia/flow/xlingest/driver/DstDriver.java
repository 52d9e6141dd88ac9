/*
 * Base for destination drivers. create picks the concrete driver from the site destination config,
 * and getDestTab turns an encoded source table name into a destination schema.table using the
 * prefix, schema and no-db settings. Name parts are cleaned and passed through renameReservedName,
 * which drops any quotes renameReserved adds, before wrap is applied; the naming branch taken is
 * left in stage. cleanCols maps source column lists to destination names through a ColumnNameMap
 * built with the same renaming, and subclasses fill in the count, checksum and other result fields
 * that the getters return.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigOptions;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.TabUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Base class for destination drivers: destination naming,
 * configuration access and column list handling.
 */
public abstract class DstDriver extends DbDriver {
    public static final String CONFIG_DST_HOST = "host";
    public static final String CONFIG_DST_PORT = "port";
    public static final String CONFIG_DST_ACC = "acc";
    public static final String CONFIG_DST_WHOUSE = "wh";
    public static final String CONFIG_DST_DB = "db";
    public static final String CONFIG_DST_UID = "uid";
    public static final String CONFIG_DST_PWD = "pwd";
    public static final String CONFIG_DST_IAM_ROLE = "iam_role";

    // S3 config section
    public static final String CONFIG_S3_HOST = "bucket";
    public static final String CONFIG_S3_WORK_DIR = "dir";
    public static final String CONFIG_S3_DATA_DIR = "tdir";
    public static final String CONFIG_S3_EMR_ID = "emrid";
    public static final String CONFIG_S3_REGION = "reg";
    public static final String CONFIG_S3_ACC_KEY = "s3key";
    public static final String CONFIG_S3_SECRET_ACC_KEY = "s3skey";
    public static final String CONFIG_S3_KMS_ID = "kms";

    // system columns
    public static final String CHG_TYPE = "chg_type_";
    public static final String SEQ_NO_COL = "seq_no_";     // "from" sequence number
    public static final String SEQ_NO2_COL = "seq_no2_";   // "to" sequence number

    protected boolean emrTable = false;           // is it table in EMR for special processing

    // delta table (result table) column names
    public static final String COL_PKEY_HASH = "pkey_hash";
    public static final String COL_REC_HASH = "rec_hash";
    public static final String COL_CURR_FLAG = "curr_flag";

    protected long count;
    protected long checksum;

    /**
     * Unlike count and checksum, which start at 0, these start at -1, and the getters return them
     * as is until a subclass sets them.
     */
    protected long updateCount = -1; // number of records updated (rows affected)
    protected long outputCount = -1; // number of records output
    protected String errorMessage;

    protected String runId;

    protected boolean cancelTask = false;

    // naming branch taken by the last getDestTab call
    String stage;

    /**
     * Reads the site destination section and builds a driver when the type starts with rds.sstore,
     * so both rds.sstore and any longer type with that prefix give SStoreDstThread; any other type
     * throws TaskThreadException NO_DRIVER. The section map is assigned to params directly rather
     * than through the copy that setParams makes, and id becomes runId.
     */
    public static DstDriver create(String id) {
        Map<String, String> params = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);

        String type = params.get(ConfigManager.CONFIG_PARAM_TYPE);
        DstDriver drv = null;

        if (type != null && type.startsWith("rds.sstore")) {
            drv = new SStoreDstThread();
        }

        if (drv != null) {
            drv.params = params;
            drv.runId = id;
        } else
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_DRIVER, "No driver for " + type);

        return drv;
    }

    // static method to get session limits by type
    public static int getSessionLimits() {
        Map<String, String> params = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);
        String type = params == null ? null : params.get(ConfigManager.CONFIG_PARAM_TYPE);
        return sessionLimitForType(type);
    }

    /**
     * A missing type gives the configured default, rds.emrfs gives 1, and every other type, listed
     * or not, gives 0.
     */
    static int sessionLimitForType(String type) {
        if (type == null)
            return ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS_DEFAULT;

        if (type.equals("rds.emrfs"))
            return 1;
        else if (type.equals("rds.redshift") || type.equals("rds.redmulti") || type.equals("rds.redemrmulti"))
            return 0;
        else if (type.equals("rds.snowflake") || type.equals("rds.mssflake"))
            return 0;
        else if (type.equals("rds.mssql"))
            return 0;
        else
            return 0;
    }

    public long getResultsCount() {
        return count;
    }

    public long getResultsChecksum() {
        return checksum;
    }

    public long getResultsUpdateCount() {
        return updateCount;
    }

    public long getResultsOutputCount() {
        return outputCount;
    }


    protected String getDbSeparator() {
        return "_";
    }

    protected String getDestDb() {
        return "";
    }

    /**
     * True when the schema setting holds one of the %d, %s or %t placeholders that getDestTab
     * substitutes.
     */
    protected boolean hasSchemaTemplateToken(String finalDstSch) {
        return finalDstSch.contains("%d") || finalDstSch.contains("%s") || finalDstSch.contains("%t");
    }

    /**
     * A name starting with a digit gets an f prefix, so 2024sales becomes f2024sales; null and
     * empty names pass through unchanged.
     */
    protected String ensureLegalDbName(String name) {
        if (name != null && name.length() > 0 && name.charAt(0) >= '0' && name.charAt(0) <= '9')
            return "f" + name;

        return name;
    }

    // wrap and apply prefix for new db/schema
    protected String derivedDestSchema(String name) {
        return wrap(ensureLegalDbName(name));
    }

    /**
     * Applies renameReserved, then removes one enclosing pair of backticks or double quotes, so a
     * result of `order` comes back as order and is not quoted twice when wrapped later.
     */
    protected String renameReservedName(String s) {
        if (s == null) return null;

        String renamed = renameReserved(s);
        if (renamed == null || renamed.length() < 2) return renamed;

        char first = renamed.charAt(0);
        char last = renamed.charAt(renamed.length() - 1);
        if ((first == '`' && last == '`') || (first == '"' && last == '"'))
            return renamed.substring(1, renamed.length() - 1);

        return renamed;
    }

    // get destination table name from source table name
    public String getDestTab(String srcTab) {
        String dstDbPrefix = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_DB_PREFIX, "");    // database prefix for all tables
        String sep = getDbSeparator();                   // separator between prefix and db
        String finalDstSch = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_SCHEMA, "");     // SCHEMA is different for the destination
        String noDb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_NO_DB_PREFIX, "N");    // should db from source be left out of the name?
        ConfigFacade.getIngestConfig();
        boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE, ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
        if (!keepCase) {
            dstDbPrefix = dstDbPrefix.toLowerCase();
            finalDstSch = finalDstSch.toLowerCase();
            noDb = noDb.toLowerCase();
        }

        String db = getDestDb();

        String[] fld = TabUtils.splitEncodedTable(srcTab); // split into database, schema and table components
        if (fld[0] == null && db.length() > 0)      // use destination database when source has none
            fld[0] = db;

        String tab;

        if (fld[0] == null) {              // no database in source name
            if (finalDstSch.length() > 0) {
                // A schema setting with a dot and a placeholder is a full template. The raw name
                // parts are substituted without cleaning or wrapping, and %d becomes empty here,
                // so stg.%s_%t with schema hr and table emp gives stg.hr_emp.
                if (finalDstSch.contains(".") && hasSchemaTemplateToken(finalDstSch)) {
                    stage = "9";
                    tab = finalDstSch;
                    String d = "";
                    String s = fld[1] == null ? "" : fld[1];
                    String t = fld[2] == null ? "" : fld[2];

                    tab = tab.replace("%d", d);
                    tab = tab.replace("%s", s);
                    tab = tab.replace("%t", t);
                } else {
                    // Fixed schema with an optional prefix: prefix p, separator _ and schema x
                    // give p_x, followed by a dot and the wrapped table.
                    stage = "0";
                    tab = (dstDbPrefix.length() == 0 ? "" : (dstDbPrefix + sep)) + finalDstSch +
                            "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else {
                // With no schema setting, the destination schema comes from the source schema, or
                // from prefix plus separator plus source schema, passed through derivedDestSchema.
                if (dstDbPrefix.length() == 0) {
                    stage = "1";
                    tab = derivedDestSchema(renameReservedName(TabUtils.cleanDecodedForName(fld[1]))) +
                            "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    stage = "2";
                    tab = derivedDestSchema(renameReservedName(TabUtils.cleanEncodedForName(dstDbPrefix) +
                            sep + TabUtils.cleanDecodedForName(fld[1]))) +
                            "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                }
            }
        } else {
            // database is specified
            if (finalDstSch.length() > 0) {
                // Template as in stage 9, except that %d takes the source database.
                if (finalDstSch.contains(".") && hasSchemaTemplateToken(finalDstSch)) {
                    stage = "8";
                    tab = finalDstSch;
                    String d = fld[0] == null ? "" : fld[0];
                    String s = fld[1] == null ? "" : fld[1];
                    String t = fld[2] == null ? "" : fld[2];

                    tab = tab.replace("%d", d);
                    tab = tab.replace("%s", s);
                    tab = tab.replace("%t", t);
                } else {
                    // A fixed schema setting is used exactly as given, with no prefix or cleaning
                    // applied to it.
                    stage = "3";
                    tab = finalDstSch + "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else if (noDb.equalsIgnoreCase("y")) {
                if (dstDbPrefix.length() == 0) {
                    stage = "4";
                    tab = derivedDestSchema(renameReservedName(TabUtils.cleanDecodedForName(fld[1]))) +
                            "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    stage = "5";
                    tab = derivedDestSchema(renameReservedName(TabUtils.cleanEncodedForName(dstDbPrefix)) +
                            sep + renameReservedName(TabUtils.cleanDecodedForName(fld[1]))) +
                            "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else {
                // Database and schema are joined with a literal _, not getDbSeparator, so database
                // sales and schema dbo give a schema built from sales_dbo; stage 7 puts prefix_ in
                // front of the database first.
                String derivedSchema;
                if (dstDbPrefix.length() == 0) {
                    stage = "6";
                    derivedSchema = renameReservedName(TabUtils.cleanDecodedForName(fld[0])) + "_" +
                            renameReservedName(TabUtils.cleanDecodedForName(fld[1]));
                    tab = derivedDestSchema(derivedSchema);
                    tab += "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    stage = "7";
                    derivedSchema = renameReservedName(TabUtils.cleanDecodedForName(dstDbPrefix + "_" + fld[0])) +
                            "_" + renameReservedName(TabUtils.cleanDecodedForName(fld[1]));
                    tab = derivedDestSchema(derivedSchema);
                    tab += "." + wrap(renameReservedName(TabUtils.cleanDecodedForName(fld[2])));
                }
            }
        }

        return tab;
    }

    // get all s3 parameters to connect
    protected Map<String, String> getS3Map() {
        Map<String, String> map = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_FILE);
        return map;
    }

    // get all destination parameters to connect
    protected Map<String, String> getDstMap() {
        Map<String, String> map = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);
        return map;
    }

    // get driver parameter
    protected String getDstParam(String param) {
        return getDstMap().get(param);
    }

    // clean and wrap each column of a comma-separated list
    public String cleanCols(String cols) {
        if (cols == null) return cols;

        String[] fld = cols.split(",");
        String newPkey = "";
        for (int i = 0; i < fld.length; i++) {
            if (i > 0)
                newPkey += ",";

            newPkey += wrap(TabUtils.cleanEncodedForName(fld[i]));
        }

        return newPkey;
    }

    // wrap and apply mapping to the source column list
    public String cleanCols(String cols, MDTable srcTab) {
        if (cols == null || srcTab == null)
            return cleanCols(cols);

        if (cols.trim().length() == 0) return "";

        ColumnNameMap colMap = buildColumnNameMap(srcTab);
        String[] fld = cols.split(",");
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < fld.length; i++) {
            String srcCol = fld[i].trim();
            String destCol = colMap.destFor(srcCol);
            if (destCol == null) {
                throw new XLIngestException(ErrorCode.CNM02.format("column '" + srcCol + "' not found among destination columns " + colMap.destNames() + " for table " + srcTab.getFullTable()));
            }
            if (i > 0) clean.append(",");
            clean.append(wrap(destCol));
        }

        return clean.toString();
    }

    /**
     * Encodes every source column name with ConfigTabList.encode, in column order, and builds the
     * map with renameReservedName as the renaming step, the same step getDestTab applies to schema
     * and table names.
     */
    protected ColumnNameMap buildColumnNameMap(MDTable srcTab) {
        List<String> encodedNames = new ArrayList<>(srcTab.colList.size());
        for (MDColumn mc : srcTab.colList) {
            encodedNames.add(ConfigTabList.encode(mc.colName));
        }
        return ColumnNameMap.build(encodedNames, this::renameReservedName, srcTab.getFullTable());
    }

    public boolean isQueryable() {
        return true;
    }

    public void cancelTask() {
        cancelTask = true;
    }

    // get source data datatype mode
    public DbDriver.DatFormat getDatFormat() {
        return DbDriver.DatFormat.DAT_CLEAN;
    }

    /**
     * executeGetSliceCount takes sliceNum before filter, while executeSliceLoad takes filter
     * before sliceNum, so argument order must be checked at each call.
     */
    public abstract void executeGetSliceCount(MDTable srcTab, String applyUrl, String tabName, String colName, String lowValue, String highValue, int sliceNum, String filter, SliceType sliceType) throws Exception;

    public abstract void executeSliceLoad(MDTable srcTab, String applyUrl, String tabName, String colName, String lowValue, String highValue, String filter, int sliceNum, String outFile, String query, SliceType sliceType);

    public abstract void executeGetPartitionCount(MDTable srcTab, String applyUrl, String tabName, String colName) throws Exception;
}
