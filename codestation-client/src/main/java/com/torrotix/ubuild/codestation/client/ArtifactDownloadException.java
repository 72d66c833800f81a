/*
 * Checked exception for a failed download, keeping the underlying failure as its cause.
 */
package com.torrotix.ubuild.codestation.client;

/**
 * Artifacts could not be downloaded.
 */
public class ArtifactDownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ArtifactDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
