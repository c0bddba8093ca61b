/*
 * Static helpers copy, move, compare, rename and delete single files and whole folder trees. The
 * tree methods call themselves once per listed child, and copyRecursive hands each file to
 * copyFile. Failures surface as a false result, a printed stack trace or a message on standard
 * error rather than as exceptions. Rename and delete retry once after System.gc.
 */
package com.melvizo.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;

public class FileUtils {

  private FileUtils() {
  }

  /**
   * Returns false for a null argument, a missing source or any IOException; otherwise true once
   * the transfer loop ends. An existing destination is overwritten from its start.
   */
  public static boolean copyFile(File source, File destination) {
    try {
      if (source == null || destination == null)
        return false;
      if (!source.exists())
        return false;
      // A file copied onto itself, by any of its paths, counts as a finished copy. Nothing is opened.
      if (destination.exists() && Files.isSameFile(source.toPath(), destination.toPath()))
        return true;
      if (!destination.exists())
        destination.createNewFile();
      FileInputStream fis = null;
      FileOutputStream fos = null;
      // If either stream fails to open, the one already opened is closed and the copy reports
      // false.
      try {
        fis = new FileInputStream(source);
        fos = new FileOutputStream(destination);
      } catch (Exception e) {
        e.printStackTrace();
        if (fos != null)
          fos.close();
        if (fis != null)
          fis.close();
        return false;
      }
      FileChannel fcin = fis.getChannel();
      FileChannel fcout = fos.getChannel();
      try {
        // transferTo may move fewer bytes than asked, so it is called until the whole file is in.
        long size = fcin.size(), pos = 0, n;
        // The loop also stops when a call moves nothing. Example: for a 10 MB file where the first
        // call moves 8 MB, pos becomes 8 MB and the second call asks for the last 2 MB.
        while (pos < size && (n = fcin.transferTo(pos, size - pos, fcout)) > 0)
          pos += n;
      } finally {
        fcin.close();
        fcout.close();
        fis.close();
        fos.close();
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Creates fDestDir if needed and names the target newFileName or, when that is null, the
   * source's name. Children always keep their own names, so copying /a/docs into /b as "backup"
   * gives /b/backup/<each child>.
   */
  public static void copyRecursive(File f, File fDestDir, String newFileName) {
    if (!fDestDir.exists())
      fDestDir.mkdirs();
    if (fDestDir.isDirectory()) {
      File fDest;
      if (newFileName == null)
        fDest = new File(fDestDir, f.getName());
      else
        fDest = new File(fDestDir, newFileName);
      if (f.isFile()) {
        copyFile(f, fDest);
        // Keeping the source's modification time lets the copy pass dirsEquals, which compares
        // times unless told to ignore them.
        fDest.setLastModified(f.lastModified());
      } else {
        fDest.mkdirs();
        File[] fList = f.listFiles();
        if (fList != null)
          for (int i = 0; i < fList.length; i++)
            copyRecursive(fList[i], fDest, null);
      }
    } else
      System.err.println(FileUtils.class + ", copyRecursive(" + f + ", "
          + fDestDir + "), dest dir is not dir!");
  }

  /**
   * Returns the target path, or null when fDestDir is not a directory after mkdirs. For a source
   * that is neither a file nor a directory, the target path is returned and nothing is moved.
   */
  public static File moveRecursive(File f, File fDestDir, String newFileName) {
    File fDest = null;
    if (!fDestDir.exists())
      fDestDir.mkdirs();
    if (fDestDir.isDirectory()) {
      if (newFileName == null)
        fDest = new File(fDestDir, f.getName());
      else
        fDest = new File(fDestDir, newFileName);
      if (f.isFile())
        f.renameTo(fDest);
      else if (f.isDirectory()) {
        fDest.mkdirs();
        File[] fList = f.listFiles();
        if (fList != null)
          for (int i = 0; i < fList.length; i++)
            moveRecursive(fList[i], fDest, null);
        // Removes the source folder only once emptied: files whose rename failed stay in it.
        f.delete();
        return fDest;
      }
    } else
      System.err.println(FileUtils.class + ", moveRecursive(" + f + ", "
          + fDestDir + "), dest dir is not dir!");
    return fDest;
  }

  public static boolean dirsEquals(File fDir1, File fDir2) {
    return dirsEquals(fDir1, fDir2, false);
  }

  /**
   * Folders are equal when their sorted listings match entry by entry in name, length and, unless
   * ignoreTime is set, modification time. Subfolders are compared recursively, and files are
   * compared byte by byte. The loop stops at the first difference.
   */
  public static boolean dirsEquals(File fDir1, File fDir2, boolean ignoreTime) {
    boolean result = true;
    File[] files1 = fDir1.listFiles();
    File[] files2 = fDir2.listFiles();
    if (files1 != null && files2 != null) {
      // listFiles gives no order, so both listings are sorted by name before they are compared.
      Arrays.sort(files1);
      Arrays.sort(files2);
      if (files1.length != files2.length)
        result = false;
      else
        for (int i = 0; i < files1.length && result; i++)
          if (!files1[i].getName().equals(files2[i].getName())
              || files1[i].length() != files2[i].length()
              || !ignoreTime && files1[i].lastModified() != files2[i].lastModified())
            result = false;
          else if (files1[i].isDirectory())
            result = dirsEquals(files1[i], files2[i], ignoreTime);
          else
            try (BufferedInputStream fis1 = new BufferedInputStream(
                                                                 new FileInputStream(
                                                                     files1[i]));
                BufferedInputStream fis2 = new BufferedInputStream(
                                                                 new FileInputStream(
                                                                     files2[i]))) {
              int c1 = fis1.read();
              int c2 = fis2.read();
              // The lengths were already found equal, so both streams reach their end together.
              while (c1 != -1 && c2 != -1 && result) {
                if (c1 != c2)
                  result = false;
                c1 = fis1.read();
                c2 = fis2.read();
              }
            } catch (IOException e) {
              e.printStackTrace();
              result = false;
            }
    } else
      result = false;
    // A path that cannot be listed, or a file that cannot be read, makes the folders differ.
    return result;
  }

  /**
   * Returns the result of the second attempt when the first one fails.
   */
  public static boolean renameTo(File fileSrc, File fileDest) {
    boolean result = fileSrc.renameTo(fileDest);
    if (!result) {
      // retry once after a collection may have released open file handles
      System.gc();
      result = fileSrc.renameTo(fileDest);
      System.gc();
    }
    return result;
  }

  public static boolean deleteRecursive(File file) {
    return deleteRecursive(file, false);
  }

  /**
   * With leaveDirs set, the folder's contents are still removed completely, because children are
   * deleted through the one-argument form. Only the given folder itself is kept, and the result is
   * then true whatever happened to the children. A path that does not exist counts as deleted.
   */
  public static boolean deleteRecursive(File file, boolean leaveDirs) {
    if (!file.exists())
      return true;
    if (file.isDirectory()) {
      File[] fls = file.listFiles();
      if (fls != null)
        for (int i = 0; i < fls.length; i++)
          deleteRecursive(fls[i]);
      if (leaveDirs)
        return true;
    }
    boolean result = file.delete();
    // Retries once after collection, as renameTo does. The result reflects only this top-level
    // path, not its children.
    if (!result) {
      System.gc();
      result = file.delete();
      System.gc();
    }
    return result;
  }
}
