/*
 * Subclasses supply log and getLastMessage. The topic-aware and recoverable overloads fall back to
 * plain log, so the topic is dropped unless a subclass overrides them. processLog is an empty
 * hook, and formatLog prefixes a message with the Date.toString form of the current time.
 */
package com.elnenia.flow.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for objects that write log messages. A {@link LogBuffer} can be
 * attached to keep the collected messages.
 * 
 * This class also holds the list of thread topics used to group log messages.
 */

public abstract class Loggable 
{
	//  LOG MESSAGES TOPICS
	public static enum LOG_TOPIC
	{
		EXT, // extraction messages
		LDR, // loader messages
		WEB, // Web messages
		MSC, // Miscellaneous messages     
		SCH, // Scheduler
		SVC // services messages 
	};
	
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
	/**
	 * Null until setLogBuffer attaches one; getLogBuffer returns it as is.
	 */
	protected LogBuffer buffer = null;

	public void setLogBuffer(LogBuffer lb)
	{ buffer = lb; }
	
	public LogBuffer getLogBuffer()
	{ return buffer; }
	
	abstract public void log(LogMessage.LOG_TYPE type, String msg);
	
	public void log(LogMessage.LOG_TYPE type, LOG_TOPIC topic, String msg)
	{ log(type, msg); } // may be overridden
	
	public void logRecoverable(LogMessage.LOG_TYPE type, String msg)
	{ log(type, msg); } 
	
	abstract public LogMessage getLastMessage(String threadName);
	
	public static String formatLog(String msg) {
		Date date = new Date();
		return date+": "+msg;
	}

	public void processLog(LogMessage msg) {
	}

}
