/*
 * Accepts a flag argument only when it is a File or path String naming an existing directory; null
 * and other types fail.
 */
package com.ibm.arcs.basic.flag;

import java.io.File;

/**
 * Flag argument class that represents/matches/validates directories.
 *
 */
public class DirectoryFlagArgument extends AbstractFlagArgument {
	public DirectoryFlagArgument(String name) {
		super(name, AbstractFlagArgument.Type.DIRECTORY);
	}

	@Override
	public boolean isValid(Object obj) {
		if (obj == null) {
			return false;
		}

		File file;

		if (obj instanceof File) {
			file = (File) obj;
		} else if (obj instanceof String) {
			// A String is used as the path as it stands, with no further parsing.
			file = new File((String) obj);
		} else {
			return false;
		}

		if (file.exists() && file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}
}
