/*
 * Supplies the singleton returned by Authority.getInstance() as the target object whenever a
 * TargetObjectSelector is asked for one, so each call returns that singleton.
 */
package com.torrotix.ubuild.domain.security;

import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * AuthorityTargetObjectSelector.
 *
 */
public class AuthorityTargetObjectSelector implements TargetObjectSelector {
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor
     */
    public AuthorityTargetObjectSelector() {
        super();
    }

    /**
     * @see com.torrotix.devilfish.services.method.TargetObjectSelector#getTargetObject()
     */
    public Object getTargetObject() {
        return Authority.getInstance();
    }
}
