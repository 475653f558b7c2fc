/*
 * Converts between HierarchicalParameter trees and DOM Documents in both directions. Writing turns
 * each node into an element named by its key, with its value as a text child, its attributes as
 * element attributes, and its children appended recursively in list order. Reading normalizes the
 * document, builds a detached root from the document element, and then walks the DOM children. It
 * creates a child parameter for every DOM node that ParameterXML converts to a non-null Parameter,
 * and it copies each element's DOM attributes onto the matching parameter.
 */
package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.parameter.ImmutableParameter;
import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.ParameterXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HierarchicalParameterDocument {

	
	/**
	 * Returns a DOM Document for this HP.  Attributes of the hp are saved as attributes of the DOM element
	 */
	public static Document convertToDocument( HierarchicalParameter hp ){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
			convertToDocumentRecursive( doc, null, hp );
		}catch (ParserConfigurationException pce){
			// The checked configuration failure is rethrown unchecked, so callers never see a null
			// document.
			throw new RuntimeException( Messages.HierarchicalParameterDocument_UnableToConvertToDocument, pce );
		}
		return doc;
	}

	/**
	 * Recursively constructs the DOM document
	 */
	private static void convertToDocumentRecursive( Document document, Node parentDOMNode, HierarchicalParameter hp ){
		// DOM rejects keys that are not valid XML names with a DOMException.
		Node childDOMNode = document.createElement( hp.getKey() );
		
		// A null value produces an element with no text child.
		if ( hp.getValue() != null ){
			childDOMNode.appendChild( document.createTextNode( hp.getValue() ) );
		}		
		for ( Parameter attribute : hp.getAttributes() ){
			((Element)childDOMNode).setAttribute( attribute.getKey(), attribute.getValue() );
		}
		// Only the first call passes a null parent, so the document gets exactly one root element.
		if ( parentDOMNode == null ){
			document.appendChild(childDOMNode);
		}else{
			parentDOMNode.appendChild(childDOMNode);
		}
		// Recursion depth equals the depth of the parameter tree.
		for ( HierarchicalParameter child : hp.getChildren() ){
			convertToDocumentRecursive( document, childDOMNode, child );
		}
	}

	/**
	 * Returns a HP for this DOM Document
	 */
	public static HierarchicalParameter readFromDocument( Document document ){
		HierarchicalParameter rootParameter = null;		
		// Normalizing merges adjacent text nodes so each element's text reaches
		// convertNodeToParameter as one node.
		document.getDocumentElement().normalize();
		
		Node rootNode = document.getDocumentElement();
		// The null parent makes the root detached from any existing tree.
		rootParameter = new HierarchicalParameter( ParameterXML.convertNodeToParameter( rootNode ), null);

		readFromDocumentRecursive( rootNode, rootParameter );
		
		return rootParameter;
	}
	
	/**
	 * Recursively moves through the DOM document and populates the hierarchy
	 */
	private static void readFromDocumentRecursive( Node parentNode, HierarchicalParameter parentHierarchicalParameter ){	
		// Attributes are copied before the children are visited.
		extractNodeAttributes( parentNode, parentHierarchicalParameter );
		
		 NodeList children = parentNode.getChildNodes();
		 for ( int i = 0; i < children.getLength(); i++ ){
			 Node childNode = children.item(i);
			 // Nodes that convert to null are skipped together with their whole subtree.
			 Parameter childParameter = ParameterXML.convertNodeToParameter( childNode );
             if(childParameter != null)
             {
			 // Passing the parent to the constructor appends childHP to the parent's children, so
			 // child order follows DOM order.
			 HierarchicalParameter childHP = new HierarchicalParameter( childParameter, parentHierarchicalParameter );			 
			 HierarchicalParameterDocument.readFromDocumentRecursive( childNode, childHP );
     		}
		 }
	}
	
	/**
	 * Extracts the attributes of this DOM Element
	 */
    private static void extractNodeAttributes( Node elementNode, HierarchicalParameter hierarchicalParameter ){
        NamedNodeMap namedNodeMap = elementNode.getAttributes();
        // Non-element nodes return no attribute map, so this check skips them.
        if ( namedNodeMap != null ){
        	 for ( int i = 0; i < namedNodeMap.getLength(); i++){
        		 Node attributeNode = namedNodeMap.item( i );
        		 // Each attribute becomes an ImmutableParameter made from its name and value.
        		 Parameter parameter = new ImmutableParameter( attributeNode.getNodeName(), attributeNode.getNodeValue() );             
        		 hierarchicalParameter.addAttribute(parameter);
        	 }
         }
    }
    
}
