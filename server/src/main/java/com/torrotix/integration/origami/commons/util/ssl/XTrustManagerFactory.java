/*
 * Trust manager factory provider that ignores key store input and rejects parameter-based
 * initialization. On each request it returns a freshly built single-element array holding a new
 * OpenX509TrustManager.
 */
package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * {@link TrustManagerFactorySpi} implementation that:
 *
 * <ul>
 *   <li>Always return an {@link OpenX509TrustManager}.</li>
 * </ul>
 */
@BridgeMethodsAdded
public class XTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * Accepts any key store, including null, and keeps nothing from it, so initialization has no
     * effect on the managers returned.
     */
    @Override
    protected void engineInit(KeyStore keystore) {
        // Nothing to do
    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerParams)
        throws InvalidAlgorithmParameterException {

        // Parameter objects are refused outright, so only the KeyStore form of initialization
        // succeeds.
        throw new InvalidAlgorithmParameterException(
            "XTrustManagerFactory cannot be initialized using ManagerFactoryParameters");
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // Always return just the OpenX509TrustManager.
        List<TrustManager> managerList = new ArrayList<TrustManager>();
        managerList.add(new OpenX509TrustManager());

        return managerList.toArray(new TrustManager[managerList.size()]);
    }
}
