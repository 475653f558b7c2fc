package com.ibm.arcs.basic.parameter;

import com.ibm.arcs.basic.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * A static class for processing {@link Parameter}s.
 * </p>
 * 
 */
public final class Parameters {
  /**
   * Returns a {@link String} representation of the specified {@link Parameter}.
   * 
   * @param parameter
   *          the {@link Parameter} being represented by a {@link String}.
   * 
   * @return A {@link String} representation of the specified {@link Parameter}.
   * 
   */
  public static final String convertParameterToString(Parameter parameter) {
    StringBuffer sb = new StringBuffer();
    sb.append("Parameter(");
    sb.append(parameter.getKey());
    sb.append(',');
    // Gives "Parameter(k,v)". For AbstractParameter subclasses a null value prints as an empty
    // string.
    sb.append(parameter.getValue());
    sb.append(')');
    return sb.toString();
  }

  /**
   * Reads from a parameter file and returns an array of {@link Parameter} objects.
   * <p>
   * This class does not support multi-line parameter entries.
   * </p>
   * 
   * @param file
   *          the file to read from.
   * @param delim
   *          the delimiter that separates the KEY from the VALUE.
   * 
   * @return An array of {@link Parameter} objects.
   * 
   */
  public static final Parameter[] readFromFile(File file, char delim) {
    ArrayList<Parameter> parameters = new ArrayList<Parameter>();

    BufferedReader input = null;

    try {
      // FileReader decodes the file with the platform default charset.
      input = new BufferedReader(new FileReader(file));
      String line = null;

      while ((line = input.readLine()) != null) {
        // Every line, including an empty one, must contain delim or substring throws. The key is
        // untrimmed and the value trimmed, as in ImmutableParameter.parse.
        String lhs = line.substring(0, line.indexOf(delim));
        String rhs = line.substring(line.indexOf(delim) + 1).trim();
        parameters.add(new ImmutableParameter(lhs, rhs));
      }
    } catch (Exception e) {
      // Any read or parse failure discards the parameters already read and is rethrown with the
      // file path.
      String message = MessageFormat.format(Messages.Parameters_UnableToReadParametersFromFile, file.getPath());
      throw new IllegalArgumentException(message, e);
    } finally {
      if (input != null) {
        try {
          // A failure while closing is ignored so it does not replace the result or the original
          // exception.
          input.close();
        } catch (Exception ignore) {
          // ignored
        }
      }
    }

    // The array's runtime type is ImmutableParameter[], so storing another Parameter type into it
    // throws ArrayStoreException.
    return (parameters.toArray(new ImmutableParameter[parameters.size()]));
  }

  /**
   * Returns a {@link List} of {@link ImmutableParameter}s.
   * 
   * @param parameters
   *          some {@link List} of {@link Parameter}s to convert.
   * 
   * @return A {@link List} of {@link ImmutableParameter}s.
   * 
   */
  public static final List<ImmutableParameter> toImmutableList(Collection<? extends Parameter> parameters) {
    List<ImmutableParameter> immutableParameters = new ArrayList<ImmutableParameter>(parameters.size());

    for (Parameter parameter : parameters) {
      // The result keeps the input's iteration order and size.
      immutableParameters.add(toImmutableParameter(parameter));
    }

    return (immutableParameters);
  }

  /**
   * Converts a {@link Parameter} to an {@link ImmutableParameter}.
   * 
   * @param parameter
   *          the {@link Parameter} to convert.
   * 
   * @return The {@link ImmutableParameter}.
   * 
   */
  public static final ImmutableParameter toImmutableParameter(Parameter parameter) {
    // An ImmutableParameter is returned as the same instance, not copied. Other types are copied,
    // with a null value becoming an empty string.
    return ((parameter instanceof ImmutableParameter) ? ((ImmutableParameter) parameter) : new ImmutableParameter(parameter));
  }

  /**
   * Returns a {@link List} of {@link MutableParameter}s.
   * 
   * @param parameters
   *          some {@link List} of {@link Parameter}s to convert.
   * 
   * @return A {@link List} of {@link MutableParameter}s.
   * 
   */
  public static final List<MutableParameter> toMutableList(Collection<? extends Parameter> parameters) {
    List<MutableParameter> mutableParameters = new ArrayList<MutableParameter>(parameters.size());

    for (Parameter parameter : parameters) {
      mutableParameters.add(toMutableParameter(parameter));
    }

    return (mutableParameters);
  }

  /**
   * Converts a {@link Parameter} to a {@link MutableParameter}.
   * 
   * @param parameter
   *          the {@link Parameter} to convert.
   * 
   * @return The {@link MutableParameter}.
   * 
   */
  public static final MutableParameter toMutableParameter(Parameter parameter) {
    // A MutableParameter is returned as the same instance, so changes made through the result also
    // change the input.
    return ((parameter instanceof MutableParameter) ? ((MutableParameter) parameter) : new MutableParameter(parameter));
  }

  /**
   * Returns a {@link List} of generated properties using a {@link List} of {@link Parameter}s.
   * 
   * @param parameters
   *          some {@link List} of {@link Parameter}s to convert.
   * 
   * @return A {@link List} of {@link String}s.
   * 
   */
  public static final List<String> toPropertyList(Collection<? extends Parameter> parameters) {
    List<String> properties = new ArrayList<String>(parameters.size());

    for (Parameter parameter : parameters) {
      // A blank key yields an empty string, so the result always has one entry per input
      // parameter.
      properties.add(parameter.toPropertyString());
    }

    return (properties);
  }
}
