/*
 * A translatable license error that carries a message key and format arguments, with an optional
 * cause. Both constructors pass these unchanged to the TranslatableException base.
 */
package com.torrotix.ubuild.services.license;

import com.torrotix.air.i18n.TranslatableException;

public class LicenseException extends TranslatableException {
    private static final long serialVersionUID = 1L;
    
    public LicenseException(String messageKey, Object... arguments) {
        super(messageKey, arguments);
    }
    
    public LicenseException(String messageKey, Throwable cause, Object... arguments) {
        super(messageKey, cause, arguments);
    }
}
