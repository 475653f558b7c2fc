package com.ibm.arcs.basic.parameter.hierarchical.matcher;

import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.hierarchical.HierarchicalParameter;
import com.ibm.arcs.basic.strings.IStringMatcher;
import com.ibm.arcs.basic.strings.StringMatcherExact;

import java.util.ArrayList;
import java.util.List;

/**
 * A matcher which matches a HierarchicalParameterNode if any of that node's
 * attributes match both a key and value matcher.
 * 
 */
public class HierarchicalParameterAttributeMatcher implements HierarchicalParameterMatcher
{

    IStringMatcher nameMatcher;
    IStringMatcher valueMatcher;
    
    /**
     * Both matchers must accept the same attribute. A name match on one attribute plus a value
     * match on another does not count.
     */
    public HierarchicalParameterAttributeMatcher(IStringMatcher nameMatcher, IStringMatcher valueMatcher)
    {
        this.nameMatcher = nameMatcher;
        this.valueMatcher = valueMatcher;
    }
    
    /**
     * Constructor which takes in a parameter representing a key-value attribute pair
     * and uses that to create the two matchers.
     */
    public HierarchicalParameterAttributeMatcher(Parameter param)
    {
        // Builds exact matchers from the pair's key and value.
        this.nameMatcher = new StringMatcherExact(param.getKey());
        this.valueMatcher = new StringMatcherExact(param.getValue());
    }
    
    /**
     * Stops at the first matching attribute. A node with no attributes never matches.
     */
    @Override
    public boolean matches(HierarchicalParameter candidate)
    {
        for(Parameter attribute : candidate.getAttributes())
        {
            if( nameMatcher.matches(attribute.getKey()) && valueMatcher.matches(attribute.getValue()))
                return true;
        }
        
        return false;
    }
    
    /**
     * Returns the values of all matching attributes in attribute order, keeping duplicates. It
     * gives an empty list, never null, when nothing matches.
     */
    public List<String> getMatchingValues(HierarchicalParameter candidate)
    {
        List<String> matchingValues = new ArrayList<String>();
        
        for(Parameter attribute : candidate.getAttributes())
        {
            if( nameMatcher.matches(attribute.getKey()) && valueMatcher.matches(attribute.getValue()))
                matchingValues.add(attribute.getValue());
        }
        
        return matchingValues;
    }
}
