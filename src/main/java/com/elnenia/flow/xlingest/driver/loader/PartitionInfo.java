/*
 * Looks up the partition-folder format configured for one source table and, when there is one,
 * turns records of that table into folder names through PartitionName. The table name is split
 * into three parts and rebuilt as part0:part1.part2 to form the lookup key, with default standing
 * in for a null first part.
 */
package com.elnenia.flow.xlingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.util.Map;

public class PartitionInfo
{
	String pFolder = null;
	PartitionName pName = null;

	String srcTab;

	public PartitionInfo(ConfigManager cm, String tabName)
	{
		String[] fld = TabUtils.splitTable(tabName);

		if (fld[0]==null)
		{
			fld[0] = "default";
		}

		srcTab = fld[0] + ":" + fld[1] + "." + fld[2];

		ConfigTabList ct = new ConfigTabList(cm);

		Map<String, String> map = ct.getTabDetails(srcTab);

		if (map==null)
		{
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SPI70, "Entry for table " + srcTab + " not found");
		}

		if (map != null)
		{
			pFolder = map.get("partition_folder");

			if (pFolder != null)
			{
				pName = new PartitionName(pFolder);
			}
		}
	}

	public boolean isPartitioned()
	{
		// True only when the table entry has a partition_folder value; otherwise getPartitionName
		// returns null.
		return (pFolder != null);
	}

	public String getPartitionName(String[] rec)
	{
		if (pName != null)
		{
			return pName.getPartitionName(rec);
		}

		return null;
	}
}
