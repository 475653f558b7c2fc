/*
 * Accepts a HierarchicalParameter when its own value passes the supplied string matcher, ignoring
 * its key and attributes; the candidate must be non-null, since getValue is called directly.
 */
package com.ibm.arcs.basic.parameter.hierarchical.matcher;

import com.ibm.arcs.basic.parameter.hierarchical.HierarchicalParameter;
import com.ibm.arcs.basic.strings.IStringMatcher;

public class HierarchicalParameterValueMatcher implements HierarchicalParameterMatcher
{
    IStringMatcher valueMatcher;
    
    public HierarchicalParameterValueMatcher(IStringMatcher valueMatcher)
    {
        this.valueMatcher = valueMatcher;
    }
    
    @Override
    public boolean matches(HierarchicalParameter candidate)
    {
        return valueMatcher.matches(candidate.getValue());
    }

}
