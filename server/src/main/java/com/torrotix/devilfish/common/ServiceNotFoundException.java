/*
 * Signals that the peer answered with a not-found status for a requested service or method name.
 */
package com.torrotix.devilfish.common;

public class ServiceNotFoundException extends InternalServiceException {

    private static final long serialVersionUID = 5030868515509335778L;
    
    public ServiceNotFoundException() {
    }
    
    public ServiceNotFoundException(String message) {
        super(message);
    }
    
}
