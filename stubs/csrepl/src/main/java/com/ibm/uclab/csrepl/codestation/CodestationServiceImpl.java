/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/** Serves artifact sets from the replicated stores; the serving itself is the maker's. */
public class CodestationServiceImpl implements CodestationService {
    private final ArtifactSetManager asm;
    private final BlobManager bm;

    public CodestationServiceImpl(ArtifactSetManager asm, BlobManager bm, Object options) {
        this.asm = asm;
        this.bm = bm;
    }

    public void start() {
        bm.start();
        asm.start();
    }

    public void stop() {
        asm.stop();
        bm.stop();
    }

    /**
     * Each artifact-set call from here on throws UnsupportedOperationException, unlike the maker's
     * library, which serves it; only start and stop work here, and they just pass the call on to
     * the two managers.
     */
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter selection) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter selection) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public CodestationInputStream openFile(UUID artifactSetId, String path) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream out, String path) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void deleteArtifactSet(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public ArtifactSetBuilder createBuilder(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public boolean isMetadataOnly(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public long estimateDiskUsage(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public Set<String> getGeoTags(UUID artifactSetId) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }

    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) {
        throw new UnsupportedOperationException("artifact replication needs the maker's library");
    }
}
