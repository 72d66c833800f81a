package com.torrotix.ubuild.domain.repository;

/**
 * Base level class for declaring SourceViewers.
 */
public abstract class SourceViewer {

    /**
     * Returns if this SourceViewer has Revisions
     * @return A boolean representing if this SourceViewer has Revisions
     */
    public abstract boolean hasRevisions();

    /**
     * Get the link to a revision.
     * @param repository The repository to get data from.
     * @param revision   The revision.
     * @return The URL link.
     */
    public abstract String getRevisionLink(Repository repository, String revision);

    /**
     * Get the link to a file at a revision.
     * @param repository The repository to get data from.
     * @param file       The file.
     * @param revision   The revision.
     * @return The URL link.
     */
    public abstract String getFileRevisionLink(Repository repository, String file, String revision);

    /**
     * Get the link to a file at a revision, between two revisions.
     * @param repository   The repository to get data from.
     * @param file         The file.
     * @param revision     The revision.
     * @param fromRevision The starting revision.
     * @param toRevision   The ending revision.
     * @return The URL link.
     */
    public abstract String getFileRevisionLink(Repository repository, String file, String revision,
    String fromRevision, String toRevision);

    /**
     * Get the link to a repository.
     * @param repository The repository.
     * @return The URL link.
     */
    public abstract String getRepositoryLink(String repository);

    /**
     * Get the link to a module.
     * @param repository The repository to get data from.
     * @param module     The module.
     * @return The URL link.
     */
    public abstract String getModuleLink(Repository repository, String module);

    /**
     * Get the link to a tag.
     * @param repository The repository to get data from.
     * @param revision   The revision.
     * @param tag        The tag.
     * @return The URL link.
     */
    public abstract String getTagLink(Repository repository, String revision, String tag);

    /**
     * Get the link to a module at a revision.
     * @param repository The repository to get data from.
     * @param module     The module.
     * @param revision   The revision.
     * @return The URL link.
     */
    public abstract String getModuleRevisionLink(Repository repository, String module,
    String revision);
}
