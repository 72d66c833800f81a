/*
 * A checked exception for license violations with the four usual Exception constructors, each
 * delegating to the matching superclass constructor, so callers must catch or declare it.
 */
package com.torrotix.ubuild.services.license;

public class LicenseViolationException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public LicenseViolationException() {
        super();
    }
    
    public LicenseViolationException(String message) {
        super(message);
    }
    
    public LicenseViolationException(Throwable cause) {
        super(cause);
    }
    
    public LicenseViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
