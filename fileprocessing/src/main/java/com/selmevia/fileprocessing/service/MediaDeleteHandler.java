package com.selmevia.fileprocessing.service;

import com.luna.insight.server.Debug;
import com.luna.insight.server.EnhancedProperties;
import com.luna.insight.server.InsightUtilities;
import com.selmevia.fileprocessing.web.servlet.Context;
import com.selmevia.fileprocessing.web.servlet.MediaUploadConstants;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/** Handles "deletemedia" requests, deleting the requested files below the configured
  * media file root directory when media delete is enabled and the security key matches.
  */
public class MediaDeleteHandler implements MediaUploadConstants {

	protected String fileRootDir = "";
	protected String securityKey = "";
	protected boolean enableMediaDelete = false;

	public static void debugOut(String s) {
		debugOut(s, null, 2);
	}

	public static void debugOut(String s, Context ctx) {
		debugOut(s, ctx, 2);
	}

	public static void debugOut(String s, Context ctx, int level) {
		if (ctx == null) {
			Debug.debugOut("MediaDeleteHandler: " + s, level);
		} else {
			Debug.debugOut("MDelHndlr(" + ctx.getClientIP() + "): " + s, level);
		}
	}

	/** Initializes this instance of the MediaDeleteHandler using values set in the
	  * given EnhancedProperties object.
	  */
	public void configure(EnhancedProperties props) {
		try	{
			fileRootDir = props.getProperty("MediaFileRootDir", "");

			if (File.separatorChar == '\\')	{
				// Separators are normalized to the platform's, so configured paths work with
				// either slash style.
				fileRootDir = fileRootDir.replace('/', File.separatorChar);
			}
			else {
				fileRootDir = fileRootDir.replace('\\', File.separatorChar);
			}
			debugOut("Upload media file root dir: " + fileRootDir);

			securityKey = props.getProperty("MediaSecurityKey", "");
			debugOut("MediaDelete security key configured: " + (securityKey.length() > 0));

			// Only the exact value "1", case-insensitively, enables delete. A missing key leaves
			// it off.
			enableMediaDelete = ( props.getProperty("MediaDeleteEnabled", "") ).equalsIgnoreCase("1");
			debugOut("MediaDelete mode: " + enableMediaDelete);
		} catch (Exception exc)	{
			debugOut("Exception in configure():\n" + InsightUtilities.getStackTrace(exc));
		}
	}

	/** Passes the request on to handleDelete() if its command is "deletemedia".
	  * Returns true if request was handled.
	  */
	public boolean handleRequest(Context ctx) {

		debugOut("Received command: " + ctx.getCommand(), ctx);

		debugOut("URL request:\n" + ctx.getRequestSignature(), ctx);

		if ( ctx.getCommand().equalsIgnoreCase("deletemedia") ) {
			return handleDelete(ctx);
		} else {
			return false;
		}
	}

	/** Deletes the files named by the "deletefile" parameters, provided media delete is
	  * enabled and the "mediasecuritykey" parameter matches the configured key.
	  * Always returns true.
	  */
	protected boolean handleDelete(Context pContext) {
		// Every outcome returns true, so a caller cannot tell a refused request from a completed
		// one.
		debugOut("in handleDelete()...");

		// if the server is not configured to enable media delete, nothing is deleted
		if (!enableMediaDelete) {
			return true;
		}

		List urlsToDelete = new Vector();

		HttpServletRequest request = pContext.getRequest();

		Enumeration paramNames = request.getParameterNames();
		boolean allowMediaDelete = false;
		String nextParam = null;

		while (paramNames.hasMoreElements()) {
			nextParam = (String)paramNames.nextElement();

			// Any parameter whose name starts with "deletefile" is collected, for example
			// "deletefile1" and "deletefile2". Only the first value of each is read.
			if ( nextParam.startsWith("deletefile") ) {
				urlsToDelete.add( request.getParameter(nextParam) );
			}

			if ( nextParam.startsWith("mediasecuritykey") ) {
				// The key is compared with its URL-encoded form and case is ignored. Any single
				// mismatching key parameter rejects the whole request, whatever order the
				// parameters come in.
				if ( !( request.getParameter(nextParam).equalsIgnoreCase( URLEncoder.encode(securityKey) ) ) ) {
					debugOut("handleDelete(): MediaSecurityKey do not match");
					return true;
				} else {
					allowMediaDelete = true;
				}
			}
		}

		// Without at least one matching key parameter, nothing is deleted.
		if ( !allowMediaDelete ) {
			return true;
		}

		String filePath = "";

		for (int i = 0; i < urlsToDelete.size(); i++) {
			try {
				filePath = (String)urlsToDelete.get(i);

				if (File.separatorChar == '\\')
					{
					filePath = filePath.replace('/', File.separatorChar);
					}
				else
					{
					filePath = filePath.replace('\\', File.separatorChar);
					}

				String fullFilePath = InsightUtilities.concatFilepath(fileRootDir, filePath);
				debugOut("handleDelete(): fullFilePath = " + fullFilePath);
				File fileToDelete = new File(fullFilePath);
				boolean deleted = false;

				// This check runs on canonical paths, so ".." segments and links that resolve
				// outside the root are skipped.
				if (!isInsideDirectory(new File(fileRootDir), fileToDelete)) {
					debugOut("handleDelete(): file is outside the media file root dir: " + filePath);
					continue;
				}

				// A missing file is logged as not deleted, and deletion of each file is attempted
				// independently of the others.
				if (fileToDelete.exists()) {
					deleted = fileToDelete.delete();
				}

				debugOut("handleDelete(): deleted = " + deleted);
			} catch (Exception e) {
				debugOut("handleDelete(): Exception while deleting file: \n" + InsightUtilities.getStackTrace(e) );
			}
		}

		return true;
	}

	static boolean isInsideDirectory(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			// The trailing separator keeps a sibling such as "/media2" from matching the root
			// "/media".
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

} // class MediaDeleteHandler
