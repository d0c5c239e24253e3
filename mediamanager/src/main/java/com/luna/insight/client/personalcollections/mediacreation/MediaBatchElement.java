package com.luna.insight.client.personalcollections.mediacreation;

/** An uploaded media file's name and the output folder, relative to the media file root
  * directory, that its batch was processed into.
  */
public class MediaBatchElement {

	protected String sourceFilename;
	protected String sourceDirectory;

	public MediaBatchElement(String sourceFilename, String sourceDirectory) {
		this.sourceFilename = sourceFilename;
		this.sourceDirectory = sourceDirectory;
	}

	public String getSourceFilename() {
		return sourceFilename;
	}

	public String getSourceDirectory() {
		return sourceDirectory;
	}

} // class MediaBatchElement
