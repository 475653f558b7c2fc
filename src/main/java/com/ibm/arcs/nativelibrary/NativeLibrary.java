package com.ibm.arcs.nativelibrary;

import com.ibm.arcs.host.MultiplatformRepository;

import java.io.File;

/**
 * A NativeLibrary encapsulates details about a native library optionally
 * including the file of the library. Having the file of the library
 * enables the actual loading of the library.
 */
public class NativeLibrary {
	// the name of the library
	private String name;

	// the file of the library. Can be null
	private File file;

	// indicate if the library is loaded
	private boolean loaded;

	// the runtime needed to load the library
	private static Runtime runtime = Runtime.getRuntime();

	/**
	 * The name is derived from the path once, here, and is not updated if the file changes later.
	 */
	NativeLibrary(File file) {
		this.file = file;
		this.name = extractLibraryNameFromFile(this.file);
		this.loaded = false;
	}

	NativeLibrary(String name, MultiplatformRepository repository) {
		this.name = name;
		this.loaded = false;
	}

	/**
	 * Takes the text between the last path separator and the last dot, so "/opt/repo/lib/libGL.so"
	 * yields "libGL". Any prefix such as "lib" stays in the name.
	 */
	private static String extractLibraryNameFromFile(File file) {
		String fileName = file.getAbsolutePath();
		int libraryNameStartIndex = 1 + fileName.lastIndexOf(File.separator);
		int libraryNameEndIndex = fileName.lastIndexOf(".");
		String libraryName = fileName.substring(libraryNameStartIndex, libraryNameEndIndex);
		return libraryName;
	}

	public String getName() {
		return name;
	}

	public String getFilePath() {
		return this.file.getAbsolutePath();
	}

	/**
	 * Load failures are caught here and not rethrown. Callers learn the outcome only through
	 * isLoaded().
	 */
	void load() {
		try {
			runtime.load(getFilePath());
			this.loaded = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			this.loaded = false;
		}
	}

	boolean isLoaded() {
		return this.loaded;
	}

}
