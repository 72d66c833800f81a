package com.torrotix.air.devilfish.apps.plugin;

import java.io.Serializable;

/**
 * This class is used to hold information about uploading the plugin command logs.
 */
public class PluginCommandLogUpload implements Serializable {
    /*
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;
	/**
	 * The url to which to upload.
	 */
	private final String uploadUrl;

	/**
	 * The name of the header to use to send the auth token.
	 */
	private String headerName;

	/**
	 * The authentication token to use in the header to verify the upload.
	 */
	private String authToken;

	/**
	 * The username to use for basic auth.
	 */
	private String basicUserName;

	/**
	 * The password to use for basic auth.
	 */
	private String basicPassword;
	
	/**
	 * A place to fetch auth headers if they are needed.
	 */
	private AuthHeaderSource authHeaderSource;
	
	/**
	 * A place to get the upload url. If this is present, it overrides the uploadUrl string
	 */
	private UploadUrlSource uploadUrlSource; 

	/**
	 * Constructs the upload url from a string representing where to save the url.
	 * @param uploadUrl the URL represented as a string for where to save the logs.
	 */
	public PluginCommandLogUpload(String uploadUrl) {
		// No source is set, so getUploadUrl returns this string until setUploadUrlSource is
		// called.
		this.uploadUrl = uploadUrl;
	}
	
	/**
	 * Constructs the upload url using a method other than returning the actual string url.
	 * @param uploadUrlSource a UploadUrlSource which should return a valid http url to upload to.
	 */
	public PluginCommandLogUpload(UploadUrlSource uploadUrlSource) {
	    // uploadUrl is final, so this instance gets its URL only from the source. If the source is
	    // later reset to null, getUploadUrl returns null.
	    this.uploadUrl = null;
	    this.uploadUrlSource = uploadUrlSource;
	}
	
	/**
	 * Returns the source of the upload url.
	 * @return the source of the upload URL, if any is set.
	 */
	synchronized public UploadUrlSource getUploadUrlSource() {
	    return this.uploadUrlSource;
	}
	
	/**
	 * Sets the upload url to use from a source implementation.
	 * @param uploadUrlSource the upload url source, or null to reset it.
	 */
	synchronized public void setUploadUrlSource(UploadUrlSource uploadUrlSource) {
	    // A non-null source overrides the constructor URL in getUploadUrl. Null falls back to the
	    // constructor URL.
	    this.uploadUrlSource = uploadUrlSource;
	}
	
	/**
	 * Sets up the auth header to use from a source
	 * @param authHeaderSource the auth header source to use.
	 */
	synchronized public void setAuthHeaderSource(AuthHeaderSource authHeaderSource) {
	    // A non-null source takes precedence over setAuthenticationHeader values in all three
	    // header getters.
	    this.authHeaderSource = authHeaderSource;
	}
	
	/**
	 * Gets the source for the auth header
	 * @return the source, or null if there isn't one.
	 */
	synchronized public AuthHeaderSource getAuthHeaderSource() {
	    return this.authHeaderSource;
	}
	
	/**
	 * Sets the authentication header to use.
	 * @param headerName the name of the header.
	 * @param authToken the value of the header to authenticate.
	 */
	synchronized public void setAuthenticationHeader(String headerName, String authToken) {
		// Whitespace-only values count as empty. Because both values are checked, headerName and
		// authToken are either both set or both unset.
		if (this.isNullOrEmpty(headerName)) {
			throw new IllegalArgumentException("Header name can not be empty if using header authentication on plugin command log upload.");
		}
		if (this.isNullOrEmpty(authToken)) {
			throw new IllegalArgumentException("Auth token can not be empty if using header authentication on plugin command log upload.");
		}
		
		this.headerName = headerName;
		this.authToken = authToken;
	}
	
	/**
	 * Sets the basic authentication to use.
	 * @param basicUserName the user name to use for Basic Auth.
	 * @param basicPassword the password to use for Basic Auth.
	 */
	synchronized public void setBasicAuthentication(String basicUserName, String basicPassword) {
		if (this.isNullOrEmpty(basicUserName)) {
			throw new IllegalArgumentException("Username can not be empty if using basic authentication on plugin command log upload.");
		}
		
		// The password is not checked and may be null or empty. Only the user name turns basic
		// auth on.
		this.basicUserName = basicUserName;
		this.basicPassword = basicPassword;
	}
	
