/*
 * Builds an archive with a slash path, a backslash path, /project.xml and a "../" entry, then
 * checks which files extractLDP writes and returns, with and without project.xml, and the result
 * for an archive that does not exist.
 */
package com.melvizo.simplesender;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.melvizo.util.FileUtils;

public class LDPUtilsTest {

	@Test
	public void extractKeepsEntriesInsideTheProjectAndProjectXmlOnRequest() throws Exception {
		File dir = new File("target/ldputils").getAbsoluteFile();
		FileUtils.deleteRecursive(dir);
		dir.mkdirs();
		File ldp = new File(dir, "P.ldp");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(ldp))) {
			for (String name : new String[] { "/APL/a.xml", "\\SYS\\APL\\b.xml", "/project.xml", "../evil.xml" }) {
				z.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name, so the read-back shows which entry produced a
				// file.
				z.write(name.getBytes());
			}
		}
		File out = new File(dir, "out");
		// Without project.xml only the APL and SYS entries are written, under out/P, where P is
		// the archive name without .ldp; the ".." entry is skipped.
		List<File> files = LDPUtils.extractLDP(ldp, out, false);
		assertEquals(2, files.size());
		// The backslash entry is written as the nested path SYS/APL/b.xml.
		assertEquals("\\SYS\\APL\\b.xml", new String(Files.readAllBytes(new File(out, "P/SYS/APL/b.xml").toPath())));
		// The empty LYT folder is created even though no entry lies in it.
		assertTrue(new File(out, "P/LYT").isDirectory());
		assertFalse(new File(out, "evil.xml").exists());
		assertFalse(new File(out, "P.xml").exists());

		// With true, project.xml is also written, as P.xml beside the folder P, which gives three
		// files.
		assertEquals(3, LDPUtils.extractLDP(ldp, out, true).size());
		assertEquals("/project.xml", new String(Files.readAllBytes(new File(out, "P.xml").toPath())));
		// A missing archive gives null, not an empty list.
		assertNull(LDPUtils.extractLDP(new File(dir, "missing.ldp"), out, false));
	}
}
