/*
 * Builds a tree of parameters from an XML file, where each element becomes an immutable parameter
 * named by its tag and valued by its first child's trimmed text, or null.
 * createGenericTreeFromXmlFile parses the file, makes the document element the root, then walks
 * its child nodes depth first, adding only elements. Text, comment and other non-element nodes
 * give null from convertNodeToParameter and are skipped. attachDocumentNodesToGenericTreeNode runs
 * a similar walk that also adds the starting node under a given parent.
 */
package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.strings.StringUtils;
import com.ibm.arcs.basic.types.GenericTree;
import com.ibm.arcs.basic.types.GenericTreeNode;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParameterXML {
  public static GenericTree<Parameter> createGenericTreeFromXmlFile(File file) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // setFeature throws ParserConfigurationException if the factory's parser does not recognise
    // one of these feature names.
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setXIncludeAware(false);
    dbf.setExpandEntityReferences(false);
    GenericTree<Parameter> genericTree = new GenericTree<Parameter>();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(file);
    // Normalizing merges adjacent text nodes and drops empty ones, so an element's first child
    // holds its whole leading text.
    doc.getDocumentElement().normalize();
    Node documentRootNode  = doc.getDocumentElement();

    GenericTreeNode<Parameter> treeRootNode = new GenericTreeNode<Parameter>( convertNodeToParameter(documentRootNode) );
    genericTree.setRoot(treeRootNode);

    attachDocumentNodesAsChildrenRecursively(documentRootNode,treeRootNode);

    return genericTree;
  }

  public static Parameter convertNodeToParameter(Node documentNode) {
    String name = documentNode.getNodeName();
    Short type  = documentNode.getNodeType();
    String value = null;
    Parameter param = null;

    // Only element nodes produce a parameter; any other node type returns null, which the tree
    // builders use to skip it.
    if( type.shortValue() == Node.ELEMENT_NODE ) {
      Node curNode = documentNode.getFirstChild();
      if( curNode != null ) {
        // For an element child this is null, so only leading text counts; for example, in
        // <a>x<b/>y</a> the value is x.
        String untrimmedValue = curNode.getNodeValue();
        if( untrimmedValue != null ) {
          value = StringUtils.removeLeadingTrailingSpaces(untrimmedValue);
          // Whitespace-only text, such as the indentation between nested elements, becomes a null
          // value, which getValue later reports as an empty string.
          if( value.length() == 0 ) {
            value = null;
          }
        } 
      }

      // Create a new parameter with the node name and value, which can be null if the node just
      // contains other nodes.

      param = new ImmutableParameter(name,value);
    }

    return param;
  }

  private static void attachDocumentNodesAsChildrenRecursively(Node parentDocumentNode,GenericTreeNode<Parameter> parentGenericTreeNode) {

    NodeList childrenDocumentNodes = parentDocumentNode.getChildNodes();
    // Every child node is visited, including whitespace text nodes, which the null check below
    // skips.
    for(int i=0; i<childrenDocumentNodes.getLength(); i++) {
      Node childDocumentNode = childrenDocumentNodes.item(i);      
      Parameter childParameter = convertNodeToParameter(childDocumentNode);

      if( childParameter != null ) {
        GenericTreeNode<Parameter> childGenericTreeNode = parentGenericTreeNode.addChild(childParameter);
        
        NodeList grandChildrenDocumentNodes = childDocumentNode.getChildNodes();
        // Recursion stops at elements with no child nodes.
        if( grandChildrenDocumentNodes.getLength() > 0 ) {
          attachDocumentNodesAsChildrenRecursively(childDocumentNode,childGenericTreeNode);
        }
      }
    }
  }



  /**
   * Unlike the private walk, this adds the current node itself under the parent and recurses on
   * every child without first checking for grandchildren.
   */
  public static void attachDocumentNodesToGenericTreeNode(Node currentDocumentNode,GenericTreeNode<Parameter> parentGenericTreeNode) {

    Parameter currentParameter = convertNodeToParameter(currentDocumentNode);
      
    if(currentParameter != null) {
      GenericTreeNode<Parameter> currentGenericTreeNode = parentGenericTreeNode.addChild(currentParameter);

      NodeList childrenDocumentNodes = currentDocumentNode.getChildNodes();
      for(int i=0; i<childrenDocumentNodes.getLength(); i++) {
        Node childDocumentNode = childrenDocumentNodes.item(i);      
        attachDocumentNodesToGenericTreeNode(childDocumentNode,currentGenericTreeNode);
      }
    }
  }

  public static GenericTreeNode<Parameter> convertDocumentNodesToGenericTreeNodes(Node documentNode) {
    // The returned node holds only this node's parameter, not its children, and its data is null
    // for a non-element node.
    GenericTreeNode<Parameter> genericTreeNode = new GenericTreeNode<Parameter>();
    genericTreeNode.setData(convertNodeToParameter(documentNode));
    return genericTreeNode;
  }
}
