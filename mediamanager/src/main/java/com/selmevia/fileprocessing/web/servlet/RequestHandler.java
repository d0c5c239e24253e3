package com.selmevia.fileprocessing.web.servlet;

import com.luna.insight.server.Debug;
import com.luna.insight.server.EnhancedProperties;
import com.luna.insight.server.InsightUtilities;

/** The base of the handlers that the MediaManager servlet configures from its settings.
  */
public abstract class RequestHandler {

	protected String fileRootDir = "";
	protected String mediaManagerBaseUrl = "";
	protected boolean useWordBasedTextStripper = false;

	/** Initializes this handler using values set in the given EnhancedProperties object.
	  */
	public abstract void configure(EnhancedProperties props);

	protected void debugOut(String s) {
		debugOut(s, null);
	}

	protected void debugOut(String s, Context ctx) {
		if (ctx == null) {
			Debug.debugOut(getClass().getSimpleName() + ": " + s);
		} else {
			Debug.debugOut(getClass().getSimpleName() + "(" + ctx.getClientIP() + "): " + s);
		}
	}

	protected void log(String message, Throwable t) {
		Debug.debugOut(message + "\n" + InsightUtilities.getStackTrace(t));
	}

} // class RequestHandler
