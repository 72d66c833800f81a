/*
 * A property value that carries an extra serverOverride flag. equals and hashCode are built from
 * the value, the secure flag and serverOverride, and the encrypted state is not part of them.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.property.PropertyValue;

import java.security.GeneralSecurityException;

public class AgentPropertyValue extends PropertyValue {
    private static final long serialVersionUID = 1L;
    
    /**
     * Set at construction and mutable. Because it is part of hashCode, changing it on a value
     * already held in a hash-based collection changes where that value hashes.
     */
    private boolean serverOverride;
    
    public AgentPropertyValue(String value, boolean serverOverride) {
        // Passes false as the superclass's second argument and leaves the other superclass flags
        // at whatever that constructor sets.
        super(value, false);
        this.serverOverride = serverOverride;
    }
    
    public AgentPropertyValue(String value, boolean encrypted, boolean secure,
            boolean serverOverride) throws GeneralSecurityException {
        // May throw GeneralSecurityException from the superclass constructor.
        super(value, encrypted, secure);
        this.serverOverride = serverOverride;
    }
    
    /**
     * @return the serverOverride
     */
    public boolean isServerOverride() {
        return serverOverride;
    }

    /**
     * @param serverOverride the serverOverride to set
     */
    public void setServerOverride(boolean serverOverride) {
        // The check only skips a redundant assignment; no dirty marking happens here.
        if (this.serverOverride != serverOverride) {
            this.serverOverride = serverOverride;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        // Any non-AgentPropertyValue, including null, compares unequal.
        if (obj instanceof AgentPropertyValue) {
            AgentPropertyValue apv = (AgentPropertyValue) obj;
            result = ObjectUtil.isEqual(getValue(), apv.getValue())
                    && (isSecure() == apv.isSecure())
                    && (isServerOverride() == apv.isServerOverride());
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = 13;
        
        // Worked example with a null value, secure false and override true: 13 becomes
        // 31*13+0=403, then 31*403+1237=13730, then 13*13730+1231=179721.
        hashCode = 31 * hashCode + (getValue() == null ? 0 : getValue().hashCode());
        hashCode = 31 * hashCode + Boolean.valueOf(isSecure()).hashCode();
        hashCode = 13 * hashCode + Boolean.valueOf(isServerOverride()).hashCode();
        
        return hashCode;
    }
}
