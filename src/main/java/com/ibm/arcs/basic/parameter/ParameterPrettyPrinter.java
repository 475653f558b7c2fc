package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.strings.EmptyStrings;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * A ParameterPrettyPrinter is configured with a maximum line length, a minimum number of spaces
 * after a key, the number of spaces before a key, and an optional additional split character.
 * Parameter keys are aligned so that they all begin at the same column in left justification.
 * Parameter values are flowed into lines.
 * </p>
 * 
 * <p>
 * The maximum line length is specified by the {@code lineLength} property, which is set using the
 * {@link #setLineLength(int)} method and returned by the {@link #getLineLength()} method. The
 * default maximum line length is {@code 80} characters.
 * </p>
 * 
 * <p>
 * The minimum number of spaces after a key is specified by the {@code minNumSpacesAfterKey}
 * property, which is set using the {@link #setMinNumSpacesAfterKey(int)} method and returned by the
 * {@link #getMinNumSpacesAfterKey()} method.
 * </p>
 * 
 * <p>
 * The number of spaces before a key is specified by the {@code numSpacesBeforeKey} property, which
 * is set using the {@link #setNumSpacesBeforeKey(int)} method and returned by the
 * {@link #getNumSpacesBeforeKey()} method. The default number of spaces before a key is
 * {@code ParameterPrettyPrinter.DEFAULT_NUM_SPACES_BEFORE_KEY=} {@value #DEFAULT_NUM_SPACES_BEFORE_KEY}.
 * </p>
 * 
 * <p>
 * The split character is an optional marker that flags when the value of a parameter is split
 * across two lines. The character is applied before the line break. For example, when the split
 * character is set to the hyphen character, "-", a value that is too long to fit on one line will
 * be split across two lines (or more) with a hyphen to mark the end of each line that is
 * incomplete; conversely, the absence of a hyphen marks the end of a line with a complete part of
 * the value.
 * </p>
 * 
 */
public class ParameterPrettyPrinter {
  /**
   * Default maximum number of characters on a line.
   * 
   */
  private static final int DEFAULT_LINE_LENGTH = 80;

  /**
   * Maximum number of characters on a line.
   * <p>
   * Default value is {@value #DEFAULT_LINE_LENGTH}.
   * 
   */
  private int lineLength = DEFAULT_LINE_LENGTH;

  /**
   * The number of blank spaces before the key.
   * 
   */
  private static final int DEFAULT_NUM_SPACES_BEFORE_KEY = 2;

  /**
   * The number of blank spaces before the key.
   * <p>
   * Default value is {@value #DEFAULT_NUM_SPACES_BEFORE_KEY}.
   */
  private int numSpacesBeforeKey = DEFAULT_NUM_SPACES_BEFORE_KEY;

  /**
   * Default minimum number of spaces after a key and before the beginning of a value.
   * 
   */
  private static final int DEFAULT_MIN_NUM_SPACES_AFTER_KEY = 2;

  /**
   * Minimum number of spaces after a key and before the beginning of a value.
   * <p>
   * Default minimum number of spaces after a key and before the beginning of a value is
   * {@value #DEFAULT_MIN_NUM_SPACES_AFTER_KEY}.
   * 
   */
  private int minNumSpacesAfterKey = DEFAULT_MIN_NUM_SPACES_AFTER_KEY;

  /**
   * Default split character positioned at the end of a full line when there is another line that
   * contains more value.
   * 
   */
  private static final int DEFAULT_SPLIT_CHARACTER = '-';

  /**
   * Character positioned at the end of a full line when there is another line that contains more
   * value.
   * <p>
   * Default value is {@link #DEFAULT_SPLIT_CHARACTER}.
   * 
   */
  private Character splitCharacter = DEFAULT_SPLIT_CHARACTER;

  /**
   * Default splittable character.
   * <p>
   * Default splittable character is {@value #DEFAULT_SPLITTABLE_CHARACTER}.
   * 
   */
  private static final char DEFAULT_SPLITTABLE_CHARACTER = ' ';

  /**
   * Set of characters to use for line breaks.
   * 
   */
  private final Set<Character> splittableCharacters = new HashSet<Character>();

  /**
   * Specifies whether or not to skip splittable characters when they appear at the beginning of a
   * line.
   * 
   */
  private boolean skipSplittableCharactersAtLineStart = true;

  /**
   *
   * Constructor.
   *
   */
  public ParameterPrettyPrinter() {
    // Space is splittable by default. clearSplittableCharacters also removes it.
    splittableCharacters.add(DEFAULT_SPLITTABLE_CHARACTER);
  }

  /**
   *
   * Allows user to change the maximum number of characters on a line.
   *
   * @param lineLength
   *          the maximum number of characters on a line.
   *
   */
  public void setLineLength(int lineLength) {
    this.lineLength = lineLength;
  }

  /**
   *
   * Gets the maximum number of characters on a line.
   *
   * @return The lineLength variable.
   */
  public int getLineLength() {
    return lineLength;
  }

  /**
   * Allows user to change the number of space before a key.
   *
   * @param numSpacesBeforeKey
   *          new number of spaces before a parameter key.
   *
   */
  public void setNumSpacesBeforeKey(int numSpacesBeforeKey) {
    this.numSpacesBeforeKey = numSpacesBeforeKey;
  }

  /**
   *
   * Gets the number of space before a key.
   *
   * @return The numSpacesBeforeKey variable.
   *
   */
  public int getNumSpacesBeforeKey() {
    return numSpacesBeforeKey;
  }

  /**
   *
   * Allows user to change the minimum number of spaces after a key.
   *
   * @param minSpacesAfterKey
   *          the new minimum number of spaces after a parameter key.
   */
  public void setMinNumSpacesAfterKey(int minSpacesAfterKey) {
    this.minNumSpacesAfterKey = minSpacesAfterKey;
  }

  /**
   *
   * Gets the minimum number of spaces after a key.
   *
   * @return The minNumSpacesAfterKey variable.
   *
   */
  public int getMinNumSpacesAfterKey() {
    return minNumSpacesAfterKey;
  }

  /**
   *
   * Allows user to change the character positioned at the end of a full line when there is another
   * line that contains more value.
   *
   * @param c
   *          the character. If it's null, then no character is positioned.
   *
   */
  public void setSplitCharacter(Character c) {
    this.splitCharacter = c;
  }

  /**
   *
   * Gets the split character positioned at the end of a full line when there is another line that
   * contains more value.
   *
   * @return The splitCharacter variable.
   *
   */
  public Character getSplitCharacter() {
    return splitCharacter;
  }

  /**
   * Allows user to add a splittable character.
   *
   * @param c
   *          the splittable character to be added.
   * @return False if the character is already defined, true if the character was added.
   *
   *
   */
  public boolean addSplittableCharacter(Character c) {
    return splittableCharacters.add(c);
  }

  /**
   * Allows user to add more splittable characters.
   *
   * @param characters
   *          array of splittable characters to add.
   * @return True if at least one of the characters was added.
   *
   */
  public boolean addSplittableCharacters(char[] characters) {
    boolean changed = false;
    for (char c : characters) {
      // The loop does not stop at the first change, so every character is added.
      changed = (splittableCharacters.add(Character.valueOf(c)) ? true : changed);
    }
    return changed;
  }

  /**
   * Remove all splittable characters.
   *
   */
  public void clearSplittableCharacters() {
    splittableCharacters.clear();
  }

  /**
   *
   * Remove the splittable character c.
   *
   * @param c
   *          Character to be removed.
   * @return True if and only if the character was removed from the set of splittable characters,
   *         false otherwise.
   *
   */
  public boolean removeSplittableCharacter(Character c) {
    return splittableCharacters.remove(c);
  }

  /**
   *
   * Checks whether the character in index position is a splittable character.
   *
   * @param input
   *          The string to be evaluated.
   * @param index
   *          The targeted index for the input string.
   *
   * @return True if the character at position index of input is a splittable character.
   *
   */
  private boolean isSplittableAt(String input, int index) {
    // The char is boxed to Character for the lookup, and index must be below input.length().
    return splittableCharacters.contains(input.charAt(index));
  }

  /**
   *
   * Sets a flag to skip splittable characters at the beginning of lines.
   *
   * @param skipSplittableCharactersAtLineStart
   *          If true, splittable characters at the beginning of a line are skipped.
   */
  public void setSkipSplittableCharactersAtLineStart(boolean skipSplittableCharactersAtLineStart) {
    this.skipSplittableCharactersAtLineStart = skipSplittableCharactersAtLineStart;
  }

  /**
   *
   * Prints the parameters with aligned keys and wrapped values.
   *
   * The configuration allows user to set the maximum number of characters on a line, the number of
   * spaces before the key, the minimum number of spaces after the key, and an optional split
   * character that is placed at the end of the line when more value wraps to the next line.
   *
   * @param pw
   *          the writer used to dump the parameters.
   * @param parameters
   *          the list of parameters to work with.
   *
   */
  public void print(PrintWriter pw, List<Parameter> parameters) {
    // determine the number of characters occupied by the widest parameter key

    final int maxKeyLength = getMaxKeyLength(parameters);

    // given the length of the widest parameter key, determine the position where
    // the value must start

    final int valueStart = numSpacesBeforeKey + maxKeyLength + minNumSpacesAfterKey;

    // With the defaults and a widest key of 10, valueStart is 2 + 10 + 2 = 14, which leaves 80 -
    // 14 = 66 characters for values.
    if (valueStart >= lineLength) {
      throw new RuntimeException("length of key portion exceeds maximum line length");
    }

    for (Parameter parameter : parameters) {
      pw.println(buildLine(parameter, maxKeyLength, valueStart));
      // Flushing after each parameter keeps earlier lines written if a later parameter throws.
      pw.flush();
    }
  }

  /**
   *
   * Returns the length of the longest key of the given parameters.
   *
   * @param parameters
   *          the list of parameters to consider.
   *
   * @return the size of the largest key.
   *
   */
  private static final int getMaxKeyLength(List<Parameter> parameters) {
    int maxKeyLength = 0;

    for (Parameter parameter : parameters) {
      // A null key throws NullPointerException here. An empty list gives 0.
      final int keyLength = parameter.getKey().length();

      if (keyLength > maxKeyLength) {
        maxKeyLength = keyLength;
      }
    }

    return maxKeyLength;
  }

  /**
   *
   * Given a parameter and the maxKeyLength returns one parameter on the format KEYNSPACESVALUE.
   *
   * @param parameter
   *          the parameter whose KEY and VALUE this routine will process.
   * @param maxKeyLength
   *          The size of the largest key.
   * @param valueStart
   *          The position where the value must start.
   *
   * @return A string composed of the parameter passed in parameter.
   *
   */
  private String buildLine(Parameter parameter, int maxKeyLength, int valueStart) {
    // generate the parameter's key

    StringBuffer sb = new StringBuffer();

    // Each line is the leading spaces, the key, the padding, then the value.
    sb.append(EmptyStrings.getString(numSpacesBeforeKey));

    String key = parameter.getKey();
    sb.append(key);

    // by using maxKeyLength instead of key.length() we ensure enough spaces are inserted to align the values
    int numSpacesAfterKey = maxKeyLength + minNumSpacesAfterKey - key.length();
    // With maxKeyLength 10, minNumSpacesAfterKey 2 and key "ab", 10 spaces follow, so the value
    // starts at valueStart.
    sb.append(EmptyStrings.getString(numSpacesAfterKey));

    // generate the nth line of the value

    final int maxValueLength = lineLength - valueStart;
    // An empty value decomposes to no parts, and the line then ends after the padding.
    List<String> valueDecomposition = decomposeValue(parameter.getValue(), maxValueLength);

    Iterator<String> valueIter = valueDecomposition.iterator();

    while (valueIter.hasNext()) {
      String valuePart = valueIter.next();
      sb.append(valuePart);

      if (valueIter.hasNext()) {
        sb.append('\n');
        // Continuation lines use '\n' rather than the writer's line separator, and they are
        // indented to valueStart so the value text stays aligned.
        sb.append(EmptyStrings.getString(valueStart));
      }
    }

    return (sb.toString());
  }

  /**
   *
   * Given a string value decomposes into multiple substrings of maximum size.
   *
   * @param value
   *          the value to be decomposed.
   * @param maxValueLength
   *          the maximum value of the decomposed substring.
   *
   * @return list of substrings, each of maximum size maxValueLength that decomposed the value.
   *
   */
  private List<String> decomposeValue(String value, int maxValueLength) {
    List<String> valueDecomposition = new ArrayList<String>();

    int startIndex = 0;
    int endIndex = 0;
    int remaining = value.length();
    while (remaining > 0) {
      if (skipSplittableCharactersAtLineStart) {
        // Leading splittable characters are dropped. A value made only of them adds no further
        // parts.
        while ((remaining > 0) && (isSplittableAt(value, startIndex))) {
          startIndex++;
          remaining--;
        }

        if (remaining == 0) {
          return valueDecomposition;
        }
      }

      // The rest fits, so it becomes the final part with no split.
      if (remaining <= maxValueLength) {
        endIndex = startIndex + remaining;
      } else {
        // The character just past the window is checked first. With max 5, "abcde fg" breaks at
        // the space at index 5 and gives "abcde", then "fg" once the space is skipped.
        endIndex = startIndex + maxValueLength;
        // find which split character can be used to facilitate a break
        while ((endIndex > startIndex) && !isSplittableAt(value, endIndex)) {
          endIndex--;
        }
      }

      String sub;
      // No splittable character was found inside the window, so the value is cut at a fixed width
      // instead.
      if (startIndex == endIndex) {
        // failed to find a split point => the value is too big to be split in a single line
        // solution:

        if (getSplitCharacter() != null && maxValueLength > 1) {
          // insert splitCharacter at the end
          endIndex = startIndex + maxValueLength - 1;
          // Takes max - 1 characters plus the marker so the part stays max long. With max 5 and
          // '-', "abcdefgh" gives "abcd-", then "efgh".
          sub = value.substring(startIndex, endIndex) + getSplitCharacter();
        } else {
          // Without a split character, the full window is taken as is.
          endIndex = startIndex + maxValueLength;
          // any character substring of the right length may be used

          sub = value.substring(startIndex, endIndex);
        }
      } else {
        sub = value.substring(startIndex, endIndex);
      }

      valueDecomposition.add(sub);

      // The next part starts at the break. A splittable character there is skipped only when
      // skipSplittableCharactersAtLineStart is set.
      startIndex = endIndex;
      remaining = value.length() - startIndex;
    }

    return valueDecomposition;
  }
}
