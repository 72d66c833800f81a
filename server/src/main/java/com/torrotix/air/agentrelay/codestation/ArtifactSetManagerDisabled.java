/*
 * Implements the artifact set manager contract with nothing behind it. The lifecycle methods do
 * nothing, and every method that reads or changes blob IDs or geo tags, estimates disk usage or
 * returns the ID mapping reader throws UnsupportedOperationException.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

class ArtifactSetManagerDisabled implements ArtifactSetManager {

    /**
     * Starting and stopping succeed without effect, so code that drives the lifecycle can treat
     * this class like any other manager.
     */
    @Override
    public void start() {
        // noop
    }

    @Override
    public void stop() {
        // noop
    }

    @Override
    public UUID getId() {
        // Each data method fails on its first call rather than returning a null or empty value
        // that a caller might take for real state.
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID getBlobId(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBlobId(UUID artifactSetId, UUID blobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> tags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeBlobId(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID compareAndSetBlobId(UUID artifactSetId, UUID expectedBlobId, UUID updateBlobId) {
        // The compare-and-set and compare-and-remove variants also throw, so they give no atomic
        // update behaviour.
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expectedBlobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long estimateDiskUsage(UUID id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDMappingReader getMappingReader() {
        throw new UnsupportedOperationException();
    }

}
