package com.selmevia.fileprocessing.service;

import java.io.IOException;

/** Thrown when a path or a name given with an upload request is refused. It is an
  * IOException, so the handlers can catch it before Exception around their multipart I/O.
  */
public class UploadGuardException extends IOException {

	public UploadGuardException(String message) {
		super(message);
	}

} // class UploadGuardException
