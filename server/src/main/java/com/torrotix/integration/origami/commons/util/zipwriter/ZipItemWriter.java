/*
 * Writes one item as one zip entry: the entry is configured before putArchiveEntry, which writes
 * its header, and the content goes between that call and closeArchiveEntry.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.IOException;

public class ZipItemWriter {

  public void writeItem(ZipArchiveOutputStream zip, ZipContentItem item) throws IOException {
    ZipArchiveEntry entry = new ZipArchiveEntry(item.getPath());
    item.configureEntry(entry);
    zip.putArchiveEntry(entry);
    item.writeContent(zip);
    zip.closeArchiveEntry();
  }

}
