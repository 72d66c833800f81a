package com.torrotix.integration.origami.commons.util.zipwriter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import com.torrotix.integration.origami.commons.util.Check;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One entry that {@link ZipWriter} writes: its path in the archive, how the entry is configured
 * and its content.
 */
public abstract class ZipContentItem {

  /**
   * Turns a path into zip entry form: '/' separators, no leading or trailing '/'. For example
   * "\\dir\\file.txt" gives "dir/file.txt".
   */
  static String normalizePath(String path) {
    Check.nonNull(path, "path");
    String result = path.trim().replace('\\', '/');
    int start = 0;
    int end = result.length();
    while (start < end && result.charAt(start) == '/') {
      start++;
    }
    while (end > start && result.charAt(end - 1) == '/') {
      end--;
    }
    return result.substring(start, end);
  }

  ZipContentItem() {
  }

  /**
   * @return the path of the entry in the archive
   */
  public abstract String getPath();

  /**
   * Sets the mode, time and extra fields of the entry before it is written.
   */
  public abstract void configureEntry(ZipArchiveEntry entry);

  /**
   * Writes the content of the entry.
   */
  abstract void writeContent(OutputStream output) throws IOException;
}
