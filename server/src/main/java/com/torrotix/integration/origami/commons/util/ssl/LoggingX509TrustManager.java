package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.Check;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class LoggingX509TrustManager
implements X509TrustManager {
    
    private static final Logger defaultLog = Logger.getLogger(LoggingX509TrustManager.class);

    /**
     * Wraps an array of trust manages with a logging trust manager.
     * <ul><li>Only trust managers which implement {@link X509TrustManager} will be wrapped.</li>
     * <li>Log messages will be emitted using log4j with the {@link LoggingX509TrustManager} class identified as the source class.</li>
     * </ul>
     */
    public static TrustManager[] wrap(TrustManager[] managers) {
        return wrap(managers, defaultLog);
    }

    /**
     * Wraps an array of trust manages with a logging trust manager.
     * <ul><li>Only trust managers which implement {@link X509TrustManager} will be wrapped.</li>
     * <li>Log messages will be emitted using provided <i>log</i>.</li>
     * </ul>
     */
    public static TrustManager[] wrap(TrustManager[] managers, Logger log) {
        if (managers != null) {
            for (int i = 0; i < managers.length; i++) {
                TrustManager manager = managers[i];
                if (manager instanceof X509TrustManager) {
                    X509TrustManager x509Manager = (X509TrustManager)manager;
                    x509Manager = new LoggingX509TrustManager(x509Manager, log);
                    managers[i] = x509Manager;
                }
            }
        }
        return managers;
    }
    
    private final X509TrustManager delegate;
    private final String delegateName;
    private final Logger log;
    
    /**
     * Constructs a new logging trust manager for the delegate using log4j 
     * with {@link LoggingX509TrustManager} class identified as the source class.
     */
    public LoggingX509TrustManager(X509TrustManager delegate) {
        this(delegate, defaultLog);
    }

    /**
     * Constructs a new logging trust manager for the delegate
     */
    public LoggingX509TrustManager(X509TrustManager delegate, Logger log) {
        this.delegate = Check.nonNull(delegate, "delegate");
        this.log = Check.nonNull(log, "log");
        this.delegateName = delegate.getClass().getName();
    }
    
    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException 
    {
        if (log.isDebugEnabled()) { 
            log.debug(delegateName + ".checkClientTrusted(" + extractNames(chain) + ", " + authType + ")");
        }
        try { 
            delegate.checkClientTrusted(chain, authType);
        }
        catch (CertificateException e) { 
            if (log.isDebugEnabled()) {
                log.debug(delegateName + ".checkClientTrusted() rejected certificate chain", e);
            } 
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException 
    {
        if (log.isDebugEnabled()) { 
            log.debug(delegateName + ".checkServerTrusted(" + extractNames(chain) + ", " + authType + ")");
        }
        try {
            delegate.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e) { 
            if (log.isDebugEnabled()) {
                log.debug(delegateName + ".checkServerTrusted() rejected certificate chain", e);
            } 
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] issuers = delegate.getAcceptedIssuers();
        if (log.isDebugEnabled()) {
            if (issuers == null) { 
                log.debug(delegateName + ".getAcceptedIssuers() = null");
            }
            else { 
                log.debug(delegateName + ".getAcceptedIssuers() = " + extractNames(issuers));
            }
        }
        return issuers;
    }
    
    private List<String> extractNames(X509Certificate[] certs) {
        List<String> result = new ArrayList();
        for (X509Certificate cert : certs) { 
            String certName = "null";
            if (cert != null) {
                String subjectDnName = "<unknown>";
                Principal subjectDN = cert.getSubjectDN();
                if (subjectDN != null) { 
                    String name = subjectDN.getName();
                    if (name != null) {
                        subjectDnName = name;
                    }
                }
                certName = subjectDnName;
            }
            result.add(certName);
        }
        return result;
    }

}
