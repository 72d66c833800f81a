/*
 * Zip item whose content is copied from an input stream held since construction; the stream is
 * read only when the entry is written, and the entry gets FILE type bits like a disk file.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class ZipContentItemFileStream extends ZipContentItemBase {

  private final InputStream file;

  public ZipContentItemFileStream(String path, InputStream file, long timestamp, Set<?> permissionViews) {
    super(normalizePath(path), timestamp, permissionViews);
    Check.nonNull(file, "file");
    this.file = file;
  }

  @Override
  void writeContent(OutputStream output) throws IOException {
    IO.copy(file, output);
  }

  @Override
  InfoZipUtil.Type getType() {
    return InfoZipUtil.Type.FILE;
  }

}
