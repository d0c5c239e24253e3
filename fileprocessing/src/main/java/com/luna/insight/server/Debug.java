package com.luna.insight.server;

/** Writes debug messages to standard output when their level is at or below the debug level.
  */
public class Debug {

	protected static int debugLevel = 2;

	public static void debugOut(String output) {
		debugOut(output, 2);
	}

	public static void debugOut(String output, int level) {
		if (level <= debugLevel) {
			System.out.println(output);
		}
	}

} // class Debug
