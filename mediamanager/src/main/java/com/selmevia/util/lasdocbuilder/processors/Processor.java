/*
 * Turns one uploaded file into stored media below the media file root dir. processFile() picks the
 * output folder, then either scales a readable image into three JPEGs and gathers its metadata
 * into a ProcessedMediaResults, or copies the file as it is. Both paths fill the mediaDetails map
 * with title, filePath, type, format and media URLs built by getMediaUrl(). processFile() must run
 * before the getters return anything; BookProcessor reuses the same map and path helpers.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import com.luna.insight.client.personalcollections.mediacreation.ImportElement;
import com.luna.insight.client.personalcollections.mediacreation.MediaBatchElement;
import com.luna.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.luna.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.luna.insight.client.personalcollections.mediacreation.SourceMediaItem;
import com.luna.insight.server.Debug;
import com.luna.insight.server.ImageFile;
import com.luna.insight.server.util.metadata.Tag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Processes one uploaded file into the folder fileRootDir/collectionDirectory/batchId, or
  * its subfolder "suppl" for a supplement. An image that ImageIO reads is written in three
  * JPEG resolutions; any other file is copied unchanged.
  */
public class Processor {

	/** The box that each resolution fits in; images are never scaled up.
	  */
	protected static final int[] RESOLUTION_SIZES = { 128, 640, Integer.MAX_VALUE };

	protected File file;
	/**
	 * Either this flag or processFile's argument sends output to the "suppl" subfolder.
	 */
	protected boolean isSupplement;
	protected long batchId;
	/**
	 * When set, it names the output files instead of the uploaded file's own name; the title still
	 * comes from the file.
	 */
	protected String srcMediaName;
	protected String mediaUrlPrefix;
	protected String fileRootDir;
	protected String collectionDirectory;
	/**
	 * Keys written: title, filePath, type, format, and url1 to url3 for images or only url3
	 * otherwise; url3 holds the full size image or the copied file.
	 */
	protected Map<String, String> mediaDetails = new HashMap<String, String>();
	/**
	 * Stays null for copied files and after a failure; set only when processImage completes.
	 */
	protected ProcessedMediaResults generatedMediaResults = null;

	public Processor(File file, boolean isSupplement, long batchId, String srcMediaName, String mediaUrlPrefix, String fileRootDir, String collectionDirectory) {
		this.file = file;
		this.isSupplement = isSupplement;
		this.batchId = batchId;
		this.srcMediaName = srcMediaName;
		this.mediaUrlPrefix = mediaUrlPrefix;
		this.fileRootDir = fileRootDir;
		this.collectionDirectory = collectionDirectory;
	}

	public Map<String, String> getMediaDetails() {
		return mediaDetails;
	}

	/** Returns null unless the file was an image.
	  */
	public ProcessedMediaResults getGeneratedMediaResults() {
		return generatedMediaResults;
	}

	/** Returns true if the file was processed.
	  */
	public boolean processFile(boolean isSupplement) {
		try {
			File outputDir = new File(new File(fileRootDir, collectionDirectory), String.valueOf(batchId));
			if (this.isSupplement || isSupplement) {
				outputDir = new File(outputDir, "suppl");
			}
			// The result of mkdirs is not checked; a folder that can't be made makes the write
			// below throw, which is caught and returns false.
			outputDir.mkdirs();

			String name = (srcMediaName != null ? srcMediaName : file.getName());
			// Strips only the last extension: "scan.v2.tif" gives "scan.v2", a name without a dot
			// stays whole, and ".hidden" gives an empty base name.
			String baseName = (name.indexOf('.') != -1 ? name.substring(0, name.lastIndexOf('.')) : name);
			mediaDetails.put("title", file.getName());
			// Names the output folder, not the file, so an image's three resolutions share one
			// filePath.
			mediaDetails.put("filePath", getRelativePath(outputDir));

			// ImageIO returns null when no installed reader knows the format, which sends PDFs and
			// other files to the copy branch; an unreadable file throws and ends in false.
			BufferedImage image = ImageIO.read(file);
			if (image != null) {
				processImage(image, outputDir, baseName);
			} else {
				// The extension comes from the uploaded file, not from srcMediaName: srcMediaName
				// "cover.png" with file "up.pdf" is stored as "cover.pdf".
				String ext = (file.getName().indexOf('.') != -1 ? file.getName().substring(file.getName().lastIndexOf('.')) : "");
				File copy = new File(outputDir, baseName + ext);
				// Processing the same batch again overwrites an earlier copy instead of failing.
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

				mediaDetails.put("url3", getMediaUrl(copy));
				mediaDetails.put("type", "misc");
				String format = ext.replace(".", "").toUpperCase();
				// Keeps a format name only if ImageFile knows it: ".pdf" gives "PDF", while
				// ".docx" gives "DOCX", which indexOf misses, so getFormatTypeToInt clamps it to
				// the MISC code and "MISC" is stored.
				mediaDetails.put("format", (ImageFile.getFormatTypeToInt(format) != ImageFile.getFormatTypeToInt("MISC") ? format : "MISC"));
			}
			return true;
		} catch (Exception exc) {
			Debug.debugOut("Processor: Exception processing " + file + ": " + exc);
			return false;
		}
	}

