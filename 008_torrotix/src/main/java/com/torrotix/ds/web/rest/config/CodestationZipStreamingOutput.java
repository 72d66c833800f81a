/*
 * Streams the stored content of one Codestation version into a response body as a zip archive. The
 * service writes its files into a ZipArchiveOutputStream set to deflate at level 9, behind a 64 KB
 * buffer over the response stream. When the version has no content, a warning is logged and an
 * empty but complete archive is still sent.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

class CodestationZipStreamingOutput implements StreamingOutput {
    private static final Logger log = Logger.getLogger(CodestationZipStreamingOutput.class);
    private final CodestationService cs;
    private final UUID versionId;
    /**
     * Null when built with the two-argument constructor; passed unchanged to setEncoding.
     */
    private final String encoding;

    CodestationZipStreamingOutput(CodestationService cs, UUID versionId) {
        this.cs = cs;
        this.versionId = versionId;
        encoding = null;
    }

    CodestationZipStreamingOutput(CodestationService cs, UUID versionId, String encoding) {
        this.cs = cs;
        this.versionId = versionId;
        this.encoding = encoding;
    }

    @Override
    public void write(OutputStream out) throws IOException, WebApplicationException {
        // 64 * 1024 gives a 65536-byte buffer between the zip stream and the response.
        BufferedOutputStream bout = getFileFactory().createBufferedOutputStream(out, 64 * 1024);
        ZipArchiveOutputStream zos = getFileFactory().createZipArchiveOutputStream(bout);
        zos.setMethod(ZipArchiveOutputStream.DEFLATED);
        zos.setLevel(9);
        zos.setEncoding(encoding);
        try {
            // Only FileNotFoundException is absorbed; any other IOException propagates after the
            // finally block closes the archive.
            cs.addToZip(versionId, zos, null);
        } catch (FileNotFoundException e) {
            log.warn("No content found for version "+versionId+"; sending empty zip. Enable debug logging to see more detail.");
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        } finally {
            // Closing finishes the archive and closes the buffered and response streams it wraps,
            // so callers must not write to out afterwards.
            zos.close();
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
