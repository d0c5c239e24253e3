package com.selmevia.fileprocessing.service;

import com.luna.insight.server.EnhancedProperties;

import java.io.File;

/** The media file root directory that uploads are written below, read once at start from
  * the setting MediaFileRootDir that MediaDeleteHandler reads too.
  */
public class MediaStorageConfig {

	protected static String rootDir = "";

	public static String getRootDir() {
		return rootDir;
	}

	public static void configure(EnhancedProperties props) {
		rootDir = props.getProperty("MediaFileRootDir", "").replace(File.separatorChar == '\\' ? '/' : '\\', File.separatorChar);
	}

} // class MediaStorageConfig
