/*
 * Appends bytes to a growable array, tracking the used length in count_; clear() rewinds without
 * shrinking, and contents leave through an OutputStream, the raw array or a trimmed copy.
 */
package com.ibm.nosql.json.internal;

import java.io.IOException;
import java.io.OutputStream;

public final class ByteArrayBuffer {
	private byte[] buffer_;
	private int count_;

	public ByteArrayBuffer() {
		// Default capacity is Short.MAX_VALUE, 32767 bytes.
		this((int) Short.MAX_VALUE);
	}

	public ByteArrayBuffer(final int size) {
		buffer_ = new byte[size];
	}

	public void write(final int value) {
		int newLength = count_ + 1;
		if (newLength > buffer_.length) {
			// Grows to the larger of double and the needed size: a full 32767-byte buffer
			// receiving one byte becomes 65534 bytes.
			buffer_ = copy(buffer_, Math.max(buffer_.length * 2, newLength));
		}
		buffer_[count_] = (byte) value;
		count_ = newLength;
	}

	public void write(final byte[] bytes, final int offset, final int len) {
		if (len == 0)
			return;

		int newLength = count_ + len;
		if (newLength > buffer_.length) {
			buffer_ = copy(buffer_, Math.max(buffer_.length * 2, newLength));
		}
		System.arraycopy(bytes, offset, buffer_, count_, len);
		count_ = newLength;
	}

	public void write(final byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	public void write(final String s) {
		int len = s.length();
		if (len == 0)
			return;
		int newLength = count_ + len;
		if (newLength > buffer_.length) {
			buffer_ = copy(buffer_, Math.max(buffer_.length * 2, newLength));
		}

		final int n = s.length();
		for (int i = 0; i < n; i++) {
			// Each char is narrowed to its low eight bits with no charset encoding, so only
			// characters up to 0xFF are stored intact.
			buffer_[count_ + i] = (byte) s.charAt(i);
		}
		count_ = newLength;
	}

	public void write(final OutputStream out) throws IOException {
		out.write(buffer_, 0, count_);
	}

	public void clear() {
		count_ = 0;
	}

	public int count() {
		return count_;
	}

	public void close() throws IOException {
	}

	public byte[] getByteArrayAsIs() {
		// Returns the live backing array, which is usually longer than count() and holds stale
		// bytes past it; later growth replaces the array.
		return buffer_;
	}

	public byte[] copyContent() {
		return copy(buffer_, count_);
	}

	private static byte[] copy(final byte[] source, final int newSize) {
		final byte[] result = new byte[newSize];
		System.arraycopy(source, 0, result, 0, Math.min(source.length, newSize));
		return result;
	}
}
