/*
 * Groups the resolutions generated from one upload with the SourceMediaItem that describes the
 * upload and its metadata; Processor builds one only for images.
 */
package com.luna.insight.client.personalcollections.mediacreation;

/** What processing an uploaded media file generated: its resolutions and its source.
  */
public class ProcessedMediaResults {

	protected int mediaType;
	/**
	 * Processor fills this smallest first, one entry for each resolution box.
	 */
	protected ProcessedMediaResolutionResults[] generatedResolutions;
	protected SourceMediaItem sourceMediaItem;

	public ProcessedMediaResults(int mediaType, ProcessedMediaResolutionResults[] generatedResolutions, SourceMediaItem sourceMediaItem) {
		this.mediaType = mediaType;
		this.generatedResolutions = generatedResolutions;
		this.sourceMediaItem = sourceMediaItem;
	}

	public int getMediaType() {
		return mediaType;
	}

	public ProcessedMediaResolutionResults[] getGeneratedResolutions() {
		return generatedResolutions;
	}

	/**
	 * Has no bounds check of its own: an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ProcessedMediaResolutionResults getGeneratedResolution(int index) {
		return generatedResolutions[index];
	}

	public SourceMediaItem getSourceMediaItem() {
		return sourceMediaItem;
	}

} // class ProcessedMediaResults
