/*
 * Reads one property from a PropertyHolder and returns its value with parameters resolved,
 * encrypting it for secure properties unless the current unit of work's user reports isUBuild.
 * Resolution runs with the supplied LookupContext bound to the thread, and the context that was
 * bound before is put back afterwards.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PropertyHolderHelper {
    private final PropertyHolder propHolder;
    private final LookupContext context;
    
    
    public PropertyHolderHelper(PropertyHolder propHolder, LookupContext context) {
        this.propHolder = propHolder;
        this.context = context;
    }
    
    
    public String getValue(String propName) throws PersistenceException, GeneralSecurityException, IOException {
        // The caller's context is saved so the finally block can rebind it. A null context
        // argument leaves whatever is already bound in force during resolution.
        LookupContext origContext = LookupContext.getCurrent();
        if (getContext() != null) {
            LookupContext.bind(getContext());
        }
        
        String propValue = null;
        try {            
            Property property = getPropertyHolder().getProperty(propName);
            // An unknown name returns null rather than an empty string.
            if (property != null) {
                propValue = ParameterResolver.resolve(property.getValue());
        
                // Resolution happens before encryption, so the encrypted text is the resolved
                // value, not the raw stored one.
                if (property.isSecure() && !UnitOfWork.getCurrent().getUser().isUBuild()) {
                    propValue = CryptStringUtil.encrypt(propValue);
                }
            }
        }
        finally {
            LookupContext.unbind();
            
            if (origContext != null) {
                LookupContext.bind(origContext);
            }
        }
        
        return propValue;
    }
    

    protected PropertyHolder getPropertyHolder() {
        return propHolder;
    }
    
    
    protected LookupContext getContext() {
        return context;
    }

}
