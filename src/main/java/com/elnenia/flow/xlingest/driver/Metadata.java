/*
 * Abstract driver base whose connection test always reports a default status.
 */
package com.elnenia.flow.xlingest.driver;

public abstract class Metadata extends Driver
{
    /**
     * Opens no connection; each call returns a new default-constructed status.
     */
    public ConnectionStatus testConnForError() {
        return new ConnectionStatus();
    }

}
