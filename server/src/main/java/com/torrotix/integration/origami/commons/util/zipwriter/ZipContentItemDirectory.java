/*
 * Zip item for a directory: it has no content, uses DIRECTORY type bits, and has a path ending in
 * a slash, which marks a directory entry in a zip.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public class ZipContentItemDirectory extends ZipContentItemBase {
  private static String normalizeDirectoryPath(String path) {
    path = normalizePath(path);
    // An empty normalized path stays empty rather than becoming a lone "/", while "a/b" becomes
    // "a/b/".
    if (path.length() > 0) {
      path += "/";
    }
    return path;
  }

  public ZipContentItemDirectory(String path, long timestamp, Set<?> permissionViews) {
    super(normalizeDirectoryPath(path), timestamp, permissionViews);
  }

  @Override
  void writeContent(OutputStream output) throws IOException {}

  @Override
  InfoZipUtil.Type getType() {
    return InfoZipUtil.Type.DIRECTORY;
  }

}
