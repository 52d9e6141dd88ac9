/*
 * Records the outcome of a connection check as a map that JsonUtils turns into JSON. The
 * constructor sets the success flag to true, and setError appends panels to messageList. A panel
 * with status "E" sets success to false and adds a top-level status of "N", so isError and the
 * JSON always agree. Other statuses count as warnings and leave success unchanged.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.xlingest.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Methods to build error stack and produce JSON representation.
 */
public class ConnectionStatus {
	public static String FLD_SUCCESS = "success";
	public static String FLD_STATUS = "status"; // "N" on error
	public static String FLD_ERRORS = "messageList";
	/**
	 * This key matches FLD_STATUS but is written into each panel map rather than the top-level
	 * map, so the two never collide.
	 */
	public static String FLD_PANEL_STATUS = "status"; // "E" marks a fatal error
	public static String FLD_PANEL_SECTION = "topic";
	public static String FLD_PANEL_ERROR = "message";
	public static String FLD_PANEL_COMMENT = "comment";
	HashMap<String,Object> map = new HashMap<String,Object>();
	/**
	 * Create an instance of the class and
	 * initialize map with default status.
	 */
	public ConnectionStatus() {
		// Assume success.
		map.put(FLD_SUCCESS, true);
	}
	/**
	 * Add another panel to the list.
	 */
	public void setError(String section, String status, String shortError,
			String longError) {
		// Get good panel list or create if missing.
		List<Object> list = JsonUtils.getList(map, FLD_ERRORS);
		// The list is created on the first call only, so panels keep the order of the setError
		// calls.
		if (list == null) {
			list = new ArrayList<Object>();
			map.put(FLD_ERRORS, list);
		}
		// Add new panel.
		HashMap<String,Object> mapPanel = new HashMap<String,Object>();
		list.add(mapPanel);
		// Populate panel.
		mapPanel.put(FLD_PANEL_SECTION, section);
		// status must not be null, since equals is called on it below.
		mapPanel.put(FLD_PANEL_STATUS, status);
		// Warning or fatal error.
		if(status.equals("E")) {
			map.put(FLD_SUCCESS, false);
			map.put(FLD_STATUS, "N");
		}
		// A null or empty message leaves its key out of the panel.
		if(shortError!=null && shortError.length()>0)
			mapPanel.put(FLD_PANEL_ERROR, shortError);
		if(longError!=null && longError.length()>0)
			mapPanel.put(FLD_PANEL_COMMENT, longError);
	}
	/**
	 * Return true if error.
	 * This assumes that there are no additional panels
	 * when looking at the FLD_SUCCESS flag.
	 */
	public boolean isError() {
		return !((Boolean)map.get(FLD_SUCCESS));
	}
	/**
	 * Convert to JSON.
	 */
	public String getJson() {
		return JsonUtils.getJsonFromMap(map);
	}
	/**
	 * Return JSON.
	 */
	@Override
	public String toString() {
		return getJson();
	}
}
