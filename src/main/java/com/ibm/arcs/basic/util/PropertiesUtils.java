/*
 * Reads a properties file into a Properties object, copies entries from one Properties object to
 * another, and turns a Properties object into a list of parameters ordered by key. print builds on
 * sort: it orders the entries, hands them to a ParameterPrettyPrinter through a PrintWriter, and
 * flushes that writer so the text reaches the stream. All methods are static and keep no state.
 */
package com.ibm.arcs.basic.util;

import com.ibm.arcs.basic.parameter.ImmutableParameter;
import com.ibm.arcs.basic.parameter.Parameter;
import com.ibm.arcs.basic.parameter.ParameterPrettyPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Provides utility methods for working with {@code java.util.Properties} objects.
 *
 */
public final class PropertiesUtils {

	/**
	 * Loads the properties stored in the specified file.
	 *
	 * @param file The properties file from which to read.
	 * @param warn Whether or not to ignore any exceptions.
	 * @return {@code Properties} object as read from the specified file.
	 */
	public static final Properties getPropertiesFromFile(File file, boolean warn) {
		Properties props = new Properties();
		FileInputStream is = null;

		// Any IOException, including one for a missing file, lands in the catch. With warn set to
		// true it is swallowed and the Properties is returned as far as it was loaded. Otherwise
		// it becomes a RuntimeException whose message names only the file.
		try {
			is = new FileInputStream(file);
			props.load(is);
		} catch (IOException e) {
			if (!warn) {
				String errMsg = MessageFormat.format("Unable to load properties from file {0}", file.getName());
				throw new RuntimeException(errMsg);
			}
		} finally {
			// The stream is closed whether or not loading failed; is stays null when opening the
			// file failed, so close is skipped then.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// Ignore.
				}
			}
		}
		return props;
	}

	public static void copyAllProperties(final Properties source, final Properties target) {
		for (Map.Entry<Object, Object> entry : source.entrySet()) {
			// Keys already present in target are overwritten by the value from source.
			target.put(entry.getKey(), entry.getValue());
		}
	}

	public static final List<Parameter> sort(final Properties properties) {
		final List<Parameter> sorted = new ArrayList<Parameter>(properties.size());
		// The TreeSet orders keys by their natural order, and every key must be a String for the
		// cast below; keys "b", "a" and "B" come out as "B", "a", "b", since upper case sorts
		// before lower case.
		final TreeSet<Object> keys = new TreeSet<Object>(properties.keySet());

		for (final Iterator<Object> iterator = keys.iterator(); iterator.hasNext();) {
			final String key = (String) iterator.next();
			sorted.add(new ImmutableParameter(key, properties.getProperty(key).toString()));
		}

		return sorted;
	}

	public static final void print(final Properties properties) {
		PropertiesUtils.print(properties, System.out);
	}

	public static final void print(final Properties properties, final OutputStream outputStream) {
		final List<Parameter> sorted = PropertiesUtils.sort(properties);
		final PrintWriter pw = new PrintWriter(outputStream);
		final ParameterPrettyPrinter ppp = new ParameterPrettyPrinter();
		ppp.print(pw, sorted);
		// Without this flush, text held in the PrintWriter's buffer may not reach the stream; the
		// writer is not closed, so System.out stays open when print(Properties) is used.
		pw.flush();
	}
}
