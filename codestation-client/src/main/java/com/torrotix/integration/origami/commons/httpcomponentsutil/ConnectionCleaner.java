package com.torrotix.integration.origami.commons.httpcomponentsutil;

import com.torrotix.integration.origami.commons.util.Check;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Thread designed to run alongside a client, cleaning up unused connections
 * after a timeout.
 */
class ConnectionCleaner extends Thread {

    private static final Logger log = Logger.getLogger(ConnectionCleaner.class);

    private final WeakReference<Object> client; //either a DefaultHttpClient or a CloseableHttpClient

    private final long idleConnectionTimeout;

    /**
     * @param idleConnectionTimeout time, in ms, an http connection can remain idle before
     *  it's closed; a negative value falls back to 30000
     */
    ConnectionCleaner(Object client, long idleConnectionTimeout) {
        if (idleConnectionTimeout < 0) {
            idleConnectionTimeout = 30000;
        }

        Check.nonNull(client);
        if (!(client instanceof DefaultHttpClient) && !(client instanceof CloseableHttpClient)) {
            throw new IllegalArgumentException("client is unsupported type: " + client.getClass().getName());
        }

        this.client = new WeakReference<Object>(client);

        this.idleConnectionTimeout = idleConnectionTimeout;
        this.setName("Idle connection cleaner [" + client + "]");
        this.setDaemon(true);
    }

    @Override
    public void run() {
        try {
            //loop until the client is garbage collected, then
            //gracefully shut down
            while (true) {
                Thread.sleep(10000);


                //try-catch because any error other than the sleep's interrupt
                //would otherwise end this thread

                Object client = null;
                ClientConnectionManager mgr = null;
                try {
                    client = this.client.get();
                    if (client == null) {
                        return; //client has been garbage collected, go home
                    }

                    if (client instanceof CloseableHttpClient) {
                        mgr = ((CloseableHttpClient) client).getConnectionManager();
                    }
                    else if (client instanceof DefaultHttpClient) {
                        mgr = ((DefaultHttpClient) client).getConnectionManager();
                    }
                    else {
                        log.error("Unsupported client type: " + client.getClass().getName());
                        return;
                    }

                    if (mgr != null) {
                        mgr.closeIdleConnections(idleConnectionTimeout, TimeUnit.MILLISECONDS);
                    }
                }
                catch (Exception e) {
                    log.error("Error in cleaner thread", e);
                }
                finally {
                    //allow mgr and client to be garbage collected
                    mgr = null;
                    client = null;
                }
            }
        }
        catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Terminated by interrupt", e);
            }
            return;
        }
    }

}
