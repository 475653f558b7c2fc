/*
 * Copies every byte from an input stream to an output stream through one reusable buffer per
 * instance. Both copy methods and setBufferSize are synchronized because they share that buffer.
 * The two-argument copy supplies a class logger that is created on first use. setCloseOnCopy
 * decides whether both streams are closed in the finally block, which runs even when the copy
 * fails.
 */
package com.ibm.arcs.basic.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCopier {

	private Logger defaultLogger = null;

	// not final so that it can be changed through setBufferSize
	private int bufferSize = 4096;

	/**
	 * Used by every copy call and replaced whole by setBufferSize, so its length always equals
	 * bufferSize.
	 */
	private byte[] buffer;

	private boolean closeOnCopy = false;

	/**
	 * Default constructor
	 */
	public StreamCopier() {
		buffer = new byte[this.bufferSize];
	}

	/**
	 * Copy the input stream to the output stream. The input stream and output
	 * stream are only closed by this method if closeOnCopy is set.
	 * 
	 * @param inputStream The input stream
	 * @param outputStream The output stream
	 * @throws IOException If an IOException occurs
	 */
	public synchronized void copy(final InputStream inputStream,
			final OutputStream outputStream) throws IOException {
		this.copy(inputStream, outputStream, this.getDefaultLogger());
	}

	/**
	 * Copy the input stream to the output stream. The input stream and output
	 * stream are only closed by this method if closeOnCopy is set.
	 * 
	 * @param in The input stream
	 * @param out The output stream
	 * @param topic The logger or null
	 * @throws IOException If an IOException occurs
	 */
	public synchronized void copy(final InputStream in,
			final OutputStream out, final Logger topic) throws IOException {

		// Read from the input stream and load the maximum
		// number of bytes used by the buffer
		int bytesRead = 0;
		// Running count used only for trace output; 10000 bytes through a 4096-byte buffer log
		// 4096, 8192 and 10000 when each read fills the buffer.
		int totalBytesRead = 0;

		try {

			// Read in the first bytes
			bytesRead = in.read(this.buffer);

			// Loop to read all bytes from the stream
			while (bytesRead != -1) {
				// Only the first bytesRead bytes of the buffer are fresh; the rest may still hold
				// data from an earlier read.
				out.write(this.buffer, 0, bytesRead);
				totalBytesRead += bytesRead;

				// Log totalBytesRead -- only use for debugging
				if (topic != null) {
					topic.trace("totalBytesRead = " + totalBytesRead);
				}

				// Assign the number of bytes read to bytesRead
				bytesRead = in.read(this.buffer);
			}

		} catch (final IOException e) {
			if (topic != null) {
				topic.error("An IOException occurred while copying the stream",
						e);
			}
			// Rethrown after logging so callers still see the failure; the finally block then
			// closes the streams if closeOnCopy is set, before the exception leaves this method.
			throw e;
		} finally {
			// Close the input and output streams if
			// closeOnCopy is true.
			if (this.closeOnCopy) {
				// Close failures are swallowed and only logged at debug level, so they cannot
				// replace an exception thrown by the copy itself.
				StreamUtils.closeWithoutException(in, topic);
				StreamUtils.closeWithoutException(out, topic);
			}
		}

	}

	/**
	 * Specify whether the output and input stream passed into
	 * {@link #copy(InputStream, OutputStream)} will be closed.
	 * @param closeOnCopy set to true to close both the InputSream and Outputstream
	 */
	public synchronized void setCloseOnCopy(final boolean closeOnCopy) {
		this.closeOnCopy = closeOnCopy;
	}

	/**
	 * Set the size of the buffer used when copying data
	 * from input to output.
	 * @param bufferSize the size
	 */
	public synchronized void setBufferSize(final int bufferSize) {

		this.buffer = null;
		this.bufferSize = bufferSize;
		// A new array is allocated at once, so the next copy uses the new size and any data left
		// in the old buffer is discarded.
		this.buffer = new byte[bufferSize];

	}

	private Logger getDefaultLogger() {
		if (this.defaultLogger == null) {
			// Created only when the two-argument copy is first called.
			this.defaultLogger = LoggerFactory.getLogger(StreamCopier.class);
		}

		return this.defaultLogger;
	}

}
