/*
 * Unchecked exception holding a message and an optional cause; Central.verifyRowsLimits declares
 * it.
 */
package com.elnenia.flow.xlingest.main;

public class LimitsException extends RuntimeException{
    public LimitsException(String msg) {
        super(msg);
    }

    public LimitsException(String msg, Exception ex) {
        super(msg, ex);
    }
}
