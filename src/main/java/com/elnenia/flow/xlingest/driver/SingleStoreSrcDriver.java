/*
 * Source driver for the destination's own database kind (rds.sstfe). It speaks MySQL's SQL, so it
 * extends MysqlSrcDriver; the JDBC driver and URL are the destination's, and column metadata is
 * read from INFORMATION_SCHEMA through SingleStoreColumnMetadata.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.xlingest.Build;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.SingleStoreColumnMetadata;

import java.sql.Connection;
import java.util.Map;

public class SingleStoreSrcDriver extends MysqlSrcDriver {

	public SingleStoreSrcDriver() {
	}

	@Override
	public String getDriver() {
		return "com.elnenia.jdbc.Driver";
	}

	@Override
	public String getDbUrl() {
		String port = getConnectPort();
		String dbName = getConnectDb();
		String key = getConnectOptions();
		return "jdbc:singlestore://" + getConnectHost() + ((port == null || port.length() == 0) ? "" : ":" + port) +
				((dbName == null || dbName.length() == 0) ? "" : "/" + dbName) + "?connectionAttributes=program_name:" + Build.product +
				",program_version:" + Build.getInstance().getVersion() + "b" + Build.getInstance().getBuild() +
				((key == null || key.length() == 0) ? "" : "&" + key);
	}

	@Override
	public MDTable getMDTable(Object c, String tab) throws Exception {
		MDTable mt = new MDTable(tab);
		String[] args = getMetadataArgs(mt);
		mt.colList.addAll(SingleStoreColumnMetadata.fetchColumns((Connection) c, args[0], args[2]));
		// The inherited type checks match plain upper-case names, and DATETIME is this kind's timestamp
		for (MDColumn mc : mt.colList) {
			mc.colType = normalizeColType(mc.colType).replace("DATETIME", "TIMESTAMP");
		}
		if (mt.colList.size() == 0) {
			throw new TaskThreadException(TaskThreadException.ERROR_CODES.UNKNOWN_ERROR, "No columns found for table " + tab);
		}
		Map<String, String> map = new ConfigTabList(Central.getConfigManager()).getTabDetails(mt.getFullEncodedTable());
		if (map != null && map.get("mask") != null) {
			mt.setMasks(map.get("mask"));
		}
		return mt;
	}

}
