/*
 * Runs one keyed slice extract from SrcDriver into a SliceWriter and reads the written Avro file
 * back. It checks the row count, text with commas, pipes and quotes, a null, and the added seq_no_
 * and op_ fields. The test first points AppHome and ConfigFacade at the homes of a Service built
 * under the temp directory and loads the config. Only then does it create any writer or driver.
 */
package com.elnenia.flow.xlingest.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elnenia.flow.common.util.AppHome;
import com.elnenia.flow.xlingest.Service;
import com.elnenia.flow.xlingest.config.ConfigFacade;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One extract of a MariaDB table into the Avro spool file the destination loads. */
class SliceWriterTest {

	@TempDir
	Path dir;

	@Test
	void extractWritesTheSliceAsAvro() throws Exception {
		Service s = new Service("xlw", dir);
		AppHome.set(s.xlHome);
		Files.createDirectories(s.xlHome.resolve("config"));
		ConfigFacade.useIngestHome(s.ingestHome);
		ConfigFacade.getConfig();

		String file = dir.resolve("slice.dat").toString();
		SliceWriter writer = new SliceWriter(s.table("notes"), file);
		// The key column is id, bounded by 2 and 10, and three rows fall in that range. closeFile
		// runs before the file is read so that Avro's writer flushes its last block.
		long rows = SrcDriver.create("1").executeSliceExtract(s.table("notes"), "id", "2", "10", null, writer);
		writer.closeFile();
		assertEquals(3, rows);

		List<GenericRecord> recs = new ArrayList<>();
		try (DataFileReader<GenericRecord> in = new DataFileReader<>(new File(file), new GenericDatumReader<>())) {
			in.forEach(recs::add);
		}
		assertEquals(3, recs.size());
		assertEquals("second, with a comma", recs.get(0).get("note").toString());
		// The second record's SQL NULL arrives as an Avro null, not as an empty string.
		assertNull(recs.get(1).get("note"));
		assertEquals("pipe | and quote '", recs.get(2).get("note").toString());
		assertEquals("4", recs.get(2).get("id").toString());
		// The third record carries seq_no_ 3, matching a count from 1 in row order within the
		// slice. All records of the slice share one op_ value.
		assertEquals("3", recs.get(2).get("seq_no_").toString());
		assertEquals(recs.get(0).get("op_").toString(), recs.get(2).get("op_").toString());

		// an empty slice still leaves a complete Avro file
		String empty = dir.resolve("empty.dat").toString();
		SliceWriter w2 = new SliceWriter(s.table("notes"), empty);
		// Bounds 100 to 200 select no row, so the count is 0, and the file must still open as an
		// Avro container holding no records.
		assertEquals(0, SrcDriver.create("2").executeSliceExtract(s.table("notes"), "id", "100", "200", null, w2));
		try (DataFileReader<GenericRecord> in = new DataFileReader<>(new File(empty), new GenericDatumReader<>())) {
			assertEquals(false, in.hasNext());
		}
	}
}
