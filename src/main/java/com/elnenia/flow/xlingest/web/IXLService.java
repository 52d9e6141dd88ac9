/*
 * Serves a monitoring and control web interface for a table ingest process by turning HTTP
 * requests into JSON answers. Handlers read request parameters or a JSON body and consult the
 * local and ingest configuration through ConfigFacade, the run results store, or the task thread
 * pool. Edits to configuration follow setParam and then saveConfig. Scheduling requests go to
 * TaskCreator or TaskGroup. Many handlers pass the posted table name through resolveConfigTableKey
 * before looking it up, and getDailySumm keeps a shared static cache of daily run statistics that
 * is guarded by its own lock.
 */
package com.elnenia.flow.xlingest.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.Build;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigOptions;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.db.DbAccess;
import com.elnenia.flow.xlingest.db.IXLResultsJson;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.main.Status;
import com.elnenia.flow.xlingest.onboard.XlOnboardRunningTrigger;
import com.elnenia.flow.xlingest.strategy.StrategyConstants;
import com.elnenia.flow.xlingest.thread.TaskCreator;
import com.elnenia.flow.xlingest.thread.TaskGroup;
import com.elnenia.flow.xlingest.thread.TaskScheduleResult;
import com.elnenia.flow.xlingest.thread.TaskThread;
import com.elnenia.flow.xlingest.thread.ThreadPool;
import com.elnenia.flow.xlingest.util.JsonUtils;
import com.elnenia.flow.xlingest.util.TabUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Public instance methods are request handlers that write JSON text to the response writer, built
 * either with Jackson or by string concatenation. The static helpers format values and resolve
 * keys, and the static arrays describe the settings forms.
 */
public class IXLService 
{
	// Name, Type, Description, Mandatory, Size
	static String[] configDetails = {
			"home_dir", "text", "Location of CDC installation", "Y", "40", 
			"web_port" , "number", "Web Port", "N", "6",
			ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS , "number", "No. of source threads", "N", "2",
			ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS , "number", "No of destination threads", "N", "2",
			"prod_id" , "text", "Product Id", "Y", "40",
			"key" , "text", "Licence Key", "Y", "40",
			"expiry" , "text", "Expiry", "Y", "40",
			ConfigOptions.CONFIG_SETTINGS_DST_DELETE, "boolean", "Delete on Sync", "N", "N",
			ConfigOptions.CONFIG_SETTINGS_SKIP_DISK_CHECK, "boolean", "Skip disk space check", "N", "N",
			ConfigManager.CONFIG_SETTINGS_PROC_ID, "text", "Service ID", "0", "32",
			ConfigOptions.CONFIG_SETTINGS_SLICER_RECS_THEN_SLICE, "number", "Slice - Max recs", "N", "20",
			ConfigOptions.CONFIG_SETTINGS_SLICER_SIZE_THEN_SLICE, "number", "Slice - Max size (bytes)", "N", "20",
			ConfigOptions.CONFIG_SETTINGS_SLICER_DURATION_SEC_THEN_SLICE, "number", "Slice - Max extract duration (seconds)", "N", "20"
	};
	
	// Name, Type, Description, Mandatory
	static String[] configMetaDetails = {
			"host", "text", "Database Host", "Y", 
			"port", "number", "Database Port", "N",
			"db", "text", "Database Name", "Y",
			"uid", "text", "User Id.", "Y",
			"pwd", "password", "Password", "Y"
	};
	
	/**
	 * Flat pairs with a stride of two: each even index holds a setting name and the next index
	 * holds its default text. The session defaults are turned into text by concatenating them with
	 * an empty string.
	 */
	public static String[] configDefaults = 
	{
			"home_dir", "../ingest", 
			ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS, "" + ConfigOptions.CONFIG_SETTINGS_SRC_SESSIONS_DEFAULT,
			ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS, "" + ConfigOptions.CONFIG_SETTINGS_DST_SESSIONS_DEFAULT
	};
	
	String sql;
	
	/**
	 * Groups digits in threes, for example 1234567 becomes 1,234,567 with the default locale's
	 * grouping symbol. Only an Integer is formatted, and any other input, including null or a
	 * Long, yields "0".
	 */
	public static String getFormattedNum(Object o)
	{
		DecimalFormat df = new DecimalFormat("##,###,###,##0");
		
		if ((o instanceof Integer))
			return df.format((Integer)o);
		else
			return "0";
			
	}
	
