/*
 * Describes one source table: its db, schema and name, an ordered column list, a transfer type and
 * lazily built helpers. The encoded-name constructor splits the name and asks ConfigTabList for
 * the transfer type. Columns are matched case-insensitively by upper-casing names, both in the
 * lookup index and against primary-key and mask lists. Those lists are comma-separated, and each
 * entry is decoded with ConfigTabList.decode. The column transform is created on first request and
 * then reused through tx.
 */
package com.elnenia.flow.xlingest.driver.extractor;

import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Metadata attributes on a Table
 *
 * @see MDColumn
 *
 */


public class MDTable {
	
	public String db;
	public String schema;
	public String table;
	public long tabId;
    public String xferType = "FT";
	public List<MDColumn> colList = new ArrayList<MDColumn>();
    public boolean hasClob = false;
    /**
     * Maps upper-cased column names to columns; buildColIndex fills it on demand.
     */
    protected HashMap<String,MDColumn> colIndex = null;
    TabXform tx = null;
    /**
     * Size of colList at the last index build, compared by buildColIndex to decide whether to
     * rebuild.
     */
    int colIndexColCount = 0;
    /**
     * The colList instance at the last index build, compared by buildColIndex to decide whether to
     * rebuild.
     */
    private List<MDColumn> colIndexList = null;
    String pkeyList = null;
    MDTable view = null;
	public HashMap<String, String> extendedAttribs = new HashMap<String, String>();

	public MDTable() {}

	public MDTable (String d, String s, String t) {
		db = d;
		schema = s;
		table = t;
	}
	public MDTable (String encodedFullTable) {
        String[] fld = TabUtils.splitEncodedTable(encodedFullTable);
        // A db of "default" or empty becomes null, so the name getters print no db prefix for it.
        db = fld[0]; if (db != null && (db.equals("default") || db.length() == 0))  { db = null; }
        schema = fld[1]; if (schema != null && schema.length() == 0) { schema = null; }
        table = fld[2];
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        xferType = ct.getXferType(encodedFullTable);
    }

    public String getSchema() {
		return schema;
	}
	public String getTable() {
		return table;
	}
	public String getFullTable() {
		// Example: db null, schema "S", table "T" gives "S.T"; db "d" gives "d:S.T"; a null schema
		// gives ".T".
		return (db == null || db.length() == 0 ? "" : db+":") + (schema == null ? "" : schema) + "." + table;
	}
	public String getNoDefaultTable() {
		// Same as getFullTable, but a db literally equal to "default" is also left out.
		return (db == null || db.length() == 0 || db.equals("default") ? "" : db+":") + (schema == null ? "" : schema) + "." + table;
	}
    public String getFullCleanTable() {
        return (db == null || db.length() == 0 ? "" : getCleanCol(db)+":") + getCleanCol(schema) + "." + getCleanCol(table);
    }
    public String getFullEncodedTable() {
        // A null or empty db is written as "default", and each part is passed through
        // ConfigTabList.encode.
        return (ConfigTabList.encode(db == null || db.length() == 0 ? "default" : db))+":" + ConfigTabList.encode(schema) + "." + ConfigTabList.encode(table);
    }
    public boolean[] getPkeyFlags(String pkey) {
		// One flag per column, in colList order; a null or empty key list leaves every flag false.
		boolean[] flags = new boolean[colList.size()];
		if (pkey == null || pkey.length() == 0)
			return flags;
		String[] pkeyFld = pkey.split(",");
		for (int i = 0; i < colList.size(); i++) {
			flags[i] = false;
			for (int j = 0; j < pkeyFld.length; j++) {
                // Each key entry is decoded and compared case-insensitively with the column name,
                // and the first match ends the inner loop.
                if (colList.get(i).colName.toUpperCase().equals(ConfigTabList.decode(pkeyFld[j]).toUpperCase())) { flags[i] = true; break; }
			}
		}
		return flags;
	}

	public void setMasks(String maskCols) {
		if (maskCols == null || maskCols.length() == 0) return;
		String[] vals = maskCols.split(",");
		HashSet<String> maskSet = new HashSet<String>();
		for (int i = 0; i < vals.length; i++) {
			// Entries are trimmed and upper-cased before decoding; columns not in the set keep
			// their current procType.
			maskSet.add(ConfigTabList.decode(vals[i].trim().toUpperCase()));
		}
		Iterator<MDColumn> it = colList.iterator();
		while (it.hasNext()) {
			MDColumn col = it.next();
			if (maskSet.contains(col.colName.toUpperCase())) col.procType = MDColumn.PROC_MASK;
		}
	}

	public MDColumn getCol(String colName) {
		buildColIndex();
		// Case-insensitive lookup that returns null for an unknown name.
		return colIndex.get(colName.toUpperCase());
	}
	public TabXform getTabXform() {
		if (tx == null) tx = new TabXform(this);
		return tx;
	}
	public List<MDColumn> getDestColList() {
		return getTabXform().dstColList;
	}
	private void buildColIndex() {
		// Rebuilds when no index exists yet, or when the column list or its count differs from the last build.
		if (colIndex != null && colList == colIndexList && colList.size() == colIndexColCount) return;
		colIndex = new HashMap<String,MDColumn>();
		for (int i = 0; i < colList.size(); i++) 
			colIndex.put(colList.get(i).colName.toUpperCase(),colList.get(i));
		colIndexColCount = colList.size();
		colIndexList = colList;
	}

    public static String getCleanCol(String col) {
        if (col == null) return "";
        for (int i = 0; i < col.length(); i++) {
            // Each character other than a letter, digit, underscore or # becomes an underscore,
            // e.g. "my col.x" gives "my_col_x"; null gives "".
            if (!Character.isLetterOrDigit(col.charAt(i)) && col.charAt(i) != '_' && col.charAt(i) != '#')
                col = col.substring(0,i)+"_"+col.substring(i+1);
        }
        return col;
    }

	public String toString() {
		// pkeyList prints as "null" when it was never set.
		return tabId+": "+getFullCleanTable()+"("+pkeyList+")-"+xferType;
	}
	public String dump() {
		StringBuffer sb = new StringBuffer();
		// Column entries follow the dotted name with no separator before the first, and each entry
		// is followed by a space.
		sb.append(db+"."+schema+"."+table);
		for (int i = 0; i < colList.size(); i++) {
			sb.append(colList.get(i)+" ");			
		}
		return sb.toString();
	}
}
