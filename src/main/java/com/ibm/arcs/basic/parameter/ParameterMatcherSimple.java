/*
 * Matches a parameter by testing its key and its value with two separate string matchers; a null
 * candidate never matches.
 */
package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.strings.IStringMatcher;

public class ParameterMatcherSimple implements ParameterMatcher {
  private final IStringMatcher keyMatcher;
  private final IStringMatcher valueMatcher;

  public ParameterMatcherSimple(IStringMatcher keyMatcher, IStringMatcher valueMatcher) {
    this.keyMatcher = keyMatcher;
    this.valueMatcher = valueMatcher;
  }

  @Override
  public boolean matches(Parameter candidate) {
    if (candidate == null) {
      return false;
    }
    // The value matcher runs only when the key matcher accepts the key.
    return keyMatcher.matches(candidate.getKey()) && valueMatcher.matches(candidate.getValue());
  }
}
