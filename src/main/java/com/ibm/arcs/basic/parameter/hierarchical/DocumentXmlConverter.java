/*
 * Serializes a DOM Document, or any XML Source, to a String by running it through an identity
 * Transformer that writes into a StringWriter. The indent flag and indent amount are instance
 * state that getTransformer reads each time it builds a new transformer, so a change affects only
 * later conversions. Indented output with an amount of 2 is the default.
 */
package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.Messages;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DocumentXmlConverter {
	private boolean indentOutput = true;
	/**
	 * Only applied when indentOutput is true; setIndentAmount keeps it above zero.
	 */
	private int     indentAmount = 2 ;
	
	public void enableIndentedOutput(){
		this.indentOutput = true;
	}
	public void disabledIndentedOutput(){
		this.indentOutput = false;
	}
	public void setIndentAmount( int charsToIndent ){
		// Zero or a negative amount throws and leaves the previous amount in place.
		if ( charsToIndent > 0 ){
			this.indentAmount = charsToIndent;
		}else{
			throw new IllegalArgumentException( Messages.DocumentXmlConverter_AmountToIndentMustBeGreaterThanZero ); 
		}
	}
	public String toString( Document doc ) throws TransformerException{
		Source source = new DOMSource(doc);
		return toString( source );
	}
	/**
	 * The output is collected entirely in memory, and a TransformerException from the transform
	 * propagates to the caller.
	 */
	public String toString( Source source ) throws TransformerException {
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		Transformer transformer = getTransformer();
		transformer.transform( source, result );
		return stringWriter.toString();
	}
	
	/**
	 * A new factory and transformer are created on every call, so no transformer is shared between
	 * conversions; newTransformer with no stylesheet copies the source to the result unchanged.
	 */
	public Transformer getTransformer() throws TransformerConfigurationException{
		TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        if ( indentOutput ){
        	transformer.setOutputProperty( OutputKeys.INDENT, "yes" ); //$NON-NLS-1$
        	// OutputKeys has no standard key for the number of spaces, so this processor-specific
        	// property carries it.
        	transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", Integer.toString( this.indentAmount ) ); //$NON-NLS-1$
        }
		return transformer;
	}
}
