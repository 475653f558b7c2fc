package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.tuple.MutablePair;

/**
 * A defined representation of a parameter.
 * <p>
 * A parameter is a pairing of a {@link String} key and a {@link String} value.
 * 
 */
public class MutableParameter extends AbstractParameter implements Parameter {
  /**
   * Creates a new {@link MutableParameter} with a pairing of the specified {@code key} and
   * {@code value}.
   * 
   * @param key
   *          the {@link String} key associated with this {@link MutableParameter}.
   * @param value
   *          the {@link String} value associated with this {@link MutableParameter}.
   * 
   */
  public MutableParameter(String key, String value) {
    // The pair passed to super is always a MutablePair, which getPair() and the setters rely on.
    super(new MutablePair<String,String>(key, value));
  }

  /**
   * Creates a new {@link MutableParameter} with a pairing of the specified {@link Parameter}.
   * 
   * @param parameter
   *          the {@link Parameter} associated with this {@link MutableParameter}.
   * 
   */
  public MutableParameter(Parameter parameter) {
    // The value is read through getValue(), so a null value in the source becomes an empty string
    // here.
    super(new MutablePair<String,String>(parameter.getKey(), parameter.getValue()));
  }

  /**
   * Sets the {@link #getPair()}'s key.
   * 
   * @param newKey
   *          the new key to apply to this {@link Parameter}.
   * 
   */
  public void setKey(String newKey) {
    // This changes the pair in place, so any reference obtained earlier from getPair() sees the
    // new key.
    getPair().setFirst(newKey);
  }

  /**
   * Sets the {@link #getPair()}'s value.
   * 
   * @param newValue
   *          the new value to apply to this {@link Parameter}.
   * 
   */
  public void setValue(String newValue) {
    // A null value may be set here; getValue() will then report it as an empty string.
    getPair().setSecond(newValue);
  }

  /**
   * Returns this {@link MutableParameter}'s mutable {@link String}-{@link String} {@link Pair}.
   * 
   * @return This {@link MutableParameter}'s mutable {@link String}-{@link String} {@link Pair}.
   * 
   */
  @Override
  public MutablePair<String,String> getPair() {
    // Every constructor passes a MutablePair to super, so this cast holds for every instance.
    return ((MutablePair<String,String>) (super.getPair()));
  }

  // ===============
  // utility methods
  // ===============

  /**
   * Parses a property of the form KEY=VALUE and returns a {@link MutableParameter}.
   * <p>
   * This overload is equivalent to {@code parse(input, '=')}.
   * 
   * @param input
   *          the key-value pair, which is denoted as KEY=VALUE in {@code input} text.
   * 
   * @return A {@link MutableParameter} denoted in {@code input} text.
   * 
   */
  public static final MutableParameter parseProperty(String input) {
    return (parse(input, '='));
  }

  /**
   * Parses a property of the form KEYdelimVALUE and returns a {@link MutableParameter}.
   * 
   * @param input
   *          the key-value pair, which is denoted as KEYdelimVALUE in {@code input} text.
   * @param delimiter
   *          the delimiter between KEY and VALUE.
   * 
   * @return A {@link MutableParameter} denoted in {@code input} text.
   * 
   */
  public static final MutableParameter parse(String input, char delimiter) {
    // The split is at the first delimiter, the key is untrimmed and the value trimmed, as in
    // ImmutableParameter.parse. Input without the delimiter throws
    // StringIndexOutOfBoundsException.
    String key = input.substring(0, input.indexOf(delimiter));
    String value = input.substring(input.indexOf(delimiter) + 1).trim();
    return (new MutableParameter(key, value));
  }
}
