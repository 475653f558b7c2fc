/*
 * Static helpers that build and run key-based searches over HierarchicalParameter trees, plus one
 * filter over a single node's attributes. Key searches wrap an IStringMatcher in a
 * HierarchicalParameterKeyMatcher. They run it either through a NodeSearcher driven by level-order
 * iteration or through the NodeSearches helpers for the depth-limited and first-match variants.
 * The search objects can be built once and reused with search(root).
 */
package com.ibm.arcs.basic.parameter.hierarchical;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.node.NoMatchingNodeException;
import com.ibm.arcs.basic.node.NodeSearch;
import com.ibm.arcs.basic.node.NodeSearcher;
import com.ibm.arcs.basic.node.NodeSearches;
import com.ibm.arcs.basic.node.iterator.compact.NodeLevelOrderIteratorFactory;
import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.ParameterMatcher;
import com.ibm.arcs.basic.parameter.hierarchical.matcher.HierarchicalParameterKeyMatcher;
import com.ibm.arcs.basic.parameter.hierarchical.matcher.HierarchicalParameterMatcher;
import com.ibm.arcs.basic.strings.IStringMatcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HierarchicalParameterSearches {

    /**
     * All members are static, so an instance carries no state.
     */
    public HierarchicalParameterSearches(){
    }
	
     
    /**
     * No depth limit is set, so the whole subtree under the searched root is considered.
     */
    public static NodeSearch<HierarchicalParameter> getAllMatchingKeysSearch( IStringMatcher keyMatcher ){
    	NodeSearch<HierarchicalParameter> search =
    		new NodeSearcher<HierarchicalParameter>(
    				new NodeLevelOrderIteratorFactory<HierarchicalParameter>(),
    				new HierarchicalParameterKeyMatcher( keyMatcher ) );
    	return search;
    }
    
    public static List<HierarchicalParameter> getAllMatchingKeys( HierarchicalParameter root, IStringMatcher keyMatcher ){
    	return getAllMatchingKeysSearch( keyMatcher ).search(root);
    }

    
    /**
     * The depth bound is enforced by NodeSearches rather than by this class.
     */
    public static NodeSearch<HierarchicalParameter> getAllMatchingKeysSearch( IStringMatcher keyMatcher, int maxDepth ){
        return NodeSearches.getAllMatchingSearch( new HierarchicalParameterKeyMatcher( keyMatcher ), maxDepth );
    }

    
    public static List<HierarchicalParameter> getAllMatchingKeys( HierarchicalParameter root, IStringMatcher keyMatcher, int depth ){
    	return getAllMatchingKeysSearch( keyMatcher, depth ).search(root);
    }

    
    /**
     * Only this node's own attributes are examined, not its descendants'. The HashSet drops equal
     * parameters and does not keep attribute order.
     */
    public static Set<Parameter> getAttribute( ParameterMatcher parameterMatcher, HierarchicalParameter hp){
    	HashSet<Parameter> matchingAttributes = new HashSet<Parameter>();
    	for ( Parameter candidateAttribute : hp.getAttributes() ){
    		if ( parameterMatcher.matches( candidateAttribute ) ){
    			matchingAttributes.add( candidateAttribute );
    		}
    	}
    	return matchingAttributes;
    }

    public static String getValueOfMatchingChild( HierarchicalParameter root, HierarchicalParameterMatcher keyMatcher ){
		NodeSearch<HierarchicalParameter> search = new NodeSearcher<HierarchicalParameter>( new NodeLevelOrderIteratorFactory<HierarchicalParameter>(), keyMatcher);
		// A depth limit of 1 keeps the search near the root, so deeper descendants with matching
		// keys do not count.
		search.setMaxDepth(1);
		List<HierarchicalParameter> results = search.search(root);
        // Exactly one match is required, and zero or several matches throw. The returned value can
        // still be null if the matched node has none.
        if ( results.size() == 0 ){
            throw new RuntimeException( Messages.NodeSearches_FoundZeroMatches );
        }else if ( results.size() > 1 ){
            throw new RuntimeException( Messages.NodeSearches_SearchFoundMoreThanOneMatch );
        }
		return results.get(0).getValue();
    	
    }
    
    /**
     * Finds the first node whose key matches
     */
    public static HierarchicalParameter getFirstMatchingKey( HierarchicalParameter root, IStringMatcher keyMatcher ) throws NoMatchingNodeException {        
        // An absent match is reported by throwing NoMatchingNodeException rather than by returning
        // null.
        return NodeSearches.getFirstMatching(root, new HierarchicalParameterKeyMatcher( keyMatcher ) );

    }
    
}
