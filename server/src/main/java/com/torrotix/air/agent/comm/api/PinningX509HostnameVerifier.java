/*
 * Hostname check that first runs an optional delegate and then requires the server's leaf
 * certificate to pass the public key pin held for that host. Only the session and socket forms can
 * succeed. The certificate and name forms have no session to read, so they always throw once the
 * delegate is done. A host with no pin in the directory is rejected.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.comm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.log4j.Logger;

public class PinningX509HostnameVerifier
        implements X509HostnameVerifier
{
    private static final Logger log = Logger.getLogger(PinningX509HostnameVerifier.class);
    
    
    private final PublicKeyPinDirectory pinDirectory;
    /**
     * May be null, in which case only the pin check runs.
     */
    private final X509HostnameVerifier delegate;

    
    public PinningX509HostnameVerifier(PublicKeyPinDirectory pinDirectory, X509HostnameVerifier delegate) {
        // getClass throws NullPointerException on a null directory, and the delegate is not
        // checked.
        pinDirectory.getClass();
        
        this.pinDirectory = pinDirectory;
        this.delegate = delegate;
    }

    
    @Override
    public boolean verify(String host, SSLSession session) {
        if (this.delegate != null) {
            if (!this.delegate.verify(host, session)) {
                return false;
            }
        }
        
        try {
            // An unverified peer makes this throw SSLPeerUnverifiedException, an IOException,
            // which is logged below and counts as failure.
            Certificate[] certs = session.getPeerCertificates();
            if (certs == null) {
                return false;
            }
            if (certs.length == 0) {
                return false;
            }
            // Only the first entry, the server's own certificate, is checked against the pin.
            if (!(certs[0] instanceof X509Certificate)) {
                return false;
            }
            return this.verifyPublicKeyPin(host, (X509Certificate) certs[0]);
        }
        catch (IOException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }
    
    @Override
    public void verify(String host, SSLSocket socket)
            throws IOException {
        if (this.delegate != null) {
            // A delegate failure throws here before any pin check, and verify(host, session) below
            // then runs the delegate a second time.
            this.delegate.verify(host, socket);
        }
        
        // A false result from the session check is turned into an IOException naming the host.
        if (!this.verify(host, socket.getSession())) {
            String msg =
                    "server public key does not match pinned public key: "
                            + "host=" + host;
            throw new IOException(msg);
        }
    }
    
    @Override
    public void verify(String host, X509Certificate cert)
            throws SSLException {
        if (this.delegate != null) {
            this.delegate.verify(host, cert);
        }
        
        throw new SSLException("insufficient information to check public key pin");
    }
    
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts)
            throws SSLException {
        if (this.delegate != null) {
            this.delegate.verify(host, cns, subjectAlts);
        }
        
        throw new SSLException("insufficient information to check public key pin");
    }
    
    
    private boolean verifyPublicKeyPin(String host, X509Certificate cert) {
        PublicKeyPin pin = this.pinDirectory.getPinForHost(host);
        if (pin == null) {
            return false;
        }
        
        PublicKeyPinHelper helper = new PublicKeyPinHelper(pin);
        
        try {
            if (log.isDebugEnabled()) {
                log.debug("Checking public key pin: host=" + host);
            }
            // A CertificateException from the helper is logged and counts as a mismatch.
            return helper.checkOrSetPinnedPublicKeyAndCertificate(cert);
        }
        catch (CertificateException e) {
            log.error("Public key pin check failed: host=" + host, e);
            return false;
        }
    }
}
