/*
 * Destination of extracted records: each record is one delimited line, <table>|<op>|v1|...
 */
package com.elnenia.flow.xlingest.driver;

public interface Writer {

	void open(String fileId);

	void write(String record);

	void flush();

	void close();

	void shutdown();

}
