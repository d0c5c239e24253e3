package com.luna.insight.client.personalcollections.mediacreation;

import com.luna.insight.server.util.metadata.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The uploaded media file that was processed, with its metadata tags.
  */
public class SourceMediaItem {

	/** The names of the descriptive tags (title, description, creator, copyright and date
	  * taken) that the metadata summary holds.
	  */
	protected static final List<String> SUMMARY_TAG_NAMES = Arrays.asList(
			"Image Description", "Artist", "Copyright", "Date/Time Original",
			"Object Name", "Caption/Abstract", "By-line", "Copyright Notice", "Date Created",
			"dc:title[1]", "dc:description[1]", "dc:creator[1]", "dc:rights[1]", "photoshop:DateCreated");

	protected List<Tag> metaDataTagList;
	protected ImportElement importElement;

	public SourceMediaItem(List<Tag> metaDataTagList, ImportElement importElement) {
		this.metaDataTagList = metaDataTagList;
		this.importElement = importElement;
	}

	public List<Tag> getMetaDataTagList() {
		return metaDataTagList;
	}

	public List<Tag> getMetaDataSummary() {
		List<Tag> summary = new ArrayList<Tag>();
		for (Tag tag : metaDataTagList) {
			if (SUMMARY_TAG_NAMES.contains(tag.getTagName())) {
				summary.add(tag);
			}
		}
		return summary;
	}

	public ImportElement getImportElement() {
		return importElement;
	}

} // class SourceMediaItem
