/*
 * Holds one property value that is either a plain string or a persistent Handle reference,
 * together with a secure flag, in final fields. getValue, equals and hashCode treat a reference as
 * its id in string form. getStoredValue gives the encrypted form of a secure value for storage,
 * and getDisplayedValue gives a masked form for display. Constructors given an encrypted string
 * decrypt it before storing it.
 */
package com.torrotix.ubuild.domain.property;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.domain.persistent.Handle;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;

/**
 * Property values are fully immutable.
 */
public class PropertyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Text shown in place of a non-empty secure value.
     */
    public final static String SECURE_MASK = "****";
    
    private final String value;
    private final boolean secure;
    /**
     * Set only through the reference constructor, which also stores a null value and a non-secure
     * flag.
     */
    private final Handle reference;
    
    /**
     * @param value must contain an encrypted value
     */
    private static String decrypt(String value) throws GeneralSecurityException {
        return CryptStringUtil.decrypt(value);
    }
    
    /**
     * @param value will always contain an unencrypted value
     */
    public PropertyValue(String value, boolean secure) {
        this(value, null, secure);
    }
    
    public PropertyValue(String value, boolean encrypted, boolean secure)
            throws GeneralSecurityException {
        
        // With encrypted true the string is decrypted first, and a failure propagates as
        // GeneralSecurityException.
        this(encrypted ? decrypt(value) : value, null, secure);
    }
    
    public PropertyValue(Handle reference) {
        this(null, reference, false);
    }
    
    protected PropertyValue(String value, Handle reference, boolean secure) {
        // A value with neither text nor a reference becomes "", so getValue never returns null.
        if ((value == null) && (reference == null)) {
            value = "";
        }
        
        this.secure = secure;
        this.value = value;
        this.reference = reference;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PropertyValue) {
            PropertyValue rhs = (PropertyValue) obj;
            
            // Only getValue and the secure flag are compared, so a non-secure reference whose id
            // is 5 equals a plain non-secure value "5".
            result = ObjectUtil.isEqual(getValue(), rhs.getValue())
                && (this.isSecure() == rhs.isSecure());
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses, so equal values always have equal hashes.
        int hashCode = 13;
        hashCode = 31 * hashCode + (getValue() == null ? 0 : getValue().hashCode());
        hashCode = 31 * hashCode + Boolean.valueOf(isSecure()).hashCode();
        
        return hashCode;
    }
    
    public String getValue() {
        if (reference != null) {
            return String.valueOf(reference.getId());
        }
        else {
            return value;
        }
    }
    
    public String getStoredValue() throws GeneralSecurityException, IOException {
        // Secure values are encrypted anew on each call, and non-secure ones come back as
        // getValue.
        return isSecure() ? encrypt(getValue()) : getValue();
    }
    
    public String getDisplayedValue() {
        boolean doMask = false;
        
        // do not mask when value is empty
        if(isSecure() && (getValue() != null) && (getValue().length() > 0)) {
            doMask = true;
        }
        
        return doMask ? SECURE_MASK : getValue();
    }
    
    public boolean isSecure() {
        return secure;
    }
    
    @Override
    public String toString() {
        // Uses the displayed form, so a non-empty secure value prints as the mask.
        return getDisplayedValue();
    }
    
    public boolean isReference() {
        return reference != null;
    }
    
    public Handle getReference() {
        return reference;
    }
    
    /**
     * A cascaded property value is one that falls through from a prior property
     * value in some context.
     */
    public boolean isCascaded() {
        return false;
    }
    
    private String encrypt(String value) throws GeneralSecurityException, IOException {
        CryptStringUtil util = CryptStringUtil.getDefaultInstance();
        // With assertions enabled, text that CryptStringUtil already sees as encrypted fails here;
        // otherwise the else branch returns such text unchanged.
        assert util.isPlainText(value);

        if (secure && util.isPlainText(value)) {
            return util.getEncryptedValue(value);
        }
        else {
            return value;
        }
    }
}
