package com.torrotix.integration.origami.commons.util.ssl;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A certificate chain presented by a peer, kept to be reviewed and trusted later. Equal chains give
 * equal hash codes in every process.
 */
public class StoredX509Cert implements Serializable {

    private static final long serialVersionUID = 1L;

    private final X509Certificate[] certificates;
    private final String authType;

    public StoredX509Cert(X509Certificate[] certificates, String authType) {
        this.certificates = certificates.clone();
        this.authType = authType;
    }

    /**
     * @return the chain, the peer's own certificate first
     */
    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }

    public String getAuthType() {
        return authType;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StoredX509Cert && Arrays.equals(certificates, ((StoredX509Cert) obj).certificates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(certificates);
    }

    @Override
    public String toString() {
        return certificates.length == 0 ? "(no certificate)"
            : certificates[0].getSubjectX500Principal().getName();
    }
}
