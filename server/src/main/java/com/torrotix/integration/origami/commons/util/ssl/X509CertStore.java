package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public interface X509CertStore {

    public abstract StoredX509Cert[] getStoredTrustedCerts();

    public abstract StoredX509Cert[] getStoredUntrustedCerts();

    /**
     * Remove a certificate from the untrusted list.  If a there is a matching
     * certificate currently in the untrusted list, it will be removed.
     */
    public abstract void removeUntrustedCert(final StoredX509Cert untrustedCert);

    public abstract void trustCert(final StoredX509Cert cert,
                          final String comment)
                              throws Exception;

    public abstract void store(StoredX509Cert storedCert, boolean trusted);
}
