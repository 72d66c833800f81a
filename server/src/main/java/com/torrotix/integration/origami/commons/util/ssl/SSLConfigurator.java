/*
 * Builds TLS socket factories whose protocols and cipher suites are chosen by a pluggable policy.
 * The constructor creates one SSLSocketConfig that asks the policy what to enable. It wraps the
 * context's client and server factories with that config. It then loads the policy class named by
 * a system property, or falls back to SSLConfiguratorDefaultPolicy. Sockets and engines made
 * elsewhere can be passed to the configure methods for the same treatment. The getEnabled methods
 * report what the policy would choose, and the server's supported protocols are found once by
 * opening a temporary server socket and then cached.
 */
package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.logging.LogUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class SSLConfigurator {
    
    /**
     * System property which specifies the policy implementation class name.
     * <p>
     * Default: null
     * <p>
     * Any value for this property must identify a publicly accessible implementation of {@link SSLConfiguratorPolicy}
     */
    public static final String POLICY_CLASS_PROPERTY = "SSLConfigurator.policyClass";

    /**
     * Null key managers, trust managers and random make the provider use its defaults for each; a
     * context must be initialized before its factories can be obtained.
     */
    private static SSLContext init(SSLContext context)
    throws KeyManagementException {
        context.init(null, null, null);
        return context;
    }
    
    private static final Logger log = Logger.getLogger(SSLConfigurator.class);
    
    SSLContext context;
    SSLSocketFactory socketFactory;
    SSLServerSocketFactory serverSocketFactory;
    SSLSocketConfig config;
    SSLConfiguratorPolicy policy;
    /**
     * Cache for initSupportedServerProtocols; volatile so that other threads see the
     * double-checked lazy fill once it is set.
     */
    private volatile String[] serverProtocols = null;
    
    public SSLConfigurator()
    throws IOException, NoSuchAlgorithmException, KeyManagementException {
        this(init(SSLContext.getInstance("TLS")));
    }
    
    public SSLConfigurator(SSLContext context)
    throws IOException {
        this.context = context;
        // This config reads the policy field each time it runs, so it must not run before the
        // policy is assigned below; nothing in the constructor creates a socket before that
        // assignment.
        this.config = new SSLSocketConfig() {
            public void configure(SSLSocket socket) {
                String[] supportedProtos = socket.getSupportedProtocols();
                // Client sockets pass server=false, so the default policy also drops SSLv2Hello
                // for them.
                String[] enabledProtos = policy.enabledProtocols(supportedProtos, false);
                socket.setEnabledProtocols(enabledProtos);

                String[] supportedCiphers = socket.getSupportedCipherSuites();
                String[] enabledCiphers = policy.enabledCipherSuites(supportedCiphers);
                socket.setEnabledCipherSuites(enabledCiphers);
            }
            public void configure(SSLServerSocket socket) {
                String[] supportedProtos = socket.getSupportedProtocols();
                // Server sockets pass server=true, which lets a policy keep protocols it drops for
                // clients, such as SSLv2Hello in the default policy.
                String[] enabledProtos = policy.enabledProtocols(supportedProtos, true);
                socket.setEnabledProtocols(enabledProtos);

                String[] supportedCiphers = socket.getSupportedCipherSuites();
                String[] enabledCiphers = policy.enabledCipherSuites(supportedCiphers);
                socket.setEnabledCipherSuites(enabledCiphers);
            }
        };
        this.socketFactory = wrap(context.getSocketFactory());
        this.serverSocketFactory = wrap(context.getServerSocketFactory());

        // A named class needs an accessible no-argument constructor and must implement
        // SSLConfiguratorPolicy; any failure to load, instantiate or cast is rethrown unchecked
        // and aborts construction.
        String policyClassName = System.getProperty(POLICY_CLASS_PROPERTY);
        if (policyClassName != null) {
            try {
                policy = (SSLConfiguratorPolicy) Class.forName(policyClassName).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not create policy instance " + policyClassName + ": " + e.toString(), e);
            }
        }
        else {
            policy = new SSLConfiguratorDefaultPolicy();
        }

        // Trace logging only, but initSupportedServerProtocols opens and closes a server socket on
        // an ephemeral port and also fills the serverProtocols cache.
        if (LogUtil.isTraceEnabled(log)) {
            String[] serverSupportedProtos = initSupportedServerProtocols();
            String[] clientSupportedProtos = getContext().createSSLEngine().getSupportedProtocols();
            String[] serverSupportedCipherSuites = context.getServerSocketFactory().getSupportedCipherSuites();
            String[] clientSupportedCipherSuites = context.getSocketFactory().getSupportedCipherSuites();

            LogUtil.logTrace(log, "Server Supported Protocols: " + Arrays.toString(serverSupportedProtos));
            LogUtil.logTrace(log, "Server Enabled Protocols: " + Arrays.toString(getEnabledServerProtocols()));
            LogUtil.logTrace(log, "Client Supported Protocols: " + Arrays.toString(clientSupportedProtos));
            LogUtil.logTrace(log, "Client Enabled Protocols: " + Arrays.toString(getEnabledClientProtocols()));
            LogUtil.logTrace(log, "Server Supported CipherSuites: " + Arrays.toString(serverSupportedCipherSuites));
            LogUtil.logTrace(log, "Server Enabled CipherSuites: " + Arrays.toString(getEnabledServerCiphers()));
            LogUtil.logTrace(log, "Client Supported CipherSuites: " + Arrays.toString(clientSupportedCipherSuites));
            LogUtil.logTrace(log, "Client Enabled CipherSuites: " + Arrays.toString(getEnabledClientCiphers()));
        }
    }
    
    public SSLContext getContext() {
        return context;
    }
    
    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }
    
    public SSLServerSocketFactory getServerSocketFactory() {
        return serverSocketFactory;
    }
    
    /**
     * Any client factory, not only this context's, can be wrapped with the shared policy config.
     */
    public SSLSocketFactory wrap(SSLSocketFactory socketFactory) {
        ConfigurableSSLSocketFactory cSocketFactory = new ConfigurableSSLSocketFactory(socketFactory);
        cSocketFactory.addSocketConfigurator(config);
        return cSocketFactory;
    }
    
    public SSLServerSocketFactory wrap(SSLServerSocketFactory socketFactory) {
        ConfigurableSSLServerSocketFactory cSocketFactory = new ConfigurableSSLServerSocketFactory(socketFactory);
        cSocketFactory.addSocketConfigurator(config);
        return cSocketFactory;
    }
    
    /**
     * Engines always pass server=true, whatever their client mode, so client-only removals in a
     * policy, such as SSLv2Hello in the default policy, do not apply here.
     */
    public void configure(SSLEngine engine) {
        String[] supportedProtos = engine.getSupportedProtocols();
        String[] enabledProtos = policy.enabledProtocols(supportedProtos, true);
        engine.setEnabledProtocols(enabledProtos);

        String[] supportedCiphers = engine.getSupportedCipherSuites();
        String[] enabledCiphers = policy.enabledCipherSuites(supportedCiphers);
        engine.setEnabledCipherSuites(enabledCiphers);
    }
    
    public void configure(SSLSocket socket) {
        config.configure(socket);
    }

    public void configure(SSLServerSocket socket) {
        config.configure(socket);
    }
    
    /**
     * The first call may open a temporary server socket and throw IOException if that fails; later
     * calls reuse the cached list.
     */
    public String[] getEnabledServerProtocols()
    throws IOException {
        String[] supportedProtos = initSupportedServerProtocols();
        return policy.enabledProtocols(supportedProtos, true);
    }

    private String[] initSupportedServerProtocols() 
    throws IOException {
        // The unlocked read skips the lock once the cache is filled. The second check inside the
        // lock stops two threads from both probing.
        if (serverProtocols == null) {
            synchronized (this) {
                if (serverProtocols == null) {
                    // Port 0 binds an ephemeral port. The socket comes from the wrapped factory,
                    // so the policy configures it, but only its supported protocols are read and
                    // the finally block closes it.
                    SSLServerSocket sock = (SSLServerSocket) getServerSocketFactory().createServerSocket(0);
                    try {
                        serverProtocols = sock.getSupportedProtocols();
                    } finally {
                        sock.close();
                    }
                }
            }
        }
        return serverProtocols;
    }
    
    public String[] getEnabledClientProtocols()
    throws IOException {
        String[] protos;
        // A new engine is made on every call rather than cached, and it is closed in both
        // directions after its supported protocols are read.
        SSLEngine engine = getContext().createSSLEngine();
        try { 
          protos = engine.getSupportedProtocols();
        }
        finally { 
          engine.closeInbound();
          engine.closeOutbound();
        }
        return policy.enabledProtocols(protos, false);
    }

    public String[] getEnabledServerCiphers() {
        // ConfigurableSSLServerSocketFactory forwards this query to the context's factory, so the
        // policy filters the provider's raw supported list.
        String[] supportedCipherSuites = getServerSocketFactory().getSupportedCipherSuites();
        return policy.enabledCipherSuites(supportedCipherSuites);
    }
    
    public String[] getEnabledClientCiphers() {
        // The same filter as for the server is applied, so client and server results differ only
        // where the supported lists differ.
        String[] supportedCipherSuites = getSocketFactory().getSupportedCipherSuites();
        return policy.enabledCipherSuites(supportedCipherSuites);
    }
    
}
