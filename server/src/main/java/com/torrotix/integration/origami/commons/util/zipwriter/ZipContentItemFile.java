/*
 * Zip item whose content is copied from a file on disk when the entry is written, not at
 * construction, so the file must still be readable then; it always uses FILE type bits.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public class ZipContentItemFile extends ZipContentItemBase {

  private final File file;

  public ZipContentItemFile(String path, File file, long timestamp, Set<?> permissionViews) {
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
