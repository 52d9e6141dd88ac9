/*
 * Feeds OData Atom pages through OdataSAXParser and checks the pipe-separated records it writes
 * and the next-page link it keeps. parse wires the parser to a Writer that only collects records
 * in a list. It installs a ConfigManagerDummy in Central before building the parser and gives it
 * the columns ID, NAME and QTY, in that order.
 */
package com.elnenia.flow.xlingest.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnenia.flow.xlingest.config.ConfigManagerDummy;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.SecureXml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OdataSAXParserTest {

	@Test
	void rowsFromAFeedPage() throws Exception {
		// The first entry's NAME holds a pipe and a backslash; the second entry has no NAME at
		// all.
		String page = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"m\" xmlns:d=\"d\">"
				+ "<entry><link rel=\"edit\" href=\"Items('1')\"/><content><m:properties>"
				+ "<d:ID>1</d:ID><d:NAME>a|b\\c</d:NAME><d:QTY>7</d:QTY></m:properties></content></entry>"
				+ "<entry><content><m:properties><d:ID>2</d:ID><d:QTY>8</d:QTY></m:properties></content></entry>"
				+ "<link rel=\"next\" href=\"Items?$skiptoken=2\"/></feed>";
		List<String> lines = new ArrayList<>();
		ExtractResult result = new ExtractResult();
		OdataSAXParser handler = parse(page, result, lines);

		assertEquals(2, lines.size());
		// recCount counts the two entries written.
		assertEquals(2, result.recCount);
		// op, then one field per column, then the extraction time
		assertEquals("S.Items|A|1|a b c|7|", lines.get(0).replaceAll("\\|[0-9-]+ [0-9:.]+\\|$", "|"));
		assertEquals("S.Items|A|2| |8|", lines.get(1).replaceAll("\\|[0-9-]+ [0-9:.]+\\|$", "|"));
		// The href of the next link is kept as given.
		assertEquals("Items?$skiptoken=2", handler.nextUrl);
	}

	@Test
	void changeModesAndMissingLastColumns() throws Exception {
		// The first entry has a D change mode reversed by ROCANCEL R and lacks QTY; the second is
		// an update.
		String page = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"m\" xmlns:d=\"d\">"
				+ "<entry><content><m:properties><d:ID>1</d:ID><d:NAME>x</d:NAME>"
				+ "<d:ROCANCEL>R</d:ROCANCEL><d:ODQ_CHANGEMODE>D</d:ODQ_CHANGEMODE></m:properties></content></entry>"
				+ "<entry><content><m:properties><d:ID>2</d:ID><d:NAME>y</d:NAME><d:QTY>3</d:QTY>"
				+ "<d:ODQ_CHANGEMODE>U</d:ODQ_CHANGEMODE></m:properties></content></entry></feed>";
		List<String> lines = new ArrayList<>();
		parse(page, new ExtractResult(), lines);

		// a reversed delete is an insert, and a missing last column is blank before the time
		assertEquals("S.Items|I|1|x| |", lines.get(0).replaceAll("\\|[0-9-]+ [0-9:.]+\\|$", "|"));
		assertEquals("S.Items|U|2|y|3|", lines.get(1).replaceAll("\\|[0-9-]+ [0-9:.]+\\|$", "|"));
	}

	static OdataSAXParser parse(String page, ExtractResult result, List<String> lines) throws Exception {
		Writer writer = new Writer() {
			public void open(String fileId) { }
			public void write(String record) { lines.add(record); }
			public void flush() { }
			public void close() { }
			public void shutdown() { }
		};
		Central.setConfigManager(new ConfigManagerDummy());
		// The table is named default:S.Items, yet the written lines start with S.Items alone.
		OdataSAXParser handler = new OdataSAXParser(null, result, new MDTable("default:S.Items"), true,
				new LinkedList<>(List.of("ID", "NAME", "QTY")), writer);
		SecureXml.newSAXParser().parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), handler);
		return handler;
	}
}
