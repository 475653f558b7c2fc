package com.ibm.arcs.basic.file;

import com.ibm.arcs.basic.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*******************************************************************
 * A collection of file-based utility methods.
 */
public final class FileUtils {

	/**
	 * Default start of a read or write, the first byte.
	 */
	private final static int DEFAULT_OFFSET = 0;
	/**
	 * Marker meaning "to the end": the rest of the file when reading, the rest of the array when
	 * writing.
	 */
	private final static int LENGTH_ALLBYTES = -1;

	/*******************************************************************
	 * Gets the file system's temporary directory.
	 * 
	 * @return A file path to the default temporary directory.
	 */
	public static String getTmpDir() {
		// Appends a separator so callers can concatenate a file name directly.
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (!tmpDir.endsWith(File.separator)) {
			tmpDir += File.separator;
		}
		return tmpDir;
	}

	/*******************************************************************
	 * @param file The file from which to read the data.
	 * @return The data read from a file.
	 *  
	 * @throws IOException Thrown if exception occurs while reading the file.
	 */
	public static byte[] readDataFromFile(final File file) throws IOException {
		return readDataFromFile_internal(file, DEFAULT_OFFSET, LENGTH_ALLBYTES);
	} // end of readDataFromFile

	/*******************************************************************
	 * @param file The file from which to read the data
	 * @param offset The number of bytes to offset into the file
	 * @return The data read from a file.
	 *  
	 * @throws IOException Thrown if exception occurs while reading the file.
	 */
	public static byte[] readDataFromFile(final File file, final long offset) throws IOException {
		return readDataFromFile_internal(file, offset, LENGTH_ALLBYTES);
	} // end of readDataFromFile

	/*(*******************************************************************
	 * Reads length bytes from a file, starting at offset, into a byte array.
	 * 
	 * @param file The file from which to read the data.
	 * @param offset The number of bytes to offset into the file.
	 * @param length The number of bytes to read from the file; must be
	 *               greater than zero.
	 * @return The data read from a file, from offset to length long.
	 *  
	 * @throws IOException Thrown if exception occurs while reading the file.
	 */
	public static byte[] readDataFromFile(final File file, final long offset, final long length) throws IOException {
		// Public callers may not pass -1 here; only the two-argument overloads use the to-the-end
		// marker.
		if(length <= 0) {
			throw new IllegalArgumentException(Messages.FileUtils_LengthMustbeGreaterThanZero);
		}
		return readDataFromFile_internal(file, offset, length);
	}
	
	private static final byte[] readDataFromFile_internal(final File file, final long offset, final long length) throws IOException {
		byte[] bytes = null;

		long lengthFinal = length;
		
		final long fileSize = file.length();
		// Any file over Integer.MAX_VALUE bytes is refused, whatever offset and length ask for,
		// because the result is a single int-indexed array.
		if(fileSize > Integer.MAX_VALUE) {
			throw new RuntimeException(Messages.FileUtils_FileIsTooLargeToRead);
		}else if (offset < 0) {
			throw new IllegalArgumentException(Messages.FileUtils_OffsetMustBeANonNegativeInteger);
		}else if (offset > fileSize) {
			// An offset equal to the file size passes and yields an empty array.
			throw new IllegalArgumentException(Messages.FileUtils_OffsetMustBeLessThanFileSize);
		}else if (length < -1) {
			throw new IllegalArgumentException();
		}
		
		// Worked case: a 100-byte file read from offset 30 with -1 gives 70 bytes.
		if(lengthFinal == -1) {
			lengthFinal = fileSize - offset;
		}else if(offset + lengthFinal > fileSize) {
			lengthFinal = fileSize - offset;
		}
		
		FileInputStream fis = null;
		try {
			bytes = new byte[(int) lengthFinal];

			fis = new FileInputStream(file);
			int offsetActual = 0;
			// skip may skip fewer bytes than asked, so it is repeated until the full offset is
			// passed.
			while(offsetActual < offset) {
				 offsetActual += fis.skip(offset - offsetActual);// skip(long n) returns the long number of bytes that were skipped.
			}

			int readTotal = 0;
			int readCount;
			while(readTotal < lengthFinal && (readCount = fis.read(bytes, readTotal, (int) lengthFinal - readTotal)) != -1) {
				readTotal += readCount;
			}
			if(readTotal < lengthFinal) {
				bytes = Arrays.copyOf(bytes, readTotal);
			}
		}
		catch (IOException e) {
			// Rethrown unchanged; the finally block still closes the stream first.
			throw e;
		}
		finally {
			try {
				if (fis != null) {
					fis.close();
				}
			}
			catch (IOException ioe) {
				// A failure to close after a read is only logged, and the bytes already read are
				// still returned.
				getLogger().warn(Messages.FileUtils_ExceptionCaughtDuringFileCloseAfterDataWasRead);
			}
		}

		return bytes;
	}

