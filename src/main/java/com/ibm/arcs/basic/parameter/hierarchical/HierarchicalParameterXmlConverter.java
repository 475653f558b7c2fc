/*
 * Converts HierarchicalParameter trees to and from XML. Writing turns the tree into a DOM Document
 * with convertToDocument and wraps it as a DOMSource. That source then goes through the one
 * documentConverter that the indent methods configure, so toString, writeToFile and writeToWriter
 * all share its settings. Reading parses input with a newly configured DocumentBuilder, normalizes
 * the Document and hands it to HierarchicalParameter.readFromDocument. A process-wide instance
 * sits behind a lock and can be replaced, and two static helpers check XML against an XSD schema
 * separately from conversion.
 */
package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.text.MessageFormat;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HierarchicalParameterXmlConverter implements IHierarchicalParameterXmlConverter
{
    
    /**
     * Created lazily by getSharedInstance; it stays null until the first call, and
     * setSharedInstance(null) resets it so the next get builds a new default.
     */
    private static IHierarchicalParameterXmlConverter sharedInstance = null;
    /**
     * Guards both the check-and-create in getSharedInstance and the replacement in
     * setSharedInstance, so concurrent first calls create only one default instance.
     */
    private static final Object sharedInstanceLock = new Object();
    
    /**
     * Created once per converter in the constructor; it receives the indent settings and supplies
     * the transformer or string conversion for every write method.
     */
    DocumentXmlConverter documentConverter; 
    
    /**
     * Returns whatever was last set, or builds a plain HierarchicalParameterXmlConverter on first
     * use when nothing has been set.
     */
    public static IHierarchicalParameterXmlConverter getSharedInstance()
    {
        synchronized (sharedInstanceLock)
        {
            if(sharedInstance == null)
            {
                sharedInstance = new HierarchicalParameterXmlConverter();
            }
        }
        
        return sharedInstance;
    }
    
    /**
     * Replaces the process-wide converter, for example with another implementation of the
     * interface; passing null makes the next getSharedInstance create a fresh default.
     */
    public static void setSharedInstance(IHierarchicalParameterXmlConverter newSharedInstance)
    {
        synchronized (sharedInstanceLock)
        {
            sharedInstance = newSharedInstance;
        }
    }
    
    public HierarchicalParameterXmlConverter()
    {
        documentConverter = new DocumentXmlConverter();
    }
    
    public void enableIndentedOutput()
    {
        documentConverter.enableIndentedOutput();
    }
    
    public void disableIndentedOutput()
    {
        documentConverter.disabledIndentedOutput();
    }
    
    /**
     * The count is passed through unchanged; how it shapes the output is decided by
     * documentConverter.
     */
    public void setIndentAmount(int charsToIndent)
    {
        documentConverter.setIndentAmount(charsToIndent);
    }
    
    /**
     * Builds a DOM from hp and serializes it in memory; a TransformerException is wrapped with a
     * fixed message, so callers only ever see HierarchicalParameterException.
     */
    public String toString(HierarchicalParameter hp) throws HierarchicalParameterException
    {
        try 
        {
            Source source = convertToSource(hp);
            return documentConverter.toString(source);
        }
        catch (TransformerException e)
        {
            throw new HierarchicalParameterException(Messages.HierarchicalParameterXmlConverter_UnableToConvertToAString, e);
        }
    }
    
    /**
     * hp must be non-null, since its convertToDocument is called directly to produce the tree that
     * every write path serializes.
     */
    private static final Source convertToSource(HierarchicalParameter hp)
    {
        Document doc = hp.convertToDocument();
        Source source = new DOMSource(doc);
        return source;
    }
    
    public void writeToFile(HierarchicalParameter hp, File file) throws HierarchicalParameterException
    {
        try 
        {
            Source source = convertToSource(hp);
            
            // A StreamResult on a File lets the transformer create or overwrite that file itself.
            Result result = new StreamResult(file);
            
            Transformer transformer = documentConverter.getTransformer();
            transformer.transform(source, result);
        }
        catch (TransformerException e)
        {
            // The file path is put into the message pattern, so the failure names the file that
            // could not be written.
            String message = MessageFormat.format(Messages.HierarchicalParameterXmlConverter_UnableToWriteToFile, file.getPath());
            throw new HierarchicalParameterException(message, e);
        }
        
    }

    public void writeToWriter(HierarchicalParameter hp, Writer writer) throws HierarchicalParameterException
    {
        try {
            Source source = convertToSource(hp);
            
            // The writer is not closed here; the caller keeps ownership of it and must close it.
            Result result = new StreamResult(writer);
            
            Transformer transformer = documentConverter.getTransformer();
            transformer.transform(source, result);
        }
        catch (TransformerException e)
        {
            throw new HierarchicalParameterException(Messages.HierarchicalParameterXmlConverter_UnableToWriteToWriter, e);
        }
    }
    
    /**
     * Handing the parser bytes rather than characters lets it work out the encoding from the XML
     * declaration or byte order mark; the stream is not closed here.
     */
    public HierarchicalParameter read(InputStream stream) throws HierarchicalParameterException
    {
        InputSource source = new InputSource();
        source.setByteStream(stream);
        
        Document doc = readDocument(source);
        return convertToHierarchicalParameter(doc);
    }
    
    /**
     * Any parse failure surfaces with the generic parse-document message from readDocument, with
     * no extra context.
     */
    public HierarchicalParameter read(InputSource source) throws HierarchicalParameterException
    {
        Document doc = readDocument(source);
        return convertToHierarchicalParameter(doc);
    }
    
    /**
     * Catching Exception also catches the HierarchicalParameterException thrown by readDocument
     * and wraps it again. Every failure here therefore reports the read-from-string message, with
     * the original as its cause. A null xmlString also lands here, because the StringReader
     * constructor rejects null.
     */
    public HierarchicalParameter read(String xmlString) throws HierarchicalParameterException
    {
        try 
        {
            StringReader sr = new StringReader(xmlString);
            InputSource is = new InputSource(sr);
            
            Document doc = readDocument(is);
            return convertToHierarchicalParameter(doc);
        }
        catch(Exception e)
        {
            throw new HierarchicalParameterException(Messages.HierarchicalParameterXmlConverter_UnableToReadFromString, e);
        }
    }
    
    /**
     * The file is parsed directly rather than through readDocument. A missing file, a builder
     * setup error and malformed XML all become one exception whose message includes the file path.
     */
    public HierarchicalParameter read(File file) throws HierarchicalParameterException
    {
        try 
        {
            DocumentBuilder db = getDocumentBuilder();
            Document doc = db.parse(file);
            return convertToHierarchicalParameter(doc);
        }
        catch(Exception e)
        {
            String message = MessageFormat.format(Messages.HierarchicalParameterXmlConverter_UnableToReadFromFile, file.getPath());
            throw new HierarchicalParameterException(message, e);
        }
    }
    
    /**
     * A new factory and builder are made on each call, so no parser state is carried from one read
     * to the next.
     */
    private static final DocumentBuilder getDocumentBuilder() throws HierarchicalParameterException
    {
        try 
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // XInclude processing and entity-reference expansion are switched off too. An entity
            // reference therefore stays in the tree as a reference node instead of being replaced
            // by its text.
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db;
        }
        catch (ParserConfigurationException e)
        {
            throw new HierarchicalParameterException(Messages.HierarchicalParameterXmlConverter_UnableToCreateDocumentBuilder, e);
        }
    }
    
    /**
     * getDocumentBuilder is called before the try, so builder setup failures keep their own
     * message. Only errors raised while parsing, including I/O errors, get the parse-document
     * message.
     */
    private static final Document readDocument(InputSource source) throws HierarchicalParameterException 
    {        
        DocumentBuilder db = getDocumentBuilder();
        
        try 
        {
            Document doc = db.parse(source);
            
            return doc;
        } catch (Exception e) {
            throw new HierarchicalParameterException(Messages.HierarchicalParameterXmlConverter_UnableToParseDocument, e);
        }
    }
    
    /**
     * normalize merges adjacent text nodes and drops empty ones under the root. readFromDocument
     * then sees each text run as one node rather than split across several.
     */
    private static final HierarchicalParameter convertToHierarchicalParameter(Document doc)
    {
        doc.getDocumentElement().normalize();
        HierarchicalParameter rootParameter = HierarchicalParameter.readFromDocument(doc);
        return rootParameter;
    }
    
    /**
     * A missing or malformed XSD and I/O errors are thrown to the caller, while an XML file that
     * fails the schema yields false.
     */
    public static boolean validateXmlFile(File xmlFile, File xsdFile) throws SAXException, IOException
    {
        // create a SchemaFactory capable of understanding WXS schemas
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // load a WXS schema, represented by a Schema instance
        Schema xsdSchema = sf.newSchema(xsdFile);

        // create a Source instance to the xml file that we want to validate
        Source xmlSource = new StreamSource(xmlFile);
        
        return validateXml(xmlSource, xsdSchema);
    }
    
    /**
     * Works like validateXmlFile but for streams. The schema stream is loaded before the XML
     * stream is wrapped, and neither stream is closed here.
     */
    public static boolean validateXmlStream(InputStream xmlStream, InputStream xsdStream) throws SAXException, IOException
    {
        // create a SchemaFactory capable of understanding WXS schemas
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // load a WXS schema, represented by a Schema instance
        Schema xsdSchema = sf.newSchema(new StreamSource(xsdStream));

        // create a Source instance to the xml stream that we want to validate
        Source xmlSource = new StreamSource(xmlStream);
        
        return validateXml(xmlSource, xsdSchema);
    }
    
    /**
     * Only SAXException, raised by a schema violation or by malformed XML, becomes false. An
     * IOException while reading the source still propagates, and a new Validator is made for each
     * call.
     */
    private static boolean validateXml(Source xmlSource, Schema xsdSchema) throws SAXException, IOException
    {
        // create a Validator instance, which can be used to validate an instance document
        Validator v = xsdSchema.newValidator();
        try {
            v.validate(xmlSource);
            return true;
        }
        catch(SAXException ex)
        {
            return false;
        }
    }

}
