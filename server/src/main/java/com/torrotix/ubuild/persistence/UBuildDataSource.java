/*
 * DBCP BasicDataSource that decrypts the configured password before storing it and merges a
 * Properties object into the connection properties.
 */
package com.torrotix.ubuild.persistence;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

public class UBuildDataSource
extends BasicDataSource {
    /**
     * Overriden to provide decryption
     * 
     * @see org.apache.commons.dbcp.BasicDataSource#setPassword(java.lang.String)
     */
    @Override
    public void setPassword(String password) {
        String decryptPassword = null;
        try {
            // The incoming value must be encrypted text; a GeneralSecurityException is wrapped in
            // an unchecked RuntimeException so setter callers need not handle it.
            decryptPassword = CryptStringUtil.decrypt(password);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("A problem was encountered while decrypting the database password", e);
        }

        super.setPassword(decryptPassword);
    }
    
    /**
     * Adds every entry of <i>props</i> as a connection property; a null value clears the existing
     * connection properties.
     */
    public void setConnectionProperties(Properties props) {
        // A null argument clears existing properties; a non-null one adds its keys without
        // removing earlier ones, so calling twice with {a} then {b} leaves both.
        if (props == null && connectionProperties != null) {
            super.connectionProperties.clear();
        }
        else if (props != null) {
            Iterator itr = props.keySet().iterator();

            while (itr.hasNext()) {
                String key = (String) itr.next();

                addConnectionProperty(key, props.getProperty(key));
            }
        }
    }
}
