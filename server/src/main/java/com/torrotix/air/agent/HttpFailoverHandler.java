/*
 * Keeps the HTTP proxy pointed at whichever broker a message arrived through. For each ActiveMQ
 * message it extracts the host from the connection's transport string. When that host differs from
 * the http.proxyHost system property and the transport is connected, it rewrites that property and
 * the shared HttpClient's default proxy route.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.jms.FailoverHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.transport.Transport;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * {@link FailoverHandler} implementation to use when using the HTTP transport protocol.
 * When the connected broker host differs from the configured HTTP proxy host, the proxy
 * host is switched to the broker host.
 */
public class HttpFailoverHandler implements FailoverHandler {

    private Pattern p;
    
    private static Logger log = Logger.getLogger(HttpFailoverHandler.class);
    private HttpClient httpClient;
    
    public HttpFailoverHandler(HttpClient httpClient) {
        this.httpClient = httpClient;
        
        p = Pattern.compile(".*://(.*):.*");
    }

    @Override
    public void onMessage(Message message) {
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage = (ActiveMQMessage) message;
            String proxyHost = System.getProperty("http.proxyHost");
            Transport transport = amqMessage.getConnection().getTransport();
            String brokerUrl = transport.toString();
            log.debug("ProxyHost: " + proxyHost + ", BrokerURL: " + brokerUrl);
            
            Matcher m = p.matcher(brokerUrl);
            if (m.matches()) {
                String brokerHost = m.group(1);
                // The comparison ignores case, so a host differing only in letter case is not
                // treated as a failover.
                if (!proxyHost.equalsIgnoreCase(brokerHost)
                        && transport.isConnected()) {
                    log.info("Failover Detected: '" + proxyHost + "' does not equal '" + brokerHost + "'");
                    System.setProperty("http.proxyHost", brokerHost);
                    // The port stays the configured http.proxyPort; only the host changes.
                    HttpHost proxy = new HttpHost(brokerHost, Integer.parseInt(System.getProperty("http.proxyPort")));
                    httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                }
            }
        }
    }
}
