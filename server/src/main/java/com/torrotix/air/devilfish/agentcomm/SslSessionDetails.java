package com.torrotix.air.devilfish.agentcomm;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Snapshot of values read from an SSLSession at one moment. Later changes to the session are not
 * reflected, except through getSession().
 */
public class SslSessionDetails {
    private final SSLSession session;
    private final String cipherSuite;
    private final String protocol;
    private final X500Principal peerPrincipal;
    private final List<X509Certificate> peerCertificateChain;
    
    public static SslSessionDetails createEmpty() {
        // Every value is null or empty. getPeerName and getPeerPublicKeyString then return
        // "<unknown>".
        return new SslSessionDetails(null, null, null, null, Collections.emptyList());
    }
    
    public static SslSessionDetails createFromSSLSession(SSLSession session) {
        String cipherSuite = session.getCipherSuite();
        String protocol = session.getProtocol();
        Principal principal = null;
        Certificate[] chain = null;
        // Both reads share one try. If the principal throws, the chain is never read. If only the
        // chain throws, the principal is kept.
        try {
            principal = session.getPeerPrincipal();
            chain = session.getPeerCertificates();
        }
        catch (SSLPeerUnverifiedException e) {
            // peer not verified; principal and chain stay unknown
        }
        X500Principal peerPrincipal = null;
        // A principal that is not an X500Principal is reported as null.
        if (principal instanceof X500Principal) {
            peerPrincipal = (X500Principal) principal;
        }
        
        List<X509Certificate> certs = new ArrayList<>();
        if (chain != null) {
            for (Certificate c : chain) {
                // The list is either the whole chain or empty, never partial, so index 0 is always
                // the peer's own certificate.
                if (!(c instanceof X509Certificate)) {
                    certs.clear();
                    break;
                }
                certs.add((X509Certificate) c);
            }
        }
        return new SslSessionDetails(session, cipherSuite, protocol, peerPrincipal, certs);
    }
    
    public SslSessionDetails(SSLSession session, 
                             String cipherSuite, 
                             String protocol, 
                             X500Principal peerPrincipal, 
                             List<X509Certificate> peerCertificateChain) {
        
        this.session = session;
        this.cipherSuite = cipherSuite;
        this.protocol = protocol;
        this.peerPrincipal = peerPrincipal;
        // Defensive copy, so later changes to the caller's list are not seen. A null list throws
        // NullPointerException.
        this.peerCertificateChain = Collections.unmodifiableList(new ArrayList<>(peerCertificateChain));
    }

    public SSLSession getSession() {
        return this.session;
    }
    
    /**
     * Gets the SSL cipher suite of this session.
     */
    public String getCipherSuite() {
        return this.cipherSuite;
    }

    /**
     * Gets the SSL protocol version of this session.
     */
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Gets the principal of the peer, or null if for some reason the 
     * peer principal could not be found.
     */
    public X500Principal getPeerPrincipal() {
        return this.peerPrincipal;
    }
    
    /**
     * Gets the certificate chain of the peer, or an empty list if for 
     * some reason the chain could not be found.
     */
    public List<X509Certificate> getPeerCertificateChain() {
        return this.peerCertificateChain;
    }
    
    /**
     * Gets the certificate of the peer or return null if for some 
     * reason it could not be found.
     */
    public X509Certificate getPeerCertificate() {
        if (this.peerCertificateChain.isEmpty()) {
            return null;
        }
        return this.peerCertificateChain.get(0);
    }
    
    /**
     * Gets the public key of the peer or return null if for some 
     * reason it could not be found.
     */
    public PublicKey getPeerPublicKey() {
        X509Certificate c = getPeerCertificate();
        if (c == null) {
            return null;
        }
        return c.getPublicKey();
    }
    
    /**
     * Gets the principal name of the peer (same as getPeerPrincipal().getName() but
     * allows for nulls).
     */
    public String getPeerName() {
        X500Principal peer = getPeerPrincipal();
        if (peer == null) {
            return "<unknown>";
        }
        return peer.getName();
    }
    
    /**
     * Gets the public key of the peer as a hex string or <unknown> 
     * if the public key was not available. 
     */
    public String getPeerPublicKeyString() {
        PublicKey pubkey = getPeerPublicKey();
        byte[] bytes;
        // An empty key encoding is treated the same as a missing key.
        if (pubkey == null || (bytes = pubkey.getEncoded()).length == 0) {
            return "<unknown>";
        }
        
        Formatter fmt = new Formatter();
        try {
            for (byte b : bytes) {
                // Formatter adds 256 to negative bytes, so each byte prints as two uppercase
                // digits. For example, {0x0A, 0xFF} gives ":0A:FF".
                fmt.format(":%02X", b);
            }
            // Drops the leading colon, giving "0A:FF". The array is non-empty here, so there is
            // always one to drop.
            return fmt.toString().substring(1);
        }
        finally {
            fmt.close();
        }
    }
}