	/**
	 * Writes a sorted JSON array holding only the table keys from the local config, with no
	 * per-table settings. A missing table section yields [].
	 */
	public void getTabList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		
		ConfigManager cm = ConfigFacade.getLocalConfig();
		Map<String, Map<String,String>> mapMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null)
		{
			pw.println("[]");
			return;
		}
		
		List<String> list = new ArrayList<String>();
		for (String key : mapMap.keySet())
		{
			Map<String,String> map = mapMap.get(key);
			
			String sel = map.get("select");
			
			// A table without a select entry counts as selected. Lowercase y does not count,
			// because equals is case-sensitive here, unlike the list branch of getCRoom.
			if (sel == null || sel.equals("Y"))
				list.add(key);
		}
		
		Collections.sort(list);		
		
		ObjectMapper mapper = new ObjectMapper();
		pw.println(mapper.writeValueAsString(list));
	}
	
	/**
	 * Serialises the results store's summary object with Jackson as it stands.
	 */
	public void getTabRuns(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		ObjectMapper mapper = new ObjectMapper();
		pw.println((mapper.writeValueAsString(ConfigFacade.getResults().getSummary())));
	}
	

	/**
	 * Cache of per-day run statistics keyed by a yyyy-MM-dd date string. Past days are loaded once
	 * and kept, while today's entry is refreshed at most every five minutes using lastTimeToday.
	 * Access is guarded by synchronizing on this map in getDailySumm.
	 */
	static HashMap<String, HashMap<String,Object>> dailySummary = new HashMap<String, HashMap<String,Object>>();
	/**
	 * Wall-clock milliseconds of the last forced reload of today's entry. It starts at 0, so the
	 * first request that covers today always reloads it.
	 */
	static long lastTimeToday = 0;
	/**
	 * Writes a JSON array of daily statistics, oldest first, for days-ago offsets running from
	 * lim1 down to lim2. The limit parameter is "from,to" and defaults to "30,0", so "7,0" gives
	 * eight days, from a week ago through today. A day whose statistics fail to load is left out
	 * of the array.
	 */
	public void getDailySumm(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String limit = request.getParameter("limit");
		if (limit == null)
			limit = "30,0";
		
		// Both parts must parse as integers. A value such as "30" with no comma throws when lim[1]
		// is read, and the exception leaves the handler.
		String[] lim = limit.split(",");
		int lim1 = Integer.parseInt(lim[0]);
		int lim2 = Integer.parseInt(lim[1]);
		
		pw.print("[");
		boolean first = true;
		// Holding the map's lock for the whole loop serialises concurrent requests, so two
		// requests cannot both reload today, and lastTimeToday is read and written under the same
		// lock.
		synchronized (dailySummary)
		{
		for(int i = lim1; i >= lim2; i--)
		{
			String dt = getYMD(i);
			HashMap<String,Object> map = dailySummary.get(dt);
			
			// Today - recalculate every 5 min
			if (i==0 && System.currentTimeMillis() - lastTimeToday > 5*60*1000)
			{
				// Dropping the cached map forces a database read for today. The timestamp is
				// stamped before the read, so if the read fails, later requests within five
				// minutes still get the entry that was cached earlier.
				map = null;
				lastTimeToday = System.currentTimeMillis();
			}
				
			
			if (map == null)
			{
				try
				{
					// A successful read is cached, including today's. A failure is logged and that
					// day is left out of the output.
					DbAccess db = ConfigFacade.getDb(); 
					map = db.getDailyRunStats(dt);
					dailySummary.put(dt, map);
				} 
				catch (Exception ex)
				{
					ex.printStackTrace();
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.THP040, "loading previous data - " + ex);
				}
			}
			
			if (map != null)
			{
				if (!first)
					pw.print(",");
				first = false;
				// The id and dateTime fields are written into the cached map itself. id is the
				// days-ago offset of the current request, so a cached day gets a new id as days
				// pass.
				map.put("id", i);
				map.put("dateTime", dt);
				pw.print(JsonUtils.getJsonFromMap(map));
			}
		}
		}
		pw.print("]");
	}
	
	
	/**
	 * Returns the date that lies inx days before now, in the JVM's default zone, as yyyy-MM-dd;
	 * for example 1 gives yesterday and a negative value moves forward. Calendar.add carries the
	 * change across month and year boundaries.
	 */
	public static String getYMD(int inx)
	{
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DATE, -inx);
		
		SimpleDateFormat  dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		
		return dateFormatter.format(now.getTime()); 		
	}
	/**
	 * Builds a four-field JSON object by concatenation, reading each count with a separate call to
	 * the results store.
	 */
	public void getTableStats(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		pw.println("{\"tabCount\":" + ConfigFacade.getResults().getTableCount()  + 
				   ",\"recordCount\":" + ConfigFacade.getResults().getRecordCount() + 
				   ",\"sliceCount\":" + ConfigFacade.getResults().getSliceCount() +
				   ",\"partitionCount\":" + ConfigFacade.getResults().getPartitionCount() + "}");
	}
	
	/**
	 * Serialises the pool statistics map with JsonUtils rather than Jackson.
	 */
	public void getTaskStats(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		
		pw.println(JsonUtils.getJsonFromMap(IXLMain.getPool().getPoolStats()));
	}
	
	public void getTabSlices(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The posted tab may be a display form of the key. It is mapped to the stored key, trying
		// the ingest config before the local config, and then that key's slice summary is written.
		String tab = resolveConfigTableKey(request.getParameter("tab"), ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		PrintWriter pw = response.getWriter();
		
		ObjectMapper mapper = new ObjectMapper();
		pw.println((mapper.writeValueAsString(ConfigFacade.getResults().getTabSummary(tab))));
	}
	
	
	/**
	 * Lists every setting declared in configDetails, in declaration order, with its current value
	 * from the local config's main section. A setting absent from the config still appears, with
	 * an empty or false value.
	 */
	public void getConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		ConfigManager cm = ConfigFacade.getLocalConfig();
		
		Map<String,String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_MAIN, "");
		List<Object> list = new ArrayList<Object>();
		
		// configDetails holds five strings per setting, so a step of five lands on each setting
		// name.
		for (int i = 0; i < configDetails.length; i+=5)
		{
			String key = configDetails[i];
			String value = (map == null) ? null : map.get(key);
			
			list.add(getConfigEntry(key, value));
		}
		
		ObjectMapper mapper = new ObjectMapper();
		pw.println(mapper.writeValueAsString(list));
	}
	

	// Reports which read endpoint (replica vs primary) the source threads are using.
	public void getSourceEndpoint(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		Map<String,Object> omap = new HashMap<String,Object>();
		// The source site entry is read from the ingest config, not the local one. Its xhost value
		// is the optional read host.
		Map<String,String> src = ConfigFacade.getIngestConfig().getConfigSection(
				ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);

		String readHost    = (src == null) ? null : src.get("xhost");
		String sourceType  = (src == null) ? null : src.get(ConfigManager.CONFIG_PARAM_TYPE);
		// A read endpoint counts as configured only when the source type supports one and xhost
		// holds non-blank text. Otherwise the read port and database stay null and the mode is
		// primary.
		boolean configured = SrcDriver.supportsReadEndpoint(sourceType) && hasText(readHost);

		// Use the same resolver as the source threads.
		String readPort     = configured ? SrcDriver.resolveReadSetting(src, SrcDriver.ReadField.PORT, false) : null;
		String readDatabase = configured ? SrcDriver.resolveReadSetting(src, SrcDriver.ReadField.DATABASE, false) : null;

		// lastEndpoint = what the threads opened last; null means none opened yet.
		String lastEndpoint = SrcDriver.getLastEndpoint();

		String mode;
		// The checks run in a fixed order. A configuration with no read endpoint gives primary,
		// and a configured endpoint with nothing opened yet gives replica-pending. A fallback is
		// checked before the replica flag, so it is reported as primary-fallback whatever
		// isLastEndpointReplica returns.
		if (!configured)
			mode = "primary";
		else if (lastEndpoint == null)
			mode = "replica-pending";
		else if (SrcDriver.isLastEndpointFallback())
			mode = "primary-fallback";
		else
			mode = SrcDriver.isLastEndpointReplica() ? "replica" : "primary";

		omap.put("readEndpointConfigured", configured);
		omap.put("mode", mode);
		omap.put("lastEndpoint", lastEndpoint);
		// Joins host and port, for example a read host of " db1 " with port 5433 gives "db1:5433".
		// The host is trimmed and the resolved port is appended exactly as it was returned.
		omap.put("readEndpoint", configured ? readHost.trim() + (hasText(readPort)?  (":" + readPort) : "") : null);
		omap.put("readDatabase", readDatabase);

		String primaryHost = (src == null) ? null : src.get("host");
		String primaryPort = (src == null) ? null : src.get("port");
		// primaryEndpoint is null when the host is blank, and a blank port leaves only the trimmed
		// host, unlike the read endpoint, where the port is also trimmed.
		omap.put("primaryEndpoint", !hasText(primaryHost) ? null :
				primaryHost.trim() + (hasText(primaryPort) ? (":" + primaryPort.trim()) : ""));
		omap.put("primaryDatabase", (src == null) ? null : src.get("db"));

		ObjectMapper mapper = new ObjectMapper();
		pw.println(mapper.writeValueAsString(omap));
	}

	/**
	 * True only for a non-null string that holds at least one character above U+0020, because
	 * String.trim strips the rest.
	 */
	private static boolean hasText(String value)
	{
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Builds the form descriptor for one setting by scanning configDetails for key, and an
	 * undeclared key gets only its name. When IXLMain.isHelios is set, the key and expiry values
	 * are blanked. Boolean settings become true only for "Y", and any other null value becomes an
	 * empty string.
	 */
	private HashMap<String,Object> getConfigEntry(String key, String value)
	{
		HashMap<String,Object> entry = new HashMap<String,Object>(); 
		entry.put("name", key);
		
		for (int i = 0; i < configDetails.length; i+=5)
		{
			if (key.equals(configDetails[i]))
			{
				entry.put("type", configDetails[i+1]);
				entry.put("description", configDetails[i+2]);
				// mandatory is true only for "Y", so the Service ID row, whose flag is "0", is
				// reported as not mandatory. size stays a string.
				entry.put("mandatory", configDetails[i+3].equals("Y"));
				entry.put("size", configDetails[i+4]);
				if (IXLMain.isHelios && (key.equals("key") || key.equals("expiry")))
					entry.put("value", "");
				else if (configDetails[i+1].equals("boolean"))
					entry.put("value", value!=null && value.equals("Y"));
				else
					entry.put("value", value == null? "" : value);
			}			
		}
		return entry;
	}
	
	/**
	 * Applies a JSON array of {name, value} objects to the local config's main section and saves
	 * it. There are two passes. The first validates every slicer threshold, so one bad value
	 * rejects the whole request with HTTP 400 before anything changes. The second applies the
	 * values. Failures while reading, parsing or saving are logged and answered with success
	 * false, without changing the HTTP status.
	 */
	public void patchConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		StringBuffer sb = new StringBuffer();
		String line = null;
		try
		{
			BufferedReader reader = request.getReader();
			// Lines are joined without separators. JSON needs no newlines between tokens, and a
			// newline cannot appear unescaped inside a JSON string.
			while ((line = reader.readLine()) != null)
				sb.append(line);
			
			List<Object> list = JsonUtils.getListFromJson(sb.toString());
			// A null result means the body did not parse as a JSON list.
			if (list == null)
			{
				pw.println("{\"success\":false,\"message\":\"Invalid request body\"}");
				return;
			}
			ConfigManager cm = ConfigFacade.getLocalConfig();
			boolean keyUpdate = false;

			// Validate slicer thresholds before applying anything
			for (Object o : list)
			{
				// A non-blank slicer value must convert to a positive whole number: 5000 or "5000"
				// passes, while 0, -1, 2.5 or "abc" fails. A blank or null value passes, because
				// it means the setting is removed.
				HashMap<String,Object> map = JsonUtils.getMapFromObject(o);
				String key = (String)map.get("name");
				Object oval = map.get("value");
				if (isSlicerThreshold(key) && !isBlankSlicerValue(oval) && positiveLongSetting(oval) == null)
				{
					// Returning here, before the apply pass, leaves both the config and
					// StrategyConstants untouched.
					response.setStatus(400);
					pw.println("{\"success\":false,\"message\":\"Setting " + key + " must be a positive whole number\"}");
					return;
				}
			}

			for (Object o : list)
			{
				HashMap<String,Object> map = JsonUtils.getMapFromObject(o);
				
				String key = (String)map.get("name");
				// Any entry named key, even a blank one that is skipped below, triggers the
				// licence validity refresh after the loop.
				if (key.equals("key"))
					keyUpdate = true;

				Object oval = map.get("value");
				// Slicer thresholds are stored and pushed to StrategyConstants at once, so they
				// skip the generic conversion below.
				if (applyPostedSlicerSetting(cm, key, oval))
					continue;

				String value;
				// A Boolean becomes Y or N, a JSON null becomes an empty string, and numbers and
				// strings become their String.valueOf text, for example 8 becomes "8".
				if (oval instanceof Boolean)
					value = (((Boolean)oval).booleanValue()? "Y" : "N");
				else if (oval == null)
					value = "";
				else
				{
					value = String.valueOf(oval);

					// On Helios a blank licence key is ignored rather than clearing the running key.
					if (IXLMain.isHelios && key.equals("key") && value.isEmpty())
						continue;
				}

				cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, key, value);
			}
			
			// Runs after every entry has been set in the config and before the save.
			if (keyUpdate)
				ThreadPool.updateValidity(Central.getUpdatedLicenseDescription());
			
			cm.saveConfig();
			pw.println("{\"success\":true}");
		}
		catch (Exception ex)
		{
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CCT272, ex);
			pw.println("{\"success\":false,\"message\":\"" + ErrorCode.CCT272.format(ex) + "\"}");
		}		
	}

	/**
	 * Only null or a whitespace-only String counts as blank; 0 or an empty list does not.
	 */
	static boolean isBlankSlicerValue(Object oval)
	{
		return (oval == null) || (oval instanceof String && ((String)oval).trim().length() == 0);
	}

	/**
	 * Returns false for keys that are not slicer thresholds, so the caller handles them the
	 * generic way. For a blank value it removes the stored entry and resets the in-memory
	 * threshold. Otherwise it sets the matching StrategyConstants field and stores the value as
	 * decimal text. This relies on patchConfig's validation pass having accepted the value first,
	 * because a null from positiveLongSetting cannot be unboxed.
	 */
	static boolean applyPostedSlicerSetting(ConfigManager cm, String key, Object oval)
	{
		if (!isSlicerThreshold(key))
			return false;

		if (isBlankSlicerValue(oval))
		{
			cm.removeParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, key);
			StrategyConstants.resetSlicerThreshold(key);
			return true;
		}

		long parsed = positiveLongSetting(oval).longValue();
		// isSlicerThreshold admits only three keys, so any key that is neither the record nor the
		// size threshold is the duration threshold.
		if (key.equals(ConfigOptions.CONFIG_SETTINGS_SLICER_RECS_THEN_SLICE))
			StrategyConstants.SLICER_RECS_THEN_SLICE = parsed;
		else if (key.equals(ConfigOptions.CONFIG_SETTINGS_SLICER_SIZE_THEN_SLICE))
			StrategyConstants.SLICER_SIZE_THEN_SLICE = parsed;
		else
			StrategyConstants.SLICER_DURATION_SEC_THEN_SLICE = parsed;

		cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, key, Long.toString(parsed));
		return true;
	}

	/**
	 * Calling equals on the constant keeps a null key false instead of throwing.
	 */
	private static boolean isSlicerThreshold(String key)
	{
		return ConfigOptions.CONFIG_SETTINGS_SLICER_RECS_THEN_SLICE.equals(key) ||
				ConfigOptions.CONFIG_SETTINGS_SLICER_SIZE_THEN_SLICE.equals(key) ||
				ConfigOptions.CONFIG_SETTINGS_SLICER_DURATION_SEC_THEN_SLICE.equals(key);
	}

	/**
	 * Converts a posted JSON value to a positive long, or returns null when the value is not a
	 * whole number above zero. The branch taken depends on the runtime type the JSON parser
	 * produced.
	 */
	static Long positiveLongSetting(Object oval)
	{
		if (oval instanceof BigDecimal)
		{
			try
			{
				// longValueExact throws for a non-zero fraction or a value outside the long range,
				// so 1.5 or 1E30 becomes null. 10.0 is accepted as 10 because its fractional part
				// is zero.
				long parsed = ((BigDecimal) oval).longValueExact();
				return parsed > 0 ? Long.valueOf(parsed) : null;
			}
			catch (ArithmeticException ex)
			{
				return null;
			}
		}

		if (oval instanceof Double || oval instanceof Float)
		{
			double parsed = ((Number) oval).doubleValue();
			// Rejects NaN, the infinities and non-integers; for example 2.5 differs from its rint
			// value of 2.0.
			if (!Double.isFinite(parsed) || parsed != Math.rint(parsed))
				return null;
			// The cast saturates, so 1e19 becomes 9223372036854775807. That no longer equals the
			// double, so the value is rejected.
			long asLong = (long) parsed;
			return (asLong > 0 && asLong == parsed) ? Long.valueOf(asLong) : null;
		}

		if (oval instanceof Number)
		{
			// Other Number types, such as Integer and Long, go through longValue, and zero or a
			// negative value gives null.
			long parsed = ((Number) oval).longValue();
			return parsed > 0 ? Long.valueOf(parsed) : null;
		}

		if (oval instanceof String)
		{
			try
			{
				// The string is trimmed and parsed in base ten, so " 20 " gives 20, while "20.0"
				// or "1e3" gives null.
				long parsed = Long.parseLong(((String) oval).trim());
				return parsed > 0 ? Long.valueOf(parsed) : null;
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
		}

		return null;
	}
	
	
	/**
	 * Describes the metadata database connection from the local config's site section, using the
	 * four strings per entry in configMetaDetails. The password row always carries the fixed mask
	 * instead of its stored value.
	 */
	public void getMetaDb(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		ConfigManager cm = ConfigFacade.getLocalConfig();
		
		Map<String,String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA);
		// An absent section is treated as empty, so every value is null before the first setup.
		if (map == null)
			map = new HashMap<String,String>();	// not set up yet
		List<Object> list = new ArrayList<Object>();
		
		for (int i = 0; i < configMetaDetails.length; i+=4)
		{
			HashMap<String,Object> entry = new HashMap<String,Object>(); 

			String key = configMetaDetails[i];
			entry.put("name", key);
			entry.put("type", configMetaDetails[i+1]);
			entry.put("description", configMetaDetails[i+2]);
			entry.put("mandatory", configMetaDetails[i+3].equals("Y"));
						
			// The mask begins with four asterisks, which patchMetaDb recognises and skips, so
			// posting the form back unchanged keeps the stored password.
			if (key.equals("pwd") || key.equals("pwd2"))
				entry.put("value", "********");
			else if (configMetaDetails[i+1].equals("boolean"))
				entry.put("value", map.get(key).toString().equals("Y"));
			else
				entry.put("value", map.get(key));
			
			list.add(entry);
		}		
		ObjectMapper mapper = new ObjectMapper();
		pw.println(mapper.writeValueAsString(list));
	}	
	
	/**
	 * Writes posted {name, value} pairs into the metadata site entry and saves it. Each value is
	 * cast to String, so every posted value must be a JSON string.
	 */
	public void patchMetaDb(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		StringBuffer sb = new StringBuffer();
		String line = null;
		try
		{
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null)
				sb.append(line);
			
			List<Object> list = JsonUtils.getListFromJson(sb.toString());
			ConfigManager cm = ConfigFacade.getLocalConfig();
			
			for (Object o : list)
			{				
				HashMap<String,Object> map = JsonUtils.getMapFromObject(o);
				String key = (String)map.get("name");
				String value = (String)map.get("value");
				// A password value starting with **** is the mask from getMetaDb, so it is skipped
				// rather than stored over the real one.
				if ((key.equals("pwd") || key.equals("pwd2")) && 
					value.startsWith("****"))
					continue;

				// setParam creates the entry on a fresh home
				cm.setParam(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA, key, value);
			}

			cm.saveConfig();
			pw.println("{\"success\":true}");
		}
		catch (Exception ex)
		{
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CCT331, ex);
			pw.println("{\"success\":false,\"message\":\"" + ErrorCode.CCT331.format(ex) + "\"}");
		}		
	}

	
	/**
	 * Merges the ingest config's view of a table, namely its partition folder, with the local
	 * per-table settings and any run results into one JSON object. The tab is used exactly as
	 * given, with no key resolution. A table unknown to ingest yields {}, and one known to ingest
	 * but absent locally is reported with select false.
	 */
	public void getTabConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = request.getParameter("tab");
		PrintWriter pw = response.getWriter();
		Map<String,Object> omap = new HashMap<String,Object>();
		
		// Get table info from Ingest
		
		ConfigManager cmIngest = ConfigFacade.getIngestConfig();

		Map<String,String> ingestTabMap = cmIngest.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (ingestTabMap == null)
		{
			pw.println("{}");
			return;
		}		
		
		omap.put("id", tab);
		String partFolder = ingestTabMap.get("partition_folder");
		// A table counts as partitioned when partition_folder is non-empty, and the slicing fields
		// are then left out.
		boolean isPartition = ((partFolder != null) && (partFolder.length() > 0));
		omap.put("isPartition", isPartition);
		omap.put("partitionFolder", partFolder);

		
		// Local config
		ConfigManager cmComp = ConfigFacade.getLocalConfig();
		
		Map<String,String> compTabMap = cmComp.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (compTabMap != null)
		{
			String sel = compTabMap.get("select");
			// A missing select defaults to selected, as it does in getTabList.
			if (sel == null)
				sel = "Y";
			
			omap.put("select", sel.equals("Y"));
			
			omap.put("where", compTabMap.get("where"));
			if (!isPartition)
			{
				omap.put("sliceCol", compTabMap.get("sliceCol"));
				
				// For UI, not slices - slicelist
				String s = compTabMap.get("slices");
				// slices is stored as a string and split by SrcDriver.parseSliceLimits. It is sent
				// under sliceList, the name that patchTabConfig expects to receive back.
				if (s != null)
					omap.put("sliceList", Arrays.asList(SrcDriver.parseSliceLimits(s)));
				
				omap.put("prefixSize", compTabMap.get("prefixSize"));
				omap.put("sliceCount", compTabMap.get("sliceCount"));
			}
			
			// Task Status
			Long recCount = ConfigFacade.getResults().getTabCount(tab);
			if (recCount != null)
				omap.put("recCount", recCount);

			// The cast requires the results store to be an IXLResultsJson. addMapItem copies only
			// non-null fields, so a missing metric is left out of the JSON rather than written as
			// null.
			Map<String,Object> results = ((IXLResultsJson)ConfigFacade.getResults()).getResults(tab);
			// tap results only when available.
			if (results != null)
			{
				addMapItem(results, omap, "sliceType");
				addMapItem(results, omap, "srcMin");
				addMapItem(results, omap, "srcMax");
				addMapItem(results, omap, "srcRowSize");
				addMapItem(results, omap, "src1KTime");
			}
		}
		else 
			omap.put("select", false);		
				
		ObjectMapper mapper = new ObjectMapper();
		pw.println(mapper.writeValueAsString(omap));
	}
	
	private void addMapItem(Map<String, Object> src, Map<String,Object> dst, String item)
	{
		Object o = src.get(item);
		if (o != null)
			dst.put(item, o);
	}
	
	/**
	 * Takes one JSON object of table settings, turns its fields into string values, and writes
	 * them to the local table section named by its id, then saves. The writes and the save run
	 * while synchronized on ConfigFacade.getConfig(). If the slices string changed, the results
	 * store's slice limits for the table are reset from the new value.
	 */
	public void patchTabConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();

		StringBuffer sb = new StringBuffer();
		String line = null;
		try
		{
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null)
				sb.append(line);
			
			HashMap<String,Object> list = JsonUtils.getMapFromJson(sb.toString());
			if (list == null)
			{
				pw.println("{\"success\":false,\"message\":\"Invalid request body\"}");
				return;
			}
			
			HashMap<String,Object> tmap = new HashMap<String,Object>(); 

			for (String key : list.keySet())
			{
				// Process Strings and Boolean
				Object value = list.get(key);
				// Every string field, including id, is copied as it is. A field that is not a
				// string is kept only under one of the four names below and is otherwise dropped.
				if ((value instanceof String))
					tmap.put(key, (String)value);
				// Lists for display only. Internal format is a space-separated string slices
				else if (key.equals("sliceList"))
					tmap.put("slices", mapToList(value, " "));
				else if (key.equals("select"))
					tmap.put("select", ((Boolean)value) ? "Y" : "N");
				else if (key.equals("where"))
					tmap.put("where", value);
				else if (key.equals("sliceCol"))
					tmap.put("sliceCol", value);
			}

			// id names the table section to update and is used without resolveConfigTableKey.
			String tab = (String)tmap.get("id");
			
			synchronized(ConfigFacade.getConfig())
			{
			
				ConfigManager cm = ConfigFacade.getLocalConfig();

				boolean sliceChanged = false;
				for (String key : tmap.keySet())
				{
					// Every value must be a String or null by now, as the copying loop above
					// guarantees for the fields it keeps.
					String value = (String)tmap.get(key);
					// Reset only if slices change
					if (key.equals("slices"))
					{
						// The old value is read before setParam overwrites it. A missing entry
						// counts as "", so posting an empty slice list for a table that has none
						// is not a change.
						String oldValue = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab, key, "");
						sliceChanged = !value.equals(oldValue);
					}
					
					cm.setParam(ConfigManager.CONFIG_SECTION_TABLE, tab, key, value);
				}

				// The config is saved before the slice limits are reset, with both steps still
				// under the lock.
				cm.saveConfig();

				// Reset slice limits only if slice info changes.
				if (sliceChanged)
				{
					String slices = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab, "slices", "");
					String[] fld = SrcDriver.parseSliceLimits(slices);

					// When parsing leaves no limits, the table's slice limits are cleared;
					// otherwise the new boundaries are passed as a list.
					if (fld.length == 0)
						ConfigFacade.getResults().setTabSliceLimits(tab, false, null, null);
					else
						ConfigFacade.getResults().setTabSliceLimits(tab, false, Arrays.asList(fld), null);
				}
			}
			
			pw.println("{\"success\":true}");
		}
		catch (Exception ex)
		{
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CCT354, ex);
			pw.println("{\"success\":false,\"message\":\"" + ErrorCode.CCT354.format(ex) + "\"}");
		}		
	}

	/**
	 * Writes a paged, filtered view of every task in the pool. st is a set of state-code
	 * characters, so "RF" keeps tasks whose code is R or F. limit is "low,high", inclusive
	 * zero-based positions within the filtered sequence, so "0,9" returns the first ten matches.
	 * totalCount is the number of tasks that pass the filter, not the number written.
	 */
	public void getTaskList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String statusList = request.getParameter("st");
    		String limit = request.getParameter("limit");

		PrintWriter pw = response.getWriter();

   		int limitLow = -1;
    		int limitHigh = -1;
    		 
    			if (limit != null)
    			{
    				// A limit without a comma leaves both bounds at -1, so nothing is paged. If
    				// only the high part fails to parse, the low bound that was already parsed is
    				// kept.
    				int inx = limit.indexOf(",");
    				if (inx != -1)
    				try
    				{
    					limitLow = Integer.parseInt(limit.substring(0, inx));
    					limitHigh = Integer.parseInt(limit.substring(inx+1));
    				} 
    				catch (Exception ex) { }
    			}
    		 
		int inx = 0;
		boolean first = true;
		pw.print("{");
		pw.print("\"startIndex\":"+ limitLow + ",");
		pw.print("\"statusMask\":"+ jsonString(statusList) + ",");
		pw.println("\"taskList\":[");

		for(TaskThread t : IXLMain.getPool().getTaskList())
		{
    			char stat = t.getTaskStateCode();
    			if (statusList != null && statusList.indexOf(stat) == -1)
    				continue;
    		 
    			// A bound of -1 leaves that side open.
    			if ((limitLow == -1 || inx >= limitLow) &&
    				(limitHigh == -1 || inx <= limitHigh))
    			{
    				if (first == false)
    					pw.print(",");
    				else
    					first = false;
    		 
    				pw.print(t.getTaskJson());
    			}
	   		// inx counts every task that passes the filter, whether or not it falls inside the
	   		// page.
	   		inx++;
		}
		pw.print("],\"totalCount\":" + inx);
		pw.println("}");
    }
	
	/**
	 * Writes the JSON of the current tasks whose table equals the resolved key. It draws on
	 * getCurrentTaskList, whereas getTaskList uses the pool's full task list and has no table
	 * filter.
	 */
	public void getTableTaskList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = resolveConfigTableKey(request.getParameter("tab"), ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		PrintWriter pw = response.getWriter();
		
		boolean first = true;
		pw.println("[");

		for(TaskThread t : IXLMain.getPool().getCurrentTaskList())
		{
			if (t != null && t.getTable() != null && t.getTable().equals(tab))
			{
				if (first == false)
					pw.println(",");
				else
					first = false;

				pw.print(t.getTaskJson());
			}
		}
		pw.println();
		pw.println("]");

    }
	

	/**
	 * Marks the table as running through maybeSetRunning, then creates a count task and writes the
	 * schedule result. tab and col are used without key resolution.
	 */
	public void schedCount(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = request.getParameter("tab");
		String col = request.getParameter("col");
		XlOnboardRunningTrigger.maybeSetRunning(tab);

		PrintWriter pw = response.getWriter();
		TaskScheduleResult tsr = TaskCreator.createTableCountTask(tab, col);
		pw.println(tsr.toStringJson());
	}

	/**
	 * Schedules a slicing task. A partitioned table, one with a non-empty partition_folder in the
	 * ingest config, gets a partition task, and prf and num are ignored even if they failed to
	 * parse. Otherwise prf and num must both be integers. prefixSize is saved to the local config
	 * before the task is created, and a parse failure is returned as an {error} object.
	 */
	public void schedSlice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = request.getParameter("tab");
		String col = request.getParameter("col");
		
		String error = null;
		String s = request.getParameter("prf");
		
		int prefix = 0;
		try   
		{
			prefix =  Integer.parseInt(s);
		} 
		catch (NumberFormatException ex)
		{
			error = ex.getMessage();
		}
		
		int num = 0;
		// num is parsed only when prf succeeded, so error holds the first failure.
		if (error == null)
		{
			s = request.getParameter("num");
			try   
			{
				num =  Integer.parseInt(s);
			} 
			catch (NumberFormatException ex)
			{
				error = ex.getMessage();
			}			
		}
		
		PrintWriter pw = response.getWriter();

		ConfigManager ingestCM = ConfigFacade.getIngestConfig();
		String partitionFolder = ingestCM.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab, "partition_folder", ""); 
		
		TaskScheduleResult tsr;
		if (partitionFolder != null && partitionFolder.length() > 0)
		{
			tsr = TaskCreator.createTableSliceTask(tab, partitionFolder);
			pw.println(tsr.toStringJson());				
		}
		else if (error == null)
		{
			ConfigManager cm = ConfigFacade.getLocalConfig();

			cm.setParam(ConfigManager.CONFIG_SECTION_TABLE, tab, "prefixSize", ""+prefix);
			cm.saveConfig();
			
			tsr = TaskCreator.createTableSliceTask(tab, col, prefix, num);
			pw.println(tsr.toStringJson());
		}
		else
		{
			// Error.
			pw.println("{\"error\":\"" + JsonUtils.escape(error.replaceAll("\"", "'"))+ "\"}");
		}
	}	
	
	/**
	 * Rejects a missing or empty tab before asking TaskCreator for an automatic slicing task.
	 */
	public void schedAutoSlice(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = request.getParameter("tab");

		PrintWriter pw = response.getWriter();

		if (tab == null || tab.length() == 0)
			pw.println("{\"error\":\"Table parameter tab is required\"}");
		else
		{
			TaskScheduleResult tsr = TaskCreator.createAutoTableSliceTask(tab);
			pw.println(tsr.toStringJson());
		}
	}
	
	/**
	 * Schedules a quick compare of one slice, chosen by its zero-based index sl in the table's
	 * slice summary. The table must exist in both the local and the ingest config, and its key,
	 * filter and slice settings are passed on together with the slice's name from the summary.
	 */
	public void schedQuickCompare(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = request.getParameter("tab");
		tab = resolveConfigTableKey(tab, ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		String s = request.getParameter("sl");
		
		String error = null;
		int sliceInx = 0;
		try   
		{
			sliceInx =  Integer.parseInt(s);
		} 
		catch (NumberFormatException ex)
		{
			error = ex.getMessage();
		}
		
		PrintWriter pw = response.getWriter();
		
		Map<String,String> ixlMap = ConfigFacade.getLocalConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (ixlMap == null)
		{
			pw.println("{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " not found in config\"}");
			return;
		}

		Map<String,String> ingestMap = ConfigFacade.getIngestConfig().getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (ingestMap == null)
		{
			pw.println("{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " not found in Ingest\"}");
			return;
		}

		String pkey = ingestMap.get("pkey");			
		String partitionFolder = ingestMap.get("partition_folder"); 
		String sliceCol = ixlMap.get("sliceCol");
		String query = ixlMap.get("where");
		String slices = ixlMap.get("slices");
					
		List<HashMap<String,Object>> list = ConfigFacade.getResults().getTabSummary(tab);
		// An index past the end is rejected, so a table with 3 slices refuses sl 3. When sl failed
		// to parse, sliceInx stays 0 and this check still runs before the parse error is reported.
		if (list.size()-1 < sliceInx)
		{
			pw.println("{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " with " + list.size() + 
					" slices does not have slice " + sliceInx + "\"}");
			return;
		}

		String sliceName = (String)list.get(sliceInx).get("sliceName");
					
		if (error == null)
		{
			String msg = TaskCreator.createSliceQuickCompareTask(tab, pkey, query, 
					sliceCol, slices, partitionFolder, sliceName, sliceInx);
			pw.println(msg);
		}
		else
		{
			// Error.
			pw.println("{\"error\":\"" + JsonUtils.escape(error.replaceAll("\"", "'"))+ "\"}");
		}
	}	
	
	/**
	 * Works like schedQuickCompare but creates a sync task and needs no slice summary. An empty
	 * partition_folder becomes null before it is passed on. The table is marked running before the
	 * sl parse error is checked.
	 */
	public void schedDataSync(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String tab = request.getParameter("tab");
		tab = resolveConfigTableKey(tab, ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		String sliceSeq = request.getParameter("sl");
		
		String error = null;
		int sliceInx = 0;
		try   
		{
			sliceInx =  Integer.parseInt(sliceSeq);
		} 
		catch (NumberFormatException ex)
		{
			error = ex.getMessage();
		}
		
		PrintWriter pw = response.getWriter();
		
		ConfigManager cm = ConfigFacade.getLocalConfig();
		Map<String,String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (map == null)
		{
			pw.println("{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " not found in config\"}");
			return;
		}

		ConfigManager cm2 = ConfigFacade.getIngestConfig();
		Map<String,String> map2 = cm2.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (map2 == null)
		{
			pw.println("{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " not found in Ingest\"}");
			return;
		}

		XlOnboardRunningTrigger.maybeSetRunning(tab);
		
		String partitionFolder = cm2.getParamDeafult(ConfigManager.CONFIG_SECTION_TABLE, tab, "partition_folder", ""); 
		if (partitionFolder.equals(""))
			partitionFolder = null;
				
		String pkey = map2.get("pkey");			
		String sliceCol = map.get("sliceCol");
		String query = map.get("where");
		String slices = map.get("slices");
					
		if (error == null)
		{
			String msg = TaskCreator.createSliceSyncTask(tab, pkey, query, sliceCol, slices, partitionFolder, sliceInx);
			pw.println(msg);
		}
		else
		{
			// Error.
			pw.println("{\"error\":\"" + JsonUtils.escape(error.replaceAll("\"", "'"))+ "\"}");
		}
	}	
	
	public void cancelTask(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String runId = request.getParameter("id");
		
		PrintWriter pw = response.getWriter();
		
		// A null result means the cancel succeeded. Otherwise the returned message is escaped into
		// the FAILURE response.
		String msg = IXLMain.getPool().cancelTask(runId);
		if (msg == null)
			pw.println("{\"status\":\"SUCCESS\",\"message\":\"OK\"}");
		else
			pw.println("{\"status\":\"FAILURE\",\"message\":\"" +  JsonUtils.escape(msg) + "\"}");
			
	}
	
	
	/**
	 * The four group handlers differ only in the group type they pass to createTaskGroup, which
	 * resolves the table key and checks both configs.
	 */
	public void schedTaskGroupSync(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = request.getParameter("tab");
		String resp = createTaskGroup(TaskGroup.GroupType.TG_SYNC, tab);
		pw.println(resp);
	}
	public void schedTaskGroupForceSync(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = request.getParameter("tab");
		String resp = createTaskGroup(TaskGroup.GroupType.TG_SYNC_ALL, tab);
		pw.println(resp);
	}
	public void schedTaskGroupCompare(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = request.getParameter("tab");
		String resp = createTaskGroup(TaskGroup.GroupType.TG_COMPARE, tab);
		pw.println(resp);
	}
	public void schedTaskGroupForceCompare(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = request.getParameter("tab");
		String resp = createTaskGroup(TaskGroup.GroupType.TG_COMPARE_ALL, tab);
		pw.println(resp);
	}
	/**
	 * A table without a task group gives {}. Otherwise the group is cancelled and its status, as
	 * it stands after cancelGroup returns, is written.
	 */
	public void schedTaskGroupCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = resolveConfigTableKey(request.getParameter("tab"), ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		
		TaskGroup tg = IXLMain.getPool().getTaskGroup(tab);
		if (tg == null)
			pw.println("{}");
		else {
			tg.cancelGroup();
			pw.println(tg.getStatusJson());
		}
			
	}
	public void schedTaskGroupStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = resolveConfigTableKey(request.getParameter("tab"), ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		
		TaskGroup tg = IXLMain.getPool().getTaskGroup(tab);
		if (tg == null)
			pw.println("{}");
		else
			pw.println(tg.getStatusJson());
	}
	
	
	/**
	 * Resolves tab, requires it in both the local and the ingest config, and marks it running. It
	 * then registers a new group of the given type and returns the group's status JSON. A missing
	 * table is returned as an {error} string rather than thrown.
	 */
	private String createTaskGroup(TaskGroup.GroupType type, String tab)
	{
		tab = resolveConfigTableKey(tab, ConfigFacade.getIngestConfig(), ConfigFacade.getLocalConfig());
		ConfigManager cm = ConfigFacade.getLocalConfig();
		
		Map<String,String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (map == null)
			return "{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " not found in config\"}";

		ConfigManager cm2 = ConfigFacade.getIngestConfig();
		Map<String,String> map2 = cm2.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
		if (map2 == null)
			return "{\"error\":\"Table " + JsonUtils.escape(String.valueOf(tab)) + " not found in Ingest\"}";
				
		XlOnboardRunningTrigger.maybeSetRunning(tab);
		TaskGroup grp = TaskGroup.addTaskGroup(type, tab);
		return grp.getStatusJson();
	}

	/**
	 * Maps a posted table name to the key actually stored. Configs are tried in argument order.
	 * Within each, an exact key wins, then a candidate from TabUtils.configTableKeyCandidates,
	 * then the single key whose display form equals tab. A null or empty tab, or a display form
	 * shared by two or more keys, returns tab unchanged at once without trying later configs. If
	 * nothing matches anywhere, tab is returned as given.
	 */
	static String resolveConfigTableKey(String tab, ConfigManager ... configs)
	{
		if (tab == null || tab.length() == 0)
			return tab;

		for (ConfigManager config : configs)
		{
			if (config == null)
				continue;

			Map<String,Map<String,String>> tables = config.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
			if (tables == null)
				continue;

			if (tables.containsKey(tab))
				return tab;

			String displayed = null;
			int displayMatches = 0;
			for (String key : tables.keySet())
			{
				if (TabUtils.displayEncodedTableKey(key).equals(tab))
				{
					displayMatches++;
					displayed = key;
				}
			}

			// Ambiguity is checked before the candidates, so an ambiguous display name stays
			// unresolved even if one of the candidate keys exists.
			if (displayMatches > 1)
				return tab;

			for (String candidate : TabUtils.configTableKeyCandidates(tab))
			{
				if (tables.containsKey(candidate))
					return candidate;
			}

			// A unique display match is used only after every candidate has failed in this config.
			if (displayMatches == 1)
				return displayed;
		}

		return tab;
	}

	/**
	 * Joins the name field of each map in the list, separated by sep. A map without a name adds
	 * the text null.
	 */
	private String mapToList(Object o, String sep)
	{
		StringBuffer sb = new StringBuffer();
		List<HashMap<String,Object>> list = (List<HashMap<String,Object>>)o;
		for (HashMap<String,Object> map : list)
		{
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(map.get("name")); 
		}
		return sb.toString();
	}

	
	public void getHostTabList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		
		ConfigManager cm = ConfigFacade.getIngestConfig();
		// The ingest config is reloaded before its table section is read.
		cm.loadConfig();
		Map<String,Map<String,String>> mapMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
		
		List<Map<String,String>> tables = new ArrayList<Map<String,String>>();
		if (mapMap != null)
		{
			for (String tab : mapMap.keySet())
			{
				Map<String,String> map = mapMap.get(tab);
				// Unlike getTabList, a table is kept only when its select is exactly "Y", so a
				// missing select excludes it.
				if (!"Y".equals(map.get("select")))
					continue;

				Map<String,String> table = new HashMap<String,String>();
				table.put("id", tab);
				table.put("name", TabUtils.displayEncodedTableKey(tab));
				// Each entry carries the stored key as id, its display form as name, and skip,
				// which defaults to N.
				table.put("skip", (map.get("skip") == null)? "N" : map.get("skip"));
				tables.add(table);
                        }
                }
                pw.println(new ObjectMapper().writeValueAsString(tables));
        }
	
	public void getHostTabColList (HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter pw = response.getWriter();
		String tab = request.getParameter("tab");

		// Opens a source connection, reads the table's metadata, and closes the connection in the
		// finally block even if the metadata call throws. A failure to close is only logged.
		SrcDriver sd = SrcDriver.create("0");
		Object conn = null;
		MDTable mdt;
		try
		{
			conn = sd.createConnRetry();
			mdt = IXLMain.getMDTable(conn, tab);
		}
		finally
		{
			if (conn != null)
				try {sd.closeConn(conn);} catch (Exception ex) {Central.log(LogMessage.LOG_TYPE.ERROR, "Error(IXL1142): Error " + ex);}
		}

		boolean isFirst = true;
		pw.print("[");
		for (MDColumn mc : mdt.colList)
		{
			// Column names are written by concatenation, one per line, inside the JSON array.
			pw.print((isFirst? "" : ",") + "\n\t\"" + mc.colName + "\"");
			isFirst = false;
		}
		pw.println("\n]");
	}
		

    /** Formats {@link CustomerLog} state as the JSON {@code customerLogging} object. */
    static String customerLoggingJson(SimpleDateFormat sdfUTC)
    {
        // A value of 0 means nothing has been written yet, and it is emitted as JSON null;
        // otherwise it is formatted with the caller's UTC formatter.
        long last = CustomerLog.getLastSuccessfulWrite();
        String reason = CustomerLog.getLastFailureReason();
        // message and lastFailureReason go through jsonString, so null becomes JSON null and other
        // text is escaped.
        return "{\"state\":\"" + CustomerLog.getState()
                + "\",\"message\":" + jsonString(CustomerLog.getMessage())
                + ",\"lastSuccessfulWrite\":" + (last == 0 ? "null" : "\"" + sdfUTC.format(new Date(last)) + "\"")
                + ",\"lastFailureReason\":" + jsonString(reason)
                + ",\"rowsWritten\":" + CustomerLog.getWrittenTotal() + "}";
    }

	/**
	 * Returns the unquoted literal null for null input, and otherwise the output of
	 * JsonUtils.escape wrapped in double quotes.
	 */
	private static String jsonString(String s)
	{
		return (s == null) ? "null" : "\"" + JsonUtils.escape(s) + "\"";
	}

	/**
	 * Dispatches on func. status writes a health object, list writes the selected tables from
	 * Central's config manager, and event writes {}. Any other or missing func writes nothing.
	 */
	public void getCRoom(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String func = request.getParameter("func");
		PrintWriter pw = response.getWriter();
		
		if (func != null && func.equals("status")) 
		{
			// Both formatters use the same pattern with no zone suffix. One is pinned to UTC and
			// the other uses the JVM default zone, so generated and localTime differ by the local
			// offset.
			SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

			File file = new File(XlPaths.root());
			// Free disk space under XlPaths.root() is truncated to whole GiB, so 5,905,580,032
			// bytes gives 5. Free memory is truncated to MiB and counts only the free part of the
			// heap currently allocated.
			int sizeGB = (int)((double)file.getFreeSpace() / (1024*1024*1024));
			int memSizeMB = (int)((double)Runtime.getRuntime().freeMemory() / (1024*1024));
			// The configured source database name becomes instanceName with _XL appended, or null
			// when the name is empty.
			String name = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_REM_LOG,
					ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, "");
			
			// lastExtract and lastLoad are left out entirely while their timestamps are 0.
			pw.println("{\"status\":\"on\"," +
					"\"generated\":\"" + sdfUTC.format(new Date()) + "\"," +
					"\"localTime\":\"" + sdfLocal.format(new Date()) + "\"," +
					"\"instanceName\":" + ((name.length() == 0) ? "null" : "\"" + name + "_XL" + "\"") + "," + 
					"\"product\":\"" +  Build.product +  "\"," +
					"\"release\":\"" +  Build.getInstance().getVersion() + "\"," +
					"\"build\":\"" +  Build.getInstance().getBuild() + "\"," +
					"\"expiry\":\"" +  Central.getUpdatedLicenseDescription().getExpiryDescription() + "\"," +
					"\"extractStatus\":\"" + Status.extractStatus + "\"," +
					"\"extractStatusDesc\":\"" + Status.extractStatusDesc + "\"," +
					"\"loadStatus\":\"" + Status.loadStatus + "\"," +
					"\"loadStatusDesc\":\"" + Status.loadStatusDesc + "\"," +
					"\"customerLogging\":"+ customerLoggingJson(sdfUTC) + "," +
					"\"diskFreeGB\":" + sizeGB + "," +
					"\"memFreeMB\":" + memSizeMB +
					((Status.extractTS == 0) ? "" : ",\"lastExtract\":\"" + sdfUTC.format(Status.extractTS) + "\"") +
					((Status.loadTS == 0) ? "" : ",\"lastLoad\":\"" + sdfUTC.format(Status.loadTS)+ "\"") +
					"}");
		} 
		else if (func != null && func.equals("list")) 
		{
			ConfigManager cm = Central.getConfigManager();

			// Writes nothing when there is no table section.
			Map<String,Map<String,String>> mapMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
			if (mapMap == null)
				return;
			
			pw.print("[");
			boolean isFirst = true;
			for (Iterator<String> it = mapMap.keySet().iterator(); it.hasNext();)
			{
				String tab = it.next();
				Map<String,String> map =  mapMap.get(tab);
				
				String sel = map.get("select");
				String xfer = map.get("xfer");
				String pFolder = map.get("partition_folder"); 
				
				// Here select is compared ignoring case, so y counts, and a missing select also
				// counts.
				if (sel == null || sel.equalsIgnoreCase("Y"))
				{
					if (isFirst)
						isFirst = false;
					else
						pw.print(",");
					
					// A missing xfer setting is written as the quoted text null, and isPartitioned
					// is true only for a non-empty partition_folder.
					pw.print("{\"tableName\":\"" + tab + "\"," + 
							"\"transfer\":\"" + xfer  + "\"," + 
							"\"isPartitioned\":" + ((pFolder == null || pFolder.length() == 0)? "false" : "true") +
							"}");
				}
			}
			pw.println("]");
		}
		else if (func != null && func.equals("event"))
		{
			pw.println("{}");
		}
	}


	/**
	 * Parses a JSON object into a HashMap with Jackson. Null input gives an empty map, while
	 * unparsable text or JSON that is not an object gives null, so callers must tell the two cases
	 * apart.
	 */
	public static HashMap<String,Object> getMapFromJson(String s)
	{
	    if (s == null)
	            return  new HashMap<String,Object>();

		try
		{
			return (HashMap<String,Object>) (new ObjectMapper()).readValue(s, HashMap.class);
		} 
		catch (Exception ex)
		{
			return null;
		}
	}
}
