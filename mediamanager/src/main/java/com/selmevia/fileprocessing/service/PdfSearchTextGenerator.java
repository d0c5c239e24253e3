package com.selmevia.fileprocessing.service;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/** Writes the text of a PDF as XML, one page element for each page, holding the page's
  * text or, when word based, one word element for each of its words.
  */
public class PdfSearchTextGenerator {

	protected File pdfFile;
	protected File searchTextFile;
	protected boolean useWordBasedTextStripper = false;

	public PdfSearchTextGenerator(File pdfFile, File searchTextFile) {
		this.pdfFile = pdfFile;
		this.searchTextFile = searchTextFile;
	}

	public void setUseWordBasedTextStripper(boolean useWordBasedTextStripper) {
		this.useWordBasedTextStripper = useWordBasedTextStripper;
	}

	/** Throws when the PDF can't be read or the search text can't be written.
	  */
	public void run() throws IOException {
		try (PDDocument document = Loader.loadPDF(pdfFile); PrintWriter out = new PrintWriter(searchTextFile, "UTF-8")) {
			PDFTextStripper stripper = new PDFTextStripper();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<pages>");
			for (int page = 1; page <= document.getNumberOfPages(); page++) {
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				String text = stripper.getText(document);

				out.print("<page number=\"" + page + "\">");
				if (useWordBasedTextStripper) {
					for (String word : text.trim().split("\\s+")) {
						if (word.length() > 0) {
							out.print("<word>" + escape(word) + "</word>");
						}
					}
				} else {
					out.print(escape(text));
				}
				out.println("</page>");
			}
			out.println("</pages>");
		}
	}

	protected static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

} // class PdfSearchTextGenerator