	protected void processImage(BufferedImage image, File outputDir, String baseName) throws Exception {
		int format = ImageFile.getFormatTypeToInt("JPEG");
		int mediaType = ImageFile.getMediaTypeToInt("image");
		// One slot for each entry of RESOLUTION_SIZES, filled in the same order, smallest first.
		ProcessedMediaResolutionResults[] resolutions = new ProcessedMediaResolutionResults[RESOLUTION_SIZES.length];

		for (int i = 0; i < RESOLUTION_SIZES.length; i++) {
			// Fits the image in a square box without scaling up: a 1000x500 image gets scale 0.128
			// for 128 (128x64), 0.64 for 640 (640x320) and 1.0 for the last box (1000x500).
			double scale = Math.min(1.0, Math.min((double)RESOLUTION_SIZES[i] / image.getWidth(), (double)RESOLUTION_SIZES[i] / image.getHeight()));
			// Keeps each side at least 1 pixel, since BufferedImage refuses a size of 0: a 10000x2
			// image at 128 gives 2 * 0.0128, which rounds to 0 and becomes 1.
			int width = Math.max(1, (int)Math.round(image.getWidth() * scale));
			int height = Math.max(1, (int)Math.round(image.getHeight() * scale));

			// RGB without alpha because JPEG stores none; drawing with a white background paints
			// transparent pixels white.
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = scaled.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, width, height, Color.WHITE, null);
			graphics.dispose();

			// Files are named baseName_0.jpg to baseName_2.jpg, while their URLs go to url1 to
			// url3, one above the index.
			File output = new File(outputDir, baseName + "_" + i + ".jpg");
			ImageIO.write(scaled, "jpg", output);

			String url = getMediaUrl(output);
			mediaDetails.put("url" + (i + 1), url);
			// The URL, not a file path, goes into generatedFilepath.
			resolutions[i] = new ProcessedMediaResolutionResults(new Dimension(width, height), url, output.getName(), format, mediaType);
		}

		mediaDetails.put("type", "image");
		mediaDetails.put("format", "JPEG");

		// Records the uploaded file's own name and the output folder's relative path.
		MediaBatchElement batchElement = new MediaBatchElement(file.getName(), mediaDetails.get("filePath"));
		generatedMediaResults = new ProcessedMediaResults(mediaType, resolutions, new SourceMediaItem(readMetaData(), new ImportElement(batchElement)));
	}

	/** Returns every EXIF, IPTC and XMP tag that the file holds.
	  */
	protected List<Tag> readMetaData() {
		List<Tag> tags = new ArrayList<Tag>();

		try {
			for (Directory directory : ImageMetadataReader.readMetadata(file).getDirectories()) {
				if (directory instanceof XmpDirectory) {
					// XMP properties come as path and value pairs, so a path such as dc:title[1]
					// becomes the tag name that the metadata summary matches.
					for (Map.Entry<String, String> property : ((XmpDirectory)directory).getXmpProperties().entrySet()) {
						tags.add(new Tag("XMP", property.getKey(), directory.getName() + ":" + property.getKey(), property.getValue()));
					}
				} else if (directory instanceof ExifDirectoryBase || directory instanceof IptcDirectory) {
					// Directories other than XMP, EXIF and IPTC are skipped.
					String type = (directory instanceof IptcDirectory ? "IPTC" : "EXIF");
					for (com.drew.metadata.Tag tag : directory.getTags()) {
						// The description is the library's readable rendering of the value, not
						// its raw form.
						tags.add(new Tag(type, tag.getTagName(), directory.getName() + ":" + tag.getTagName(), tag.getDescription()));
					}
				}
			}
		} catch (Exception exc) {
			// A format that the metadata reader doesn't know has no tags.
			Debug.debugOut("Processor: no metadata read from " + file + ": " + exc);
		}
		return tags;
	}

	/** Returns the path of f relative to the media file root dir, with '/' between names.
	  */
	protected String getRelativePath(File f) {
		// Both paths are normalized so "." and ".." parts don't reach the result; relativize needs
		// both absolute or both relative, which holds when f was built from fileRootDir. A root
		// "/media" and f "/media/c/7/a_0.jpg" give "c/7/a_0.jpg", and on Windows the backslashes
		// become '/'.
		return new File(fileRootDir).toPath().normalize().relativize(f.toPath().normalize()).toString().replace(File.separatorChar, '/');
	}

	protected String getMediaUrl(File f) {
		// Plain concatenation with no separator added, so the prefix supplies any '/' between
		// itself and the path.
		return mediaUrlPrefix + getRelativePath(f);
	}

} // class Processor
