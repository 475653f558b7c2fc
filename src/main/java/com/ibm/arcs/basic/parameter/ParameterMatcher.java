package com.ibm.arcs.basic.parameter;

/**
 * Encapsulation of {@linkplain Parameter} matching
 * 
 */
public interface ParameterMatcher {
  /**
   * Determines if a parameter matches some predicate.
   * 
   * @param parameter
   *          candidate parameter
   * @return {@literal true} if the specified parameter satisfies whatever this class is intended to
   *         match
   */
  public boolean matches(Parameter parameter);
}
