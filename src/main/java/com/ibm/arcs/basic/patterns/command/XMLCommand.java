package com.ibm.arcs.basic.patterns.command;

import java.io.Reader;
import java.io.Writer;

/**
 * Interface for a Command who can read a command from an  xml stream
 */
public interface XMLCommand {

    /**
     * Writes a Command object to an xml stream.
     * 
     * @param out containing the serialized command
     */
    void writeXML( Writer out );

    /**
     * Creates a Command object from an xml stream.
     *     
     * @param in containing the xml for the Command
     * @return a Command object
     */
    Command readXML( Reader in );

}
