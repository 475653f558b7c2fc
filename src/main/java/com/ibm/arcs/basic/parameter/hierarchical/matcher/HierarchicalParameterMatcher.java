/*
 * Narrows the generic NodeMatcher to HierarchicalParameter nodes, the common type that the key,
 * value and attribute matchers implement.
 */
package com.ibm.arcs.basic.parameter.hierarchical.matcher;

import com.ibm.arcs.basic.node.matcher.NodeMatcher;
import com.ibm.arcs.basic.parameter.hierarchical.HierarchicalParameter;

public interface HierarchicalParameterMatcher extends NodeMatcher<HierarchicalParameter>
{
    public boolean matches(HierarchicalParameter candidate);
}
