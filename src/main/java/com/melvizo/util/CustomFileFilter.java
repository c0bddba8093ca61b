/*
 * Decides which files a chooser or listing shows by matching each file's extension against a
 * space-separated set. It works both as a Swing chooser filter and as a java.io.FileFilter, so it
 * fits JFileChooser and File.listFiles; directories pass unless turned off.
 */
package com.melvizo.util;

import java.io.File;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class CustomFileFilter extends FileFilter implements java.io.FileFilter {

  private String description = "Files";
  private boolean acceptDirs;

  private HashSet hsFilter;

  public CustomFileFilter(String filter, String description) {
    this(filter, description, true);
  }

  /**
   * Tokens are stored exactly as written, while accept looks up the file's extension in lowercase.
   */
  public CustomFileFilter(String filter, String description, boolean acceptDirs) {
    hsFilter = getExtensions(filter);
    this.description = description;
    this.acceptDirs = acceptDirs;
  }

  private HashSet getExtensions(String filter) {
    HashSet hs = new HashSet();
    StringTokenizer st = new StringTokenizer(filter, " ");
    while (st.hasMoreTokens())
      hs.add(st.nextToken());
    return hs;
  }

  public boolean accept(File f) {
    if (acceptDirs && f.isDirectory()) return true;
    String extension = getExtension(f);
    if (extension != null && hsFilter.contains(extension)) return true;
    return false;
  }

  public String getDescription() {
    return description;
  }

  private String getExtension(File f) {
    String ext = null;
    String s = f.getName();
    int i = s.lastIndexOf('.');

    // Example: "Photo.JPG" gives "jpg" and "a.tar.gz" gives "gz"; ".profile" and "notes." give
    // null, so they never match.
    if (i > 0 && i < s.length() - 1)
      ext = s.substring(i + 1).toLowerCase();

    return ext;
  }
}
