package com.ibm.arcs.basic.parameter.hierarchical.matcher;

import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.ParameterMatcher;
import com.ibm.arcs.basic.parameter.hierarchical.HierarchicalParameter;

/**
 * Matcher that returns true for a HierarchicalParameter if any of its 
 * attributes are matched by the given parameterMatcher.
 */
public class HierarchicalParameterContainsMatchingAttributeMatcher implements HierarchicalParameterMatcher
{
    private final ParameterMatcher parameterMatcher;
    
    public HierarchicalParameterContainsMatchingAttributeMatcher(ParameterMatcher parameterMatcher)
    {
        this.parameterMatcher = parameterMatcher;
    }
    
    /**
     * The whole attribute goes to parameterMatcher, so it can test key and value together. With no
     * attributes, the result is false.
     */
    @Override
    public boolean matches(HierarchicalParameter candidate)
    {
        for(Parameter attribute : candidate.getAttributes())
        {
            if(parameterMatcher.matches(attribute))
                return true;
        }
        
        return false;
    }

}
