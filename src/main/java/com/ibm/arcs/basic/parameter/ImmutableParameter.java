package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.tuple.ImmutablePair;
import com.ibm.arcs.basic.tuple.Pair;

/**
 * A defined representation of a parameter.
 * <p>
 * A parameter is a pairing of a {@link String} key and a {@link String} value.
 * 
 */
public class ImmutableParameter extends AbstractParameter {
  /**
   * Creates a new {@link ImmutableParameter} with a pairing of the specified {@code key} and
   * {@code value}.
   * 
   * @param key
   *          the {@link String} key associated with this {@link ImmutableParameter}.
   * @param value
   *          the {@link String} value associated with this {@link ImmutableParameter}.
   * 
   */
  public ImmutableParameter(String key, String value) {
    // The pair passed to super is always an ImmutablePair, which getPair() relies on.
    super(new ImmutablePair<String,String>(key, value));
  }

  /**
   * Creates a new {@link ImmutableParameter} with a pairing of the specified {@link Parameter}.
   * 
   * @param parameter
   *          the {@link Parameter} associated with this {@link ImmutableParameter}.
   * 
   */
  public ImmutableParameter(Parameter parameter) {
    // The value is read through getValue(), so a null value in the source becomes an empty string
    // here.
    super(new ImmutablePair<String,String>(parameter.getKey(), parameter.getValue()));
  }

  /**
   * Returns this {@link ImmutableParameter}'s immutable {@link String}-{@link String}
   * {@link Pair}.
   * 
   * @return This {@link ImmutableParameter}'s immutable {@link String}-{@link String}
   *         {@link Pair}.
   * 
   */
  @Override
  public ImmutablePair<String,String> getPair() {
    // Every constructor passes an ImmutablePair to super, so this cast holds for every instance.
    return ((ImmutablePair<String,String>) (super.getPair()));
  }

  // =======
  // Object
  // =======

  /**
   * Indicates whether some {@code obj} is equal to this {@link ImmutableParameter}.
   * <P>
   * An {@link ImmutableParameter} is equal to a {@link Parameter} iff their pairs are equal.
   * 
   * @return {@code true} if some {@code obj} is equal to this {@link ImmutableParameter};
   *         otherwise, {@code false}.
   * 
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    // reference equality

    if (this == obj) {
      return true;
    }

    // Any Parameter implementation is accepted, including MutableParameter; the result rests on
    // ImmutablePair.equals with the other pair.
    if ( !(obj instanceof Parameter) ) {
      return false;
    }

    Parameter objAsParameter = ((Parameter) (obj));
    ImmutablePair<String,String> pair = this.getPair();
    Pair<String,String> otherPair = objAsParameter.getPair();

    return pair.equals(otherPair);
  }

  // ===============
  // utility methods
  // ===============

  /**
   * Parses a property of the form KEY=VALUE and returns an {@link ImmutableParameter}.
   * <p>
   * This overload is equivalent to {@code parse(input, '=')}.
   * 
   * @param input
   *          the key-value pair, which is denoted as KEY=VALUE in {@code input} text.
   * 
   * @return An {@link ImmutableParameter} denoted in {@code input}.
   * 
   */
  public static final ImmutableParameter parseProperty(String input) {
    return (parse(input, '='));
  }

  /**
   * Parses a property of the form KEYdelimVALUE and returns an {@link ImmutableParameter}.
   * 
   * @param input
   *          the key-value pair, which is denoted as KEYdelimVALUE in {@code input} text.
   * @param delimiter
   *          the delimiter between KEY and VALUE.
   * 
   * @return An {@link ImmutableParameter} denoted in {@code input}.
   * 
   */
  public static final ImmutableParameter parse(String input, char delimiter) {
    // The split is at the first delimiter. The key is kept untrimmed and the value is trimmed, so
    // "a = b=c" gives key "a " and value "b=c". Input without the delimiter makes substring throw
    // StringIndexOutOfBoundsException.
    String key = input.substring(0, input.indexOf(delimiter));
    String value = input.substring(input.indexOf(delimiter) + 1).trim();
    return (new ImmutableParameter(key, value));
  }
}
