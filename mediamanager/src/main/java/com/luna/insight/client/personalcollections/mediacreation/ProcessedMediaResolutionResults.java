/*
 * Holds, in final fields, one generated resolution: its pixel size, location, file name and the
 * format and media type codes taken from ImageFile.
 */
package com.luna.insight.client.personalcollections.mediacreation;

import java.awt.Dimension;

/** One generated resolution of a processed media file.
  */
public class ProcessedMediaResolutionResults {

	public final Dimension generatedDimensions;
	/**
	 * Processor stores the resolution's media URL here, not a file system path.
	 */
	public final String generatedFilepath;
	public final String filename;
	public final int format;
	public final int mediaType;

	public ProcessedMediaResolutionResults(Dimension generatedDimensions, String generatedFilepath, String filename, int format, int mediaType) {
		this.generatedDimensions = generatedDimensions;
		this.generatedFilepath = generatedFilepath;
		this.filename = filename;
		this.format = format;
		this.mediaType = mediaType;
	}

} // class ProcessedMediaResolutionResults
