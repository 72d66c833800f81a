/*
 * start builds one SSLContext from a keystore file and the constructor flags. It also registers
 * the broker transport scheme with ActiveMQ, pointing back at this object, and keeps the context
 * until stop clears it. The socket factory getters read that context and throw
 * IllegalStateException before start or after stop. The server factory wraps every socket to apply
 * the mutual-authentication flag. Trust is chosen in rising precedence: the keystore's
 * certificates, an accept-everything manager when trustAll is set, then a per-check reread of the
 * keystore file wrapped with the certificate store. All public methods synchronize on the
 * instance.
 */
package com.torrotix.air.net;

import com.torrotix.air.net.jms.SocketFactoryStrategyTransportFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.integration.origami.commons.util.ssl.StoringX509TrustManager;
import com.torrotix.integration.origami.commons.util.ssl.X509CertStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.activemq.transport.TransportFactory;
import org.apache.log4j.Logger;

/**
 * TLS sockets keyed by a keystore. The keystore is also the trust store, unless this side trusts
 * any peer certificate; the accepting side asks peers for a certificate under mutual
 * authentication. Passwords may be given encrypted. With a certificate store, the accepting side
 * keeps the certificates peers present in it, and trusts those of the keystore file as it stands at
 * each connection, so a certificate the store adds to the file counts from the next connection on.
 */
public class SocketFactoryStrategySecure implements SocketFactoryStrategy {

    private static final Logger log = Logger.getLogger(SocketFactoryStrategySecure.class);

    /**
     * Path of a file read as KeyStore.getDefaultType(); null or a path that is not a regular file
     * leaves this side without keys.
     */
    private final String keystorePath;
    private final String keystorePassword;
    /**
     * Unlocks the private keys; the shorter constructors reuse the keystore password here.
     */
    private final String keyPassword;
    private final boolean mutualAuth;
    private final boolean trustAll;
    private final X509CertStore certStore;
    /**
     * Non-null exactly while started; guarded by this object's lock.
     */
    private SSLContext context;

    public SocketFactoryStrategySecure(String keystorePath, String keystorePassword, boolean mutualAuth) {
        this(keystorePath, keystorePassword, keystorePassword, mutualAuth, false);
    }

    /**
     * @param trustAll true to accept any certificate of the peer
     */
    public SocketFactoryStrategySecure(String keystorePath, String keystorePassword, boolean mutualAuth,
            boolean trustAll) {
        this(keystorePath, keystorePassword, keystorePassword, mutualAuth, trustAll);
    }

    /**
     * @param certStore keeps the certificates of peers under mutual authentication, or null
     */
    public SocketFactoryStrategySecure(String keystorePath, String keystorePassword, boolean mutualAuth,
            X509CertStore certStore) {
        // trustAll is fixed to false here, and this is the only public route to a certificate
        // store, so the store and trustAll never meet.
        this(keystorePath, keystorePassword, keystorePassword, mutualAuth, false, certStore);
    }

    public SocketFactoryStrategySecure(String keystorePath, String keystorePassword, String keyPassword,
            boolean mutualAuth, boolean trustAll) {
        this(keystorePath, keystorePassword, keyPassword, mutualAuth, trustAll, null);
    }

    private SocketFactoryStrategySecure(String keystorePath, String keystorePassword, String keyPassword,
            boolean mutualAuth, boolean trustAll, X509CertStore certStore) {
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.keyPassword = keyPassword;
        this.mutualAuth = mutualAuth;
        this.trustAll = trustAll;
        this.certStore = certStore;
    }

