/*
 * Writes one extracted slice to its spool file, which is the Avro file the destination loads.
 * setSrcTab builds the SIAvroFile for the source table once the extract knows its columns; each
 * record is handed to it, and close leaves a complete Avro file, an empty one for an empty slice.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.SIAvroFile;
import com.elnenia.flow.xlingest.util.XLIngestException;

public class SliceWriter implements Writer {

	String tabName;
	String fileName;
	int fileId = 0;
	SIAvroFile avro = null;

	public SliceWriter(String tabName, String fileName) {
		this.tabName = tabName;
		this.fileName = fileName;
	}

	public synchronized void setSrcTab(MDTable srcTab) {
		try {
			avro = new SIAvroFile(ConfigFacade.getIngestConfig(), srcTab, null, fileName);
			avro.open(fileId, null);
		} catch (XLIngestException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new XLIngestException("Cannot open spool file " + fileName + " for " + tabName + " - " + ex.getMessage(), ex);
		}
	}

	@Override
	public synchronized void open(String fileId) {
		try {
			this.fileId = Integer.parseInt(fileId);
		} catch (NumberFormatException ex) {
			this.fileId = 0;
		}
	}

	@Override
	public synchronized void write(String record) {
		if (avro == null) throw new XLIngestException("Spool file " + fileName + " written before its table is known");
		avro.write(record);
	}

	@Override
	public void flush() {
		// Avro blocks are written as they fill; close completes the file.
	}

	@Override
	public void close() {
		closeFile();
	}

	@Override
	public void shutdown() {
		closeFile();
	}

	// Safe to call more than once
	public synchronized void closeFile() {
		if (avro != null) {
			SIAvroFile f = avro;
			avro = null;
			f.close();
		}
	}

}
