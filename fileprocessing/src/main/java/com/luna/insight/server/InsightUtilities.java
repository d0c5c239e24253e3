package com.luna.insight.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/** String and file path helpers shared by the handlers.
  */
public class InsightUtilities {

	public static String removeAllWhiteSpace(String s) {
		return s.replaceAll("\\s", "");
	}

	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Joins dir and path with exactly one separator between them.
	  */
	public static String concatFilepath(String dir, String path) {
		return dir.replaceAll("[\\\\/]+$", "") + File.separator + path.replaceAll("^[\\\\/]+", "");
	}

	/** Returns true if s is null or holds only white space.
	  */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Returns true if name is a single folder name: not empty, not "." or "..", and without
	  * a path separator or another character that Windows refuses in names.
	  */
	public static boolean isValidDirectoryName(String name) {
		if (isEmpty(name) || name.equals(".") || name.equals("..")) {
			return false;
		}

		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) < 32 || "<>:\"/\\|?*".indexOf(name.charAt(i)) != -1) {
				return false;
			}
		}
		return true;
	}

} // class InsightUtilities