	/*******************************************************************
	 * Writes the provided byte array into a file with all bytes written
	 * starting with an offset of 0 and ending at the end of the
	 * data in the byte array.
	 * 
	 * @param bytes The data to write to the file.
	 * @param file The file to which the data is written.
	 * 
	 * @throws IOException Thrown if exception occurs while writing the file.
	 */
	public static final void writeDataToFile(final byte[] bytes, final File file) throws IOException {
		writeDataToFile_internal(bytes, file, DEFAULT_OFFSET, LENGTH_ALLBYTES);
	}

	/*******************************************************************
	 * Writes the provided byte array into a file with all bytes written
	 * starting with an offset specified by the 'offset' parameter and
	 * ending at the end of the data in the byte array.
	 * 
	 * @param bytes The data to write to the file.
	 * @param file The file to which the data is written.
	 * @param offset The index in the byte array of the first byte
	 *               to write to the file.
	 * 
	 * @throws IOException Thrown if exception occurs while writing the file.
	 */
	public static final void writeDataToFile(final byte[] bytes, final File file, final long offset) throws IOException {
		writeDataToFile_internal(bytes, file, offset, LENGTH_ALLBYTES);
	}
	
	/*******************************************************************
	 * Writes the provided byte array into a file.
	 * 
	 * @param bytes The data to write to the file.
	 * @param file The file to which the data is written.
	 * @param offset The index in the byte array of the first byte
	 *               to write to the file.
	 * @param length The number of bytes to write to the file; must be
	 *               greater than zero.
	 * 
	 * @throws IOException Thrown if exception occurs while writing the file.
	 */
	public static final void writeDataToFile(final byte[] bytes, final File file, final long offset, final long length) throws IOException {
		if(length <= 0) {
			throw new IllegalArgumentException(Messages.FileUtils_LengthMustbeGreaterThanZero);
		}
		writeDataToFile_internal(bytes, file, offset, length);
	}

	private static final void writeDataToFile_internal(final byte[] bytes, final File file, final long offset, final long length)
			throws IOException {
		
		long lengthFinal = length;
		
		// -1 is the only negative length accepted; it means all bytes from offset to the end of
		// the array.
		if(lengthFinal < LENGTH_ALLBYTES) { // LENGTH_ALLBYTES == -1, must be -1 as least
			throw new IllegalArgumentException(Messages.FileUtils_LengthCannotBeLessThanNegativeOne);
		}else if(lengthFinal == LENGTH_ALLBYTES) {
			// Worked case: a 10-byte array with offset 4 writes 6 bytes.
			lengthFinal = bytes.length - offset;
		}
		
		final long totalSize = offset + lengthFinal;
		// The sum is checked in long arithmetic before the int casts below, so the casts cannot
		// wrap.
		if(totalSize > Integer.MAX_VALUE) {
			throw new RuntimeException(Messages.FileUtils_FileIsTooLargeToWrite);
		}else if (offset < 0) {
			throw new IllegalArgumentException(Messages.FileUtils_OffsetMustBeANonNegativeInteger);
		}
		FileOutputStream fos = null;
		try {
			// Opening without append replaces any existing content of the file.
			fos = new FileOutputStream(file);
			// The offset selects where in the array to start. The file itself is always written
			// from its first byte.
			fos.write(bytes, (int)offset, (int)lengthFinal);
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			try {
				if (fos != null) {
					fos.close();
				}
			}
			catch (IOException ioe) {
				// A failure to close after a write is only logged; the method then returns
				// normally.
				getLogger().warn(Messages.FileUtils_ExceptionCaughtDuringFileCloseAfterDataWasWritten);
			}
		}
	}

	/*(********************************************************************
	 * Gets a logger instance for this class.
	 * 
	 * @return Initialized logger object.
	 */
	private static final Logger getLogger() {
		return LoggerFactory.getLogger(FileUtils.class);
	} // end of getLogger

	

}
