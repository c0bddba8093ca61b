/*
 * Exercises FileUtils' recursive copy, compare, move and delete on scratch folders, and
 * CustomFileFilter's extension matching. Each tree test deletes its folder first, so leftovers
 * from an earlier run cannot change the result.
 */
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
		// copyRecursive puts src itself inside the target, so the copy's root is copy/src.
		FileUtils.copyRecursive(src, new File(dir, "copy"), null);
		File copy = new File(dir, "copy/src");
		assertTrue(FileUtils.dirsEquals(new File(src, "sub"), new File(copy, "sub")));
		assertTrue(FileUtils.dirsEquals(src, copy, true));
		// Same length with one byte changed, so the three-argument compare must look past names
		// and sizes.
		Files.write(new File(copy, "sub/a.txt").toPath(), "abd".getBytes());
		assertFalse(FileUtils.dirsEquals(src, copy, true));

		// The returned File is the moved tree's new root, and the test reads from it.
		File moved = FileUtils.moveRecursive(copy, new File(dir, "moved"), "m");
		assertFalse(copy.exists());
		assertEquals("abd", new String(Files.readAllBytes(new File(moved, "sub/a.txt").toPath())));

		// With true, the contents go but the folder itself stays, as the next two checks show.
		assertTrue(FileUtils.deleteRecursive(moved, true));
		assertTrue(moved.isDirectory());
		assertEquals(0, moved.list().length);
		assertTrue(FileUtils.deleteRecursive(dir));
		assertFalse(dir.exists());
	}

	@Test
	public void comparingCopyingAndMovingKeepToTheFiles() throws Exception {
		// tmpfs lists files in the order they were made
		File dir = new File(new File("/dev/shm").isDirectory() ? "/dev/shm" : "target", "fileutils");
		FileUtils.deleteRecursive(dir);
		File one = new File(dir, "one"), two = new File(dir, "two");
		one.mkdirs();
		two.mkdirs();
		Files.write(new File(one, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(one, "b.txt").toPath(), "b".getBytes());
		// Copying b before a gives two a different listing order from one on tmpfs, so dirsEquals
		// must not rely on order.
		assertTrue(FileUtils.copyFile(new File(one, "b.txt"), new File(two, "b.txt")));
		assertTrue(FileUtils.copyFile(new File(one, "a.txt"), new File(two, "a.txt")));
		assertTrue(FileUtils.dirsEquals(one, two, true));
		assertFalse(FileUtils.dirsEquals(one, new File(dir, "missing"), true));

		assertTrue(FileUtils.copyFile(new File(two, "a.txt"), new File(two, "A.txt")));
		assertEquals("a", new String(Files.readAllBytes(new File(two, "A.txt").toPath())));

		// a folder of the same name in the way makes the file's rename fail
		File dest = new File("target/fileutils-dest");
		FileUtils.deleteRecursive(dest);
		new File(dest, "one/a.txt/x").mkdirs();
		FileUtils.moveRecursive(one, dest, null);
		// The failed move leaves the source file in place and unchanged.
		assertEquals("a", new String(Files.readAllBytes(new File(one, "a.txt").toPath())));
		FileUtils.deleteRecursive(dir);
	}

	@Test
	public void filterAcceptsListedExtensionsAndFolders() {
		// Extensions are space-separated and matched without regard to case.
		CustomFileFilter f = new CustomFileFilter("ldp zip", "LDP Files");
		assertTrue(f.accept(new File("a.LDP")));
		assertTrue(f.accept(new File("b.tar.zip")));
		// A bare ".ldp" is rejected, and only the last extension counts.
		assertFalse(f.accept(new File(".ldp")));
		assertFalse(f.accept(new File("a.ldp.txt")));
		// Folders pass by default, and a false third argument refuses them.
		assertTrue(f.accept(new File("target")));
		assertFalse(new CustomFileFilter("ldp", "LDP", false).accept(new File("target")));
	}
}
