/*
 * Represents one log entry. At construction it is stamped with the current time in local and UTC
 * form and with the creating thread's name, whose text before the first colon becomes the topic.
 * Messages that start with certain prefixes get indentation level 1. toString renders a one-line
 * entry, except that SVC-topic entries print their bare text. The next field chains entries
 * together for getNext.
 */
package com.elnenia.flow.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogMessage 
{
	public static final String SVC_TOPIC = "SVC";
	public enum LOG_TYPE
	{
		ERROR  ('E', "Error"),
		WARNING('W', "Warning"),
		DEBUG  ('D', "Debug"),
		INFO   ('I', "Info");
		
		private final char code;
		private final String label;
		LOG_TYPE(char code, String label)
		{ this.code = code; this.label = label; }
		public char code()
		{ return code; }
		public String label()
		{ return label; }
	}
	
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
	public static SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
	static {sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));}
	public Date date;
	public String dateStr;
	public String utcDateStr;
	LOG_TYPE msgType;
	int level; // indentation depth used by toString()
	String topic;
	String threadName;
	public String message;
	LogMessage next = null;

	private static int getRank(final String msg) {
		if (msg == null) {
			return 0;
		}

		for (var prefix : RANK_1_PREFIXES) {
			if (msg.startsWith(prefix)) {
				return 1;
			}
		}

		return 0;
	}

	private static final String[] RANK_1_PREFIXES = new String[] {
		"Extracting",
		"Extracted",
		"Load file",
		"Loaded file",
	};

	public LogMessage(LOG_TYPE type, String msg) 
	{
		if (type == null)
			throw new IllegalArgumentException("message type is required");
		level = getRank(msg);
		msgType = type;
		message = msg;
		date = new Date();
		synchronized (sdf) { dateStr = sdf.format(date); }
		synchronized (sdfUTC) { utcDateStr = sdfUTC.format(date); }
		
		threadName = Thread.currentThread().getName();
		// HTTP worker threads are renamed to a fixed WEB form, so their topic is WEB. A name with
		// no colon, such as main, gets topic MSC.
		if (threadName.startsWith("http-"))
			threadName = "WEB:000000:0000";
		int inx = threadName.indexOf(":");
		if (inx == -1)
			topic = "MSC";
		else
			topic = threadName.substring(0,inx);
	}
	
	public void setTopic(String topic_)
	{
		topic = topic_;
		// Swaps the first three characters for the new topic, so EXT:000001:0002 with SVC becomes
		// SVC:000001:0002. A name shorter than three characters makes substring throw.
		threadName = topic+threadName.substring(3);
	}
	
	public boolean isSvcMessage()
	{
		return topic.equals(SVC_TOPIC);
	}
	
	public LOG_TYPE getMsgType()
	{
		return msgType;
	}

	public String getTopic()
	{
		return topic;
	}
	
	public LogMessage getNext() 
	{
		return next;
	}

	public String getJsonMessage() {
		return this.message.replaceAll("\"", "'");
	}

	@Override
	public String toString() 
	{
		if (isSvcMessage())
			return message;
		
		String tab = "";
		switch(level)
		{
			case 0: tab = ""; break;
			case 1: tab = "\t"; break;
			case 2: tab = "\t\t"; break;
			case 3: tab = "\t\t\t"; break;
			default: tab = "\t\t\t\t"; break;
		}

		// Example: an ERROR at level 1 on thread EXT:000001:0002 gives the date, then
		// [E1:EXT:000001:0002], then one tab before the text.
		return dateStr+" ["+msgType.code()+level+":"+threadName+"] "+tab+message;
	}

	
}
