/*
 * Checks the server's TLS certificate against a stored public key pin and, optionally, checks that
 * the certificate names the expected host. The base class drives both steps. startPinCheck looks
 * up the pin for the host in the channel's ServerUri attribute and reports the outcome through the
 * promise. verifyPeerHostName compares the certificate with the host name given at construction,
 * so the two steps can use different host names. On a mismatch, getPeerCertificateHostName
 * collects the names the certificate does carry for the failure result.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.log4j.Logger;

public class PublicKeyPinHandler extends PublicKeyPinHandlerBase {

    private static final Logger log = Logger.getLogger(PublicKeyPinHandler.class);

    private final PublicKeyPinDirectory pinDirectory;
    /**
     * Host name matched against the certificate in verifyPeerHostName; the pin lookup uses the
     * channel's ServerUri host instead.
     */
    private final String targetHostName;
    private final boolean verifyHostName;

    public PublicKeyPinHandler(
            final PublicKeyPinDirectory pinDirectory,
            final String targetHostName,
            final boolean verifyHostName) {
        super("SSL");

        if (pinDirectory == null) {
            throw new NullPointerException("pinDirectory");
        }
        if (targetHostName == null) {
            throw new NullPointerException("targetHostName");
        }

        this.pinDirectory = pinDirectory;
        this.targetHostName = targetHostName;
        this.verifyHostName = verifyHostName;
    }

    @Override
    protected void startPinCheck(final ChannelHandlerContext handlerContext, final Promise<Boolean> promise) {
        final String serverHostName = getServerIdentity(handlerContext);
        // Only the lookup and the check are inside the try, so an exception from getServerIdentity
        // propagates to the caller rather than failing the promise; any exception inside the try
        // fails the promise instead.
        try {
            final PublicKeyPin localPin = pinDirectory.getPinForHost(serverHostName);

            final PublicKeyPinHelper pinHelper = new PublicKeyPinHelper(localPin);
            // The promise completes with the helper's boolean result for the peer certificate
            // checked against the pin the directory holds for this host.
            promise.setSuccess(pinHelper.checkOrSetPinnedPublicKeyAndCertificate(this.getPeerCertificate()));
        }
        catch (final Throwable thr) {
            promise.setFailure(thr);
        }
    }

    /**
     * Reads the host from the URI the connection was opened for; a missing attribute and a URI
     * without a host part, such as an opaque URI, both raise a RuntimeException.
     */
    private String getServerIdentity(final ChannelHandlerContext handlerContext) {
        final URI serverUri = handlerContext.channel().attr(UCDAttrKeys.ServerUri).get();
        if (serverUri == null) {
            throw new RuntimeException("BUG: no server URI");
        }

        final String serverHostName = serverUri.getHost();
        if (serverHostName == null) {
            throw new RuntimeException("BUG: no server host name");
        }

        return serverHostName;
    }

    @Override
    protected PeerHostNameVerificationResult verifyPeerHostName(final ChannelHandlerContext handlerContext) {
        // With verification disabled the result is OK without looking at the certificate.
        if (!this.verifyHostName) {
            return PeerHostNameVerificationResult.OK;
        }

        final X509Certificate peerCert = getPeerCertificate();

        try {
            // The verifier throws SSLException when targetHostName matches neither the
            // certificate's CN nor its DNS subject alternative names; returning normally means a
            // match.
            SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(targetHostName, peerCert);
            return PeerHostNameVerificationResult.OK;
        }
        catch (final SSLException e) {
            log.debug("Actual verification result: " + e.getMessage(), e);

            // The debug log keeps the verifier's own message, while the result carries the
            // expected name and the names the certificate offered.
            return PeerHostNameVerificationResult.failed(targetHostName, getPeerCertificateHostName());
        }
    }

    private String getPeerCertificateHostName() {
        final X509Certificate peerCert = getPeerCertificate();
        final String[] cns = AbstractVerifier.getCNs(peerCert);
        final String[] sans = AbstractVerifier.getDNSSubjectAlts(peerCert);

        final List<String> hostNames = new ArrayList<String>();

        // first CN is special
        if (cns != null && cns.length > 0) {
            hostNames.add(cns[0]);
        }

        if (sans != null && sans.length > 0) {
            hostNames.addAll(Arrays.asList(sans));
        }

        if (hostNames.isEmpty()) {
            return "<none>";
        }

        return StringUtils.join(hostNames, ',');
    }

}
