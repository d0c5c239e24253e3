package com.selmevia.fileprocessing.service;

import java.io.File;
import java.io.IOException;

/** Keeps the paths and names given with a request below the media file root directory.
  */
public class UploadGuard {

	/** Returns the file that relativePath names below rootDir. A path that is empty,
	  * absolute, or resolves (canonically) outside rootDir is refused.
	  */
	public static File resolveRelative(String rootDir, String relativePath) throws UploadGuardException {
		if (relativePath == null || relativePath.length() == 0) {
			throw new UploadGuardException("Path is empty.");
		}

		if (new File(relativePath).isAbsolute()) {
			throw new UploadGuardException("Path is absolute: " + relativePath);
		}

		File file = new File(rootDir, relativePath);
		try {
			if (!MediaDeleteHandler.isInsideDirectory(new File(rootDir), file)) {
				throw new UploadGuardException("Path is outside the media file root dir: " + relativePath);
			}
		} catch (IOException exc) {
			throw new UploadGuardException("Path can't be resolved: " + relativePath);
		}
		return file;
	}

	/** Refuses a name that is not one plain file name.
	  */
	public static void checkSingleName(String name) throws UploadGuardException {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")
				|| name.indexOf('/') != -1 || name.indexOf('\\') != -1) {
			throw new UploadGuardException("Not a single file name: " + name);
		}
	}

} // class UploadGuard
