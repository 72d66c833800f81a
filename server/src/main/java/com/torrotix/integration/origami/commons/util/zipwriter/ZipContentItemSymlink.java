/*
 * Zip item for a symbolic link: its entry data is the trimmed target in UTF-8, and since no
 * permission views are passed up, the mode is always SYMLINK bits plus 0777, that is 0120777.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

public class ZipContentItemSymlink extends ZipContentItemBase {

  private final String target;

  public ZipContentItemSymlink(String path, String target, long timestamp) {
    super(normalizePath(path), timestamp, Collections.emptySet());
    Check.nonNull(target);
    this.target = target.trim();
  }

  @Override
  void writeContent(OutputStream output) throws IOException {
    IO.writeText(output, target, IO.utf8());
  }

  @Override
  InfoZipUtil.Type getType() {
    return InfoZipUtil.Type.SYMLINK;
  }

}
