/*
 * Streams each item of an iterable source into a zip on the caller's output stream, one entry per
 * item in iteration order, then finishes and closes the archive.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ZipWriter {

  private static final Logger log = Logger.getLogger(ZipWriter.class);

  private final Iterable<? extends ZipContentItem> source;

  public ZipWriter(Iterable<? extends ZipContentItem> source) throws IOException {
    Check.nonNull(source, "source");
    this.source = source;
  }

  public void write(OutputStream out) throws IOException {
    ZipItemWriter itemWriter = new ZipItemWriter();

    // Stays true until every entry and the central directory are written; it tells closeSafely
    // whether a failure is already propagating.
    boolean exceptionInProgress = true;
    ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out);
    try {
      for (ZipContentItem item : source) {
        if (log.isDebugEnabled()) {
          log.debug("Starting entry " + item.getPath());
        }

        itemWriter.writeItem(zip, item);

        if (log.isDebugEnabled()) {
          log.debug("Finished entry " + item.getPath());
        }
      }

      zip.finish();
      if (log.isDebugEnabled()) {
        log.debug("Finished zip");
      }
    }
    catch (Throwable e) {
      IO.closeSafely(zip, exceptionInProgress);
      // Rethrowing a Throwable compiles because only IOException and unchecked exceptions can
      // reach here.
      throw e;
    }
    exceptionInProgress = false;
    IO.closeSafely(zip, exceptionInProgress);
  }

}
