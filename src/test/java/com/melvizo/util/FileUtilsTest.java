package com.melvizo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void copyCompareMoveAndDeleteTrees() throws Exception {
		File dir = new File("target/fileutils");
		FileUtils.deleteRecursive(dir);
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "sub/a.txt").toPath(), "abc".getBytes());
		FileUtils.copyRecursive(src, new File(dir, "copy"), null);
		File copy = new File(dir, "copy/src");
		assertTrue(FileUtils.dirsEquals(new File(src, "sub"), new File(copy, "sub")));
		assertTrue(FileUtils.dirsEquals(src, copy, true));
		Files.write(new File(copy, "sub/a.txt").toPath(), "abd".getBytes());
		assertFalse(FileUtils.dirsEquals(src, copy, true));

		File moved = FileUtils.moveRecursive(copy, new File(dir, "moved"), "m");
		assertFalse(copy.exists());
		assertEquals("abd", new String(Files.readAllBytes(new File(moved, "sub/a.txt").toPath())));

		assertTrue(FileUtils.deleteRecursive(moved, true));
		assertTrue(moved.isDirectory());
		assertEquals(0, moved.list().length);
		assertTrue(FileUtils.deleteRecursive(dir));
		assertFalse(dir.exists());
	}

	@Test
	public void filterAcceptsListedExtensionsAndFolders() {
		CustomFileFilter f = new CustomFileFilter("ldp zip", "LDP Files");
		assertTrue(f.accept(new File("a.LDP")));
		assertTrue(f.accept(new File("b.tar.zip")));
		assertFalse(f.accept(new File(".ldp")));
		assertFalse(f.accept(new File("a.ldp.txt")));
		assertTrue(f.accept(new File("target")));
		assertFalse(new CustomFileFilter("ldp", "LDP", false).accept(new File("target")));
	}
}
