/*
 * Builds and runs a relay in front of a remote codestation server, configured entirely from system
 * properties. The constructor reads and normalizes settings through configure, then picks one of
 * two wirings: with replication enabled, a local blob store and pointer store under var/repository
 * are connected over HTTP to the server; otherwise a non-replicating service forwards requests
 * through a codestation client. Either way a REST server is built at the listen address under the
 * /codestation/v1 path, with TLS when the listen URL is https. start publishes the chosen managers
 * and service in static lookups before opening the server, and stop closes the server before the
 * service.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.asm.AsmConnector;
import com.ibm.uclab.csrepl.asm.AsmConnectorHttp;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityLookup;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityNoAccess;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.blobstore.pruner.PrunerImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.BmConnectorHttp;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityLookup;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityNoAccess;
import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.http.HttpContextProvider;
import com.ibm.uclab.csrepl.ptrstore.GeoTagListParser;
import com.ibm.uclab.csrepl.ptrstore.ParseException;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.agentrelay.rest.RestServer;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogManager;

import javax.servlet.DispatcherType;
import javax.ws.rs.core.Application;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RelayCodestationService 
        implements Service {
    
    private static final Logger log
        = Logger.getLogger(RelayCodestationService.class);
    
    /**
     * Appended to the server URL for both connectors and used as the REST server's context path;
     * sanitizeServerUrl strips it from a configured server URL so it is never doubled.
     */
    private static final String CS_URL_SUFFIX = "/codestation/v1";
    
    public static final String REPLICATION_ENABLE_KEY
        = "agentrelay.codestation.enable_replication";
    private static final String REPLICATION_ENABLE_DEFAULT = "false";
    
    public static final String GEOTAGS_KEY
        = "agentrelay.codestation.geotags";
    private static final String GEOTAGS_DEFAULT = "";
    
    public static final String MAX_CACHE_SIZE_KEY
        = "agentrelay.codestation.max_cache_size";
    /**
     * parseMaxSize turns "none" into -1, which means no pruner is installed on the blob store.
     */
    private static final String MAX_CACHE_SIZE_DEFAULT = "none";
    
    public static final String KEYSTORE_LOCATION_KEY
        = "codestation.keystore";
    
    public static final String KEYSTORE_LOCATION_DEFAULT
        = "conf/codestation.keystore";
    
    public static final String KEYSTORE_PASSWORD_KEY
        = "codestation.keystore.password";
    private static final String KEYSTORE_PASSWORD_DEFAULT = "changeit";
    
    public static final String CERT_PASSWORD_KEY
        = "codestation.cert.password";
    private static final String CERT_PASSWORD_DEFAULT = "changeit";
    
    public static final String CERT_ALIAS_KEY
        = "codestation.cert.alias";
    private static final String CERT_ALIAS_DEFAULT = "agentrelay";
    
    private static final String SERVER_URL_KEY
        = "agentrelay.codestation.server_url";
    
    public static final String SERVER_USER_KEY
        = "agentrelay.codestation.server_user";
    private static final String SERVER_USER_DEFAULT = "PasswordIsAuthToken";
    
    public static final String SERVER_PASSWORD_KEY
        = "agentrelay.codestation.server_password";
    
    public static final String LISTEN_URL_KEY
        = "agentrelay.codestation.listen_url";
    /**
     * Used when no listen URL is set and no usable proxy host and port pair exists; because it is
     * https, the keystore is loaded by default.
     */
    private static final String LISTEN_URL_DEFAULT = "https://0.0.0.0:20081";
    
    private static final String PROXY_HOST_KEY = 
        "agentrelay.http_proxy.host";
    
    private static final String PROXY_PORT_KEY =
        "agentrelay.http_proxy.port";
    
    public static final String MAX_THREADS_KEY
        = "agentrelay.codestation.max_threads";
    private static final int MAX_THREADS_DEFAULT = 1024;
    
    public static final String ACCEPTORS_KEY
        = "agentrelay.codestation.acceptors";
    /**
     * Evaluated once at class load, so it reflects the processor count the JVM reported at that
     * moment.
     */
    private static final int ACCEPTORS_DEFAULT 
        = Runtime.getRuntime().availableProcessors();
    
    public static final String HTTP_CLIENT_SOCKET_TIMEOUT_KEY 
        = "agentrelay.codestation.http_client_socket_timeout";
    private static final int HTTP_CLIENT_SOCKET_TIMEOUT_DEFAULT = 300000;
    
    public static final String HTTP_CLIENT_CONNECT_TIMEOUT_KEY 
        = "agentrelay.codestation.http_client_connect_timeout";
    private static final int HTTP_CLIENT_CONNECT_TIMEOUT_DEFAULT = 60000;
    
    public static final String HTTP_SERVER_SOCKET_TIMEOUT_KEY 
        = "agentrelay.codestation.http_server_socket_timeout";
    private static final int HTTP_SERVER_SOCKET_TIMEOUT_DEFAULT = 300000;
    
    public static final String ASM_CONNECTOR_MAX_CONNS_KEY 
        = "agentrelay.codestation.asm_connector_max_conns";
    
    public static final int ASM_CONNECTOR_MAX_CONNS_DEFAULT = 5;
    
    public static final String BM_CONNECTOR_MAX_CONNS_KEY
        = "agentrelay.codestation.bm_connector_max_conns";
    
    public static final int BM_CONNECTOR_MAX_CONNS_DEFAULT = 50;
    
    public static final String CS_CONNECTOR_MAX_CONNS_KEY
        = "agentrelay.codestation.cs_connector_max_conns";
    
    public static final int CS_CONNECTOR_MAX_CONNS_DEFAULT = 50;
    
    /**
     * The four final fields are assigned in both constructor branches; start and stop rely on all
     * of them being non-null.
     */
    private final BlobManager bm;
    private final ArtifactSetManager asm;
    private final CodestationService cs;
    private final RestServer server;
    
    /**
     * Resolved as <working dir>/var/repository; the replicating branch keeps blobs in its blob
     * subdirectory and pointers in its ptr subdirectory.
     */
    private File repoDir;
    private boolean replicationEnabled;
    private String serverUrl;
    private String serverUser;
    private String serverPassword;
    private String listenUrl;
    private String keyStorePassword;
    private String certPassword;
    private String certAlias;
    private String keystorePath;
    private String proxyHost;
    private String proxyPort;
    private long maxCacheSize;
    private int maxThreads;
    private int acceptors;
    private int clientSocketTimeout;
    private int clientConnectTimeout;
    private int serverSocketTimeout;
    private int asmConnectorMaxConns;
    private int bmConnectorMaxConns;
    private int csConnectorMaxConns;
    private Set<String> geoTags;
    
    public RelayCodestationService() {
        // Drop java.util.logging handlers unless log4j is set below INFO
        if (log.getEffectiveLevel().isGreaterOrEqual(Level.INFO)) {
            LogManager.getLogManager().reset();
        }
        
        File varDir = new File(getWorkDir(), "var");
        this.repoDir = new File(varDir, "repository");
        
        replicationEnabled = Boolean.parseBoolean(
                System.getProperty(REPLICATION_ENABLE_KEY, REPLICATION_ENABLE_DEFAULT));
        
        maxCacheSize = parseMaxSize(
                System.getProperty(MAX_CACHE_SIZE_KEY, MAX_CACHE_SIZE_DEFAULT));
        
        // Must run before any client or server is built, because those builders read the fields it
        // fills and the passwords it decrypts.
        configure();
        
        // One fresh random id per construction, passed to both the blob manager and the artifact
        // set manager.
        UUID id = UUID.randomUUID();
        File blobDir = new File(repoDir, "blob");
        File ptrDir = new File(repoDir, "ptr");
        
        // Published before any client is built, so the ASM and CS clients receive the same
        // instance that RelayHttpContextProviderLookup.get returns to other code in this package.
        RelayHttpContextProvider httpContextProvider = new RelayHttpContextProvider();
        RelayHttpContextProviderLookup.set(httpContextProvider);
        
        if (replicationEnabled) {
            // The BM client is built without the context provider, unlike the ASM and CS clients
            // below.
            HttpClientWrapper httpClient = getBmHttpClient();
            BmConnectorHttp http = new BmConnectorHttp(httpClient,
                    serverUrl + CS_URL_SUFFIX);
            BlobStoreImpl bmStore = new BlobStoreImpl(blobDir);
            // -1 means unbounded; any value of 0 or more installs a pruner with that limit, e.g. a
            // property of "1048576" gives a pruner at 1048576 bytes.
            if (maxCacheSize >= 0) {
                bmStore.setPruner(new PrunerImpl(maxCacheSize));
            }
            
            // The casts below are needed because the fields have interface types and the
            // connectors are attached only after construction.
            bm = new BlobManagerImpl(id, bmStore);
            ((BlobManagerImpl) bm).setConnector(http);
            
            HttpClientWrapper asmHttpClient = getAsmHttpClient(httpContextProvider);
            AsmConnector asmConn = new AsmConnectorHttp(asmHttpClient, serverUrl + CS_URL_SUFFIX);
            
            PtrStore asmStore = new PtrStoreFS(ptrDir, null);
            asm = new ArtifactSetManagerImpl(id, asmStore, bm);
            ((ArtifactSetManagerImpl) asm).setConnector(asmConn);
            ((ArtifactSetManagerImpl) asm).setInterestedGeoTags(geoTags);
            
            cs = new CodestationServiceImpl(asm, bm, null);
        }
        else {
            // Without replication the Disabled manager classes fill the final fields, and service
            // calls go through CodestationClient using the sanitized server URL, whose HTTP client
            // carries no credentials.
            bm = new BlobManagerDisabled();
            asm = new ArtifactSetManagerDisabled();
            
            HttpClientWrapper httpClient = getCSHttpClient(httpContextProvider);
            CodestationClient csclient = new CodestationClient(serverUrl, httpClient);
            
            cs = new CodestationServiceNonReplicating(csclient);
        }
        
        
        // Host comes from the listen URL; a missing port falls back to the scheme default in
        // detectPort.
        InetSocketAddress addr = getListenUrlSockAddress();
        // Jersey scans this package for resource classes.
        Application app = new PackagesResourceConfig(
                "com.ibm.uclab.csrepl.relay.rest");
        this.server = new RestServer(addr, CS_URL_SUFFIX, app);
        server.setMaxThreads(maxThreads);
        server.setAcceptors(acceptors);
        server.setMaxIdleTime(serverSocketTimeout);
        // The filter covers every path but only requests dispatched directly, not forwards or
        // includes.
        server.addFilter(CodestationAuthenticationPassThroughFilter.class,
                "/*", EnumSet.of(DispatcherType.REQUEST));
        if (isUrlSecure(listenUrl)) {
            // The keystore can only be loaded with a password, so an https listen URL without one
            // fails construction here.
            if (keyStorePassword == null) {
                throw new RuntimeException("Server keystore password not defined");
            }
            KeyStore ks = getKeyStore();
            server.setSecure(ks, certAlias, certPassword);
        }
    }
    
    @Override
    public synchronized void start() {
        cs.start();
        
        BlobManagerLookup.set(bm);
        ArtifactSetManagerLookup.set(asm);
        CodestationServiceLookup.set(cs);
        // Both resource security lookups receive NoAccess objects.
        AsmResourceSecurityLookup.set(new AsmResourceSecurityNoAccess());
        BmResourceSecurityLookup.set(new BmResourceSecurityNoAccess());
        
        server.start();
        
        log.info("Codestation service listening at " + listenUrl);
        if (replicationEnabled) {
            log.info("  replicating artifacts to " + repoDir.getAbsolutePath());
            if (maxCacheSize >= 0) {
                log.info("  limiting artifacts to " + maxCacheSize + " bytes");
            }
        }
    }
    
    @Override
    public synchronized void stop() {
        server.stop();
        cs.stop();
    }
    
    /**
     * Reads every property, rejects a missing server URL or password with a RuntimeException,
     * derives the listen URL, normalizes the server URL, decrypts passwords, and finally replaces
     * out-of-range numbers with defaults.
     */
    private void configure() {
        serverUrl = System.getProperty(SERVER_URL_KEY);
        serverUser = System.getProperty(SERVER_USER_KEY, SERVER_USER_DEFAULT);
        serverPassword = System.getProperty(SERVER_PASSWORD_KEY);
        listenUrl = System.getProperty(LISTEN_URL_KEY);
        keystorePath = System.getProperty(KEYSTORE_LOCATION_KEY, KEYSTORE_LOCATION_DEFAULT);
        keyStorePassword = System.getProperty(KEYSTORE_PASSWORD_KEY, KEYSTORE_PASSWORD_DEFAULT);
        certPassword = System.getProperty(CERT_PASSWORD_KEY, CERT_PASSWORD_DEFAULT);
        certAlias = System.getProperty(CERT_ALIAS_KEY, CERT_ALIAS_DEFAULT);
        proxyHost = System.getProperty(PROXY_HOST_KEY);
        proxyPort = System.getProperty(PROXY_PORT_KEY);
        
        // Integer.getInteger yields the default when the property is absent or not a parseable
        // int.
        maxThreads = Integer.getInteger(MAX_THREADS_KEY, MAX_THREADS_DEFAULT);
        acceptors = Integer.getInteger(ACCEPTORS_KEY, ACCEPTORS_DEFAULT);
        clientSocketTimeout = Integer.getInteger(HTTP_CLIENT_SOCKET_TIMEOUT_KEY,
                HTTP_CLIENT_SOCKET_TIMEOUT_DEFAULT);
        clientConnectTimeout = Integer.getInteger(HTTP_CLIENT_CONNECT_TIMEOUT_KEY,
                HTTP_CLIENT_CONNECT_TIMEOUT_DEFAULT);
        serverSocketTimeout = Integer.getInteger(HTTP_SERVER_SOCKET_TIMEOUT_KEY,
                HTTP_SERVER_SOCKET_TIMEOUT_DEFAULT);
        asmConnectorMaxConns = Integer.getInteger(ASM_CONNECTOR_MAX_CONNS_KEY,
                ASM_CONNECTOR_MAX_CONNS_DEFAULT);
        bmConnectorMaxConns = Integer.getInteger(BM_CONNECTOR_MAX_CONNS_KEY,
                BM_CONNECTOR_MAX_CONNS_DEFAULT);
        csConnectorMaxConns = Integer.getInteger(CS_CONNECTOR_MAX_CONNS_KEY,
                CS_CONNECTOR_MAX_CONNS_DEFAULT);
        
        geoTags = parseGeoTags(System.getProperty(GEOTAGS_KEY, GEOTAGS_DEFAULT));
        
        if (serverUrl == null) {
            throw new RuntimeException("Server codestation URL not defined");
        }
        if (serverPassword == null) {
            throw new RuntimeException("Server password not defined");
        }
        
        if (listenUrl == null) {
            if (proxyHost != null && proxyPort != null) {
                try {
                    int port = Integer.parseInt(proxyPort);
                    ++port;
                    listenUrl = "https://" + proxyHost + ":" + port;
                }
                catch (NumberFormatException e) {
                    listenUrl = LISTEN_URL_DEFAULT;
                }
            }
            else {
                listenUrl = LISTEN_URL_DEFAULT;
            }
        }
        
        serverUrl = sanitizeServerUrl(serverUrl);
        
        // Each password is passed through CryptStringUtil.decrypt; a GeneralSecurityException from
        // any of them aborts configuration.
        try {
            serverPassword = CryptStringUtil.decrypt(serverPassword);
            if (keyStorePassword != null) {
                keyStorePassword = CryptStringUtil.decrypt(keyStorePassword);
            }
            if (certPassword != null) {
                certPassword = CryptStringUtil.decrypt(certPassword);
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Unable to decrypt passwords", e);
        }
        
        // Zero or negative thread and acceptor counts revert to their defaults.
        if (maxThreads <= 0) {
            maxThreads = MAX_THREADS_DEFAULT; 
        }
        if (acceptors <= 0) {
            acceptors = ACCEPTORS_DEFAULT; 
        }

        // Any negative client socket timeout becomes -1, while a negative server socket timeout
        // reverts to its default.
        if (clientSocketTimeout < 0) {
            clientSocketTimeout = -1;
        }
        if (serverSocketTimeout < 0) {
            serverSocketTimeout = HTTP_SERVER_SOCKET_TIMEOUT_DEFAULT; 
        }
        
        // Connection limits of zero or less revert to their defaults.
        if (asmConnectorMaxConns <= 0) {
            asmConnectorMaxConns = ASM_CONNECTOR_MAX_CONNS_DEFAULT;
        }
        if (bmConnectorMaxConns <= 0) {
            bmConnectorMaxConns = BM_CONNECTOR_MAX_CONNS_DEFAULT;
        }
        if (csConnectorMaxConns <= 0) {
            csConnectorMaxConns = CS_CONNECTOR_MAX_CONNS_DEFAULT;
        }
    }

    /**
     * Client for the blob connector: its pool limit equals its per-route limit, so all connections
     * may go to the single server, and credentials for any scope are sent preemptively as
     * serverUser with the decrypted serverPassword.
     */
    private HttpClientWrapper getBmHttpClient() {
        HttpClientBuilder builder = new HttpClientBuilder();
        // Boolean.getBoolean is true only when the property equals "true" ignoring case; otherwise
        // the builder is told to trust all certificates.
        boolean verifyServerIdentity = Boolean.getBoolean("verify.server.identity");
        builder.setTrustAllCerts(!verifyServerIdentity);
        builder.setMaxConns(bmConnectorMaxConns);
        builder.setMaxConnsPerRoute(bmConnectorMaxConns);
        builder.setPreemptiveAuthentication(true);
        
        HttpClientWrapper client = new HttpClientWrapper(builder.buildClient());
        client.setTimeout(clientConnectTimeout, clientSocketTimeout);
        client.addCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                serverUser, serverPassword));
        
        return client;
    }
    
    /**
     * Same setup as getBmHttpClient, but sized by the ASM limit and wired to the shared context
     * provider.
     */
    private HttpClientWrapper getAsmHttpClient(HttpContextProvider contextProvider) {
        HttpClientBuilder builder = new HttpClientBuilder();
        boolean verifyServerIdentity = Boolean.getBoolean("verify.server.identity");
        builder.setTrustAllCerts(!verifyServerIdentity);
        builder.setMaxConns(asmConnectorMaxConns);
        builder.setMaxConnsPerRoute(asmConnectorMaxConns);
        builder.setPreemptiveAuthentication(true);
        
        HttpClientWrapper client = new HttpClientWrapper(builder.buildClient(),
                contextProvider);
        client.setTimeout(clientConnectTimeout, clientSocketTimeout);
        client.addCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                serverUser, serverPassword));
        
        return client;
    }
    
    /**
     * Sized by the CS limit and wired to the context provider, but unlike the other two clients no
     * credentials are added here.
     */
    private HttpClientWrapper getCSHttpClient(HttpContextProvider contextProvider) {
        HttpClientBuilder builder = new HttpClientBuilder();
        boolean verifyServerIdentity = Boolean.getBoolean("verify.server.identity");
        builder.setTrustAllCerts(!verifyServerIdentity);
        builder.setMaxConns(csConnectorMaxConns);
        builder.setMaxConnsPerRoute(csConnectorMaxConns);
        builder.setPreemptiveAuthentication(true);
        
        HttpClientWrapper client = new HttpClientWrapper(builder.buildClient(),
                contextProvider);
        client.setTimeout(clientConnectTimeout, clientSocketTimeout);

        return client;
    }
    
    /**
     * keystorePath is joined to the working dir, so the default becomes <working
     * dir>/conf/codestation.keystore; the stream is closed even if load fails, runtime exceptions
     * pass through unchanged and checked ones are wrapped.
     */
    private KeyStore getKeyStore() {
        try {
            File ksFile = new File(getWorkDir(), keystorePath);
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream in = new BufferedInputStream(new FileInputStream(ksFile));
            try {
                ks.load(in, keyStorePassword.toCharArray());
            }
            finally {
                in.close();
            }
            return ks;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private InetSocketAddress getListenUrlSockAddress() {
        try {
            URL u = new URL(listenUrl);
            String host = u.getHost();
            int port = u.getPort();
            if (port == -1) {
                String proto = u.getProtocol();
                port = detectPort(proto);
            }
            return new InetSocketAddress(host, port);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    private boolean isUrlSecure(String url) {
        try {
            URL u = new URL(url);
            String proto = u.getProtocol();
            return "https".equalsIgnoreCase(proto);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    private String sanitizeServerUrl(String url) {
        url = removeTrailingSlashes(url);
        if (url.endsWith(CS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - CS_URL_SUFFIX.length());
        }
        url = removeTrailingSlashes(url);
        return url;
    }
    
    /**
     * Scans back to the last non-slash character; an empty or all-slash string never reaches the
     * break and comes back unchanged, so "///" stays "///".
     */
    private String removeTrailingSlashes(String url) {
        for (int i = url.length() - 1; i >= 0; --i) {
            if (url.charAt(i) != '/') {
                url = url.substring(0, i + 1);
                break;
            }
        }
        return url;
    }
    
    /**
     * Only http and https are recognized; any other scheme in a port-less listen URL fails
     * construction.
     */
    private int detectPort(String proto) {
        if ("http".equalsIgnoreCase(proto)) {
            return 80;
        }
        else if ("https".equalsIgnoreCase(proto)) {
            return 443;
        }
        else {
            throw new RuntimeException("Unknown protocol: " + proto);
        }
    }
    
    /**
     * The JVM's current directory, made absolute; the repository and keystore paths are both
     * resolved from it.
     */
    private File getWorkDir() {
        return new File(System.getProperty("user.dir")).getAbsoluteFile();
    }

    /**
     * Null, blank, "none" in any case and negative numbers all become -1 (unbounded); text like
     * "10MB" fails Long.parseLong and is rethrown with the offending value in the message.
     */
    private long parseMaxSize(String size) {
        if (size == null) {
            return -1;
        }
        
        size = size.trim();
        if (size.length() == 0) {
            return -1;
        }
        
        if (size.equalsIgnoreCase("none")) {
            return -1;
        }
        
        try {
            long max = Long.parseLong(size);
            
            if (max < 0) {
                max = -1;
            }
            
            return max;
        }
        catch (RuntimeException e) {
            throw new RuntimeException("Invalid size syntax: " + size, e);
        }
    }
    
    /**
     * The parser's checked ParseException is wrapped so a bad geotag property fails construction.
     */
    private Set<String> parseGeoTags(String tags) {
        try {
            return new GeoTagListParser(tags).getGeoTags();
        }
        catch (ParseException e) {
            throw new RuntimeException("Invalid geo tag syntax: " + e.getMessage(), e);
        }
    }
}
