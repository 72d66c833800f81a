/*
 * Maps each UBuildAction to a Boolean; it adds nothing beyond HashMap.
 */
package com.torrotix.ubuild.domain.security;

import java.util.HashMap;

class UBuildActionCache 
    extends HashMap<UBuildAction, Boolean> {
    
    /**
     * Serialization stuff
     */
    private static final long serialVersionUID = 1L;
}
