/*
 * Obtains an API key pair for one agent endpoint by posting a certificate-based registration
 * request to a server whenever a server URL is reported. updateServerUrl uses the running flag to
 * decide whether an attempt may start and whether one is needed. It then makes sure a certificate
 * exists and hands the HTTP exchange to a single worker thread. That thread builds the request
 * with AgentRegistrationProtocol, parses the reply and passes the key pair to the save listener,
 * then the registered listeners, then the lock listener. awaitRegistration polls the shared
 * running flag so callers can block until the attempt ends.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.WebUrlListener;
import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class AgentRegistrationClient
    implements WebUrlListener {

    /**
     * Logger.
     */
    private static final Logger log =
        Logger.getLogger(AgentRegistrationClient.class);


    /**
     * Selects whose certificate and API key are looked up and which certificate is registered; it
     * is fixed for the life of the client.
     */
    private String agentEndpointId;

    private CertificateStore certificateStore;

    private SecretKeyStore secretKeyStore;

    private AgentRegistrationProtocol protocol;

    private HttpClient httpClient;

    private ExecutorService executor;

    private List<RegistrationListener> listeners;

    private SecretKeySaveListener saveListener;

    /**
     * Built on the same lock object that awaitRegistration waits on; it receives the key pair
     * after saving and after every other listener.
     */
    private LockListener awaitListener;

    /**
     * Set by reregister to force a new registration even when an API key is already stored; the
     * worker clears it when it finishes, whether it succeeded or failed.
     */
    private AtomicBoolean reregistering;

    /**
     * True from the moment updateServerUrl claims an attempt until the worker's finally block, or
     * a failed certificate preparation, clears it; the compareAndSet below lets only one attempt
     * be in flight.
     */
    private AtomicBoolean running;

    private Object lock;


    public AgentRegistrationClient(
            String agentEndpointId,
            CertificateStore certificateStore,
            SecretKeyStore secretKeyStore,
            AgentRegistrationProtocol protocol,
            HttpClient httpClient) {

        // getClass() throws NullPointerException on a null reference, so these lines reject null
        // arguments before any field is set.
        agentEndpointId.getClass();
        certificateStore.getClass();
        protocol.getClass();
        secretKeyStore.getClass();
        httpClient.getClass();

        this.agentEndpointId = agentEndpointId;
        this.certificateStore = certificateStore;
        this.protocol = protocol;
        this.secretKeyStore = secretKeyStore;

        reregistering = new AtomicBoolean(false);
        lock = new Object();

        listeners = new CopyOnWriteArrayList<RegistrationListener>();
        awaitListener = new LockListener(lock);
        saveListener = new SecretKeySaveListener(secretKeyStore, agentEndpointId);

        // One worker thread, so queued registrations run one at a time and never overlap.
        executor =
            Executors.newSingleThreadExecutor(
                new NamedThreadFactory("AgentRegistration", NamedThreadFactory.ThreadMode.DAEMON));
        running = new AtomicBoolean(false);

        this.httpClient = httpClient;
    }


    @Override
    public void updateServerUrl(final String serverUrl) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("updateServerUrl: " + serverUrl);
            }

            // try to set running
            // it is possible for an extra check to be done, but not a missing one.
            synchronized (running) {
                // Only the caller that flips running from false to true goes on; a call made while
                // an attempt is in progress returns at once and its URL is not used.
                if (!running.compareAndSet(false, true)) {
                    return;
                }

                // With no reregistration requested and a key already stored there is nothing to
                // do, so the claim is released at once. For example, a first start with an empty
                // key store proceeds, while a later URL change with a saved key returns here.
                if (!reregistering.get() && isAPIKeyAvailable()) {
                    running.set(false);
                    return;
                }
            }

            // Runs on the caller's thread, so certificate generation failures reach the catch
            // blocks below; those must reset running because no worker was scheduled.
            prepareCertificateStore();

            executor.execute(new Runnable() {
                public void run() {
                    HttpPost post = null;
                    try {
                        log.trace("Running");

                        APIKeyPair keyPair = null;

                        CertificateKeyPair certKeyPair =
                            certificateStore.getCertificateKeyPair(agentEndpointId);
                        String requestContent =
                            protocol.createAgentRequest(certKeyPair);

                        // get the url and add the generateKey to the end
                        String baseUrl = serverUrl;
                        // Strips every trailing slash so the path joins with exactly one; for
                        // example "base//" becomes "base" and the request goes to
                        // "base/rest/agent/generateKey".
                        while (baseUrl.endsWith("/")) {
                            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                        }
                        post = new HttpPost(baseUrl + "/rest/agent/generateKey");
                        post.setEntity(new StringEntity(requestContent));

                        HttpResponse response = httpClient.execute(post);
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            // release the connection to the pool before giving up
                            EntityUtils.consume(response.getEntity());
                            throw new IOException(String.format("Could not get new api and secret key: %d %s",
                                response.getStatusLine().getStatusCode(),
                                response.getStatusLine().getReasonPhrase()));
                        }

                        String responseContent = EntityUtils.toString(response.getEntity());
                        // Unwrapping the reply needs the agent's own private key, the counterpart
                        // of the public key in the certificate that was sent.
                        keyPair = protocol.parseServerResponse(certKeyPair.getKeyPair(), responseContent);

                        // The key is saved before the other listeners see it, and awaitListener is
                        // called last.
                        saveListener.registered(keyPair);
                        runListeners(keyPair);
                        awaitListener.registered(keyPair);
                    }
                    catch (Exception e) {
                        StringBuilder errMsg = new StringBuilder();
                        errMsg.append("Error registering for secret key");

                        // add information on the server url and proxy
                        if (post != null) {
                            errMsg.append(" at url: \"")
                                  .append(post.getURI().toString())
                                  .append("\"");
                            // Reads the proxy configured on the shared client, if any, so the log
                            // shows the route that was used.
                            HttpParams params = httpClient.getParams();
                            HttpHost proxyHost = (HttpHost) params.getParameter(
                                    ConnRoutePNames.DEFAULT_PROXY);

                            if (proxyHost != null) {
                                errMsg.append(" using proxy ")
                                      .append(proxyHost.getHostName());
                                errMsg.append(":").append(proxyHost.getPort());
                            }
                        }
                        errMsg.append(".");

                        log.error(errMsg, e);
                    }
                    finally {
                        log.trace("release");
                        // Clearing both flags in finally ends the attempt on every path, which
                        // lets awaitRegistration return and the next updateServerUrl start.
                        reregistering.set(false);
                        running.set(false);
                        log.trace("release done");
                    }
                }
            });
        }
        catch (GeneralSecurityException e) {
            log.error("Error trying to update server url.", e);
            running.set(false);
        }
        catch (IOException e) {
            log.error("Error trying to update server url.", e);
            running.set(false);
        }
    }


    private void runListeners(APIKeyPair keyPair) {
        for (RegistrationListener listener : listeners) {
            listener.registered(keyPair);
        }
    }


    /**
     * The list is copy-on-write, so a listener can be added while the worker iterates; that run
     * iterates over a snapshot and may not include the new listener.
     */
    public void addRegistrationListener(RegistrationListener listener) {
        listeners.add(listener);
    }


    /**
     * Only sets the flag; the registration itself happens on the next updateServerUrl call.
     */
    public void reregister() {
        reregistering.compareAndSet(false, true);
    }


    /**
     * Unlike reregister(), this starts the attempt immediately and blocks until it ends; if an
     * attempt is already running, updateServerUrl returns early and this waits for that attempt
     * instead.
     */
    public void reregister(String url)
            throws GeneralSecurityException, IOException, InterruptedException {
        reregistering.set(true);
        updateServerUrl(url);
        awaitRegistration();
    }


    /**
     * Returns at once when no attempt is running; otherwise it rechecks every 500 ms, so it
     * returns soon after the flag clears even if no notification arrives.
     */
    public void awaitRegistration() throws InterruptedException {
        log.trace("await");

        synchronized (lock) {
            while (running.get()) {
                log.trace("waiting");
                lock.wait(500);
            }
        }
    }


    /**
     * A stored API key for this endpoint is what counts as already registered.
     */
    private boolean isAPIKeyAvailable() {
        return secretKeyStore.getApiKey(agentEndpointId) != null;
    }


    /**
     * getCertificate also returns null when the stored certificate names another endpoint id, so a
     * changed id leads to a new self-signed certificate here.
     */
    private void prepareCertificateStore()
            throws GeneralSecurityException, IOException {
        X509Certificate cert = certificateStore.getCertificate(agentEndpointId);
        if (cert == null) {
            certificateStore.generateSelfSignedCertificate(agentEndpointId);
        }
    }

    /**
     * Called on the registration worker thread, in the order the listeners were added.
     */
    public static interface RegistrationListener {
        void registered(APIKeyPair keyPair);
    }
}
