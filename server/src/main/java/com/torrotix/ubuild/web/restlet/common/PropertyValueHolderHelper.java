/*
 * Looks up one named value in a PropertyValueHolder and returns it with parameters resolved,
 * encrypting secure values unless the current unit of work's user reports isUBuild. The supplied
 * LookupContext is bound to the thread while resolving, and the context bound before is restored
 * in a finally block, even when resolution or encryption throws.
 */
package com.torrotix.ubuild.web.restlet.common;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.property.PropertyValue;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PropertyValueHolderHelper {
    private final PropertyValueHolder propHolder;
    private final LookupContext context;
    
    public PropertyValueHolderHelper(PropertyValueHolder propHolder, LookupContext context) {
        this.propHolder = propHolder;
        this.context = context;
    }

    public String getValue(String propertyName) 
    throws PersistenceException, GeneralSecurityException, IOException {
        String result = null;
        
        // The caller's context is saved before binding so it can be restored. With a null context
        // argument, resolution uses whatever context is already bound.
        LookupContext origContext = LookupContext.getCurrent();
        if (getContext() != null) {
            LookupContext.bind(getContext());
        }
        
        try {
            PropertyValue propertyValue = getPropertyValueHolder().getPropertyValue(propertyName);
            if (propertyValue != null) {
                result = ParameterResolver.resolve(propertyValue.getValue());
                // Encryption follows resolution, so a secure value is resolved first and the
                // resolved text is then encrypted.
                if (propertyValue.isSecure()) {
                    if (!UnitOfWork.getCurrent().getUser().isUBuild()) {
                        result = CryptStringUtil.encrypt(result);
                    }
                }
            }
            else {
                // Unlike PropertyHolderHelper, an unknown name yields an empty string here rather
                // than null.
                result = "";
            }
        }
        finally {
            LookupContext.unbind();
            
            if (origContext != null) {
                LookupContext.bind(origContext);
            }
        }

        return result;
    }
    
    protected PropertyValueHolder getPropertyValueHolder() {
        return propHolder;
    }
    
    protected LookupContext getContext() {
        return context;
    }
}
