package com.luna.insight.server.util.metadata;

/** One EXIF, IPTC or XMP tag of an uploaded media file.
  */
public class Tag {

	protected String informationType;
	protected String tagName;
	protected String key;
	protected String value;

	public Tag(String informationType, String tagName, String key, String value) {
		this.informationType = informationType;
		this.tagName = tagName;
		this.key = key;
		this.value = value;
	}

	public String getInformationType() {
		return informationType;
	}

	public String getTagName() {
		return tagName;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

} // class Tag
