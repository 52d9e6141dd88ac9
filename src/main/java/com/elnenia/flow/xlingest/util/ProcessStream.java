/*
 * A background thread reads a stream to its end and keeps only its last 10,000 characters. Calling
 * getResponse after the thread has finished gives the final tail.
 */
package com.elnenia.flow.xlingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.io.IOException;
import java.io.InputStream;

/**
 * Drains an input stream on its own thread. Only a bounded tail of the
 * output is kept, returned by {@link #getResponse()} for post-run inspection.
 */
public class ProcessStream extends Thread
{
    InputStream inp;

    /**
     * StringBuffer is synchronized, so getResponse can read it from another thread while run is
     * still appending.
     */
    StringBuffer response = new StringBuffer();

    private static final int MAX_BUFFER_SIZE = 10000;

    /** @param is the stream to drain. */
    public ProcessStream(InputStream is)
    {
        this.inp = is;
    }

    /**
     * Reads the stream to EOF, retaining at most {@value #MAX_BUFFER_SIZE}
     * trailing characters; older output is discarded.
     */ @Override
    public void run()
    {
        int i;
        try
        {
            while ( (i = inp.read()) != -1)
            {
                // Each byte read becomes one char, so multi-byte text is not decoded. Once the
                // length passes the limit, the oldest char is dropped, which holds the length at
                // 10,000.
                response.append((char)i);
                if (response.length() > MAX_BUFFER_SIZE )
                    response.deleteCharAt(0);
            }
        }
        catch (IOException ex)
        {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.PS34, ex);
            Central.logException(ex);
        }
    }

    /** @return the retained tail of the drained output. */
    public String getResponse()
    {
        return response.toString();
    }
}
