package com.ibm.arcs.host;

import java.io.File;

/**
 * Aggregates software installation bundles
 * for different hardware/software platforms.  A platform is defined by
 * kernel type, kernel bit depth and instruction set architecture.
 * Directories beneath the base directory are named after the platform,
 * as kernel type, kernel bits and instruction set architecture.  For
 * example, the base directory could point to
 * /com/ibm.arcs.go/2.1/, and in a Linux kernel 64-bit
 * PowerPC hosts would be installed from
 * /com/ibm.arcs.go/2.1/Linux/64/ppc64/.
 */
public class MultiplatformRepository {

	/**
	 * The base directory of the repository, so that it
	 * can exist anywhere on the file system of
	 * the host correlated with the repository.
	 */
	private File baseDirectory;
	
	/**
	 * Create a multi-platform repository.
	 * @param baseDirectory the repository base directory, as it appears on the local
	 * host.
	 */
	public MultiplatformRepository(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	/**
	 * Get the local directory containing software installation bundles
	 * for a specific host.
	 * @param host the host whose installation bundle directory to get
	 * @return the local File representing the platform directory beneath the
	 * repository base directory
	 * @throws UnknownOperatingEnvironmentException the platform of the host 
	 * is not recognized
	 * 
	 */
	public File getPlatformDirectory(Host host) 
			throws UnknownOperatingEnvironmentException {
		File result = null;
		// Joins the absolute base path and the platform path with the local separator. For
		// example, base /repo and a 64-bit Linux x86 host give /repo/Linux/<kernel bits
		// text>/x86_64.
		result = new File(
		    baseDirectory.getAbsolutePath() + File.separator +
		    getPlatformPath(host));
		return result;
	}
	
	
	/**
	 * Compose the platform portion of the repository path for a target host.
	 * The composition turns Kernel, ISA and bitness specifications
	 * into the directory name used to store an installable bundle for a particular
	 * platform.
	 * @param host the host whose platform path to compose
	 * @return Platform-specific part of bundle directory path for the host.
	 * @throws UnknownOperatingEnvironmentException The platform details have not
	 * been accounted for
	 */
	private String getPlatformPath(Host host) 
			throws UnknownOperatingEnvironmentException {
		
		OperatingEnvironment oe = host.getOperatingEnvironment();
		
		KernelType kernelType = oe.getKernel().getKernelType();
		PlatformBits kernelBits = oe.getKernel().getKernelBits();
		// Only the first processor's ISA is used. An empty processor list makes get(0) throw
		// IndexOutOfBoundsException instead of UnknownOperatingEnvironmentException.
		ISAType isaType = oe.getProcessors().get(0).getISA().getISAType();
		
		String kernelTypeString = null;
		String kernelBitsString = null;
		String isaTypeString = null; 
		
		// A kernel type, ISA or bit size not listed here leaves at least one of the three names
		// null, and the check below turns that into UnknownOperatingEnvironmentException.
		switch(kernelType) {
		case AIX:
			kernelTypeString = "AIX";
			kernelBitsString = kernelBits.toString();
			// AIX always maps to "powerpc", whatever ISA the processor reports.
			isaTypeString = "powerpc";
			break;
		case Darwin:
			kernelTypeString = "Darwin";
			kernelBitsString = kernelBits.toString();
			switch(isaType) {
			case PowerPC : isaTypeString = "ppc";
				break;
			case x86: isaTypeString = "i386";
				break;
			}
			break;
		case HPUX:
			kernelTypeString = "HP-UX";
			kernelBitsString = kernelBits.toString();
			switch(isaType) {
			case Itanium: isaTypeString = "ia64";
				break;
			case PA_RISC: isaTypeString = "pa";
				break;
			}
			break;
		case Linux:
			kernelTypeString = "Linux";
			kernelBitsString = kernelBits.toString();
			// Linux ISA names depend on kernel bits. PowerPC becomes "ppc64" at 64 bits and "ppc"
			// at 32. Any other bit size leaves the ISA name null.
			switch(kernelBits) {
			case SixtyFour:
				switch(isaType) {
				case x86: isaTypeString = "x86_64";
					break;
				case PowerPC: isaTypeString = "ppc64";
					break;
				default: isaTypeString = null;
				}
				break;
			case ThirtyTwo:
				switch(isaType) {
				case x86: isaTypeString = "i686";
					break;
				case PowerPC: isaTypeString = "ppc";
					break;
				default: isaTypeString = null;
				}
			}
			break;
		case Windows:
			kernelTypeString = "Windows";
			kernelBitsString = kernelBits.toString();
			// x86 is named as on Linux: "x86_64" at 64 bits, "i686" at 32.
			if (isaType == ISAType.x86) {
				isaTypeString = kernelBits == PlatformBits.SixtyFour ? "x86_64" : "i686";
			}
			break;
		}
		
		if (kernelTypeString == null
				|| kernelBitsString == null
				|| isaTypeString == null) {
			// The combination of platform options wasn't understood
			throw new UnknownOperatingEnvironmentException(oe,
					Messages.MultiplatformRepository_UnknownPlatformDetected);
		}
		
		// File.separator comes from the local JVM, so the separator follows the local host, not
		// the target host.
		return kernelTypeString + File.separator +
			   kernelBitsString + File.separator + 
			   isaTypeString;
	}
	
	public void extractFromArchive(File archiveFile,
			String baseDirectoryInArchive, File targetDirectory) {
		
	}
	
	
	/**
	 * Prints the platform path of the local host against a fixed base directory.
	 */
	public static void main(String[] argv) throws Exception {
		
		Host localHost = HostCatalog.getLocalHost();
		File informixRepository = new File("/informix_repo");
		MultiplatformRepository ir =
			new MultiplatformRepository(informixRepository);
		System.out.println("platformPath = " +
				ir.getPlatformPath(localHost));
		
	}
	
	
}
