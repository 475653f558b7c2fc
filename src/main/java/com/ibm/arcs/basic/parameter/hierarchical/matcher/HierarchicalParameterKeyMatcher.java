/*
 * Accepts a HierarchicalParameter when its own key, not any attribute, passes the supplied string
 * matcher; the kind of comparison depends entirely on that IStringMatcher.
 */
package com.ibm.arcs.basic.parameter.hierarchical.matcher;

import com.ibm.arcs.basic.parameter.hierarchical.HierarchicalParameter;
import com.ibm.arcs.basic.strings.IStringMatcher;

public class HierarchicalParameterKeyMatcher implements HierarchicalParameterMatcher
{

    IStringMatcher keyMatcher;
    
    public HierarchicalParameterKeyMatcher(IStringMatcher keyMatcher)
    {
        this.keyMatcher = keyMatcher;
    }
    
    @Override
    public boolean matches(HierarchicalParameter candidate)
    {
        return keyMatcher.matches(candidate.getKey());
    }

}
