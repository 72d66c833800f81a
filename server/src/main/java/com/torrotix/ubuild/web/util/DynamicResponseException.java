/*
 * Checked exception that carries a DynamicResponse, which getResponse hands to whoever catches it.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.web.controller.DynamicResponse;

public class DynamicResponseException extends Exception {
    private static final long serialVersionUID = -4746597942324958008L;

    private DynamicResponse response = null;
    
    public DynamicResponseException(DynamicResponse response) {
        this.response = response;
    }
    
    public DynamicResponse getResponse() {
        return response;
    }
}
