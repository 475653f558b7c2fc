package com.ibm.arcs.basic.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/*******************************************************************
 * Class to parse Unix file characteristics.
 */
public class UnixFile extends File {

	private final static String COMMAND = "ls -l";

	/*******************************************************************
	 * The file type.
	 */
	public final Type type;
	
	/*******************************************************************
	 * The file mode.
	 */
	public final Mode mode;
	
	/*******************************************************************
	 * The number of file links.
	 */
	public final int links;
	
	/*******************************************************************
	 * User name on the system.
	 */
	public final String userName;
	
	/*******************************************************************
	 * The system user's group.
	 */
	public final String groupName;

	private static final long serialVersionUID = -208814245391198367L;

	/*******************************************************************
	 * Constructs a new UnixFile object.
	 * 
	 * @param aFile The file to wrap.
	 * 
	 * @throws IOException Thrown if the listing command cannot be run
	 *         or produces no output.
	 * @throws SecurityException Passed through if the command cannot be executed.
	 * 
	 * @see Runtime#exec(String[])
	 */
	public UnixFile(final File aFile) throws IOException, SecurityException {
		// Uses the absolute path, so the listing does not depend on the working directory.
		this(aFile.getAbsolutePath());
	}

	/*******************************************************************
	 * Constructs a new UnixFile object.
	 * 
	 * @param pathname The file path.
	 * 
	 * @throws IOException Thrown if the listing command cannot be run
	 *         or produces no output.
	 * @throws SecurityException Passed through if the command cannot be executed.
	 * 
	 * @see Runtime#exec(String[])
	 */
	public UnixFile(final String pathname) throws IOException, SecurityException {
		// The File part must exist before isDirectory below can query it.
		super(pathname);
		// the path is passed as a single argument so it is never split
		final String[] options = (COMMAND + (isDirectory() ? "d" : "")).split(" ");
		final String[] command = Arrays.copyOf(options, options.length + 1);
		command[options.length] = pathname;

		// The command runs as an argument array without a shell, so spaces or wildcards in the
		// path are not expanded.
		final Process process = Runtime.getRuntime().exec(command);

		final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		final String result = br.readLine();
		br.close();

		// No line on standard output, as when the path does not exist and the listing reports only
		// on its error stream, gives an IOException.
		if(result != null) {
			final String[] properties = result.toString().split("\\s+", 5);
			// Worked case: "drwxr-xr-x 2 ..." gives Directory, mode 0755 and 2 links.
			this.type = Type.getType(properties[0].charAt(0));
			this.mode = new Mode(properties[0].substring(1));
			this.links = Integer.parseInt(properties[1]);
			this.userName = properties[2];
			this.groupName = properties[3];
		}
		else {
			throw new IOException();
		}
	}

}
