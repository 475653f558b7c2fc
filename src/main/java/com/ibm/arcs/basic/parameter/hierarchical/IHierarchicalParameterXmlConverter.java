/*
 * Defines what getSharedInstance hands out. A HierarchicalParameter can be written to a string,
 * file or Writer, and read back from an InputSource, String, File or InputStream. Every failure
 * arrives as HierarchicalParameterException, so callers only need to handle that one checked type.
 */
package com.ibm.arcs.basic.parameter.hierarchical;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;

import org.xml.sax.InputSource;

public interface IHierarchicalParameterXmlConverter
{
    public String toString(HierarchicalParameter hp) throws HierarchicalParameterException;
    
    public void writeToFile( HierarchicalParameter hp, File file) throws HierarchicalParameterException;
    public void writeToWriter(HierarchicalParameter hp, Writer writer) throws HierarchicalParameterException;

    public HierarchicalParameter read(InputSource source) throws HierarchicalParameterException;
    public HierarchicalParameter read(String xmlString) throws HierarchicalParameterException;
    public HierarchicalParameter read(File file) throws HierarchicalParameterException;
    
    public HierarchicalParameter read(InputStream stream) throws HierarchicalParameterException;
    
}
