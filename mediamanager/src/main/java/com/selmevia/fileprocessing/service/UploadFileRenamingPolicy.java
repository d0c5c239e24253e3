package com.selmevia.fileprocessing.service;

import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;

import java.io.File;

/** Replaces each character of an uploaded file's name other than letters, digits, '.', '-'
  * and '_' with '_', since media URLs are built from these names, then numbers the name
  * when a file of that name exists.
  */
public class UploadFileRenamingPolicy extends DefaultFileRenamePolicy {

	@Override
	public File rename(File f) {
		return super.rename(new File(f.getParentFile(), f.getName().replaceAll("[^A-Za-z0-9._-]", "_")));
	}

} // class UploadFileRenamingPolicy
