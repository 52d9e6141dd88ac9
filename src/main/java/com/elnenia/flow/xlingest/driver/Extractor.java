/*
 * Base for extractors that write records through a Writer, which must be set with setWriter before
 * open, close or shutdown, since each of them calls it. open loads the escape and replacement
 * settings into the inherited Driver fields and then opens the writer; close clears the open flag
 * before closing the writer.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.main.Central;

/*
 * Base class for extractors: writes extracted records through a Writer.
 */
public abstract class Extractor extends Driver {
    protected boolean open = false;
    protected long fileRecCount = 0;
    protected long tabInsCount = 0;
    protected long tabUpdCount = 0;
    protected long tabDelCount = 0;
    protected Writer writer;

    public static final char fieldDelim = '|';

    public void setWriter(Writer w) {
        writer = w;
    }

    // Is extractor type delta-table-friendly?
    public boolean isDeltaSupported() {
        return false;
    }

    // open to write file
    public void open(String fileId) {
        // The escape flag is on when the setting equals Y in any case, and its default is Y.
        escapeBsVb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_ESCAPE, "Y").toUpperCase().equals("Y");

        replaceBs = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_REPLACE_BS, "");

        replaceVb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_REPLACE_VB, "");

        open = true;
        writer.open(fileId);
    }

    // close file
    public void close() {
        open = false;
        writer.close();
    }

    public boolean isOpen() {
        return open;
    }

    public void shutdown() {
        writer.shutdown();
    }

    // generate database and table names to replace
    public String getDbTable(String fullTable) {
        return fullTable;
    }

    public abstract boolean isScheduled();

    // replace characters not allowed in column names
    protected String getCleanCol(String col) {
        for (int i = 0; i < col.length(); i++) {
            if (!Character.isLetterOrDigit(col.charAt(i)) && col.charAt(i) != '_' && col.charAt(i) != '#') {
                col = col.substring(0, i) + "_" + col.substring(i + 1);
            }
        }

        // first character must be a letter
        if (!Character.isLetter(col.charAt(0))) {
            col = "f" + col;
        }
        return col;
    }
}
