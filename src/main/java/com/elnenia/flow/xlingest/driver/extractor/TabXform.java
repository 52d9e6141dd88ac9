/*
 * Builds, for one table, the transforms that turn a source row into a destination row, and applies
 * them to rows read from a JDBC result set or parsed from a text record. The constructor reads the
 * table's config entries (mask, col, newcol, delcol) and builds three things in step: the
 * destination column objects, a name list (dlist) giving output order, and one SrcDstXform per
 * source column plus one per added column, each given source and destination indexes at the end.
 * getRow and getRowRec pass raw values to getRowData. When no transform was configured, getRowData
 * copies values through; otherwise it runs every transform's convert into an output array. Every
 * row call reads dstColList, xformList and nullXform, which the constructor sets.
 */
package com.elnenia.flow.xlingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.Driver;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JsonUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabXform 
{
	/**
	 * Value of the new-column position setting that appends added columns at the end instead of
	 * right after their source column.
	 */
	public final static int	NEW_COL_POS_END		= 1;
	/**
	 * Column type given to destination columns that hold only a date.
	 */
	public final static String TYPE_DATE_ONLY	    = "DATE_ONLY";

	/**
	 * Destination columns in output order, rebuilt at the end of the constructor from dlist and
	 * returned by getDestCols.
	 */
	List<MDColumn> dstColList 			= new ArrayList<MDColumn>();
	List<MDColumn> srcColList			= new ArrayList<MDColumn>();

	/**
	 * One transform per source column in source order, followed by transforms for added columns;
	 * getRowData runs them in this order.
	 */
	List<SrcDstXform> xformList			= new ArrayList<SrcDstXform>();

	/**
	 * Stays true only when no col, delcol or applied newcol entry was seen; getRowData then copies
	 * values by position instead of running transforms.
	 */
	boolean	nullXform					= true;
	boolean hasSourceDate				= false;
	/**
	 * Set when any source column is computed; with nullXform it makes getRowData leave a gap for
	 * each computed column.
	 */
	boolean hasGenCols					= false;
	
	public TabXform(MDTable tab) 
	{
		// get the column transform data associated with this table
		//
		ConfigTabList configTabs = new ConfigTabList(Central.getConfigManager());
	    // Keys are split on '.' into an operation and a source column name (col, newcol...,
	    // delcol), except the plain "mask" key.
	    Map<String,String> map = configTabs.getTabDetails(tab.getFullEncodedTable());

		Map<String,MDColumn> dstColIndex	= new HashMap<String,MDColumn>();
		List<String> dstColNameList			= new ArrayList<String>();
		List<MDColumn> dstList				= new ArrayList<MDColumn>();
		
		// get source columns and default destination columns
		//
		srcColList = new ArrayList<MDColumn>(tab.colList);

		// get parameters that control how new columns are added
		//
		String posText = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_NEW_COL_POS, "0");
		// Stays 0 if the setting is not a number, so added columns go right after their source
		// column.
		int newColPos = 0;
		try {newColPos = Integer.parseInt(posText);}
		catch(NumberFormatException ex) {Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TXF051, "Invalid value " + posText + " for parameter " + ConfigManager.CONFIG_SETTINGS_NEW_COL_POS);}

		// default the destination columns to the source columns and look for masked columns
		//
		HashSet<String> maskSet = new HashSet<String>();
		String maskCols = map.get("mask");
		if(maskCols != null && maskCols.length() > 0)
		{
			String[] vals = maskCols.split(",");
			// Mask names are trimmed, upper-cased and decoded, then matched exactly against source
			// column names below.
			for(int i = 0; i < vals.length; i++) maskSet.add(ConfigTabList.decode(vals[i].trim().toUpperCase()));
		}

		for(Iterator<MDColumn> it = srcColList.iterator(); it.hasNext();)
		{
			MDColumn mc = it.next();
			
			if(mc.isComputed)
			{
				hasGenCols = true;
			}
			
			MDColumn dstCopy = mc.clone();
			
			// Masking is marked on the destination copy only; the source column keeps its
			// procType.
			if(maskSet.contains(mc.colName)) dstCopy.procType = 1;

			dstColIndex.put(dstCopy.colName, dstCopy);
			dstList.add(dstCopy);
			dstColNameList.add(dstCopy.colName);
			
			// Default transform for each source column, found later by name when a col or delcol
			// entry changes its procType.
			SrcDstXform sdx = new SrcDstXform(mc.colName);
			xformList.add(sdx);
		}

		// slist fixes source positions and dlist becomes the output order; both are used only for
		// transform indexes and the final column order.
		List<String> slist = new ArrayList<String>();
		List<String> dlist = new ArrayList<String>();
		
		// loop through the mappings to add the new columns
		//
		if(map != null)
		{
			for(Iterator<MDColumn> it = srcColList.iterator(); it.hasNext();)
			{
				MDColumn mc = it.next();
				slist.add(mc.colName);
				dlist.add(mc.colName);
			}
		
			HashMap<String, List<String>> srcToDstMap = new HashMap<String, List<String>>();
			HashMap<String, List<String>> dstToSrcMap = new HashMap<String, List<String>>();
			
			for(Iterator<String> it = map.keySet().iterator(); it.hasNext();)
			{
				String key = it.next();
				String val = map.get(key);
				
				String[] keyParts = key.split("\\.");
				
				// Keys without exactly one dot, such as "mask", are skipped.
				if(keyParts.length != 2) continue;
				
				String op = keyParts[0];
				String srcCol = keyParts[1];
				
				String[] valParts = (val == null) ? null : val.split("@");
				// For newcol entries the value has the form NAME@FORMAT, so the part before '@' is
				// the new column's name.
				String dstCol = (valParts == null) ? null : valParts[0];
				
				// This first pass edits only the name order; column objects and transforms are
				// built in the second pass below.
				if(op.equals("delcol"))							// delete column
				{
					dlist.remove(srcCol);
				}
				else if(op.startsWith("newcol"))				// add new column
				{
					// Two maps record which new columns come from which source columns; a column
					// fed by a date spec and a time spec ends up with two source names.
					List<String> col = srcToDstMap.get(srcCol);
					if(col == null)
					{
						col = new ArrayList<String>(); 
						srcToDstMap.put(srcCol, col);
					}
					col.add(dstCol);

					col = dstToSrcMap.get(dstCol);
					if(col == null)
					{
						col = new ArrayList<String>(); 
						dstToSrcMap.put(dstCol, col);
					}
					col.add(srcCol);
				}
				else if(op.equals("col"))						// replace column
				{
					// The replacement name takes the old position, so later columns keep their
					// indexes.
					if(!"".equals(dstCol))
					{
						int inx = dlist.indexOf(srcCol);
						dlist.remove(inx);
						dlist.add(inx, dstCol);
					}
				}
			}

			// place newly added columns after their source columns
			//
			int afterSrc0, afterSrc1;
			
			// Single-source new columns go right after their source unless the setting appends them
			// at the end, e.g. dlist [A,B,C] with a new column B2 from B gives [A,B,B2,C].
			for(String dcol : dstToSrcMap.keySet())
			{
				List<String> srcColList = dstToSrcMap.get(dcol);
				if(srcColList.size() == 1)
				{
					int afterSrc = dlist.indexOf(srcColList.get(0)) + 1;
					if(newColPos == TabXform.NEW_COL_POS_END) dlist.add(dcol);
					else dlist.add(afterSrc, dcol);
				}
			}

			// Two-source columns go after whichever source sits later unless the setting appends
			// them at the end, e.g. sources at indexes 1
			// and 3 give insertion at 4. This pass runs after the single-source pass, so those
			// insertions are already counted.
			for(String dcol : dstToSrcMap.keySet())
			{
				List<String> srcColList = dstToSrcMap.get(dcol);
				if(srcColList.size() == 2)
				{
					afterSrc0 = dlist.indexOf(srcColList.get(0)) + 1;
					afterSrc1 = dlist.indexOf(srcColList.get(1)) + 1;
					if(newColPos == TabXform.NEW_COL_POS_END) dlist.add(dcol);
					else dlist.add((afterSrc0 > afterSrc1) ? afterSrc0 : afterSrc1, dcol);
				}
			}
			
			// build new columns index
			//
			
			for(Iterator<String> it = map.keySet().iterator(); it.hasNext();)
			{
				boolean addDstCol = true;
				
				String key = it.next();
				String[] keyFields = key.split("\\.");
				
				

				// Second pass: col entries change the type of an existing destination column and
				// the procType of its default transform.
				if(keyFields[0].equals("col"))
				{
					String col = keyFields[1];
					
					String val = map.get(key);
					
					MDColumn mc = dstColIndex.get(col);
					
					int inx = (mc == null) ? -1 : SrcDstXform.getIndexOfName(xformList, mc.colName, true);
					SrcDstXform sdx = (mc == null) ? null : xformList.get(inx);
					
					if(val.equals("@I"))
					{
						if(mc != null)
						{
							mc.colType = "INT";
							sdx.procType = SrcDstXform.TCProc.PROC_REPLACE_I;
						}
					}
					else if(val.equals("@L"))
					{
						if(mc != null)
						{
							mc.colType = "BIGINT";
							sdx.procType = SrcDstXform.TCProc.PROC_REPLACE_L;
						}
					}
					else if(val.equals("@F"))
					{
						if(mc != null)
						{
							mc.colType = "FLOAT";
							sdx.procType = SrcDstXform.TCProc.PROC_REPLACE_F;
						}
					}
					else if(val.startsWith("@T"))
					{
						if(mc != null)
						{
							mc.colType = "TIMESTAMP";
							sdx.procType = SrcDstXform.TCProc.PROC_REPLACE_T;
							// The format is the value minus its first three and last characters,
							// e.g. "@T[fmt]" gives "fmt".
							sdx.inpFormat = val.substring(3, val.length() - 1);
						}
					}
					else if(val.startsWith("@D"))
					{
						if(mc != null)
						{
							mc.colType = TYPE_DATE_ONLY;
							sdx.procType = SrcDstXform.TCProc.PROC_REPLACE_D;
							sdx.inpFormat = val.substring(3, val.length() - 1);
						}
					}
					else if(val.startsWith("@M"))
					{
						if(mc != null)
						{
							mc.colType = "TIME";
							sdx.procType = SrcDstXform.TCProc.PROC_REPLACE_TM;
							sdx.inpFormat = val.substring(3, val.length() - 1);
						}
					}
					else
					{
						Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.TXF078, "Invalid column specs " + val);
					}
					
					// Any col entry switches getRowData to the transform path, including one
					// logged as invalid.
					nullXform = false;
				}
				else if(keyFields[0].startsWith("newcol"))
				{
					String oldCol = keyFields[1];
					String val = map.get(key);
					String[] vals = val.split("@");
					
					// A newcol value must contain exactly one '@'.
					if(vals.length != 2) throw new RuntimeException("Invalid type change " + val + " for " + key);
					
					String newCol = vals[0];
					String newFmt = vals[1];

					// Looked up by source column name; an entry naming an unknown column is
					// ignored.
					MDColumn mc = dstColIndex.get(oldCol);
					
					if(mc != null)
					{
						// Position of the source column in the destination name list; the new
						// column is inserted at inx + 1.
						int inx = dstColNameList.indexOf(mc.colName);
						
						MDColumn dstCopy = mc.clone();
						
						if(newFmt.equals("I"))
						{
							dstCopy.colName = newCol;
							dstCopy.colType = "INT";

							xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_I, null));
						}
						else if(newFmt.equals("L"))
						{
							dstCopy.colName = newCol;
							dstCopy.colType = "BIGINT";

							xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_L, null));
						}
						else if(newFmt.equals("F"))
						{
							dstCopy.colName = newCol;
							dstCopy.colType = "FLOAT";

							xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_F, null));
						}
						else if(newFmt.startsWith("T"))
						{
							dstCopy.colName = newCol;
							dstCopy.colType = "TIMESTAMP";

							// The format is the spec minus its first two and last characters, e.g.
							// "T[fmt]" gives "fmt".
							xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_T, vals[1].substring(2, vals[1].length()-1)));
						}
						else if(newFmt.startsWith("D"))
						{
							// getXform removes and returns an earlier transform that writes the
							// same new column; this is how a date spec and a time spec for one
							// column are combined.
							SrcDstXform prevSdx = getXform(xformList, newCol);

							if(prevSdx == null)
							{
								dstCopy.colName = newCol;
								dstCopy.colType = TYPE_DATE_ONLY;
								xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_D, vals[1].substring(2, vals[1].length()-1)));
							}
							else if(prevSdx.procType == SrcDstXform.TCProc.PROC_POST_INSERT_T)
							{
								// The earlier single transform is replaced by two that write the
								// same column (TD and TT), and the column added for it earlier is
								// removed so it is added once more as TIMESTAMP.
								dstCopy.colName = newCol;
								dstCopy.colType = "TIMESTAMP";
								
								xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_TD, vals[1].substring(2, vals[1].length()-1), true));
								xformList.add(new SrcDstXform(prevSdx.srcCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_TT, prevSdx.inpFormat, true));
								
								//modify dstList. Remove colName and iterate through col names to update index

								for(Iterator<MDColumn> itCol = dstList.iterator(); itCol.hasNext();)
								{
									MDColumn mcCol = itCol.next();
									if(mcCol.colName.equals(dstCopy.colName))
									{
										itCol.remove();
									}
								}
								
								dstColNameList.remove(dstCopy.colName);
								// Position is looked up again because the removal above shifted
								// the list.
								inx = SrcDstXform.getAliasIndex(dstColNameList, xformList, mc.colName);
								addDstCol = true;
							}
						}
						else if(newFmt.startsWith("M"))
						{
							// Same merge as the date case, for a time spec that arrives after a
							// date spec for the same column.
							SrcDstXform prevSdx = getXform(xformList, newCol);
							
							if(prevSdx == null)
							{
								dstCopy.colName = newCol;

								dstCopy.colType = "TIME";
								xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_T, vals[1].substring(2, vals[1].length()-1)));

							}
							else if(prevSdx.procType == SrcDstXform.TCProc.PROC_POST_INSERT_D)
							{
								dstCopy.colName = newCol;
								dstCopy.colType = "TIMESTAMP";

								xformList.add(new SrcDstXform(prevSdx.srcCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_TD, prevSdx.inpFormat, true));
								xformList.add(new SrcDstXform(oldCol, newCol, SrcDstXform.TCProc.PROC_POST_INSERT_TT, vals[1].substring(2, vals[1].length()-1), true));

								for(Iterator<MDColumn> itCol = dstList.iterator(); itCol.hasNext();)
								{
									MDColumn mcCol = itCol.next();
									if(mcCol.colName.equals(dstCopy.colName))
									{
										itCol.remove();
									}
								}

								dstColNameList.remove(dstCopy.colName);
								inx = SrcDstXform.getAliasIndex(dstColNameList, xformList, mc.colName);
								addDstCol = true;
							}
						}
						else
						{
							Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.TXF131, "Invalid column specs " + val);
						}
						
						if(addDstCol)
						{
							if(dstCopy.colType.equals(TYPE_DATE_ONLY)) dstCopy.colType = TYPE_DATE_ONLY;
							// Setting 1 appends the new column; any other value puts it right
							// after its source column.
							if(newColPos == TabXform.NEW_COL_POS_END)
							{
								dstList.add(dstCopy);
								dstColNameList.add(dstCopy.colName);
							}
							else
							{
								dstList.add(inx + 1, dstCopy);
								dstColNameList.add(inx + 1, dstCopy.colName);
							}
						}
						else
						{
							for(int i=0; i < dstList.size(); i++)
							{
								MDColumn existing = dstList.get(i);
								if(dstCopy.colName.equals(existing.colName)) 
								{
									existing.colType = dstCopy.colType;
								}
							}
						}
						nullXform = false;
					}
				}
				else if(keyFields[0].startsWith("delcol"))
				{
					String col = keyFields[1];
					
					// delcol takes the column out of both destination lists and marks its
					// transform PROC_DELETE.
					MDColumn mc = dstColIndex.get(col);
					
					dstList.remove(mc);
					if(mc != null) dstColNameList.remove(mc.colName);
					
					int inx = (mc == null) ? -1 : SrcDstXform.getIndexOfName(xformList, mc.colName, true);
					SrcDstXform sdx = (mc == null) ? null : xformList.get(inx);
					
					if(mc != null) 
					{
						mc.colType = "VARCHAR";
						sdx.procType = SrcDstXform.TCProc.PROC_DELETE;
					}
					
					nullXform = false;
				}
			}
		}
			
		
		// flag the source date column if extracting with source date
		//
		if(Central.isExtractWithSrcDate(tab))
		{
			hasSourceDate = true;
		}		
		
		// init the indexes that map transforms from source to destinations
		//
		for(Iterator<SrcDstXform> it = xformList.iterator(); it.hasNext();)
		{
			// indexOf gives -1 for names missing from a list, e.g. a deleted column's dstInx is -1
			// because the first pass removed it from dlist.
			SrcDstXform sdx = it.next();
			sdx.srcInx = slist.indexOf(sdx.srcCol);
			sdx.dstInx = dlist.indexOf(sdx.dstCol);
		}
		
		// build the column list in order of the desired output
		//
		dstColList = new ArrayList<MDColumn>();
		// Column objects are looked up by name so dstColList follows dlist's order.
		HashMap<String,MDColumn> dstMap = new HashMap<String,MDColumn>();
		for(MDColumn col : dstList) dstMap.put(col.colName, col);
		for(String dcol : dlist) dstColList.add(dstMap.get(dcol));
	}

	private SrcDstXform getXform(List<SrcDstXform> list, String newCol) 
	{
		for(Iterator<SrcDstXform> it = list.iterator(); it.hasNext();)
		{
			SrcDstXform sdx = it.next();
			// The match is removed before it is returned, so callers replace it rather than add a
			// duplicate; only the first match is taken.
			if(sdx.dstCol.equals(newCol)) { it.remove(); return sdx; }
		}

		return null;
	}

	public String getRowRec(String rec, boolean hasOp, boolean hasDate)
	{
		return getRowRec(rec, hasOp, hasDate, false);
	}
	
	/**
	 * Fields are joined with '|' and nulls become empty strings, e.g. [A,null,C] gives "A||C";
	 * hasDate adds one trailing '|'.
	 */
	public String getRowRec(String rec, boolean hasOp, boolean hasDate, boolean init)
	{
		String[] row = getRow(rec, hasOp, hasDate, init);

		StringBuffer sb = new StringBuffer();

		for(int i=0; i < row.length; i++)
		{
			if(i > 0) sb.append("|");
			sb.append(row[i] == null ? "" : row[i]);
		}

		if(hasDate) sb.append("|");
		
		return sb.toString();		
	}

	public String[] getRow(ResultSet rs, int colCount, boolean hasOp, boolean hasDate, boolean init)
	{
		try
		{
			ResultSetMetaData rsmd = rs.getMetaData();
	        String[] row = new String[colCount];

			// copy the row values
			//
			for(int i=0; i < colCount; i++)
			{
				
				// Array columns are written as JSON; a null array leaves the slot null.
				if (rsmd.getColumnType(i + 1) == java.sql.Types.ARRAY)
				{
					Array arr = rs.getArray(i + 1);
					if ( arr != null )
					{
						row[i] = JsonUtils.getJsonFromObject(arr.getArray());
					}
				}
				else if (rsmd.getColumnType(i + 1) == java.sql.Types.TIMESTAMP_WITH_TIMEZONE || rsmd.getColumnType(i + 1) == java.sql.Types.TIMESTAMP )
				{
					row[i]=rs.getString(i + 1);
					// cut off anything following the seconds part that starts with a space, '+' or '-'
					if (row[i] != null  && row[i].length() > 19){
						int inx = row[i].indexOf(" ", 19);
						if (inx == -1) {
							inx = row[i].indexOf("+", 19);
						}
						if (inx == -1) {
							inx = row[i].indexOf("-", 19);
						}
						if (inx != -1) {
							row[i] = row[i].substring(0, inx);
						}
					}
				}
				else {
					row[i]=rs.getString(i + 1);
					
				}
			}
			return getRowData(row, hasOp, hasDate, init);
		}
		catch(SQLException ex)
		{
			// SQL errors are rethrown unchecked with a TXF166 message.
			throw new XLIngestException(ErrorCode.TXF166.format(), ex);
		}
	}
	
	public String[] getRow(String rec, boolean hasOp, boolean hasDate, boolean init)
	{
		String[] row = Driver.parse(rec);
		return getRowData(row, hasOp, hasDate, init);
	}
	
	public String[] getRowData(String[] inpRow, boolean hasOp, boolean hasDate, boolean init)
	{
		int opOffset = (hasOp) ? 1 : 0;
		// Output holds the destination columns, one op slot when hasOp and one trailing slot, e.g.
		// 5 columns with an op give 7.
		int rowSize = dstColList.size() + opOffset;
		
		rowSize++;
		
		String[] row = new String[rowSize];

		if(nullXform) 
		{
			// Computed columns get no input value: their slots stay null and input is read without
			// them, e.g. columns [A, computed B, C] with input [a,c] give [a,null,c,...];
			// remaining inputs fill the remaining slots.
			if(hasGenCols && !init)
			{
				int i=0, j=0;
				if(hasOp) row[i++] = inpRow[j++];

				for(MDColumn mc : srcColList)
				{
					if(mc.isComputed)
					{
						i++;
						continue;
					}
					row[i++] = inpRow[j++];
				}

				while((j < inpRow.length) && (i < row.length))
				{
					row[i++] = inpRow[j++];
				}
			}
			else
			{
				// Positional copy; input values beyond the output size are dropped.
				for(int i=0; i < inpRow.length; i++) 
				{
					if(row.length > i) row[i] = inpRow[i];
				}
			}
		}
		else
		{
			if(hasOp) row[0] = inpRow[0];
			
			// The last input value always goes to the trailing slot.
			row[row.length-1] = inpRow[inpRow.length-1];
			
			for(Iterator<SrcDstXform> it = xformList.iterator(); it.hasNext();)
			{
				SrcDstXform sdx = it.next();
				// Transforms run in xformList order, so the two that fill one combined timestamp
				// column run in the order they were added.
				sdx.convert(inpRow, row, hasOp);
			}
		}
		
		return row;
	}
	
	public List<MDColumn> getDestCols()
	{
		return dstColList;
	}
	
	@Override
	public String toString()
	{
		return "xform=" + Arrays.asList(xformList) + "\nsrc=" + Arrays.asList(srcColList) + "\ndst=" + Arrays.asList(dstColList);
	}
}
