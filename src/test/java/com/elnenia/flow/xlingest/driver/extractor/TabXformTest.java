/*
 * Checks that the newcol setting ctime@M[HHmmss] on a table adds a destination column named ctime
 * of type TIME, placed after the source column.
 */
package com.elnenia.flow.xlingest.driver.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigManagerDummy;
import com.elnenia.flow.xlingest.main.Central;

import org.junit.jupiter.api.Test;

/** The destination columns TabXform derives from a table's newcol settings. */
class TabXformTest {

	@Test
	void aNewColumnFromATimeSpecIsATime() {
		ConfigManagerDummy cm = new ConfigManagerDummy();
		Central.setConfigManager(cm);
		cm.setParam(ConfigManager.CONFIG_SECTION_TABLE, "default:xlv.t", "newcol.c", "ctime@M[HHmmss]");
		MDTable t = new MDTable("default:xlv.t");
		MDColumn col = new MDColumn();
		col.colName = "c";
		col.colType = "VARCHAR";
		t.colList.add(col);
		// Index 0 holds the one source column c, so index 1 is the added column.
		MDColumn added = new TabXform(t).getDestCols().get(1);
		assertEquals("ctime TIME", added.colName + " " + added.colType);
	}
}