    @Override
    public synchronized void start() throws Exception {
        // A second start while running does nothing, so the broker and connection strategies can
        // each call start on the same instance.
        if (context == null) {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;
            File keystoreFile = keystorePath == null ? null : new File(keystorePath);
            // isFile is false for a missing path or a directory. keyManagers and trustManagers
            // then stay null, which SSLContext.init reads as no local keys and the platform's
            // default trust.
            if (keystoreFile != null && keystoreFile.isFile()) {
                KeyStore keyStore = loadKeyStore(keystoreFile);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // A wrong key password throws here, before context is set, so the strategy stays
                // unstarted.
                kmf.init(keyStore, password(keyPassword));
                keyManagers = kmf.getKeyManagers();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The keystore doubles as the trust store: its certificates become the trusted
                // ones.
                tmf.init(keyStore);
                trustManagers = tmf.getTrustManagers();
            }
            else {
                log.warn("No keystore at " + keystorePath + "; this side has no certificate");
            }
            // Replaces whatever trust managers were built above, whether keystore-based or null.
            if (trustAll) {
                trustManagers = new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } };
            }
            // Checked last, so it overrides both earlier choices. keystoreFile may be null or
            // absent here; every trust check then fails with a CertificateException from current.
            if (mutualAuth && certStore != null) {
                trustManagers = StoringX509TrustManager.wrap(new TrustManager[] { keystoreFileTrustManager(keystoreFile) },
                        certStore);
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);
            // Assigned only after init succeeds, so a failed start leaves context null and start
            // can be retried.
            context = sslContext;
            // Registered on each successful start. The factory asks this strategy for sockets on
            // demand, so after stop ah3 connections fail with IllegalStateException until start
            // runs again.
            TransportFactory.registerTransportFactory(TRANSPORT_SCHEME, new SocketFactoryStrategyTransportFactory(this));
        }
    }

    @Override
    public synchronized void stop() {
        // Leaves the transport registration in place and does not touch sockets already open.
        context = null;
    }

    @Override
    public synchronized SocketFactory getSocketFactory() {
        return started().getSocketFactory();
    }

    @Override
    public synchronized ServerSocketFactory getServerSocketFactory() {
        // The factory is captured now, so the returned wrapper keeps using this context even
        // across a later stop and start.
        final ServerSocketFactory factory = started().getServerSocketFactory();
        return new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                // Each of the four overloads delegates and then applies the client-auth setting,
                // so no path yields a server socket without it.
                return auth(factory.createServerSocket());
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return auth(factory.createServerSocket(port));
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return auth(factory.createServerSocket(port, backlog));
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                return auth(factory.createServerSocket(port, backlog, address));
            }
        };
    }

    /**
     * The cast holds because the factory comes from an SSLContext. setNeedClientAuth(false) also
     * clears any earlier want-client-auth setting, while true makes the handshake fail for a peer
     * without a certificate.
     */
    private ServerSocket auth(ServerSocket socket) {
        ((SSLServerSocket) socket).setNeedClientAuth(mutualAuth);
        return socket;
    }

    /**
     * Trusts the certificates of the keystore file as it stands at each check. It names no accepted
     * issuers, so that a peer presents its certificate whoever signed it, and one not trusted yet
     * reaches the certificate store.
     */
    private X509TrustManager keystoreFileTrustManager(final File keystoreFile) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Delegates to a manager built fresh from the file, so trust follows edits to the
                // file without a restart.
                current().checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                current().checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            private X509TrustManager current() throws CertificateException {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // The whole keystore file is read and parsed again on every trust check, that
                    // is, once per handshake.
                    tmf.init(loadKeyStore(keystoreFile));
                    // Takes the first manager the default factory returns and casts it to
                    // X509TrustManager.
                    return (X509TrustManager) tmf.getTrustManagers()[0];
                }
                catch (Exception e) {
                    // Any failure, including a null or missing file, becomes a
                    // CertificateException, which fails only that handshake and not the strategy.
                    throw new CertificateException("Cannot read the trusted certificates of " + keystoreFile, e);
                }
            }
        };
    }

    private KeyStore loadKeyStore(File keystoreFile) throws Exception {
        // Uses the platform default type, so a file in another format fails to load.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keystoreFile);
        try {
            keyStore.load(in, password(keystorePassword));
        }
        finally {
            // Closed even when load throws, for example on a wrong password.
            in.close();
        }
        return keyStore;
    }

    private SSLContext started() {
        if (context == null) {
            throw new IllegalStateException("SocketFactoryStrategySecure is not started");
        }
        return context;
    }

    /**
     * null passes through as null; a string that CryptStringUtil reports as encrypted is decrypted
     * first, and any other string is used as written.
     */
    private static char[] password(String password) throws Exception {
        if (password == null) {
            return null;
        }
        return (CryptStringUtil.isEncrypted(password) ? CryptStringUtil.decrypt(password) : password).toCharArray();
    }
}
