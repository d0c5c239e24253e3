package com.luna.insight.client.personalcollections.mediacreation;

/** The import of one uploaded media file.
  */
public class ImportElement {

	protected MediaBatchElement mediaBatchElement;

	public ImportElement(MediaBatchElement mediaBatchElement) {
		this.mediaBatchElement = mediaBatchElement;
	}

	public MediaBatchElement getMediaBatchElement() {
		return mediaBatchElement;
	}

} // class ImportElement
