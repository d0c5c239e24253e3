package com.selmevia.util.lasdocbuilder.processors;

import com.selmevia.fileprocessing.service.PdfSearchTextGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Processes a book: a folder below the media file root dir that holds its PDF, with the
  * search text of each PDF beside it.
  */
public class BookProcessor extends Processor {

	protected boolean isBuildBook;
	protected boolean useWordBasedTextStripper = false;

	public BookProcessor(String bookPath, boolean isBuildBook, long batchId, String mediaUrlPrefix, String fileRootDir, String collectionDirectory) {
		super(new File(bookPath), false, batchId, null, mediaUrlPrefix, fileRootDir, collectionDirectory);
		this.isBuildBook = isBuildBook;
	}

	public void setUseWordBasedTextStripper(boolean useWordBasedTextStripper) {
		this.useWordBasedTextStripper = useWordBasedTextStripper;
	}

	/** Rewrites the search text of each PDF of the book. Returns false when the book holds
	  * no PDF or one fails.
	  */
	public boolean replaceExistingSearchText() {
		return writeSearchText(getPdfFiles(), true);
	}

	/** When isBuildBook, writes the search text of each PDF that has none yet. Returns false
	  * when the book holds no PDF or its search text fails.
	  */
	@Override
	public boolean processFile(boolean isSupplement) {
		File[] pdfFiles = getPdfFiles();
		if (pdfFiles.length == 0 || (isBuildBook && !writeSearchText(pdfFiles, false))) {
			return false;
		}

		mediaDetails.put("url3", getMediaUrl(pdfFiles[0]));
		mediaDetails.put("type", "book");
		mediaDetails.put("title", file.getName());
		mediaDetails.put("filePath", getRelativePath(file));
		mediaDetails.put("format", "PDF");
		return true;
	}

	protected boolean writeSearchText(File[] pdfFiles, boolean replaceExisting) {
		try {
			for (File pdfFile : pdfFiles) {
				File searchTextFile = new File(file, pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf(".")) + "_text.xml");
				if (replaceExisting || !searchTextFile.exists()) {
					PdfSearchTextGenerator generator = new PdfSearchTextGenerator(pdfFile, searchTextFile);
					generator.setUseWordBasedTextStripper(useWordBasedTextStripper);
					generator.run();
				}
			}
		} catch (IOException exc) {
			return false;
		}
		return pdfFiles.length > 0;
	}

	protected File[] getPdfFiles() {
		File[] pdfFiles = file.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
		if (pdfFiles == null) {
			return new File[0];
		}
		Arrays.sort(pdfFiles);
		return pdfFiles;
	}

} // class BookProcessor
