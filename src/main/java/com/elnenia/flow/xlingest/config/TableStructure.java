/*
 * Describes one source table: its database, schema and table names, its column metadata, and its
 * primary key and indexes given as positions in columnList.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.xlingest.driver.extractor.MDColumn;

import java.util.List;

public class TableStructure {
	public static class Index {
		public String indexName;
		public boolean unique;
		public List<Integer> indexColumnList;
	}
	public String database;
	public String schema;
	public String table;
	public List<MDColumn> columnList;

	public List<Integer> primaryKeyList;
	public List<Index> indexList;

	/**
	 * Builds the "db:schema.table" key from the three names, each passed through
	 * ConfigTabList.encode.
	 */
	public String getEncodedFullTable() {
		return ConfigTabList.encode(database) + ":"
			+ ConfigTabList.encode(schema) + "."
			+ ConfigTabList.encode(table);
	}

}
