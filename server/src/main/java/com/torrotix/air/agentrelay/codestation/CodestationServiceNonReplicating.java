/*
 * Provides a codestation service that reads artifact sets through a CodestationClient and keeps
 * nothing locally. Opening an artifact set, fetching its metadata, and starting and stopping all
 * delegate directly to the client. Every other operation throws UnsupportedOperationException,
 * including single-file reads, zip export, deletion, building, assembly, geo tags and disk
 * estimates. Callers must therefore keep to the read path of opening sets and listing metadata.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

class CodestationServiceNonReplicating implements CodestationService {

    /**
     * This is the only state the class holds, and every working method routes through it. The
     * client's lifecycle is tied to this service's start and stop.
     */
    private final CodestationClient client;
    
    CodestationServiceNonReplicating(CodestationClient client) {
        this.client = client;
    }
    
    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter selection) throws IOException {
        // The Filter selection is passed through unchanged, so which files the reader exposes is
        // decided entirely by the client.
        return client.openArtifactSet(artifactSetId, selection);
    }

    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter selection) throws IOException {
        return client.getMetadata(artifactSetId, selection);
    }

    @Override
    public void start() {
        // Starting the service starts the client, so start must come before openArtifactSet or
        // getMetadata.
        client.start();
    }

    @Override
    public void stop() {
        // Stopping the service also stops the shared client.
        client.stop();
    }

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException {
        // Single-file access is not offered, so callers needing one file must go through
        // openArtifactSet with a selection instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream out, String path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        // Every write operation, from deletion to building and assembling, throws before touching
        // the client.
        throw new UnsupportedOperationException();
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        // Disk usage and geo tag calls also throw, since no local copy exists to measure or tag.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        throw new UnsupportedOperationException();
    }

}
