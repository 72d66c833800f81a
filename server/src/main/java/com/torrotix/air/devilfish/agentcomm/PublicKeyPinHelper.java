package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.integration.origami.commons.util.crypto.SecureEquals;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 
 * Provides methods to check/set/clear a pinned public key of a PublicKeyPin entity.
 */
public class PublicKeyPinHelper {
    
    /**
     * Source of the modified dates. The package-private constructor accepts another Clock so the
     * stored times can be fixed.
     */
    static class Clock {
        
        long now() {
            return System.currentTimeMillis();
        }
    }
    
    private final PublicKeyPin pin;
    private final Clock clock;
    private final Base64Codec base64Codec;
    
    public PublicKeyPinHelper(PublicKeyPin pin) {
        this(pin, new Clock());
    }
    
    PublicKeyPinHelper(PublicKeyPin pin, Clock clock) {
        // getClass() throws NullPointerException on a null pin or clock here, at construction,
        // rather than on first use.
        pin.getClass();
        clock.getClass();
        
        this.pin = pin;
        this.clock = clock;
        
        this.base64Codec = new Base64Codec();
    }

    /**
     * Return the pin's pinned public key certificate decoded into an X509Certificate or null if 
     * the pin does not have a pinned public key set.
     * 
     * @throws CertificateException if there is a problem decoding the pinned certificate.
     */
    public X509Certificate getCertificate() throws CertificateException {
        byte[] certificate = getCertificateBytes();
        if (certificate == null) {
            return null;
        }
        
        // The stored string is Base64 of the certificate's encoded bytes. A corrupt value surfaces
        // as CertificateException here and in every caller that decodes the pin.
        return (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }
    
    /**
     * Set the pin's pinned public key certificate and pinned public key. This will update the public key modified 
     * and public key certificate modified date properties. The pin is *not* saved into the entity system.
     * 
     * @throws CertificateException if the certificate cannot be encoded.
     */
    public void replacePinnedPublicKeyAndCertificate(X509Certificate certificate) throws CertificateException {
        setPinnedPublicKeyAndCertificate(certificate, false);
    }
    
    /**
     * Clear the pin's pinned certificate and public key, updating the public key modified and public key certificate 
     * modified date properties. The pin is *not* saved into the entity system.
     * 
     * Does nothing if there is no certificate currently set.
     */
    public void clearCertificate() {
        // The pinned key is derived from the certificate, so clearing the certificate also clears
        // the key. Both dates therefore move.
        String certificate = this.pin.getPinnedPublicKeyCertificate();
        if (certificate != null) {
            long now = this.clock.now();
            this.pin.setPinnedPublicKeyCertificate(null);
            this.pin.setPinnedPublicKeyCertificateModifiedDate(now);
            this.pin.setPinnedPublicKeyModifiedDate(now);
        }
    }
    
    /**
     * Set the pin's pinned public key certificate and pinned public key if the public key of the certificate
     * matches that of the current pinned public key or a pinned certificate is not currently set. This method
     * does not save the changed pin to the entity system but does update the public key and public key certificate
     * modification date properties.
     * 
     * @throws CertificateException if the certificate cannot be encoded or the certificate public key differs from 
     *                              the currently set pinned public key.
     */
    public void setCertificate(X509Certificate certificate) throws CertificateException {
        setPinnedPublicKeyAndCertificate(certificate, true);
    }
    
    /**
     * Return the public key of the endpoint that should be pinned or null if a pinned public key of the entity
     * is not set.
     * 
     * @throws CertificateException if there is a problem decoding the pinned certificate..
     */
    public PublicKey getPublicKey() throws CertificateException {
        X509Certificate certificate = getCertificate();
        if (certificate == null) {
            return null;
        }
        return certificate.getPublicKey();
    }
    
    /**
     * Return true if there is a pinned public key set for the given entity.
     */
    public boolean isPublicKeyPinned() {
        // A key counts as pinned whenever the certificate string is non-null. The string is not
        // decoded here, so a corrupt value still reports true.
        return this.pin.getPinnedPublicKeyCertificate() != null;
    }
    
    /**
     * Compare the given public key to the entity's pinned public key. Return true if 
     * they are the same, false otherwise.
     * 
     * @throws CertificateException if there is a problem decoding the pinned certificate..
     */
    public boolean isPublicKeySameAsPinnedPublicKey(PublicKey publicKey) throws CertificateException {
        PublicKey pinnedPublicKey = getPublicKey();
        if (pinnedPublicKey == null) {
            return false;
        }
        return isSamePublicKey(publicKey, pinnedPublicKey);
    }
    
    /**
     * Check if the public key of the given certificate matches the entity's pinned public key. Returns
     * false if the public keys differ or if the entity does not currently have a pinned public key set.
     * 
     * @throws CertificateException if there is a problem decoding the pinned certificate..
     */
    public boolean checkPinnedPublicKey(X509Certificate peerCertificate) throws CertificateException {
        return checkOrSetPinnedPublicKeyAndCertificate(peerCertificate, false);
    }
    
    /**
     * Pins the given peer certificate's public key and certificate if no public key is currently pinned,
     * or updates the pinned certificate if its public key matches the pinned public key. Return true if
     * the public key matches or was newly pinned, false otherwise.
     * 
     * @throws CertificateException if there is a problem decoding the pinned certificate..
     */
    public boolean checkOrSetPinnedPublicKeyAndCertificate(X509Certificate peerCertificate) throws CertificateException {
        return checkOrSetPinnedPublicKeyAndCertificate(peerCertificate, true);
    }
    
    /**
     * Keys are compared by their encoded bytes, not by object equality, using a constant-time
     * comparison.
     */
    private boolean isSamePublicKey(PublicKey x, PublicKey y) {
        byte[] xBytes = x.getEncoded();
        byte[] yBytes = y.getEncoded();
        
        return SecureEquals.secureEquals(xBytes, yBytes);
    }
    
    private byte[] getCertificateBytes() {
        String certificate = this.pin.getPinnedPublicKeyCertificate();
        if (certificate == null) {
            return null;
        }
        return this.base64Codec.decodeFromString(certificate);
    }

    private boolean setCertificateBytes(byte[] bytes) {
        // Fails fast with NullPointerException on null bytes.
        bytes.getClass();
        String encoded = this.base64Codec.encodeToString(bytes);
        String pinned = this.pin.getPinnedPublicKeyCertificate();
        // Returns false when the same certificate is already stored, so callers leave the modified
        // dates untouched.
        if (pinned != null && SecureEquals.secureEquals(encoded, pinned)) {
            return false;
        }
        this.pin.setPinnedPublicKeyCertificate(encoded);
        return true; // modified
    }
    
    private void setPinnedPublicKeyAndCertificate(X509Certificate certificate, boolean checkPublicKeysMatch) 
            throws CertificateException {
        
        certificate.getClass();
        // One timestamp is shared so both dates set in this call are identical.
        long now = this.clock.now();
        byte[] certificateBytes = certificate.getEncoded();
        // Decodes the currently stored certificate. A corrupt stored value throws before anything
        // is changed.
        PublicKey pinnedPublicKey = getPublicKey();
        if (pinnedPublicKey != null) {
            boolean samePublicKey = isSamePublicKey(pinnedPublicKey, certificate.getPublicKey());
            
            // Only setCertificate enforces a match. replacePinnedPublicKeyAndCertificate may swap
            // in a different key.
            if (checkPublicKeysMatch && !samePublicKey) {
                throw new CertificateException("certificate public key does not matched pinned public key");
            }
            
            // Dates move only when the stored string actually changed. Re-pinning the identical
            // certificate changes nothing.
            if (setCertificateBytes(certificateBytes)) { 
                // A renewed certificate with the same key bumps only the certificate date. The key
                // date moves only when the key itself changed.
                if (!samePublicKey) {
                    this.pin.setPinnedPublicKeyModifiedDate(now);
                }

                this.pin.setPinnedPublicKeyCertificateModifiedDate(now);
            }
        }
        else {
            // With nothing pinned, the store always succeeds and both dates are set.
            setCertificateBytes(certificateBytes);

            this.pin.setPinnedPublicKeyModifiedDate(now);
            this.pin.setPinnedPublicKeyCertificateModifiedDate(now);
        }
    }
    
    private boolean checkOrSetPinnedPublicKeyAndCertificate(X509Certificate peerCertificate, boolean updatePinnedCertificate) 
            throws CertificateException {
        
        peerCertificate.getClass();
        
        boolean publicKeyValid = false;
        if (isPublicKeyPinned()) {
            // Throws rather than returning false if the stored certificate cannot be decoded.
            publicKeyValid = isPublicKeySameAsPinnedPublicKey(peerCertificate.getPublicKey());
            // The key already matched, so setCertificate will not throw here. It stores the peer's
            // certificate, which may be a renewal with the same key.
            if (updatePinnedCertificate && publicKeyValid) {
                // update the pinned public key certificate
                setCertificate(peerCertificate);
            }
        }
        else if (updatePinnedCertificate) {
            // set the pinned public key and certificate
            setCertificate(peerCertificate);
            publicKeyValid = true;
        }
        // False when nothing is pinned and updating is off, or when the keys differ.
        return publicKeyValid;
    }
}
