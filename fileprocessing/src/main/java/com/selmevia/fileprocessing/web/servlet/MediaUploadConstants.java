package com.selmevia.fileprocessing.web.servlet;

/** The command names that the MediaManager servlet dispatches on.
  */
public interface MediaUploadConstants {

	String REGISTER_TICKET = "registerticket";
	String REMOVE_TICKET = "removeticket";
	String DELETE_MEDIA = "deletemedia";
	String UPLOAD_MEDIA = "uploadmedia";
	String UPLOAD_SUPPLEMENT_MEDIA = "uploadsupplementmedia";
	String GENERATE_PDF_SEARCH_TEXT = "generatepdfsearchtext";
	String REPLACE_BOOK_SEARCH_TEXT = "replacebooksearchtext";

} // interface MediaUploadConstants
