/*
 * Stands in for the maker's artifact-replication library (package com.ibm.uclab.csrepl), which no
 * public registry serves: only the members the agent relay calls.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/** Serves artifact sets. */
public interface CodestationService {
    void start();
    void stop();
    ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter selection) throws IOException;
    List<FileMetadata> getMetadata(UUID artifactSetId, Filter selection) throws IOException;
    CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException;
    void addToZip(UUID artifactSetId, ZipArchiveOutputStream out, String path) throws IOException;
    void deleteArtifactSet(UUID artifactSetId) throws IOException;
    ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException;
    ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException;
    ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException;
    boolean isMetadataOnly(UUID artifactSetId) throws IOException;
    long estimateDiskUsage(UUID artifactSetId) throws IOException;
    Set<String> getGeoTags(UUID artifactSetId) throws IOException;
    void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException;
}