	/**
	 * Gets the upload url.
	 * @return the upload url.
	 */
	synchronized String getUploadUrl() {
	    // The source is asked on every call, so its URL can change between uploads.
	    if (this.uploadUrlSource != null) {
	        return this.uploadUrlSource.getUrl();
	    }
	    
		return this.uploadUrl;
	}
	
	/**
	 * Gets whether or not to use an authentication header
	 * @return true if using an auth header, false otherwise.
	 */
	synchronized boolean isUsingAuthenticationHeader() {
		// This returns true whenever a source is set, without checking what the source returns.
		if (this.authHeaderSource != null) {
		    return true;
		}
		
		return !this.isNullOrEmpty(this.headerName) 
			   && !this.isNullOrEmpty(this.authToken);
	}
	
	/**
	 * Gets the authentication header name.
	 * @return the auth header name.
	 */
	synchronized String getAuthenticationHeaderName() {
	    if (this.authHeaderSource != null) {
	        return this.authHeaderSource.getHeaderName();
	    }
	    
		return this.headerName;
	}
	
	/**
	 * Gets the auth token.
	 * @return the auth token.
	 */
	synchronized String getAuthenticationToken() {
	    if (this.authHeaderSource != null) {
	        return this.authHeaderSource.getHeaderValue();
	    }
	    
		return this.authToken;
	}
	
	/**
	 * Gets whether or not to use basic authentication.
	 * @return true if using basic authentication, false otherwise.
	 */
	synchronized boolean isUsingBasicAuthentication() {
		// This is independent of header auth, so a log request can carry both kinds of
		// credentials.
		return !this.isNullOrEmpty(this.basicUserName);
	}
	
	/**
	 * Gets the username from basic authentication.
	 * @return the username for basic authentication.
	 */
	synchronized String getBasicAuthenticationUserName() {
		return this.basicUserName;
	}
	
	/**
	 * Gets the password for basic authentication.
	 * @return the password for basic authentication.
	 */
	synchronized String getBasicAuthenticationPassword() {
		return this.basicPassword;
	}
	
	/**
	 * Checks to see if there is a value for this identifying string.
	 * @param value the string to check on.
	 * @return true if the value is null or all whitespace.
	 */
	private synchronized boolean isNullOrEmpty(String value) {
		// The string is trimmed so that a value of only whitespace counts as missing.
		if ((value == null) || (value.trim().length() == 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * A method to destroy any password tokens fetched from an external source, if any (This ends with a
	 * call to destroyTokens for this and any secondary Auth Token sources)
	 */
	public synchronized void destroyTokens() {
	    // The finally block still destroys the URL source's tokens when the header source throws.
	    // That exception propagates afterwards unless the second call throws too.
	    try {
    	    if (this.authHeaderSource != null) {
    	        this.authHeaderSource.destroyTokens();
            }
	    }
	    finally {
    	    if (uploadUrlSource != null) {
                this.uploadUrlSource.destroyTokens();
            }
	    }
	}
	
	/**
	 * Used to represent an object you can fetch tokens for.
	 *
	 */
	public interface UploadUrlSource {
	    /**
	     * The source for the url to upload logs to.
	     * @return the url to upload the logs to.
	     */
	    String getUrl();
	    
	    /**
	     * Destroys any tokens that were at some point returned from an implementation of this source.
	     */
	    void destroyTokens();
	}
	
	/**
	 * Used to represent an object you can fetch auth tokens for.
	 *
	 */
	public interface AuthHeaderSource {
	    /**
	     * The name of the auth header to use
	     * @return the name of the auth header to use when POSTing log data.
	     */
	    String getHeaderName();
	    
	    /**
	     * The value of the auth header to use
	     * @return the value of the auth header to use when POSTing log data.
	     */
	    String getHeaderValue();
	    
	    /**
	     * Destroys any tokens that were at some point returned from an implementation of this source.
	     */
	    void destroyTokens();
	}
}
