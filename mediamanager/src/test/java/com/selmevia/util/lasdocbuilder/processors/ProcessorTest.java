/*
 * Tests the Processor that ProcessingManager picks for an uploaded file. Images get three JPEG
 * resolutions and a details map, while other files are copied unchanged with no generated results.
 * Each test gets its own temp root. Outputs go under c1/u1/<batchId>, or its suppl subdirectory in
 * supplement mode, and URLs start with the /srvr?mediafile= prefix. png also supplies the images
 * that MediaManagerServletTest uploads.
 */
package com.selmevia.util.lasdocbuilder.processors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.luna.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcessorTest {

	/**
	 * JUnit injects a fresh temporary directory before each test method, so the tests never see
	 * each other's files.
	 */
	@TempDir
	File root;

	/**
	 * The image is blank, because only its size matters to the processors. PNG encoding keeps the
	 * exact width and height.
	 */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
		return bytes.toByteArray();
	}

	protected ProcessingManager manager() {
		// The manager takes the URL prefix, the root directory and the user subpath c1/u1. The
		// details map reports that subpath with forward slashes.
		return new ProcessingManager("/srvr?mediafile=", root.getPath(), "c1" + File.separator + "u1");
	}

	@Test
	public void imageGetsThreeJpegResolutionsNeverScaledUp() throws Exception {
		File upload = new File(root, "photo.png");
		Files.write(upload.toPath(), png(800, 600));

		// The 7 becomes the last directory level, c1/u1/7.
		Processor processor = manager().getProcessor(upload, 7);
		assertTrue(processor.processFile(false));
		ProcessedMediaResolutionResults[] resolutions = processor.getGeneratedMediaResults().getGeneratedResolutions();
		// The 800 by 600 source gives 128 by 96 and 640 by 480, both keeping 4:3. The third
		// resolution stays 800 by 600, since images are not scaled up.
		assertEquals(new Dimension(128, 96), resolutions[0].generatedDimensions);
		assertEquals(new Dimension(640, 480), resolutions[1].generatedDimensions);
		assertEquals(new Dimension(800, 600), resolutions[2].generatedDimensions);
		assertEquals(640, ImageIO.read(new File(root, "c1/u1/7/photo_1.jpg")).getWidth());

		Map<String, String> details = processor.getMediaDetails();
		// url1 to url3 point at the _0 to _2 files, smallest first.
		assertEquals("/srvr?mediafile=c1/u1/7/photo_0.jpg", details.get("url1"));
		assertEquals("/srvr?mediafile=c1/u1/7/photo_2.jpg", details.get("url3"));
		assertEquals("image", details.get("type"));
		assertEquals("photo.png", details.get("title"));
		assertEquals("c1/u1/7", details.get("filePath"));
		assertEquals("JPEG", details.get("format"));

		File small = new File(root, "small.png");
		Files.write(small.toPath(), png(100, 50));
		// A supplement named after orig.tif writes orig_N.jpg under suppl. The 100 by 50 source is
		// already below 128 wide, so even the first resolution keeps 100 by 50.
		Processor supplement = manager().getProcessor(small, true, 7, "orig.tif");
		assertTrue(supplement.processFile(false));
		assertEquals(new Dimension(100, 50), supplement.getGeneratedMediaResults().getGeneratedResolution(0).generatedDimensions);
		assertEquals("c1/u1/7/suppl", supplement.getMediaDetails().get("filePath"));
		assertTrue(new File(root, "c1/u1/7/suppl/orig_2.jpg").isFile());
	}

	@Test
	public void otherFileIsCopiedWithoutResults() throws Exception {
		File upload = new File(root, "notes.txt");
		Files.writeString(upload.toPath(), "some notes");

		Processor processor = manager().getProcessor(upload, 7);
		assertTrue(processor.processFile(false));
		// A non-image gets no generated results. url3 alone points at the copy, which keeps its
		// original name.
		assertNull(processor.getGeneratedMediaResults());
		assertArrayEquals(Files.readAllBytes(upload.toPath()), Files.readAllBytes(new File(root, "c1/u1/7/notes.txt").toPath()));
		assertEquals("/srvr?mediafile=c1/u1/7/notes.txt", processor.getMediaDetails().get("url3"));
		assertEquals("misc", processor.getMediaDetails().get("type"));
		assertEquals("MISC", processor.getMediaDetails().get("format"));

		File pdf = new File(root, "doc.pdf");
		Files.writeString(pdf.toPath(), "%PDF-");
		// The file holds only the %PDF- header text, yet it is copied to suppl and reported as
		// PDF. A null source name keeps the upload's own name, doc.pdf.
		Processor pdfProcessor = manager().getProcessor(pdf, true, 7, null);
		assertTrue(pdfProcessor.processFile(false));
		assertEquals("PDF", pdfProcessor.getMediaDetails().get("format"));
		assertTrue(new File(root, "c1/u1/7/suppl/doc.pdf").isFile());
	}
}
