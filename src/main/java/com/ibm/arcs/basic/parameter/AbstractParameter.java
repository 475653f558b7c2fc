package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.strings.Strings;
import com.ibm.arcs.basic.tuple.Pair;

import java.io.PrintWriter;

/**
 * An abstract representation of a parameter.
 * <p>
 * A parameter is a pairing of a {@link String} key and a {@link String} value.
 * 
 */
public abstract class AbstractParameter implements Parameter {
  /**
   * The {@link Parameter}'s {@link String}-{@link String} {@link Pair}.
   * 
   */
  private final Pair<String,String> pair;

  // ==========
  // constants
  // ==========

  /**
   * The label of this class when generating a {@link String} representation.
   * 
   */
  private static final String TOSTRING_LABEL = "AbstractParameter";

  // ============================
  // {@link AbstractParameter} API
  // ============================

  /**
   * Creates a new {@link Parameter} with a pairing of a specified {@link String} {@code pair}.
   * 
   * @param pair
   *          the {@link String}-{@link String}} pair associated with this {@link AbstractParameter}
   *          .
   * 
   */
  public AbstractParameter(Pair<String,String> pair) {
    // The pair is held as given. Subclasses cast getPair() back to the pair type they passed here.
    this.pair = pair;
  }

  /**
   * Returns the {@link #pair} key.
   * 
   * @return The {@link #pair} key.
   * 
   */
  @Override
  public String getKey() {
    return pair.getFirst();
  }

  /**
   * Returns the {@link #pair} value, or an empty {@link String} if the {@link #pair} value is
   * {@code null}.
   * 
   * @return The {@link #pair} value.
   * 
   */
  @Override
  public String getValue() {
    String value = pair.getSecond();
    // A null value is reported as an empty string, but getPair() and toString() still expose the
    // null.
    return (value != null) ? value : "";
  }

  /**
   * Returns the {@link #pair}.
   * 
   * @return The {@link #pair}.
   * 
   */
  @Override
  public Pair<String,String> getPair() {
    return pair;
  }

  /**
   * Returns a hash code for this {@link AbstractParameter}.
   * 
   * @return The {@link #pair}'s {@link Pair#hashCode()}.
   * 
   */
  @Override
  public int hashCode() {
    // Depends only on the pair, matching ImmutableParameter.equals, which compares pairs.
    return pair.hashCode();
  }

  /**
   * Prints the {@link String} representation of this {@link AbstractParameter}.
   * 
   * @param pw
   *          a writeable data stream.
   * 
   */
  @Override
  public void print(PrintWriter pw) {
    pw.print(toString(this, TOSTRING_LABEL));
  }

  /**
   * Returns a {@link String} representation of this {@link AbstractParameter}.
   * 
   * @return A {@link String} representation of this {@link AbstractParameter}.
   * 
   */
  @Override
  public String toString() {
    return toString(this, TOSTRING_LABEL);
  }

  /**
   * Returns a {@link String} representation of the specified {@link AbstractParameter}.
   * 
   * @param p
   *          the {@link AbstractParameter} being represented by a {@link String}.
   * @param label
   *          the label applied to {@link String} representation.
   * 
   * @return A {@link String} representation of the specified {@link AbstractParameter}.
   * 
   */
  protected static final String toString(AbstractParameter p, String label) {
    StringBuilder builder = new StringBuilder();
    builder.append(label);
    builder.append(" [pair=");
    // Reads the private field directly, so the output does not go through a getPair() override.
    builder.append(p.pair);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Returns this {@link AbstractParameter} generated using the {@link #pair}. If the {@link #pair}
   * key is {@code null} or blank, then an empty {@link String} will be returned.
   * <p>
   * The format is
   * 
   * <pre>
   * KEY=VALUE
   * </pre>
   * 
   * @return A {@link String} representation of this {@link AbstractParameter}.
   * 
   */
  @Override
  public String toPropertyString() {
    String key = pair.getFirst();

    // A whitespace-only key counts as blank and gives an empty string, but a non-blank key is
    // written untrimmed.
    if (key == null || key.trim().length() == 0) {
      return Strings.emptyString();
    }

    StringBuilder sb = new StringBuilder();
    sb.append(pair.getFirst());
    sb.append("=");

    // A null value gives "KEY=" with nothing after the delimiter.
    if ( pair.getSecond() != null ) {
        sb.append(pair.getSecond());
    }

    return sb.toString();
  }
}
