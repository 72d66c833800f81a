package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class StoringX509TrustManager implements X509TrustManager {

    // - SFIELDS --------------------------------------------------------------

    private static final Logger log =
        Logger.getLogger(StoringX509TrustManager.class);


    // - SMETHODS -------------------------------------------------------------

    /**
     * Wrap X509TrustManager instances in managers. for use with TrustStores
     */
    public static TrustManager[] wrap(TrustManager[] managers, X509CertStore certStore) {

        if (managers != null) {
            for (int i = 0; i < managers.length; i++) {
                final TrustManager manager = managers[i];
                if (manager instanceof X509TrustManager) {
                    final X509TrustManager xManager = (X509TrustManager)manager;
                    managers[i] =
                        new StoringX509TrustManager(xManager, certStore);
                }
            }
        }

        return managers;
    }


    // - FIELDS ---------------------------------------------------------------

    private final X509TrustManager delegate;
    private final X509CertStore certStore;


    // - CONSTRUCTORS ---------------------------------------------------------

    /**
     * Constructor
     */
    public StoringX509TrustManager(final X509TrustManager delegate,
                                   final X509CertStore certStore) {

        this.delegate = Check.nonNull(delegate, "delegate");
        this.certStore = certStore;
    }


    // - METHODS --------------------------------------------------------------

    // from X509TrustManager
    /**
     * @throws CertificateException
     *     Delegated from a call to {@link
     *     X509TrustManager#checkClientTrusted(X509Certificate[], String)}.
     *
     * @see X509TrustManager#checkClientTrusted(X509Certificate[], String)
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] certs,
                                   final String authType)
        throws CertificateException {

        final StoredX509Cert storedCert =
            new StoredX509Cert(certs, authType);

        try {
            this.delegate.checkClientTrusted(certs, authType);

            this.certStore.store(storedCert, true);
        }
        catch (CertificateException e) {
            // Not trusted, so store it as untrusted.
            try {
                this.certStore.store(storedCert, false);
            }
            catch (Exception storeException) {
                log.warn("Error storing client certificate that is not " +
                         "trusted.", storeException);
            }

            // Finally throw the original exception to be reported.
            throw e;
        }
    }

    // from X509TrustManager
    /**
     * @throws CertificateException
     *     Delegated from a call to {@link
     *     X509TrustManager#checkServerTrusted(X509Certificate[], String)}.
     *
     * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] certs,
                                   final String authType)
        throws CertificateException {
        // We don't store server certificates, so pass untouched to the
        // delegate.
        this.delegate.checkServerTrusted(certs, authType);
    }

    // from X509TrustManager
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final X509Certificate[] result = this.delegate.getAcceptedIssuers();

        return result;
    }
}
