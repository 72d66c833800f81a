/*
 * Checked exception for a failed upload, keeping the underlying failure as its cause.
 */
package com.torrotix.ubuild.codestation.client;

/**
 * Artifacts could not be uploaded.
 */
public class ArtifactUploadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ArtifactUploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
