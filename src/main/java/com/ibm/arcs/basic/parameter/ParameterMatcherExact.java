/*
 * Matches a candidate parameter exactly: a null candidate never matches, and any other matches
 * when the stored parameter's equals accepts it.
 */
package com.ibm.arcs.basic.parameter;

public class ParameterMatcherExact implements ParameterMatcher {
  private final Parameter parameter;

  public ParameterMatcherExact(Parameter parameter) {
    this.parameter = parameter;
  }

  @Override
  public boolean matches(Parameter candidate) {
    if (candidate == null) {
      return false;
    }
    return (parameter.equals(candidate));
  }
}
