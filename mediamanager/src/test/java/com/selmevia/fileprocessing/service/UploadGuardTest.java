/*
 * Checks the two path guards in UploadGuard: resolveRelative must keep a relative path inside the
 * media root, and checkSingleName must accept only one plain file name.
 */
package com.selmevia.fileprocessing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UploadGuardTest {

	@Test
	public void resolveRelativeRefusesPathsOutsideTheRoot(@TempDir File dir) throws Exception {
		File root = new File(dir, "media");
		File sibling = new File(dir, "media2");
		sibling.mkdirs();
		root.mkdirs();
		// The link inside root points at the sibling directory media2, whose path text starts with
		// that of media. The guard therefore has to compare resolved paths, link targets included,
		// by whole segments.
		Files.createSymbolicLink(new File(root, "link").toPath(), sibling.toPath());

		assertEquals(new File(root, "c1/u1"), UploadGuard.resolveRelative(root.getPath(), "c1/u1"));
		// Null and empty paths, an absolute path to the sibling, a bare "..", traversal through
		// c1, a leading "..", and a path through the link must all throw.
		for (String path : new String[] { null, "", sibling.getPath(), "..", "c1/../../media2/f", "../media2/f", "link/f" }) {
			assertThrows(UploadGuardException.class, () -> UploadGuard.resolveRelative(root.getPath(), path), path);
		}
	}

	@Test
	public void checkSingleNameTakesOnePlainName() throws Exception {
		UploadGuard.checkSingleName("orig.tif");
		// Names that are empty, a dot entry, or that contain either kind of separator are refused.
		// Only a single plain name such as orig.tif passes.
		for (String name : new String[] { null, "", ".", "..", "a/b", "a\\b" }) {
			assertThrows(UploadGuardException.class, () -> UploadGuard.checkSingleName(name), name);
		}
	}
}
