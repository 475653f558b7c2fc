package com.ibm.arcs.nativelibrary;

import com.ibm.arcs.host.Host;
import com.ibm.arcs.host.HostCatalog;
import com.ibm.arcs.host.KernelType;
import com.ibm.arcs.host.MultiplatformRepository;
import com.ibm.arcs.host.UnknownOperatingEnvironmentException;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A NativeLibraryManager is responsible for loading native libraries.
 */
public class NativeLibraryManager {
	// Lock for synchronizing concurrent access to the library manager
	private static ReentrantLock lock = new ReentrantLock();

	// An array of loaded libraries
	private static ArrayList<NativeLibrary> loadedLibraries = new ArrayList<NativeLibrary>();

	// An array of Multiplatform Repositories for native libraries
	private static ArrayList<MultiplatformRepository> libraryRepositories = new ArrayList<MultiplatformRepository>();

	// The localhost of the machine for which we are loading the native library.
	private static final Host LOCALHOST = HostCatalog.getLocalHost();

	// the lib directory which contains the native library
	public static final String NATIVE_LIBRARY_DIRECTORY_NAME = "lib";

	private NativeLibraryManager() {
		// hidden constructor
	}

	/**
	 * Add a Multiplatform Library Repository.
	 */
	public static void addLibraryRepository(MultiplatformRepository libmr) {
		// Every public entry point synchronizes on this one object. Java monitors are reentrant,
		// so loadLibrary can call load while already holding it.
		synchronized (lock) {
			libraryRepositories.add(libmr);
		}
	}

	/**
	 * Load a native library and keep a reference to it.
	 */
	public static void load(NativeLibrary nativeLibrary) {
		synchronized (lock) {
			// Only libraries whose load succeeded are recorded. A failed load leaves no trace in
			// this manager.
			nativeLibrary.load();
			if (nativeLibrary.isLoaded()) {
				loadedLibraries.add(nativeLibrary);
			}
		}
	}

	/**
	 * Load the specified native library and keep a reference to it.
	 */
	public static void load(String fileName) {
		NativeLibrary nl = new NativeLibrary(new File(fileName));
		NativeLibraryManager.load(nl);
	}

	/**
	 * Load a native library by trying to find it using the library name.
	 */
	public static void loadLibrary(String libraryName) throws UnknownOperatingEnvironmentException {
		// Every repository is tried, and the loop does not stop after the first hit. A library
		// present in two repositories is therefore loaded and recorded twice. A missing platform
		// or lib directory skips that repository without any error.
		synchronized (lock) {
			// now search the Library Repositories for the native library
			for (int idx = 0; idx < NativeLibraryManager.libraryRepositories.size(); idx++) {
				// determine the directory where the native library exists
				File platformDirectory = NativeLibraryManager.libraryRepositories.get(idx).getPlatformDirectory(LOCALHOST);
				if (platformDirectory.exists()) {
					// does the lib directory exist?
					File libraryDirectory = new File(platformDirectory.getAbsolutePath() + File.separator + NATIVE_LIBRARY_DIRECTORY_NAME);
					if (libraryDirectory.exists()) {
						// build the native library file and try to load it
						String extension = getNativeLibraryFileExtension(LOCALHOST);
						// The file name is the name plus the kernel's extension, so "libGL" on
						// Linux becomes "<platform>/lib/libGL.so".
						File libraryFile = new File(libraryDirectory.getAbsoluteFile() + File.separator + libraryName + extension);
						NativeLibrary nl = new NativeLibrary(libraryFile);
						NativeLibraryManager.load(nl);
					}
				}
			}
		}
	}

	/**
	 * Return a array of NativeLibraries that have been loaded.
	 */
	public static NativeLibrary[] getLoaded() {
		NativeLibrary[] nls ;
		
		synchronized (lock) {
			// Returns a new array, so callers can iterate over it without holding the lock while
			// other threads keep adding libraries.
			nls = loadedLibraries.toArray(new NativeLibrary[loadedLibraries.size()]);
		}
		
		return nls;
	}

	/**
	 * Determine the native library file extension based on the kernel type.
	 * 
	 * @param host - the host or operating environment
	 * 
	 * @return The native library shared library extension for a given kernel.
	 */
	private static String getNativeLibraryFileExtension(Host host) {
		// UNKNOWN is mapped to ".so". Any kernel type not listed below throws a RuntimeException.
		KernelType kernelType = host.getOperatingEnvironment().getKernel().getKernelType();
		
		// determine the file extension based on the kernel type
		switch (kernelType) {
			case AIX: // fall-through
			case HPUX: // fall-through
			case IRIX: // fall-through
			case IRIX64: // fall-through
			case Linux: // fall-through
			case OSF1: // fall-through
			case SunOS: // fall-through
			case UNKNOWN:
				return ".so";
			case Windows:
				return ".dll";
			case Darwin:
				return ".dylib";
			default: {
				Throwable throwable = new Throwable("Unsupported operating system/kernel");
				throw new RuntimeException("Cannot determine native library file extension", throwable);
			}
		}
	}

	public static void main(String[] args) throws UnknownOperatingEnvironmentException {
		MultiplatformRepository libmr = new MultiplatformRepository(new File("/tmp/nativeLibraryRepository"));
		NativeLibraryManager.addLibraryRepository(libmr);
		String libraryName = "libGL";
		NativeLibraryManager.loadLibrary(libraryName);
		System.out.println("loaded libraries");
		for (NativeLibrary nl : NativeLibraryManager.getLoaded()) {
			System.out.println("  " + nl.getName());
		}
	}
}
