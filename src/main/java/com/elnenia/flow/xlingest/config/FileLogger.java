/*
 * Writes log lines through FlowLogback under a prefix, keeps the last 100 formatted lines in
 * memory and remembers the latest ERROR message per topic. Only the no-argument instance, with
 * prefix "ingestxl", also echoes lines to the console.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.common.log.FlowLogback;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.Loggable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileLogger extends Loggable {

	static final int MAX_LOG_ITEMS = 100;
	String logFile = null;
	String prefix = "ingestxl";
	/**
	 * False for prefixed loggers, which then write only through their own appender.
	 */
	boolean mainLog = true;
	List<String> logList = new ArrayList<String>();
	HashMap<String,LogMessage> lastError = new HashMap<String,LogMessage>(); 
	
	public FileLogger(){
		open();
	}
	
	public FileLogger(String prefix) {
		this.prefix = prefix;
		mainLog = false;
		open();
	}
	
	// Rebinds the main log appender.
	public static void reopen() {
		FlowLogback.install("ingestxl", XlPaths.log());
	}

	private void open() {
		FlowLogback.install(prefix, XlPaths.log());
		logFile = FlowLogback.currentFile(prefix);
	}
	
	public void writeLine(String logline) {
		
		if (!FlowLogback.write(prefix, logline)) {
			System.out.println("No log file");
		}
	}

	@Override
	public synchronized void log( LogMessage.LOG_TYPE logType, String msg ) {
		
		log(logType,null,msg);
	}
	
	@Override
	public synchronized void log( LogMessage.LOG_TYPE logType, LOG_TOPIC topic, String msg ) {
		// Re-read on each call so logFile names whatever file FlowLogback currently reports for
		// the prefix.
		logFile = FlowLogback.currentFile(prefix);
		String s = formatLog( msg );		
		
		logList.add(s);
		// Drops the oldest lines so at most MAX_LOG_ITEMS remain.
		while (logList.size() > MAX_LOG_ITEMS) {
			logList.remove(0);
		}
		writeLine( s );
		recordError(logType, topic, msg);

		if (mainLog && !FlowLogback.console(s)) {
			System.out.println(s);
		}
	}

	private void recordError(LogMessage.LOG_TYPE logType, LOG_TOPIC topic, String msg) {

		if (logType != LogMessage.LOG_TYPE.ERROR) {
			return;
		}
		LogMessage lm = new LogMessage(logType, msg);
		// Keyed by the given topic's name, else by the topic LogMessage derives; a newer error
		// replaces the older one under that key.
		String key = topic != null ? topic.name() : lm.getTopic();
		synchronized (lastError) {
			lastError.put(key, lm);
		}
	}
	
	@Override
	public LogMessage getLastMessage(String name) {
		synchronized (lastError) {
			return lastError.get(name);
		}
	}

	
	public PrintWriter getLogOutput() {
		return FlowLogback.writer(prefix);
	}
	
	public synchronized Iterator<String> getLogLines() {
		return new ArrayList<String>(logList).iterator();
	}
}
