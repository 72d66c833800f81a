package com.torrotix.ubuild.domain.repository;

/**
 * Represents an entity that  can be associated with a SourceViewer, such as a SourceConfig or a
 * Repository.
 */
public interface SourceViewable {

    /**
     * Returns the SourceViewer associated with the SourceViewable
     */
    public com.torrotix.ubuild.domain.repository.SourceViewer getSourceViewer();

    /**
     * Sets the SourceViewer associated with the SourceViewable
     */
    public void setSourceViewer(
            com.torrotix.ubuild.domain.repository.SourceViewer sourceViewer);
}
