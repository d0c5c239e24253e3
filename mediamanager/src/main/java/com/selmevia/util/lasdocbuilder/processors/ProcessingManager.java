package com.selmevia.util.lasdocbuilder.processors;

import java.io.File;

/** Hands out the processor for an uploaded file, or for a book folder, of one collection.
  */
public class ProcessingManager {

	protected String mediaUrlPrefix;
	protected String fileRootDir;
	protected String collectionDirectory;

	public ProcessingManager(String mediaUrlPrefix, String fileRootDir, String collectionDirectory) {
		this.mediaUrlPrefix = mediaUrlPrefix;
		this.fileRootDir = fileRootDir;
		this.collectionDirectory = collectionDirectory;
	}

	public Processor getProcessor(File file, long batchId) {
		return getProcessor(file, false, batchId, null);
	}

	public Processor getProcessor(File file, boolean isSupplement, long batchId, String srcMediaName) {
		return new Processor(file, isSupplement, batchId, srcMediaName, mediaUrlPrefix, fileRootDir, collectionDirectory);
	}

	/** Returns a BookProcessor on the folder bookDirectory below the media file root dir.
	  */
	public Processor getProcessor(String bookDirectory, boolean isBuildBook, long batchId) {
		return new BookProcessor(new File(fileRootDir, bookDirectory).getPath(), isBuildBook, batchId, mediaUrlPrefix, fileRootDir, collectionDirectory);
	}

} // class ProcessingManager
