package com.luna.insight.server;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** One generated resolution of an uploaded media file, as it is sent to the caller.
  */
public class ImageFile implements Serializable {

	/** The media type and format names that the processors write; a name's index is its
	  * code, and any other name gets the code of "misc" or "MISC".
	  */
	protected static final List<String> MEDIA_TYPES = Arrays.asList("misc", "image", "book");
	protected static final List<String> FORMAT_TYPES = Arrays.asList("MISC", "JPEG", "PNG", "GIF", "PDF");

	public final Dimension dimensions;
	public final int resolution;
	public final String filepath;
	public final int format;
	public final int mediaType;
	public final String filename;

	public ImageFile(Dimension dimensions, int resolution, String filepath, int format, int mediaType, String filename) {
		this.dimensions = dimensions;
		this.resolution = resolution;
		this.filepath = filepath;
		this.format = format;
		this.mediaType = mediaType;
		this.filename = filename;
	}

	public static int getMediaTypeToInt(String mediaType) {
		return Math.max(0, MEDIA_TYPES.indexOf(mediaType));
	}

	public static int getFormatTypeToInt(String format) {
		return Math.max(0, FORMAT_TYPES.indexOf(format));
	}

} // class ImageFile
