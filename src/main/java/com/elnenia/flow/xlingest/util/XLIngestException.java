/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package com.elnenia.flow.xlingest.util;

public class XLIngestException extends RuntimeException {

	static final long serialVersionUID = 1;

	public XLIngestException(String msg) { super(msg); }
	public XLIngestException(String msg, Exception e) { super(msg, e); }

}
