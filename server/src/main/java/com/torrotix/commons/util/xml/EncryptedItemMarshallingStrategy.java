/*
 * Encrypts string items on write and decrypts them on read through CryptStringUtil.
 * convertToString gives null for null, encrypts a String and rejects every other type.
 * convertToObject decrypts only for String-assignable targets and returns null for any other type.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.security.GeneralSecurityException;

/**
 * <p>Itemizes the marshalling of certain data types.</p>
 */
public class EncryptedItemMarshallingStrategy
implements ItemMarshallingStrategy {
    /**
     * Creates an instance of <code>EncryptedItemMarshallingStrategy</code>.
     */
    public EncryptedItemMarshallingStrategy() {
    }

    
    
    /**
     * @see ItemMarshallingStrategy#convertToObject(Class, String)
     */
    public Object convertToObject(Class convertTo, String value)
    throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }

        Object returnObject = null;
        // Any target type that String cannot be assigned to gives null with no error, so a
        // delimited collection using this strategy drops such items.
        if (convertTo.isAssignableFrom(String.class)) {
            try {
                returnObject = CryptStringUtil.decrypt(value);
            }
            catch (GeneralSecurityException e) {
                // Decryption failures become UnableToConvertException with the original as the
                // cause.
                throw new UnableToConvertException("Could not decrypt the string", e);
            }
        }
        return returnObject;
    }

    /* (non-Javadoc)
     * @see com.torrotix.commons.util.xml.ItemMarshallingStrategy#convertToString(java.lang.Object)
     */
    public String convertToString(Object o) {
        String returnValue = null;
        if (o != null) {
            if (o instanceof String) {
                try {
                    returnValue = CryptStringUtil.encrypt((String)o);
                }
                catch (Exception e) {
                    // convertToString declares no checked exceptions, so any encryption failure is
                    // rethrown as IllegalStateException.
                    throw new IllegalStateException("Unable to encrypt string", e);
                }
            }
            else {
                // Any non-null value that is not a String is rejected.
                throw new IllegalArgumentException("Encrypted Strategy only works on strings");
            }
        }
        return returnValue;
    }

    
}
