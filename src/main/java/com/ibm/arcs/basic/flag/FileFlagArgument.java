package com.ibm.arcs.basic.flag;

import java.io.File;

/**
 * Flag argument class that represents/matches/validates files. A "file" is NOT
 * a directory per the definitions in
 * {@link com.ibm.arcs.basic.flag.AbstractFlagArgument.Type AbstractFlagArgument.Type.FILE}
 *
 */
public class FileFlagArgument extends AbstractFlagArgument {
	public FileFlagArgument(String name) {
		super(name, AbstractFlagArgument.Type.FILE);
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
			String fileString = obj.toString();
			// Text from the first '@' onward is dropped before the check, e.g. "in.txt@2" checks
			// "in.txt"; a leading '@' (index 0) is kept, and File inputs are never trimmed.
			if (fileString.indexOf('@') > 0)
				fileString = fileString.substring(0, fileString.indexOf('@'));
			file = new File(fileString);
		} else {
			return false;
		}

		if (file.exists() && file.isFile()) {
			return true;
		} else {
			return false;
		}
	}
}
