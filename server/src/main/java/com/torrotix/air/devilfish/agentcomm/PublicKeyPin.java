package com.torrotix.air.devilfish.agentcomm;

/**
 * A remembered public key of a peer, kept as its certificate (Base64 DER), with the times
 * (milliseconds) the key and the certificate were last set.
 */
public interface PublicKeyPin {

    String getPinnedPublicKeyCertificate();

    void setPinnedPublicKeyCertificate(String certificate);

    void setPinnedPublicKeyModifiedDate(long date);

    void setPinnedPublicKeyCertificateModifiedDate(long date);
}
