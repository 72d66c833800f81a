/*
 * Checked exception, carrying only a message, that getArtifact turns into a 404 response.
 */
package com.torrotix.ubuild.web.restlet.maven;

public class Maven2NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public Maven2NotFoundException(String message) {
        super(message);
    }
}
