/*
 * Builds and parses the two messages of agent registration. The agent sends its certificate in an
 * envelope whose body is encoded with a random 16-byte session key. The server answers with the
 * API key pair's JSON, encoded with a second session key. Each session key travels RSA-wrapped in
 * the envelope header. The agent's key is wrapped with its private key and recovered with the
 * certificate's public key, and the server's key is wrapped with that public key and recovered
 * with the private key. The cipher and factories are shared instance state, so every method that
 * touches them runs under the instance lock.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.keytool.Extension;
import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.securedata.Envelope;
import com.torrotix.air.securedata.EnvelopeCodec;
import com.torrotix.air.securedata.JSONCodec;
import com.torrotix.air.securedata.SecretContainerDestroyable;
import com.torrotix.air.securedata.crypto.CryptoEngine;
import com.torrotix.integration.origami.commons.util.crypto.SecureEquals;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;

import org.codehaus.jettison.json.JSONException;

public class AgentRegistrationProtocol {

    /**
     * Supplied by the engine; it fills both session keys.
     */
    private final SecureRandom random;

    private final Base64Codec codec;

    private final JSONCodec jsonCodec;

    /**
     * A single Cipher is reinitialised on every call, so concurrent use would mix states; the
     * helpers that use it are synchronized.
     */
    private final Cipher cipher;

    private final KeyFactory keyFactory;

    private final CertificateFactory certificateFactory;


    public AgentRegistrationProtocol(CryptoEngine engine) throws GeneralSecurityException {
        random = engine.getRandom();
        codec = new Base64Codec();
        jsonCodec = new JSONCodec();
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        keyFactory = KeyFactory.getInstance("RSA");
        certificateFactory = CertificateFactory.getInstance("X.509");
    }


    /**
     * Generate an X509 certificate for an agent.
     * @return the generated certificate.
     * @throws GeneralSecurityException on error
     */
    public X509CertificateHelper generateAgentCertificate(String agentEndpointId)
            throws GeneralSecurityException {
        // Uses the same key size, signature algorithm and validity as
        // CertificateStore.generateSelfSignedCertificate, but only the certificate wrapper is
        // returned and nothing is stored.
        KeytoolHelper kh = new KeytoolHelper();
        KeyPair keyPair = kh.generateKeyPair("RSA", 2048);

        long now = System.currentTimeMillis();
        // Validity starts five minutes in the past and lasts 20 years of 365 days:
        // 1000*60*60*24*365*20 = 630,720,000,000 ms, which needs the long literals to avoid int
        // overflow.
        long begin = now - (1000L * 60L * 5L);
        long end = begin + (1000L * 60L * 60L * 24L * 365L * 20L);

        Extension subjectKeyIdentifier = new Extension(keyPair.getPublic(), false);
        subjectKeyIdentifier.SetExtensionIdentifierAsSubjectKey();

        X509Certificate certificate = (X509Certificate) kh.buildWithExtensions(
            "CN=ucd-agent-" + agentEndpointId,
            new Date(begin),
            new Date(end),
            keyPair,
            "SHA256WithRSA",
            Collections.singletonList(subjectKeyIdentifier));

        return new X509CertificateHelper(certificate);
    }


    public String createAgentRequest(CertificateKeyPair agentCertKeyPair) throws GeneralSecurityException {
        KeyPair keyPair = agentCertKeyPair.getKeyPair();
        Certificate agentCertificate = agentCertKeyPair.getCertificate();

        // These 16 random bytes are the secret EnvelopeCodec encodes the body with; destroy() is
        // called on them once encoding is done.
        SecretContainerDestroyable sessionKey0 = new SecretContainerDestroyable(new byte[16]);
        random.nextBytes(sessionKey0.getSecret());

        // the client encrypts the session key
        // with the private key from its keypair and sends it to the server
        byte[] cryptSessionKey0 = encrypt(keyPair.getPrivate(), sessionKey0.getSecret());
        // encrypt(PrivateKey, ...) applies the private exponent, so the public key from the
        // certificate carried in this same message undoes it.
        byte[] encodedCert = agentCertificate.getEncoded();

        Envelope envelope = new Envelope(encodedCert);
        Envelope.Header header = envelope.getHeader();
        header.setProperty("session-key", this.codec.encodeToString(cryptSessionKey0));
        // The certificate is carried twice, as the header property and as the body, so the
        // receiver can read the public key before it can decode the body.
        header.setProperty("certificate", this.codec.encodeToString(encodedCert));

        EnvelopeCodec codec = EnvelopeCodec.builder()
                              .setSecret(sessionKey0)
                              .build();
        codec.encodeBody(envelope);

        sessionKey0.destroy();
        return envelope.toString();
    }


    public X509CertificateHelper parseAgentRequest(String request)
            throws GeneralSecurityException, JSONException {
        Envelope envelope = Envelope.fromString(request);
        Envelope.Header header = envelope.getHeader();
        byte[] certBytes = this.codec.decodeFromString(header.getProperty("certificate"));
        byte[] cryptSessionKey0 = this.codec.decodeFromString(header.getProperty("session-key"));

        // This certificate comes from the header before any check, and its public key is used only
        // to unwrap the session key.
        X509CertificateHelper unsecuredCert = createCertificate(certBytes);
        SecretContainerDestroyable sessionKey0 = new SecretContainerDestroyable(
                decrypt(unsecuredCert.getPublicKey(), cryptSessionKey0));

        // now that we have the session key, we can decode the envelope and the
        // certificate body now have integrity
        EnvelopeCodec codec = EnvelopeCodec.builder()
                              .setSecret(sessionKey0)
                              .build();
        codec.decodeBody(envelope);
        sessionKey0.destroy();

        // sanity check
        if (!SecureEquals.secureEquals(certBytes, envelope.getBody())) {
            // Reached when the certificate in the header differs from the body decoded with the
            // session key that header unlocked.
            throw new GeneralSecurityException("certificate tampering detected");
        }

        // Built from the decoded body rather than the header bytes, which the check above has
        // shown to be equal.
        return createCertificate(envelope.getBody());
    }


    public String createServerResponse(X509CertificateHelper agentCertificate, APIKeyPair apiKeyPair)
            throws GeneralSecurityException, JSONException {

        // A second, independent session key encodes the response body.
        SecretContainerDestroyable sessionKey1 = new SecretContainerDestroyable(new byte[16]);
        random.nextBytes(sessionKey1.getSecret());

        PublicKey publicKey = agentCertificate.getPublicKey();
        // Only the holder of the certificate's private key can unwrap this; parseServerResponse
        // does it with decrypt(PrivateKey, ...).
        byte[] cryptSessionKey1 = encrypt(publicKey, sessionKey1.getSecret());

        // The body is the key pair's JSON turned into bytes by jsonCodec; parseServerResponse
        // reverses this with jsonCodec.decode.
        Envelope envelope = new Envelope(jsonCodec.encode(apiKeyPair.toJSON()));
        // the session key property is not protected by a signature
        envelope.getHeader().setProperty("session-key", this.codec.encodeToString(cryptSessionKey1));

        EnvelopeCodec codec = EnvelopeCodec.builder()
                              .setSecret(sessionKey1)
                              .build();
        codec.encodeBody(envelope);

        sessionKey1.destroy();

        return envelope.toString();
    }


    public APIKeyPair parseServerResponse(KeyPair keyPair, String response)
            throws GeneralSecurityException, JSONException {

        Envelope envelope = Envelope.fromString(response);
        byte[] cryptSessionKey1 =
            this.codec.decodeFromString(envelope.getHeader().getProperty("session-key"));

        // With any private key other than the one matching the certificate sent, this unwrap does
        // not give back the server's session key.
        SecretContainerDestroyable sessionKey1 = new SecretContainerDestroyable(
                decrypt(keyPair.getPrivate(), cryptSessionKey1));

        EnvelopeCodec codec = EnvelopeCodec.builder()
                              .setSecret(sessionKey1)
                              .build();
        codec.decodeBody(envelope);

        return APIKeyPair.fromJSON(jsonCodec.decode(envelope.getBody()));
    }


    /**
     * Synchronized like the cipher helpers because the single CertificateFactory is shared
     * instance state.
     */
    private synchronized X509CertificateHelper createCertificate(byte[] bytes)
            throws GeneralSecurityException {
        CertificateFactory certFactory = certificateFactory;
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
                new ByteArrayInputStream(bytes));
        return new X509CertificateHelper(cert);
    }


    /**
     * makeEncryptionKey rewraps the private key as a public key object, so the cipher accepts it
     * in ENCRYPT_MODE and applies the private exponent.
     */
    private synchronized byte[] encrypt(PrivateKey key, byte[] data)
            throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, makeEncryptionKey(key));
        return cipher.doFinal(data);
    }


    private synchronized byte[] encrypt(PublicKey key, byte[] data)
            throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }


    /**
     * Plain RSA decryption with the agent's private key, undoing encrypt(PublicKey, ...).
     */
    private synchronized byte[] decrypt(PrivateKey key, byte[] data)
            throws GeneralSecurityException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }


    /**
     * Counterpart of encrypt(PrivateKey, ...): makeDecryptionKey puts the public exponent in a
     * private key spec, so DECRYPT_MODE applies it.
     */
    private synchronized byte[] decrypt(PublicKey key, byte[] data)
            throws GeneralSecurityException {
        cipher.init(Cipher.DECRYPT_MODE, makeDecryptionKey(key));
        return cipher.doFinal(data);
    }


    /**
     * Derive a public key that represents an equivalent cryptographic key.
     *
     * @param key the key to convert to a public key.
     * @return the equivalent public key.
     * @throws GeneralSecurityException on error
     */
    private PublicKey makeEncryptionKey(PrivateKey key)
            throws GeneralSecurityException {
        // Called only from the synchronized encrypt, which the assertion checks when assertions
        // are enabled; keyFactory is shared state.
        assert Thread.holdsLock(this);

        // A private key that is not an RSAPrivateCrtKey throws ClassCastException; the public key
        // built here holds the modulus n with the private exponent d.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) key;
        RSAPublicKeySpec spec =
            new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPrivateExponent());

        return keyFactory.generatePublic(spec);
    }


    /**
     * Derive a key that represents an equivalent cryptographic key.
     *
     * @param key the key to convert to a private key.
     * @return the equivalent private key.
     * @throws GeneralSecurityException on error
     */
    private PrivateKey makeDecryptionKey(PublicKey key)
            throws GeneralSecurityException {
        assert Thread.holdsLock(this);

        // The mirror image: a private key object holding the modulus n with the public exponent e.
        RSAPublicKey publicKey = (RSAPublicKey) key;
        RSAPrivateKeySpec spec =
            new RSAPrivateKeySpec(publicKey.getModulus(), publicKey.getPublicExponent());

        return keyFactory.generatePrivate(spec);
    }
}
