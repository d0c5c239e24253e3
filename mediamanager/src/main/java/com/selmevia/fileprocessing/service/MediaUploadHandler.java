/*
 * Takes multipart media uploads, saves each file part into a collection directory under the
 * storage root, runs it through a processor that ProcessingManager picks, and always deletes the
 * uploaded copy afterwards. If the ticket has a client URL, the collected media details are posted
 * there and the returned asset list is written back as a JSON array; otherwise the first result's
 * image files and metadata are written to the caller with Java object serialization. Separate
 * handlers rebuild a book's search text and make search-text XML for uploaded PDFs in a random
 * temp directory. configure must run before any handler, because it sets the root directory, base
 * URL and text-stripper flag they all read. Paths from the request go through UploadGuard;
 * UploadGuardException reaches the caller, while the upload handlers log other failures and return
 * false.
 */
package com.selmevia.fileprocessing.service;

import com.luna.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.luna.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.luna.insight.server.EnhancedProperties;
import com.luna.insight.server.ImageFile;
import com.luna.insight.server.util.metadata.Tag;
import com.selmevia.fileprocessing.model.MediaUploadTicket;
import com.selmevia.fileprocessing.web.servlet.Context;
import com.selmevia.fileprocessing.web.servlet.MediaUploadConstants;
import com.selmevia.fileprocessing.web.servlet.RequestHandler;
import com.selmevia.util.lasdocbuilder.processors.BookProcessor;
import com.selmevia.util.lasdocbuilder.processors.ProcessingManager;
import com.selmevia.util.lasdocbuilder.processors.Processor;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class MediaUploadHandler extends RequestHandler implements MediaUploadConstants {

	/**
	 * Passed to every MultipartRequest below, and protected so subclasses can change it; a larger
	 * request makes the MultipartRequest constructor throw, which the upload handlers catch and
	 * report as false.
	 */
	protected int maxUploadSize = 800000000; // 800 MB

	private static final Logger logger = Logger.getLogger(MediaUploadHandler.class);

	public MediaUploadHandler() {
	}

	@Override
	public void configure(EnhancedProperties props) {
		try {
			// Resolved first, so if it throws, the two properties below are not read either.
			fileRootDir = MediaStorageConfig.getRootDir();

			// Each handler appends "?mediafile=" to this to build the URL prefix it hands to the
			// processors.
			mediaManagerBaseUrl = props.getProperty("MediaManagerUrl", "");
			String useWordBased = props.getProperty("useWordBasedTextStripper", "0");
			if ("1".equalsIgnoreCase(useWordBased) || "yes".equalsIgnoreCase(useWordBased) || "true".equalsIgnoreCase(useWordBased) || "on".equalsIgnoreCase(useWordBased)) {
				useWordBasedTextStripper = true;
			}

		} catch (Exception e) {
			//Do Nothing (Keep defaults)
		}
	}

	/**
	 * Writes one serialized String holding JSON, so the caller must read it with an
	 * ObjectInputStream rather than as plain text. statusCode starts at 0, so if processing
	 * throws, the caller still gets {"statusCode":0} with no status text.
	 */
	public void handleReplaceBookSearchText(Context context, MediaUploadTicket mediaUploadTicket) throws Exception {
		// Checked before the response stream is opened, so a rejected bookDirectory throws before
		// anything is written.
		File bookPath = UploadGuard.resolveRelative(fileRootDir, context.getParameter("bookDirectory"));

		ObjectOutputStream outputStream = new ObjectOutputStream(context.getResponse().getOutputStream());

		JSONObject resultJson = new JSONObject();
		resultJson.put("statusCode", Integer.valueOf(0));
		try {
			// Defaults to false when the parameter is absent; parseBoolean gives true only for
			// "true" in any case.
			boolean isBuildBook = Boolean.parseBoolean(context.getParameter("isBuildBook", "false"));

			BookProcessor bp = new BookProcessor(bookPath.getPath(), isBuildBook, mediaUploadTicket.getBatchId(), mediaManagerBaseUrl + "?mediafile=", fileRootDir, mediaUploadTicket.getCollectionDirectory());

			bp.setUseWordBasedTextStripper(useWordBasedTextStripper);

			if (bp.replaceExistingSearchText()) {
				resultJson.put("status", "Successfully processed book");
				resultJson.put("statusCode", Integer.valueOf(1));
			} else {
				resultJson.put("status", "Could not process book");
				resultJson.put("statusCode", Integer.valueOf(0));
			}
			outputStream.writeObject(resultJson.toString());
		} catch (Exception e) {
			logger.error("Error occurred when processing book: " + e.getClass().getName());
			outputStream.writeObject(resultJson.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The query parameter wins over the multipart field, and null comes back only when both are
	 * null; for example "books/a" and "books/b" give "books/a".
	 */
	static String selectBookDirectory(String requestValue, String multipartValue) {
		return requestValue != null ? requestValue : multipartValue;
	}

	/**
	 * Returns true only after a response body has been written. False means no file processed, the
	 * client returned no assets, or an exception other than UploadGuardException was caught and
	 * logged.
	 */
	public boolean handleUploadMedia(Context context, MediaUploadTicket mediaUploadTicket) throws Exception {
		// see if we were called for book media upload
		boolean isBookMedia = Boolean.parseBoolean(context.getParameter("isBookMedia", "false"));

		// see if this media upload is for supplement mode ingest
		boolean isSupplementMedia = mediaUploadTicket.isSupplMedia();
		// srcMediaName is read from the query only for supplement tickets. It is checked here,
		// outside the try, so any exception from the check leaves the method before the request
		// body is parsed.
		String srcMediaName = null;
		// if this is supplement upload, get srcMediaName parameter
		if (isSupplementMedia) {
			srcMediaName = context.getParameter("srcMediaName");
		}
		if (srcMediaName != null) {
			UploadGuard.checkSingleName(srcMediaName);
		}

		// The directory must exist before MultipartRequest is built, because its constructor
		// writes every file part into it.
		File collectionDir = UploadGuard.resolveRelative(fileRootDir, mediaUploadTicket.getCollectionDirectory());
		collectionDir.mkdirs();

		List<String> supportedFormats = mediaUploadTicket.getSupportedUploadFormats();
		List<ProcessedMediaResults> mediasResults = null;
		try {
			// Building this reads the whole request body and saves each file part, named by
			// UploadFileRenamingPolicy, into collectionDir.
			MultipartRequest multipartRequest = new MultipartRequest(context.getRequest(), collectionDir.getPath(), this.maxUploadSize, new UploadFileRenamingPolicy());
			// use srcMediaName from multipart request if supplied
			if (multipartRequest.getParameter("srcMediaName") != null) {
				srcMediaName = multipartRequest.getParameter("srcMediaName");
				UploadGuard.checkSingleName(srcMediaName);
			}
			// use isBookMedia from multipart request if supplied
			isBookMedia = (isBookMedia || Boolean.parseBoolean(multipartRequest.getParameter("isBookMedia")));

			String bookDirectory = null;
			if (isBookMedia) {
				// The resolved File is not kept; the call serves as a check that throws out
				// through the UploadGuardException catch, and getProcessor receives the unresolved
				// string.
				bookDirectory = selectBookDirectory(context.getParameter("bookDirectory"), multipartRequest.getParameter("bookDirectory"));
				UploadGuard.resolveRelative(fileRootDir, bookDirectory);
			}

			Enumeration fileNames = multipartRequest.getFileNames();
			Vector<Map<String, String>> mediaDatas = new Vector<>();
			mediasResults = new ArrayList<>();

			while (fileNames.hasMoreElements()) {
				// A fresh ProcessingManager is built for each file part.
				ProcessingManager processMgr = new ProcessingManager(mediaManagerBaseUrl + "?mediafile=", fileRootDir, mediaUploadTicket.getCollectionDirectory());
				File currentFile = multipartRequest.getFile((String) fileNames.nextElement());

				// MultipartRequest gives null for a file field sent without a file; such parts are
				// skipped.
				if (currentFile != null) {
					try {
						Processor pp = null;
						// split the current file's name into name and extension
						// Grab the current file's type
						if (isSupplementMedia) {
							// Supplement uploads skip the format check entirely and pass
							// srcMediaName to the processor.
							pp = processMgr.getProcessor(currentFile, true, mediaUploadTicket.getBatchId(), srcMediaName);
						} else {
							// The extension is the lower-cased text after the last dot; a name
							// without a dot stays whole. For example "Photo.JPG" gives "jpg" and
							// "README" gives "readme", which must then appear in supportedFormats.
							String ext = currentFile.getName().toLowerCase();
							if (ext.indexOf(".") != -1) {
								ext = ext.substring(ext.lastIndexOf(".") + 1);
							}

							debugOut("file ext = " + ext);

							if (supportedFormats.contains(ext)) {
								// In book mode the processor is built from bookDirectory, not from
								// the uploaded file, though the file is still deleted afterwards.
								if (!isBookMedia) {
									pp = processMgr.getProcessor(currentFile, mediaUploadTicket.getBatchId());
								} else {
									boolean isBuildBook = Boolean.parseBoolean(context.getParameter("isBuildBook", "false"));

									pp = processMgr.getProcessor(bookDirectory, isBuildBook, mediaUploadTicket.getBatchId());
								}
							}
						}
						// A result is kept only when a processor exists and processFile(false)
						// succeeds. mediaDatas and mediasResults are appended together, so index k
						// refers to the same file in both, as getMediaListJson needs.
						if ((pp != null) && (pp.processFile(false))) {
							Map<String, String> generatedFileLocations = pp.getMediaDetails();
							debugOut("generated file urls = " + generatedFileLocations.values().toString());

							mediaDatas.add(generatedFileLocations);
							mediasResults.add(pp.getGeneratedMediaResults());
						}
					} finally {
						// Runs whether processing succeeded or threw; a processor exception then
						// leaves the loop and ends in the outer catch with false.
						currentFile.delete();
					}
				}
			}

			// Nothing processed means nothing is written to the response.
			if (mediaDatas.size() <= 0) {
				return false;
			}

			// With a client URL, the media is posted there and the returned strings go back as a
			// text/html JSON array; a null or empty result gives false.
			if (mediaUploadTicket.getClientUrl() != null) {
				List<String> assets = sendMediaDataToLuna(mediaUploadTicket, mediaDatas, mediasResults);
				if (assets != null && assets.size() > 0) {
					JSONArray returnObject = JSONArray.fromObject(assets);
					PrintWriter out = context.getResponse().getWriter();
					context.getResponse().setContentType("text/html");
					out.println(returnObject.toString());
					return true;
				}

				return false;
			} else if (mediasResults != null && mediasResults.size() > 0) {
				JSONObject uploadResponseJson = new JSONObject();

				List<ImageFile> imageFiles = new ArrayList<>();
				ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0).getGeneratedResolutions();

				// j is passed as the ImageFile's index argument. Null entries are skipped while j
				// still advances, so [r0, null, r2] yields ImageFiles with indexes 0 and 2.
				for (int j = 0; (generatedResolutions != null) && (j < generatedResolutions.length); j++) {
					ProcessedMediaResolutionResults resolution = generatedResolutions[j];
					if (resolution != null) {
						ImageFile imageFile = new ImageFile(resolution.generatedDimensions, j, resolution.generatedFilepath, resolution.format, resolution.mediaType, resolution.filename);

						imageFiles.add(imageFile);
					}
				}

				List metadataSummary = mediasResults.get(0).getSourceMediaItem().getMetaDataSummary();
				if ((metadataSummary != null) && (metadataSummary.size() > 0)) {
					JSONObject metadataSummaryJson = new JSONObject();
					// Walks the tags from last to first and element() overwrites an existing key,
					// so on duplicates the earliest tag wins: [("Title","a"),("Title","b")] gives
					// "a".
					for (int i = metadataSummary.size(); i > 0; i--) {
						Tag tag = (Tag) metadataSummary.get(i - 1);
						metadataSummaryJson.element(tag.getKey(), tag.getValue());
					}
					if (!metadataSummaryJson.isEmpty()) {
						// Stored as a JSON string inside the response object, not as a nested
						// object.
						uploadResponseJson.element("metadataSummary", metadataSummaryJson.toString());
					}
				}
				List metadataFull = mediasResults.get(0).getSourceMediaItem().getMetaDataTagList();
				if ((metadataFull != null) && (metadataFull.size() > 0)) {
					JSONObject metadataJson = new JSONObject();
					JSONObject metaExif = new JSONObject();
					JSONObject metaIptc = new JSONObject();
					JSONObject metaXmp = new JSONObject();

					// Tags are grouped by information type and keyed by getTagName; types other
					// than EXIF, IPTC and XMP are dropped. The same reverse walk means the
					// earliest duplicate wins.
					for (int i = metadataFull.size(); i > 0; i--) {
						Tag tag = (Tag) metadataFull.get(i - 1);
						if (tag.getInformationType().equals("EXIF")) {
							metaExif.element(tag.getTagName(), tag.getValue());
						} else if (tag.getInformationType().equals("IPTC")) {
							metaIptc.element(tag.getTagName(), tag.getValue());
						} else if (tag.getInformationType().equals("XMP")) {
							metaXmp.element(tag.getTagName(), tag.getValue());
						}

					}

					if (!metaExif.isEmpty()) {
						metadataJson.element("EXIF", metaExif);
					}
					if (!metaIptc.isEmpty()) {
						metadataJson.element("IPTC", metaIptc);
					}
					if (!metaXmp.isEmpty()) {
						metadataJson.element("XMP", metaXmp);
					}

					if (!metadataJson.isEmpty()) {
						// The grouped metadata is likewise added as a string.
						uploadResponseJson.element("metadata", metadataJson.toString());
					}

				}

				try {
					// Two objects are written in this order, the ImageFile list and then the
					// JSONObject, and the caller must read them in the same order. An IOException
					// rethrown here is caught by the outer catch, which logs it again and returns
					// false.
					ObjectOutputStream outToCaller = new ObjectOutputStream(context.getResponse().getOutputStream());
					outToCaller.writeObject(imageFiles);
					outToCaller.writeObject(uploadResponseJson);
					outToCaller.flush();
					outToCaller.close();
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					log("Sending response to inscribe failed", e);
					throw e;
				}
			}

			return false;
		} catch (UploadGuardException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e);
			debugOut(e.toString());
		}
		return false;
	}

	/**
	 * Each PDF part gets "<base name>_text.xml" written beside it in a random temp directory. The
	 * response is JSON naming the first such file and a URL to fetch it; the method returns after
	 * that first file, so any later file parts are saved but never processed.
	 */
	public boolean handleGeneratePdfSearchText(Context context) throws Exception {
		// temporary save into /temp/{random dir name}/
		File tempDir = UploadGuard.resolveRelative(this.fileRootDir, "temp" + File.separatorChar + Long.toHexString(new SecureRandom().nextLong()));
		tempDir.mkdirs();
		try {
			MultipartRequest multipartRequest = new MultipartRequest(context.getRequest(), tempDir.getPath(), this.maxUploadSize, new UploadFileRenamingPolicy());
			Enumeration fileNames = multipartRequest.getFileNames();

			while (fileNames.hasMoreElements()) {
				File pdfFile = multipartRequest.getFile((String) fileNames.nextElement());

				if (pdfFile != null) {
					try {

						// generate the search text file next to the uploaded PDF
						File searchTextFile = new File(pdfFile.getParent(), pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf(".")) + "_text.xml");
						PdfSearchTextGenerator pdfTextGenerator = new PdfSearchTextGenerator(pdfFile, searchTextFile);
						pdfTextGenerator.run();

						debugOut("Creating input stream: " + searchTextFile.getName(), context);
						debugOut("Input stream created.", context);

						// Measured after the generator has run; File.length gives 0 if no file was
						// created.
						long fileSize = searchTextFile.length();

						// mime type
						if (!context.isContentTypeSet()) {
							// An existing content type is kept.
							context.setContentType("application/string;name=\"" + searchTextFile.getName() + "\"");
						}
						// content disposition
						context.setResponseHeader("Content-disposition", "filename=\"" + searchTextFile.getName() + "\"");

						OutputStream outputStream = null;

						try {
							outputStream = context.getOutputStream();

							JSONObject fileJson = new JSONObject();
							fileJson.accumulate("name", searchTextFile.getName());
							// The URL names the temp directory and XML file, which stay on disk so
							// it can be fetched; only the PDF is deleted.
							fileJson.accumulate("url", "/MediaManager/srvr?mediafile=temp/" + searchTextFile.getParentFile().getName() + "/" + searchTextFile.getName());
							fileJson.accumulate("size", Long.valueOf(fileSize));

							JSONArray resultArray = new JSONArray();
							resultArray.add(fileJson);

							JSONObject resultJson = new JSONObject();
							resultJson.accumulate("files", resultArray);

							// The body is this JSON, not the XML contents; "size" above reports
							// the XML file's length.
							outputStream.write(resultJson.toString().getBytes());

					        // Uses the same default-charset bytes that were written, so the length
					        // matches the body.
					        int bytesRead = resultJson.toString().getBytes().length;
					        debugOut("Set content length: " + bytesRead, context);
							context.setContentLength(bytesRead);	
							debugOut("Set status code: 200", context);
							context.setStatusCode(HttpServletResponse.SC_OK);
							outputStream.flush();
							// Both finally blocks run on return: the stream is closed, then the
							// PDF is deleted.
							return true;

						} catch (IOException ioexc) {
							// The IOException is only logged; the loop moves on to the next file
							// part.
							debugOut("IOException while sending file: " + ioexc, context);
						} finally {
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (Exception e) {
								}
							}
						}

					} finally {
						pdfFile.delete();
					}
				}

			}

		} catch (UploadGuardException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e);
			debugOut(e.toString());
			return false;
		}

		// Reached when no file part produced a response.
		return false;
	}

	/**
	 * Follows the handleUploadMedia path without book mode or srcMediaName: each file must have a
	 * supported format and is run with processFile(true). The serialized reply carries no
	 * metadata.
	 */
	public boolean handleUploadSupplementMedia(Context context, MediaUploadTicket mediaUploadTicket) throws Exception {
		File collectionDir = UploadGuard.resolveRelative(fileRootDir, mediaUploadTicket.getCollectionDirectory());
		collectionDir.mkdirs();

		List<String> supportedFormats = mediaUploadTicket.getSupportedUploadFormats();
		List<ProcessedMediaResults> mediasResults = null;
		try {
			MultipartRequest multipartRequest = new MultipartRequest(context.getRequest(), collectionDir.getPath(), this.maxUploadSize, new UploadFileRenamingPolicy());
			Enumeration fileNames = multipartRequest.getFileNames();
			Vector<Map<String, String>> mediaDatas = new Vector<>();
			mediasResults = new ArrayList<>();

			while (fileNames.hasMoreElements()) {
				ProcessingManager processMgr = new ProcessingManager(mediaManagerBaseUrl + "?mediafile=", fileRootDir, mediaUploadTicket.getCollectionDirectory());
				File currentFile = multipartRequest.getFile((String) fileNames.nextElement());

				if (currentFile != null) {
					try {
						Processor pp = null;
						// get file's extension
						String ext = currentFile.getName().toLowerCase();
						if (ext.indexOf(".") != -1) {
							ext = ext.substring(ext.lastIndexOf(".") + 1);
						}

						debugOut("file ext = " + ext);

						// add format only if its valid
						if (!supportedFormats.contains(ext)) {
							// continue still runs the finally below, so an unsupported upload is
							// deleted too.
							continue;
						}

						pp = processMgr.getProcessor(currentFile, mediaUploadTicket.getBatchId());
						if (pp.processFile(true)) {
							Map<String, String> generatedFileLocations = pp.getMediaDetails();
							debugOut("generated file urls = " + generatedFileLocations.values().toString());
							mediaDatas.add(generatedFileLocations);
							mediasResults.add(pp.getGeneratedMediaResults());
						}
					} finally {
						currentFile.delete();
					}
				}
			}

			if (mediaDatas.size() <= 0) {
				return false;
			}

			if (mediaUploadTicket.getClientUrl() != null) {
				List<String> assets = sendMediaDataToLuna(mediaUploadTicket, mediaDatas, mediasResults);
				if (assets != null && assets.size() > 0) {
					JSONArray returnObject = JSONArray.fromObject(assets);
					PrintWriter out = context.getResponse().getWriter();
					context.getResponse().setContentType("text/html");
					out.println(returnObject.toString());
					return true;
				}

				return false;
			} else if (mediasResults != null && mediasResults.size() > 0) {
				JSONObject uploadResponseJson = new JSONObject();

				List<ImageFile> imageFiles = new ArrayList<>();
				ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0).getGeneratedResolutions();

				for (int j = 0; (generatedResolutions != null) && (j < generatedResolutions.length); j++) {
					ProcessedMediaResolutionResults resolution = generatedResolutions[j];
					if (resolution != null) {
						ImageFile imageFile = new ImageFile(resolution.generatedDimensions, j, resolution.generatedFilepath, resolution.format, resolution.mediaType, resolution.filename);

						imageFiles.add(imageFile);
					}
				}

				try {
					ObjectOutputStream outToCaller = new ObjectOutputStream(context.getResponse().getOutputStream());
					outToCaller.writeObject(imageFiles);
					// Written empty so the reader still gets two objects, in the same order as
					// from handleUploadMedia.
					outToCaller.writeObject(uploadResponseJson);
					outToCaller.flush();
					outToCaller.close();
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					log("Sending response to inscribe failed", e);
					throw e;
				}
			}

			return false;
		} catch (UploadGuardException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e);
			debugOut(e.toString());
		}

		return false;
	}

	/**
	 * Builds one JSON object from the ticket fields, the raw detail maps and the per-file result
	 * list, then posts it with CallbackPolicy.postToClient. Any exception is printed and gives
	 * null, which both callers treat like an empty list and answer with false.
	 */
	private List<String> sendMediaDataToLuna(MediaUploadTicket ticket, Vector<Map<String, String>> mediaData, List<ProcessedMediaResults> mediaResults) {
		JSONArray array = null;
		try {
			String finalUrl = ticket.getClientUrl();

			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("ticketId", ticket.getTicketId());
			jsonObject.accumulate("userId", ticket.getUserId());
			jsonObject.accumulate("batchId", ticket.getBatchId());
			jsonObject.accumulate("clientDir", ticket.getCollectionDirectory());

			// mediaDetails and mediaResults are parallel arrays in the posted JSON, with one entry
			// per processed file.
			jsonObject.accumulate("mediaDetails", JSONArray.fromObject(mediaData));
			jsonObject.accumulate("mediaResults", getMediaListJson(mediaResults, mediaData));

			System.out.println("Sending data to Luna");
			array = CallbackPolicy.postToClient(finalUrl, jsonObject);

			System.out.println("**************************************************************************result: " + array);

		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println(exc.toString());
		}

		return array;
	}

	/**
	 * Builds one entry per result. A null result falls back to its detail map at the same index,
	 * so mediasData must be at least as long as mediaResults.
	 */
	private JSONArray getMediaListJson(List<ProcessedMediaResults> mediaResults, Vector<Map<String, String>> mediasData) {
		JSONArray mediaList = new JSONArray();
		int n = mediaResults.size();
		for (int k = 0; k < n; k++) {
			JSONObject mediaInfo = new JSONObject();

			ProcessedMediaResults eachMediaResult = mediaResults.get(k);

			if (eachMediaResult == null) {
				Map<String, String> mediaDetails = mediasData.get(k);

				// The "url3" entry serves as the single resolution's filepath; "filePath" becomes
				// "" when absent.
				String url = mediaDetails.get("url3");
				String type = mediaDetails.get("type");
				String filename = mediaDetails.get("title");
				String filepath = "";

				if (mediaDetails.containsKey("filePath")) {
					filepath = mediaDetails.get("filePath");
				}

				String format = mediaDetails.get("format");

				// A missing format is reported as "MISC" before being turned into an int.
				if (format == null) {
					format = "MISC";
				}

				int mediaType = ImageFile.getMediaTypeToInt(type);

				mediaInfo.accumulate("fileName", filename);
				mediaInfo.accumulate("srcFilepath", filepath);
				mediaInfo.accumulate("mediaType", Integer.valueOf(mediaType));

				JSONArray resolutionList = new JSONArray();
				JSONObject resolutionInfo = new JSONObject();

				resolutionInfo.accumulate("filepath", url);
				resolutionInfo.accumulate("fileName", filename);
				resolutionInfo.accumulate("format", Integer.valueOf(ImageFile.getFormatTypeToInt(format)));
				// A fallback entry has no measured dimensions, so width and height are -1 and size
				// is fixed at 2.
				resolutionInfo.accumulate("width", Integer.valueOf(-1));
				resolutionInfo.accumulate("height", Integer.valueOf(-1));
				resolutionInfo.accumulate("size", Integer.valueOf(2));

				resolutionList.add(resolutionInfo);

				mediaInfo.accumulate("mediaResolutions", resolutionList);
			} else {

				mediaInfo.accumulate("fileName", eachMediaResult.getSourceMediaItem().getImportElement().getMediaBatchElement().getSourceFilename());
				mediaInfo.accumulate("srcFilepath", eachMediaResult.getSourceMediaItem().getImportElement().getMediaBatchElement().getSourceDirectory());
				mediaInfo.accumulate("mediaType", Integer.valueOf(eachMediaResult.getMediaType()));

				JSONArray resolutionList = new JSONArray();

				// Here size is the resolution index i, matching the index given to ImageFile in
				// the serialized replies.
				for (int i = 0; i < eachMediaResult.getGeneratedResolutions().length; i++) {
					JSONObject resolutionInfo = new JSONObject();
					resolutionInfo.accumulate("filepath", eachMediaResult.getGeneratedResolution(i).generatedFilepath);
					resolutionInfo.accumulate("fileName", eachMediaResult.getGeneratedResolution(i).filename);
					resolutionInfo.accumulate("format", Integer.valueOf(eachMediaResult.getGeneratedResolution(i).format));
					resolutionInfo.accumulate("width", eachMediaResult.getGeneratedResolution(i).generatedDimensions.width);
					resolutionInfo.accumulate("height", eachMediaResult.getGeneratedResolution(i).generatedDimensions.height);
					resolutionInfo.accumulate("size", Integer.valueOf(i));

					resolutionList.add(resolutionInfo);
				}

				mediaInfo.accumulate("mediaResolutions", resolutionList);

				List metadataSummary = eachMediaResult.getSourceMediaItem().getMetaDataSummary();
				if ((metadataSummary != null) && (metadataSummary.size() > 0)) {
					JSONObject metadataJson = new JSONObject();

					// The same reverse walk as in handleUploadMedia, so the earliest tag wins on a
					// duplicate key.
					for (int i = metadataSummary.size(); i > 0; i--) {
						Tag tag = (Tag) metadataSummary.get(i - 1);
						metadataJson.element(tag.getKey(), tag.getValue());
					}
					if (!metadataJson.isEmpty()) {
						mediaInfo.accumulate("metadataSummary", metadataJson.toString());
					}
				}
				List metadataFull = eachMediaResult.getSourceMediaItem().getMetaDataTagList();
				if ((metadataFull != null) && (metadataFull.size() > 0)) {
					JSONObject metadataJson = new JSONObject();
					JSONObject metaExif = new JSONObject();
					JSONObject metaIptc = new JSONObject();
					JSONObject metaXmp = new JSONObject();

					for (int i = metadataFull.size(); i > 0; i--) {
						Tag tag = (Tag) metadataFull.get(i - 1);
						if (tag.getInformationType().equals("EXIF")) {
							// Keys here come from getKey, while handleUploadMedia keys the same
							// groups by getTagName, so the two outputs can name the same tag
							// differently.
							metaExif.element(tag.getKey(), tag.getValue());
						} else if (tag.getInformationType().equals("IPTC")) {
							metaIptc.element(tag.getKey(), tag.getValue());
						} else if (tag.getInformationType().equals("XMP")) {
							metaXmp.element(tag.getKey(), tag.getValue());
						}
					}

					if (!metaExif.isEmpty()) {
						metadataJson.element("EXIF", metaExif);
					}
					if (!metaIptc.isEmpty()) {
						metadataJson.element("IPTC", metaIptc);
					}
					if (!metaXmp.isEmpty()) {
						metadataJson.element("XMP", metaXmp);
					}
					if (!metadataJson.isEmpty()) {
						mediaInfo.accumulate("metadata", metadataJson.toString());
					}
				}
			}
			mediaList.add(mediaInfo);
		}
		return mediaList;
	}

}
