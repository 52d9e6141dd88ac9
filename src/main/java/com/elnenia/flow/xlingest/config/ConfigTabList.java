package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.TabUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConfigTabList {

	public static final String PARAM_TAB_NAME = "id";
	public static final String PARAM_TAB_SELECT = "select";
	public static final String PARAM_TAB_SLICE_COL = "sliceCol";		/* Slice column, that is used to slice data when it needs to be chunked into pieces */
	public static final String PARAM_TAB_SLICES = "slices";
	public static final String PARAM_TAB_PREFIX_SIZE = "prefixSize";
	public static final String PARAM_TAB_SLICE_COUNT = "sliceCount";
	public static final String PARAM_TAB_REC_COUNT = "recCount";
	public static final String PARAM_TAB_TRANSFER = "xfer";
	public static final String PARAM_TAB_PKEY = "pkey";
	public static final String PARAM_TAB_MASK = "mask";
	public static final String PARAM_TAB_VIEW = "view";
	public static final String PARAM_TAB_INCLUDE = "include";
	public static final String PARAM_TAB_EXCLUDE = "exclude";
	public static final String PARAM_TAB_PART_FOLDER = "partition_folder";
	public static final String PARAM_TAB_WHERE = "where";
	public static final String PARAM_TAB_SKIP = "skip";
	public static final String PARAM_TAB_INIT_MODE = "init_mode";
	public static final String PARAM_TAB_ONBOARD_STATE = "onboard_state";
	public static final String PARAM_TAB_DELTA_SVC = "delta_svc";
	public static final String PARAM_TAB_DST_TAB = "dst_tab";
	public static final String PARAM_TAB_TS_PREFIX = "ts_type";
	public static final String PARAM_TAB_DT_PREFIX = "dt_type";
	
	public static final String PARAM_TAB_SELECT_YES = "Y";
	public static final String PARAM_TAB_SELECT_NO = "N";
	public static final String PARAM_TAB_SELECT_IGNORE = "I";
	
	/**
	 * Transfer codes are two characters, a source-side character below followed by a load-side
	 * one, e.g. "DP" means delta extraction loaded by primary key.
	 */
	static final String PARAM_TAB_XFER_FULL_TXN = "FT";
	static final String PARAM_TAB_XFER_FULL_PKEY = "FP";
	static final String PARAM_TAB_XFER_FULL_HIST = "FH";
	static final String PARAM_TAB_XFER_DELTA_PKEY = "DP";
	static final String PARAM_TAB_XFER_DELTA_HIST = "DH";
	static final String PARAM_TAB_XFER_DELTA_APPEND="DA";
	static final String PARAM_TAB_XFER_DELTA_INSERT = "DI";
	static final String PARAM_TAB_XFER_DELTA_CHANGES = "DC";
	
	
	/**
	 * Compared with the first character of a transfer code.
	 */
	static final char PARAM_TAB_SO_XFER_FULL = 'F';
	static final char PARAM_TAB_SO_XFER_DELTA = 'D';
	
	/**
	 * Compared with the second character of a transfer code.
	 */
	static final char PARAM_TAB_SI_XFER_TXN = 'T';
	static final char PARAM_TAB_SI_XFER_PKEY = 'P';
	static final char PARAM_TAB_SI_XFER_PHIST = 'H';
	static final char PARAM_TAB_SI_XFER_INSERT = 'I';
	static final char PARAM_TAB_SI_XFER_CHANGES = 'C';
	static final char PARAM_TAB_SI_XFER_APPEND = 'A';
	public static final String PARAM_TAB_XFER_DEFAULT = PARAM_TAB_XFER_FULL_TXN;
	
	/**
	 * Read only by matchWildcardToken, and only for patterns containing '*'; tokens without '*'
	 * always compare case-sensitively.
	 */
	public static boolean caseSensitive = false;

	
	/**
	 * Owner of the config map and of the change timestamp that every mutating method here
	 * advances.
	 */
	ConfigManager cm;
	
	public ConfigTabList(ConfigManager configManager) {
		cm = configManager;
	}
	
	/**
	 * Sets the entry for name to Y or N, creating it first if absent. A table name affects only
	 * itself; a database or schema name also resets every descendant entry to I, discarding their
	 * earlier choices so they inherit the new flag through getChecked. Example: selecting "db1"
	 * turns an N on "db1:s.t" into I, which makes that table selected.
	 */
	@SuppressWarnings("unchecked")
	public void selUnsel(String type, String name, boolean sel) {
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			mapMap = new TreeMap<String,Map<String,String>>();
			cm.config.put(ConfigManager.CONFIG_SECTION_TABLE, mapMap);
		}
		Map<String,String> tabMap = mapMap.get(name);
		if (tabMap == null) {
			tabMap = createTabEntry(mapMap,name);
		}
		tabMap.put(PARAM_TAB_SELECT, sel ? PARAM_TAB_SELECT_YES : PARAM_TAB_SELECT_NO);
		
		// mark disabled
		if (name.indexOf(".") != -1) {
			// The timestamp is advanced on both paths so getTimestamp reflects every change.
			cm.setTimestamp();
			return;
		}
		Iterator<String> it = mapMap.keySet().iterator();
		while (it.hasNext()) {
			String tab = it.next();
			if (isDescendant(tab,name)) {
				tabMap = mapMap.get(tab);
				tabMap.put(PARAM_TAB_SELECT, PARAM_TAB_SELECT_IGNORE);
			}
		}
		cm.setTimestamp();
	}
	

	/**
	 * Builds the same key layout used in the config, encoding each part; a null schema is left
	 * out, so ("db","s","t") gives "db:s.t" while ("db",null,"t") gives "db.t".
	 */
	public boolean isChecked(String db,String schema,String table) 
												{
		String name = encode(db);
		if (schema != null) {
			name += ":"+encode(schema);
		}
		if (table != null) {
			name += "."+encode(table);
		}
		return getChecked(name,name).equals(PARAM_TAB_SELECT_YES);
	}
	
	/**
	 * Same as the public overload, but for a key that is already encoded.
	 */
	@SuppressWarnings("unchecked")
	private boolean isChecked(String name) 		{
		return getChecked(name,name).equals(PARAM_TAB_SELECT_YES);
	}
	
	@SuppressWarnings("unchecked")
	private String getChecked(String origName,String name) 	{
		// With no table section at all, nothing is selected.
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			return PARAM_TAB_SELECT_NO;
		}
		Map<String,String> tabMap = mapMap.get(name);
		String sel;
		boolean match;
		if (tabMap != null) {
			sel = tabMap.get(PARAM_TAB_SELECT);
			if (sel != null) {
				if (sel.equals(PARAM_TAB_SELECT_YES)) {
					String incl = tabMap.get(PARAM_TAB_INCLUDE);
					String excl = tabMap.get(PARAM_TAB_EXCLUDE);
					match = matchWildcard(origName,name, incl,excl);
					return match ? PARAM_TAB_SELECT_YES : PARAM_TAB_SELECT_NO;
				}
				if (sel.equals(PARAM_TAB_SELECT_NO)) {
					return sel;
				}
			}
		}
		// A table key climbs to its "db:schema" part by cutting at the first '.', and a schema key
		// climbs to "db" by cutting at ':'; a bare database key has no parent and ends as N.
		int inx = name.indexOf(".");
		if (inx != -1) {
			sel = getChecked(origName,name.substring(0,inx));
			if (sel.equals(PARAM_TAB_SELECT_YES) || sel.equals(PARAM_TAB_SELECT_NO)) {
				return sel;
			}
		} else {
			inx = name.indexOf(":");
			if (inx != -1) {
				sel = getChecked(origName,name.substring(0,inx));
				if (sel.equals(PARAM_TAB_SELECT_YES) || sel.equals(PARAM_TAB_SELECT_NO)) {
					return sel;
				}
			}
		}
		return PARAM_TAB_SELECT_NO;
	}

	
	/**
	 * Reports whether a database or schema key is only partly selected: not effectively selected
	 * itself, yet with at least one descendant entry explicitly Y. Table keys always return false.
	 */
	@SuppressWarnings("unchecked")
	public boolean isPartSelected(String name) {
		int inx = name.indexOf(".");
		Iterator<String> it;
		Map<String,String> tabMap;
		if (inx != -1) {
			return false;
		}
		if (isChecked(name)) {
			return false;
		}
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			return false;
		}
		// Only explicit Y entries count here; inherited selection and include/exclude lists are
		// not consulted.
		it = mapMap.keySet().iterator();
		while (it.hasNext()) {
			String tab = it.next();
			if (isDescendant(tab,name)) {
				tabMap = mapMap.get(tab);
				if (PARAM_TAB_SELECT_YES.equals(tabMap.get(PARAM_TAB_SELECT))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Finds the entry for a table name by trying, in order, the keys
	 * TabUtils.configTableKeyCandidates yields, then the name with "default:" prefixed when it has
	 * no database part. When nothing matches it returns null, or with create true adds a fresh
	 * entry under TabUtils.toConfigTableKey(tab), creating the table section too if needed.
	 */
	@SuppressWarnings("unchecked")
	// create optional
	public Map<String,String> getTabDetails(String tab,boolean create) {
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			if (!create) {
				return null;
			}
			mapMap = new TreeMap<String,Map<String,String>>();
			cm.config.put(ConfigManager.CONFIG_SECTION_TABLE, mapMap);
		}
		for (String candidate : TabUtils.configTableKeyCandidates(tab)) {
			Map<String, String> tabMap = mapMap.get(candidate);
			if (tabMap != null) {
				return tabMap;
			}
		}

		String[] fld = TabUtils.splitEncodedTable(tab);
		String lookup = tab;
		// Only names whose split database field is null or empty and that contain no ':' get the
		// prefix, so "s.t" is also tried as "default:s.t".
		if ((fld[0] == null || fld[0].length() == 0) && lookup.indexOf(':') < 0) {
			lookup = "default:" + lookup;
		}

		Map<String, String> tabMap = mapMap.get(lookup);
		if (tabMap != null) {
			return tabMap;
		}
		if (!create) {
			return null;
		}

		return createTabEntry(mapMap, TabUtils.toConfigTableKey(tab));
	}
	
	public Map<String,String> getTabDetails(String tab) {
		return getTabDetails(tab,false);
	}
	
	public void disableContents(String name) {
		@SuppressWarnings("unchecked")
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			return;
		}
		Map<String,String> tabMap;
		// contents
		Iterator<String> it = mapMap.keySet().iterator();
		while (it.hasNext()) {
			String tab = it.next();
			if (isDescendant(tab, name)) {
				tabMap = mapMap.get(tab);
				tabMap.put(PARAM_TAB_SELECT, PARAM_TAB_SELECT_IGNORE);
			}
		}
		cm.setTimestamp();
	}

	
	/**
	 * Lists keys whose own entry is Y, in the sorted key order of the section; containers appear
	 * as their own keys, not expanded, and inherited or wildcard selection is not applied.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getTableNameList() {
		List<String> tabList = new ArrayList<String>();
		
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			return tabList;
		}
		Iterator<String> it = mapMap.keySet().iterator();
		while (it.hasNext()) {
			String tab = it.next();			
			Map<String,String> map = mapMap.get(tab);
			String sel = map.get(ConfigTabList.PARAM_TAB_SELECT);
			if (sel != null && sel.equals(ConfigTabList.PARAM_TAB_SELECT_YES)) {
				tabList.add(tab);
			}
		}
		return tabList;
	}


	/**
	 * Reads a destination table's columns through DatabaseMetaData.getColumns, with fld holding
	 * database, schema and table. An empty schema is replaced by null in fld itself, so the
	 * caller's array changes, and a null schema pattern tells JDBC not to narrow by schema. Throws
	 * XLIngestException when no columns come back.
	 */
	public static MDTable getDestMDTable(Connection conn, String[] fld) throws SQLException {

		MDTable mt = new MDTable();
		mt.db = fld[0];
		// The name "default" is stored as a null db in the returned MDTable.
		if (fld[0] != null && fld[0].equals("default")) {
			mt.db = null;
		}
		if (fld[1].length() == 0) {
			fld[1] = null;
		}
		
		mt.schema = fld[1];
		mt.table = fld[2];
		DatabaseMetaData dmd = conn.getMetaData();
	
		
		ResultSet rs = dmd.getColumns(fld[0],fld[1],fld[2],null);

		
		
		while (rs.next()) {
			MDColumn mc = new MDColumn();
			mc.colName = rs.getString("COLUMN_NAME");
			mc.colType = rs.getString("TYPE_NAME");
			// Strips the nine-character " IDENTITY" suffix, so "int IDENTITY" becomes "int".
			if (mc.colType.endsWith(" IDENTITY")) {
				mc.colType = mc.colType.substring(0,mc.colType.length()-9);
			}
			mc.colSize = rs.getInt("COLUMN_SIZE");
			mc.sqlColType = rs.getInt("DATA_TYPE");
			mc.colScale = rs.getInt("DECIMAL_DIGITS");
			mt.colList.add(mc);
		}
		rs.close(); 
		// getColumns returns no rows for a table it cannot find, so an empty list is treated as an
		// error.
		if (mt.colList.size() == 0) {
			throw new XLIngestException(ErrorCode.CTL508.format("No columns found for table "+Arrays.toString(fld)));
		}
		return mt;
	}

	
	/**
	 * Same lookup, starting from an unencoded full name split by TabUtils.splitTable. Unless the
	 * main-section dst case flag is "Y" or the keep-case option is on, schema and table are
	 * lowercased before the lookup, so "Sales" and "Orders" are looked up as "sales" and "orders";
	 * the catalog is never changed.
	 */
	public static MDTable getDestMDTable(Connection conn, String fullTable) throws SQLException {
		
		// The flag is upper-cased first, so "y" also counts as "Y".
		String flag = Central.getConfigManager().getParamDeafult(
				ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_DST_CASE, "N").toUpperCase();
		boolean keepCase = ConfigManager.getOption(
				ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE, ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);

		MDTable mt = new MDTable();
		DatabaseMetaData dmd = conn.getMetaData();
	
		String[] fld = TabUtils.splitTable(fullTable);

		mt.db = fld[0];
		if (fld[0] != null && fld[0].equals("default")) {
			mt.db = null;
		}
		if (fld[1].length() == 0) {
			fld[1] = null;
		}
		mt.schema = fld[1];
		mt.table = fld[2];
		
		ResultSet rs; 
		
		if (flag.equals("Y") || keepCase) {
			rs = dmd.getColumns(fld[0],fld[1],fld[2],null);
		} else {
			// schema may have been cleared to null above
			rs = dmd.getColumns(fld[0],fld[1] == null ? null : fld[1].toLowerCase(),fld[2].toLowerCase(),null);
		}
		while (rs.next()) {
			MDColumn mc = new MDColumn();
			mc.colName = rs.getString("COLUMN_NAME");
			mc.colType = rs.getString("TYPE_NAME");
			if (mc.colType.endsWith(" IDENTITY")) {
				mc.colType = mc.colType.substring(0,mc.colType.length()-9);
			}
			mc.colSize = rs.getInt("COLUMN_SIZE");
			mc.sqlColType = rs.getInt("DATA_TYPE");
			mc.colScale = rs.getInt("DECIMAL_DIGITS");
			mt.colList.add(mc);
		}
		rs.close(); 
		if (mt.colList.size() == 0) {
			throw new XLIngestException(ErrorCode.CTL508.format("No columns found for table "+fullTable));
		}
		return mt;
	}

	/**
	 * Lists the tables for one catalog and schema pattern as unencoded "catalog:schema.table"
	 * strings, sorted. Only type TABLE is requested, so views are left out, and the catalog in
	 * each string is the cat argument rather than a per-row value.
	 */
	public List<String> getTables(Connection conn, String cat,String sch) throws Exception {
		List<String> list = new ArrayList<String>();
		DatabaseMetaData dbmd = conn.getMetaData();
		String sch2,tab;
		String []types = { "TABLE" };
		ResultSet rs = dbmd.getTables(cat,sch,null , types);
		
		
		while (rs.next()) {
			sch2 = rs.getString("TABLE_SCHEM");
			tab = rs.getString("TABLE_NAME");
			list.add(cat+":"+sch2+"."+tab);
		}
		rs.close(); 
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Returns the ConfigManager timestamp, which selUnsel and disableContents advance on every
	 * change.
	 */
	public long getTimestamp() {
		return cm.getTimestamp();
	}
	
	/**
	 * Resolves the two-character transfer code from the table's own xfer value, else the
	 * main-section transfer setting, else FT. Values of any other length are skipped at both
	 * levels, so "D" or "FTX" fall through, which lets every caller index characters 0 and 1.
	 */
	public String getXferType(String tab) {
		String val;
		Map<String,String> map;
		map = getTabDetails(tab);
		if (map != null) {
			val = map.get(PARAM_TAB_TRANSFER);
			if (val != null && val.length() == 2) {
				return val;
			}
		}
		val = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,ConfigManager.CONFIG_VALUE_NULL,ConfigManager.CONFIG_SETTINGS_XFER_TYPE,"");
		if (val.length() == 2) {
			return val;
		}
		return ConfigTabList.PARAM_TAB_XFER_DEFAULT;
	}
	
	/**
	 * Returns the table's pkey parameter as stored, or null when the entry or parameter is absent;
	 * there is no main-section fallback.
	 */
	public String getPKey(String tab) {
		String val;
		Map<String,String> map;
		map = getTabDetails(tab);
		if (map != null) {
			val = map.get(PARAM_TAB_PKEY);
			if (val != null) {
				return val;
			}
		}
		return null;
	}
	

	/**
	 * True when the resolved code starts with D.
	 */
	public boolean isExtractDelta(String tab) {
		return getXferType(tab).charAt(0) == PARAM_TAB_SO_XFER_DELTA;
	}

	
	public boolean isLoadTrans(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_TXN);
	}

	
	public boolean isLoadPkey(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_PKEY);
	}

	
	public boolean isLoadPkeyHist(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_PHIST);
	}

	
	
	public boolean isLoadChanges(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_CHANGES);
	}
	public boolean isLoadAppend(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_APPEND);
	}
	
	public boolean isLoadInsert(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_INSERT);
	}

	/**
	 * Shared by the isLoad methods: compares the second character of the resolved code, e.g. "DI"
	 * matches I.
	 */
	private boolean isLoadType(String tab,char loadType) {
		return getXferType(tab).charAt(1) == loadType;
	}
	
	public char getLoadXferType(String tab) {
		return getXferType(tab).charAt(1);
	}
	
	/**
	 * The static variants take a code directly; charAt throws for codes shorter than the character
	 * they read.
	 */
	public static boolean isLoadTypePkey(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_PKEY;
	}
	
	public static boolean isLoadTypePkeyHist(String type) {
		return type.charAt(1) ==PARAM_TAB_SI_XFER_PHIST;
	}

	public static boolean isLoadTypeHist(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_PHIST;
	}


	public static boolean isExtractTypeDelta(String type) {
		return type.charAt(0) == PARAM_TAB_SO_XFER_DELTA;
	}
	
	public static boolean isLoadTypeChanges(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_CHANGES;
	}

	public static boolean isLoadTypeAppend(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_APPEND;
	}

	public static boolean isLoadTypeInsert(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_INSERT;
	}

	/**
	 * Logs each table key at INFO, or a single line when the section is absent.
	 */
	@SuppressWarnings("unchecked")
	public void showMap() {
		Map<String,Map<String,String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		Iterator<String> it;
		if (mapMap == null) {
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(CT599): Table map is null");
			return;
		}
		it = mapMap.keySet().iterator();
		while (it.hasNext()) {
			String tab = it.next();
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(CT601): table is " + tab);
		}
	}


	private Map<String,String> createTabEntry(Map<String,Map<String,String>> mapMap, String name) {
		Map<String,String> tabMap = new TreeMap<String,String>();
		mapMap.put(name, tabMap);
		tabMap.put(ConfigTabList.PARAM_TAB_NAME, name);
		tabMap.put(ConfigTabList.PARAM_TAB_SELECT, ConfigTabList.PARAM_TAB_SELECT_IGNORE);
		String val = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,ConfigManager.CONFIG_VALUE_NULL,ConfigManager.CONFIG_SETTINGS_XFER_TYPE,ConfigTabList.PARAM_TAB_XFER_DEFAULT);

		tabMap.put(ConfigTabList.PARAM_TAB_TRANSFER,val);
		return tabMap;
	}
	
	/**
	 * Applies an entry's include and exclude lists to the full name being checked. Tokens are
	 * matched against the part of origName after name and one separator, e.g. "s.T1" for "db:s.T1"
	 * under "db". An include list needs one matching token, any matching exclude token rejects,
	 * null lists impose nothing, and identical names skip both lists.
	 */
	private boolean matchWildcard(String origName,String name, String incl, String excl) 
	{
		if (!origName.startsWith(name)) {
			return false;
		}
		if (origName.equals(name)) {
			return true;
		}
		// Skips the single separator character that follows name.
		String matchName = origName.substring(name.length()+1);
		int i;
		if (incl != null) {
			i = 0;
			// The -1 limit keeps empty tokens, which match only an empty remainder.
			String[] fld = incl.split(",",-1);
			boolean match;
			for (; i < fld.length; i++) {
				match = matchWildcardToken(matchName,fld[i]);
				if (match) {
					break;
				}
			}
			if (i == fld.length) {
				return false;
			}
		}
		if (excl != null) {
			String[] fld = excl.split(",",-1);
			boolean match;
			for (i = 0; i < fld.length; i++) {
				match = matchWildcardToken(matchName,fld[i]);
				if (match) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Matches a name against one token: "*" matches anything, a token without '*' must equal the
	 * name, and a token with '*' compares the text before it with the start of the name and the
	 * text after it with the end. Example: "PACK*" needs a name starting with "PACK", "*EM" one
	 * ending with "EM". Only the first '*' acts as a wildcard.
	 */
	private boolean matchWildcardToken(String name,String wcard) {
		
		if (wcard.equals("*")) {   // match all
			return true;
		}
		int inx = wcard.indexOf("*");
		if (inx == -1) { // no wildcard
			return name.equals(wcard);
		}
		try {
			// 'O*', 'PACK*', '*EM'  -- single wildcard - can be at the start, inside or in the end
			if (caseSensitive) {
				if (name.length() > (inx-1) && 
					(wcard.substring(0,inx).equals( name.substring(0,inx) ) &&
					(wcard.substring(inx+1).equals( name.substring(name.length()-wcard.length()+inx+1) )))) {
							return true;
				} else {
					return false;
				}
			} else {
				if (name.length() > (inx-1) && 
					(wcard.substring(0,inx).toUpperCase().equals( name.substring(0,inx).toUpperCase() ) &&
					(wcard.substring(inx+1).toUpperCase().equals( name.substring(name.length()-wcard.length()+inx+1).toUpperCase() )))) {
							return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Percent-encodes a name part: letters, digits and '_' pass through, and every other character
	 * becomes '%' plus two lowercase hex digits of its low eight bits, so ':' becomes "%3a" and
	 * '.' becomes "%2e". Null becomes the empty string.
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		char x;
		int x2,x1;
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetter(s.charAt(i)) || Character.isDigit(s.charAt(i)) || s.charAt(i) == '_') {
				sb.append(s.charAt(i));
			} else {
				x = s.charAt(i);
				x1 = x;
				sb.append('%');
				x2 = (x1 >> 4) & 0xf;
				sb.append(Character.forDigit(x2,16));
				x2 = x1 & 0xf;
				sb.append(Character.forDigit(x2,16));
			}
		}
		return sb.toString();
	}
	
	/**
	 * True when tab lies below name in the key hierarchy: it extends name and the next character
	 * is a separator. Example: "db1:s" is below "db1", but "db10:s" is not, because the character
	 * after "db1" is '0'.
	 */
	static boolean isDescendant(String tab, String name) {
		if (tab.length() <= name.length() || !tab.startsWith(name)) {
			return false;
		}
		char sep =tab.charAt(name.length());
		return sep == ':' || sep == '.';
	}

	/**
	 * Reverses encode: '%' followed by two hex digits becomes the character with that value, and a
	 * '%' without two valid hex digits after it is kept as is. Null stays null.
	 */
	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		char ch,x;
		int i1;
		int x2,x1;
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch == '%' && i+3 <= s.length()) {
				x = s.charAt(i+1);
				x1 = Character.digit(x,16);
				x = s.charAt(i+2);
				x2 = Character.digit(x,16);
				if (x1 < 0 || x2 < 0) {
					sb.append(ch);
				} else {
					i1 = x1  << 4;
					i1 |= x2;
					sb.append((char) i1);
					i += 2;
				}
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the encoded "db:schema.table" key; null parts become empty, so (db, null, t) gives
	 * "db:.t".
	 */
	public static String getEncodedFullTable(String db, String schema, String table) {
		return encode(db)+":"+encode(schema)+"."+encode(table);
	}

}
