package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Channel attribute keys for the peer seen in the TLS handshake.
 */
public final class PinAttrs {

    public static final AttributeKey<X500Principal> PeerIdentity = AttributeKey.valueOf("PeerIdentity");
    public static final AttributeKey<X509Certificate> PeerCertificate = AttributeKey.valueOf("PeerCertificate");
    public static final AttributeKey<PublicKey> PeerPublicKey = AttributeKey.valueOf("PeerPublicKey");

    /**
     * @return the peer's certificate subject, or "&lt;unknown&gt;" before the handshake
     */
    public static String getPeerName(AttributeMap chOrCtx) {
        X500Principal peer = chOrCtx.attr(PeerIdentity).get();
        return peer == null ? "<unknown>" : peer.getName();
    }

    private PinAttrs() {
    }
}
