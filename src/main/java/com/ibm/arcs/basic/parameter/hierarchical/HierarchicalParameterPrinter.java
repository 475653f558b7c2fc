/*
 * Writes the keys of HierarchicalParameter nodes to a PrintWriter, one per line. printKeys prints
 * flat, in whatever order the supplied iterator yields. printAllKeys walks pre-order from the
 * given node and indents each key by its depth. Only printAllKeys flushes the writer.
 */
package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.fast.NodePreOrderIteratorFast;
import com.ibm.arcs.basic.strings.IndentString;

import java.io.PrintWriter;

public class HierarchicalParameterPrinter {

	
	public static void printKeys( PrintWriter pw, NodeIterator<HierarchicalParameter> hpIterator ){
		NodeIterator<HierarchicalParameter> iter = hpIterator;
		while ( iter.hasNext() ){
			HierarchicalParameter hp = iter.next();
			pw.println( hp.getKey() );
		}
	}
	
	public static void printAllKeys( PrintWriter pw, HierarchicalParameter hp ){
		NodePreOrderIteratorFast<HierarchicalParameter> iterator = new NodePreOrderIteratorFast<HierarchicalParameter>( hp );
		HierarchicalParameter currentNode = null;
		while ( iterator.hasNext() ){
			currentNode = iterator.next();
			
			// The depth reported by the iterator is used for the indent, so children print one
			// level deeper than their parent.
			pw.print( IndentString.getIndentString( iterator.getDepth() ) );
			pw.println( currentNode.getKey() );
		}
		pw.flush();
		
	}
	
}
