package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.tuple.Pair;

import java.io.PrintWriter;

/**
 * An interface representation of a parameter.
 * <p>
 * A parameter is a pairing of a {@link String} key and a {@link String} value.
 * 
 */
public interface Parameter {
  // ===========================
  // {@link Parameter Interface}
  // ===========================

  /**
   * Returns the {@link #getPair()} key.
   * 
   * @return The {@link #getPair()} key.
   * 
   */
  public String getKey();

  /**
   * Returns the {@link #getPair()} value.
   * 
   * @return The {@link #getPair()} value.
   * 
   */
  public String getValue();

  /**
   * Returns the {@link #getPair()}.
   * 
   * @return The {@link #getPair()}.
   * 
   */
  public Pair<String,String> getPair();

  /**
   * Prints this {@link Parameter} to the specified {@link PrintWriter}.
   * 
   * @param pw
   *          a writeable data stream.
   * 
   */
  public void print(PrintWriter pw);

  /**
   * Returns a {@link String} representation of this {@link Parameter}, using the format
   * 
   * <pre>
   * KEY=VALUE
   * </pre>
   * 
   * @return A {@link String} representation of this {@link Parameter}.
   * 
   */
  public String toPropertyString();
}
