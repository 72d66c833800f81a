/*
 * Checked exception offering the four usual Throwable constructor forms: none, message, cause, or
 * message with cause.
 */
package com.torrotix.ubuild.web.restlet.maven;

public class MavenArtifactVerificationException extends Exception {
	 private static final long serialVersionUID = 1L;

	  public MavenArtifactVerificationException() {
	    super();
	  }

	  public MavenArtifactVerificationException(String message, Throwable cause) {
	    super(message, cause);
	  }

	  public MavenArtifactVerificationException(String message) {
	    super(message);
	  }

	  public MavenArtifactVerificationException(Throwable cause) {
	    super(cause);
	  }
}
