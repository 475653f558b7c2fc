/*
 * Turns the builder-based serialize into string-returning overloads, each filling a fresh
 * StringBuilder; omitting the prefix passes null.
 */
package com.ibm.nosql.json.util;

abstract class AbstractObjectSerializer implements ObjectSerializer {
  public String serialize(final Object obj, final String prettyPrefix) {
    final StringBuilder builder = new StringBuilder();
    serialize(obj, builder, prettyPrefix);

    return builder.toString();
  }

  @Override
  public String serialize(final Object obj) {
    return serialize(obj, null);
  }

}
