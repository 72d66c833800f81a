package com.torrotix.ubuild.codestation.client;

/**
 * The build process has no artifact set of the name asked for.
 */
public class ArtifactSetNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public ArtifactSetNotFoundException(String message) {
        super(message);
    }
}
