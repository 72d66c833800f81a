package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

import javax.persistence.MappedSuperclass;

import org.apache.log4j.Logger;
import org.hibernate.validator.constraints.Length;

/**
 * Shared mapping for realm property entities; the value column and its encryption handling live
 * here, while each subclass supplies its own table and key.
 */
@MappedSuperclass
public abstract class AbstractRealmProperty {
    /**
     * Display placeholder for secured values. setValue ignores this exact string on a secured
     * property, so a masked value sent back unchanged keeps the stored secret.
     */
    public static final String SECURE_MASK_VALUE = "****";
    
    private static final Logger LOGGER
            = Logger.getLogger(AbstractRealmProperty.class);
    
    /**
     * The limit applies to the stored string, so an encrypted value, not its plaintext, must fit
     * in 4000 characters.
     */
    @Length(max = 4000)
    protected String value;
    
    AbstractRealmProperty() {
    }
    
    /**
     * Public constructor.
     * @param value the value of the property
     */
    public AbstractRealmProperty(String value) {
        this.value = value;
    }
    
    /**
     * Determines if the property value is secured.
     * @return true if secured, false otherwise
     * @throws GeneralSecurityException
     */
    public boolean isSecure() throws GeneralSecurityException {
        // Security is not a separate flag: it is inferred from whether the stored string looks
        // encrypted.
        return CryptStringUtil.isEncrypted(value);
    }
    
    /**
     * Sets a flag indicating if the property is secure.
     * @param secure true if secure, false otherwise
     * @throws GeneralSecurityException
     */
    public void setSecure(boolean secure) throws GeneralSecurityException {
        // Acts only on a state change, so a value is never encrypted twice or decrypted when it is
        // plain.
        if (secure != isSecure()) {
            String newValue;
            
            if (secure) {
                newValue = CryptStringUtil.encrypt(value);
            }
            else {
                newValue = CryptStringUtil.decrypt(value);
            }
            
            // A null result from the crypto call leaves the stored value unchanged.
            if (newValue != null) {
                value = newValue;
            }
        }
    }
    
    /**
     * Gets the property value. If the property is secure it's decrypted before 
     * being returned.
     * @return the property value
     */
    public String getValue() {
        try {
            String returnValue = value;
            if (isSecure()) {
                returnValue = CryptStringUtil.decrypt(returnValue);
            }
            return returnValue;
        }
        catch (GeneralSecurityException e) {
            throw new TranslatableException("Error decrypting value", e);
        }
    }

    /**
     * Get the property value. If the property is secured, it is masked.
     * @return Property value (possibly masked)
     */
    public String getDisplayValue() {
        try {
            String returnValue = getValue();
            // An empty secret is shown as empty rather than masked, so an unset value still looks
            // unset.
            if (isSecure() && (returnValue.length() > 0)) {
                returnValue = SECURE_MASK_VALUE;
            }
            return returnValue;
        }
        catch (GeneralSecurityException e) {
            LOGGER.error("Could not determine if AuthenticationRealm property is secure.", e);
            throw new TranslatableException("Could not determine if AuthenticationRealm property is secure.", e);
        }
    }
    
    /**
     * Sets the property value. If the property is secure it's encrypted before 
     * being persisted.
     * @param value of the property
     */
    public void setValue(String value) {
        // Defaults to secure, so if the check fails the value is encrypted rather than stored in
        // plain text.
        boolean secure = true;
        try {
            secure = isSecure();
        }
        catch (GeneralSecurityException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not determine if AuthenticationRealmProperty" 
                        + " (" + this.getName() + ") is secure.", e);
            }
        }
        
        // A plain property stays plain here; only setSecure(true) turns a plain value into an
        // encrypted one.
        if (secure) {
            if (SECURE_MASK_VALUE.equals(value)) {
                return;
            }
            try {
                String newValue = CryptStringUtil.encrypt(value);
                if (newValue != null) {
                    this.value = newValue;
                }
            }
            catch (Exception e) {
                throw new TranslatableException("Error encrypting value", e);
            }
        }
        else {
            this.value = value;
        }
    }

    /**
     * Returns the stored form, which is ciphertext when the property is secured.
     */
    public String getRawValue() {
        return this.value;
    }
    
    /**
     * Gets the name of the realm property. Sub-classes must override this method
     * to supply a name.
     * @return the name of the realm property
     */
    protected abstract String getName();
}
