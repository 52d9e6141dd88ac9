/*
 * Converts an OData Atom feed, read through SAX, into pipe-delimited rows handed to a Writer. Each
 * m:properties element starts a row whose first field is an operation flag, and each child
 * property adds a field when it closes. The columns still expected are tracked so that skipped
 * columns become blanks. When the entry closes, an ingestion timestamp is appended and the row is
 * written after the table name. The href of each link element is kept in nextUrl, and the shared
 * text buffer is cleared after every end tag.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OdataSAXParser extends DefaultHandler {
	private boolean inProperties = false;
	private boolean inLink = false;
	/**
	 * Primary key columns from the table configuration, minus the change-tracking columns; an
	 * empty value in one of them marks the row's update flag as I.
	 */
	private List<String> pKeyList = new ArrayList <String>();
	private LinkedList<String> colList = new LinkedList<>();
	/**
	 * Maps an upper-case column name without the d: prefix to a date pattern, which getFloatDate
	 * uses to convert numeric timestamps.
	 */
	private HashMap <String, String> tsMap = new HashMap<>();
	private List<String> rowData;
	private StringBuilder characters = new StringBuilder();
	/**
	 * Each later link element overwrites this, so it ends up holding the href of the last link
	 * seen.
	 */
	public String nextUrl;
	private String uOrI;
	private String rocancel = "";
	boolean isInitial; 
	InputStream is;
	ExtractResult result;
	MDTable table;
	String column;
	/**
	 * The columns not yet seen in the current entry: endElement removes each one as its property
	 * arrives, and every entry starts again from the full list in allColumns.
	 */
	private LinkedList<String> allCol;
	private List<String> allColumns;
	private  Writer writer;
	public  int tabInsCount;
	/**
	 * Reads pkey from the table's config entry and splits it on commas; a null map leaves the key
	 * list empty, and any exception is logged with SO143 while construction carries on.
	 */
	public OdataSAXParser(InputStream is,ExtractResult result,MDTable table, boolean isInitial, LinkedList<String> column,Writer writer)
	{
		this.is = is;
		this.result = result;
		this.table = table;
		this.isInitial = isInitial;
		this.allCol = column;
		this.allColumns = new ArrayList<String>(column);
		this.writer = writer;
		try 
		{
			if(pKeyList.size()<=0)
			{
				ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
				Map <String, String> map = ct.getTabDetails(table.getFullEncodedTable());
				String pkey = null;
				if(map!=null)
				{
					pkey = map.get("pkey");
					// modifiable copy so the change-tracking columns can be removed below
					pKeyList = new ArrayList<String>(Arrays.asList(pkey.split(",")));
				}
			}
			// Change-tracking columns are removed so that matchPKey never treats their empty
			// values as missing keys.
			pKeyList.remove("ROCANCEL");
			pKeyList.remove("ODQ_CHANGEMODE");
			pKeyList.remove("ODQ_ENTITYCNTR");
		}
		catch (Exception e1) 
		{
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SO143, "Failed to fetch primary key of table : " + table.table);
		} 		
	}
	public OdataSAXParser() {
	}	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals("m:properties")) {
			inProperties = true;
			rowData = new ArrayList<>();
			characters = new StringBuilder();
			colList = new LinkedList<>();
			allCol = new LinkedList<>(allColumns);
			uOrI = "U";
			rocancel = "";
			if(isInitial)
			{
				rowData.add("A");
			}
			else
			{
				rowData.add("I");
			}
		}
		else if (qName.equals("link")) 
		{
			inLink = true;
			// The href is taken from the start tag; any text inside the link is buffered but
			// thrown away at its end tag.
			nextUrl = attributes.getValue("href");
		} 
		else if (inProperties && !qName.equals("m:properties"))
		{		
			colList.add(qName.replace("d:", ""));
		}	
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// This is an alias, so removals below change allCol itself.
		LinkedList<String> allcolumn = allCol;
		if (inProperties && !qName.equals("m:properties")) 
		{
			String content = characters.toString().trim();	
			// Columns missing from the feed before this one are filled with blanks
			for(Iterator<String> iterator = allcolumn.iterator();iterator.hasNext();) 
			{
				String col = iterator.next();
				// Change-tracking columns stop the scan at once, so they never cause blank
				// padding. With allCol [A,B,C] and d:C arriving, A and B each add a blank and are
				// removed, and the scan stops at C.
				if(qName.equalsIgnoreCase("d:ROCANCEL") || qName.equalsIgnoreCase("d:ODQ_CHANGEMODE") || qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR"))
				{
					break;
				}
				else if(col.equalsIgnoreCase(qName.replace("d:", "")))
				{
					break;
				}
				else {
					rowData.add(" ");
					iterator.remove();
				}
			}
			// Removing the matched column means the next property's scan starts just after it.
			allcolumn.remove(qName.replace("d:", ""));
			if(!colList.isEmpty())
			{	
				String dateVal = null;
				// An empty key value becomes a blank field and makes a later U change mode write
				// I.
				if(matchPKey(pKeyList, qName.replace("d:", "")) && content.length()==0)
				{
					rowData.add(" ");
					uOrI = "I";
				}
				else if ((dateVal=getFloatDate(tsMap, qName, content))!=null)
				{
					rowData.add(dateVal);		
				}
				else if(qName.equalsIgnoreCase("d:ROCANCEL"))
				{
					rocancel = content;
				}
				else if(qName.equalsIgnoreCase("d:ODQ_CHANGEMODE"))
				{
					// R with D gives I, D gives D, and U gives uOrI; any other mode keeps the flag
					// set when the entry started.
					if(rocancel.equalsIgnoreCase("R") && content.equalsIgnoreCase("D"))
					{
						rowData.set(0, "I");
					}
					else if(content.equalsIgnoreCase("D"))
					{
						rowData.set(0, "D");
					}
					else if(content.equalsIgnoreCase("U"))
					{
						rowData.set(0, uOrI);
					}
				}
				else if(!qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR") && !qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR"))
				{
					if(content!=null)
					{
						// A 19-character value that parses as yyyy-MM-dd'T'HH:mm:ss is written
						// with its T replaced by a space; if parsing fails it is only cleaned.
						if(content.trim().length()==19)
						{
							try {
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss",Locale.US); 
								LocalDateTime.parse(content, formatter);
								rowData.add(content.replace("T", " "));								
							} catch (Exception e) 
							{
								rowData.add(clean(content));
							}						
						}
						else if(content.startsWith("PT") && content.trim().length()==11)
						{
							try {
								long sec = getSeconds(content.replace("PT", ""));
								Date d = new Date(sec*1000);
								SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");  
								df.setTimeZone(TimeZone.getTimeZone("GMT"));
								String time = "1900-01-01 " + df.format(d);
								rowData.add(time);
							} catch (Exception e) {
								rowData.add(clean(content));
							}				
						}
						else
						{
							rowData.add(clean(content));
						}										
					}
					else rowData.add("null");
				} 
			}
		} 
		// End of entry: the current time is appended, the fields are joined with pipes, and the
		// line is written as table name, pipe, row and a trailing pipe; both row counters then go
		// up.
		if (qName.equals("m:properties")) 
		{
			inProperties = false;
			for (int i = 0; i < allCol.size(); i++)
			{
				rowData.add(" ");
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  
			Date date = new Date();  
			rowData.add(formatter.format(date));
			String rowDataString = String.join("|", rowData);
			writer.write(table.getFullTable() + '|' + rowDataString + '|');
			tabInsCount++;
			result.recCount++;
			Central.log(LogMessage.LOG_TYPE.INFO, "Row data: " + rowData);
		}
		else if (qName.equals("link")) 
		{
			inLink = false;
		}
		// Clearing the buffer after every end tag keeps one element's text from leaking into the
		// next.
		characters.setLength(0);
	}
	
	/**
	 * Config entries are trimmed and compared without case; an empty key list always gives false.
	 */
	public static boolean matchPKey(List<String>pKeyList, String col)
	{
		for (String element : pKeyList) 
		{
	        if (element.trim().equalsIgnoreCase(col)) 
	        {
	            return true; 
	        }
	    }
		return false; 
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside entries and links is ignored.
		if (inProperties || inLink) 
		{
			characters.append(ch, start, length);
		}
	}
	@Override
	public void endDocument() throws SAXException {
	}
	SimpleDateFormat ingestDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Returns null when the column has no pattern or parsing fails, and an empty string for "0" or
	 * "0.". Otherwise the plain decimal is cut to the length of the pattern formatted now: with
	 * yyyyMMdd, "12345678.9" becomes "12345678" before parsing. Only ParseException is caught, so
	 * a non-numeric value throws NumberFormatException to the caller.
	 */
	protected String getFloatDate(HashMap<String, String> tsMap, String colName, String colValue) 
	{
		colName = colName.replace("d:", "").toUpperCase();
		if (tsMap == null || !tsMap.containsKey(colName))
			return null;

		if (colValue.equals("0") || colValue.equals("0."))
			return "";
		String dtFormat =tsMap.get(colName);
		SimpleDateFormat df = new SimpleDateFormat(dtFormat);
		Date floatDate = null;
		String decValue = null;
		try 
		{
			BigDecimal bd;
			bd = new BigDecimal(colValue);
			decValue = bd.toPlainString();
			decValue = decValue.substring(0, df.format(new java.util.Date()).length());
			floatDate = df.parse(decValue);
		} 
		catch (ParseException e) 
		{
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CPT0189,
					"Unparseable date <" + decValue + "> for column " + colName + " (Date format " + tsMap.get(colName) + ")");
			return null;
		}
		return ingestDF.format(floatDate);
	}
	
	protected long getSeconds(String replace) throws Exception {
		return 0;
	}

	public HashMap<String,String> params = new HashMap<String,String>();
	public static  String fieldDelim = "|";
	/**
	 * Null gives "". Control characters and DEL become spaces, and a pipe or backslash is replaced
	 * by its replacement string when that is non-empty, otherwise by a space, so "a|b\c" becomes
	 * "a b c".
	 */
	public String clean(String s) 
	{
		if(s == null)
			return "";

		StringBuffer sb = new StringBuffer(s);
		for(int i = 0; i < sb.length(); i++)
		{
			//Change invalid character to space
			if((sb.charAt(i) < 32) || sb.charAt(i) == (char)127)
				sb.setCharAt(i, ' ');
			//The character is valid but check for pipe delimiter or backslash
			if((sb.charAt(i) == '|') || (sb.charAt(i) == '\\'))
			{
				if( replaceBs.length() > 0 && sb.charAt(i) == '\\' )
					sb.replace(i, i+1, replaceBs );
				else if( replaceVb.length() > 0 && sb.charAt(i) == '|' )
					sb.replace(i, i+1, replaceVb );
				else
					sb.setCharAt(i, ' ');
			}
		}
		return sb.toString();
	}
	protected static final boolean escapeBsVb = false;
	/** replaceBs             = replacement char for backslash                       */
	protected static final String replaceBs = "";
	/** replaceVb             = replacement char for vertical bar                    */
	protected static final String replaceVb = "";
	protected static final int utfProc = 0;              // 0 = pass through
	public static final int UTF_PASSTHROUGH = 0;
	public static final int UTF_SPACE       = 1;
	public static final int UTF_FIX         = 2;
}
