/*
 * Tests PdfSearchTextGenerator by building small PDFs with PDFBox and reading back the XML it
 * writes. makePdf puts each given string on a page of its own, so page N of the output should hold
 * the N-th string. The first test runs the generator twice into the same output file, first in its
 * default mode and then with the word-based stripper. The second test feeds it a file that is not
 * a PDF.
 */
package com.selmevia.fileprocessing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PdfSearchTextGeneratorTest {

	/** Writes a PDF with one page for each text.
	  */
	public static void makePdf(File file, String... pages) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				document.addPage(page);
				// Each page's content stream is closed before the next page is added, so its
				// drawing is complete before save writes the document.
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					// The default PDPage is Letter size, 612 by 792 points, so a baseline 50
					// points in and 700 up keeps the text inside the page, where the stripper can
					// find it.
					content.newLineAtOffset(50, 700);
					content.showText(text);
					content.endText();
				}
			}
			document.save(file);
		}
	}

	@Test
	public void writesEachPageAsEscapedXml(@TempDir File dir) throws Exception {
		File pdf = new File(dir, "book.pdf");
		File xml = new File(dir, "book_text.xml");
		makePdf(pdf, "Tom & Jerry", "second page");

		new PdfSearchTextGenerator(pdf, xml).run();
		String text = Files.readString(xml.toPath());
		// The "&" has to come out as &amp;, which shows that page text is XML-escaped.
		assertTrue(text.contains("<page number=\"1\">Tom &amp; Jerry"), text);
		assertTrue(text.contains("<page number=\"2\">second page"), text);
		// Parsing the file with DOM proves that the whole output is well-formed XML and holds
		// exactly two page elements, one for each input string.
		assertEquals(2, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("page").getLength());

		PdfSearchTextGenerator wordBased = new PdfSearchTextGenerator(pdf, xml);
		wordBased.setUseWordBasedTextStripper(true);
		wordBased.run();
		text = Files.readString(xml.toPath());
		// In word-based mode each whitespace-separated token becomes its own word element, so the
		// lone escaped ampersand is a word too.
		assertTrue(text.contains("<page number=\"1\"><word>Tom</word><word>&amp;</word><word>Jerry</word></page>"), text);
		assertTrue(text.contains("<page number=\"2\"><word>second</word><word>page</word></page>"), text);
	}

	@Test
	public void unreadablePdfThrows(@TempDir File dir) throws Exception {
		File pdf = new File(dir, "bad.pdf");
		Files.writeString(pdf.toPath(), "not a pdf");
		// The file holds only plain text, so run must fail with an IOException instead of writing
		// an empty page list.
		assertThrows(IOException.class, () -> new PdfSearchTextGenerator(pdf, new File(dir, "bad_text.xml")).run());
	}
}
