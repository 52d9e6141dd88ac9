/*
 * Holds the process-wide extract and load status codes, their descriptions and their last
 * timestamps as static fields, starting at "I"/"Idle" and 0. The setters synchronize on the class.
 */
package com.elnenia.flow.xlingest.main;

public class Status {

	public static long			extractTS			= 0L;
	public static long			loadTS				= 0L;
	public static String		extractStatus		= "I";
	public static String		extractStatusDesc	= "Idle";
	public static String		loadStatus			= "I";
	public static String		loadStatusDesc		= "Idle";

	public static synchronized void setExtractTS(long ts) {
		extractTS = ts;
		// The value is also forwarded to the XlMetrics gauge, which stores it divided by 1000.
		com.elnenia.flow.xlingest.metrics.XlMetrics.setLastExtractTime(ts);
	}

	public static synchronized void setLoadTS(long ts) {
		loadTS = ts;
		com.elnenia.flow.xlingest.metrics.XlMetrics.setLastLoadTime(ts);
	}

	public static synchronized void setExtractStatus(String code, String desc) {
		// A null argument leaves that field unchanged, so the code and the description can be
		// updated independently.
		if( code != null ) { extractStatus = code; }
		if( desc != null ) { extractStatusDesc = desc; }
	}

	public static synchronized void setLoadStatus(String code, String desc) {
		if( code != null ) { loadStatus = code; }
		if( desc != null ) { loadStatusDesc = desc; }
	}

}
