/*
 * Builds a flat string map describing this machine. It holds environment variables, a Hostname
 * entry, system properties prefixed "sys.", one entry per network interface address, and an "ip"
 * entry. Hostname and IP are taken from an AgentNetworkInfoLookup when one is supplied and its
 * value is non-null. Otherwise the hostname is resolved through InetAddress, and the IP comes from
 * opening a TCP socket to the server web URL or to the HTTP proxy. Failures in finding the IP are
 * stored in an errors map that getErrors exposes; other failures are only logged.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.commons.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * An implementation of PropertiesCollector.
 */
public class PropertiesCollectorImpl implements PropertiesCollector {

    private static final Logger log = Logger.getLogger(PropertiesCollectorImpl.class);
    /**
     * Must match the whole key, so JAVA_MAIN_CLASS_123 matches but JAVA_MAIN_CLASS_X does not.
     */
    private static final Pattern macMainClassEnvVarPattern 
        = Pattern.compile("JAVA_MAIN_CLASS_\\d+");
    private String serverWebUrl;
    private AgentNetworkInfoLookup netInfoLookup;
    
    /**
     * @param netInfoLookup
     */
    public static PropertiesCollectorImpl createWithAgentNetworkInfoLookup(
            AgentNetworkInfoLookup netInfoLookup) {

        // getClass throws NullPointerException for a null lookup, rejecting it before
        // construction. This instance has no server URL, so if the lookup has no IP, the URI
        // fallback fails on null and is recorded as ERROR_HTTP_CONNECT.
        netInfoLookup.getClass();

        return new PropertiesCollectorImpl(null, netInfoLookup);
    }

    /** Local errors map */
    private Map<String, String> errors = new HashMap<String, String>();
    
    /**
     * Constructor.
     * 
     * @param serverWebUrl
     */
    public PropertiesCollectorImpl(String serverWebUrl) {
        // Without a lookup, hostname and IP always come from local resolution and serverWebUrl.
        this(serverWebUrl, null);
    }

    /**
     * @param serverWebUrl
     * @param netInfoLookup
     */
    private PropertiesCollectorImpl(
            String serverWebUrl, AgentNetworkInfoLookup netInfoLookup) {
        this.serverWebUrl = serverWebUrl;
        this.netInfoLookup = netInfoLookup;
    }

    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector#getProperties()
     */
    public Map<String, String> getProperties() {
        HashMap<String, String> result = new HashMap<String, String>();
        
        // Sources are added in a fixed order and later ones overwrite earlier keys. For example,
        // an environment variable named ip is replaced once an IP is found.
        result.putAll(System.getenv());
        
        String hostName = getHostname();
        if (hostName != null) {
            result.put("Hostname", hostName);
        }

        //put system properties
        result.putAll(getJVMProperties());
        
        //put the network properties
        result.putAll(getNetworkProperties());
        
        // Each call may retry the socket connection and add to the shared errors map.
        String ip = getAgentIP();
        if (ip != null) {
            result.put("ip", ip);
        }
        
        // Runs last, so matching keys are removed whichever source added them.
        removeFrequentlyChangingProperties(result);
        
        return result;
    }
    
    public Map<String, String> getErrors() {
        // The read-only view is live, so entries added by later getProperties calls show up in it.
        return Collections.unmodifiableMap(this.errors);
    }

    private String getHostname() {
        if (this.netInfoLookup != null) {
            String name = this.netInfoLookup.getHostName();
            if (!(name == null)) {
                return name;
            }
        }

        String hostName = null;
        try {
            // Tries the canonical name first and falls back to the plain host name. If both fail
            // it returns null, and getProperties then leaves Hostname out.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e) {
            String msg = "Could not resolve canonical hostname";
            log.warn(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg + ": " + e.getMessage(), e);
            }
            
            // Fall back to the plain hostname.
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception ex) {
                msg = "Could not resolve any hostname";
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug(msg + ": " + ex.getMessage(), ex);
                }
            }
        }
        return hostName;
    }
    
    private Map<String, String> getJVMProperties() {
    	Map<String, String> sysPropertyMap = new HashMap<String, String>();
        Properties sysProperties = System.getProperties();
        for (Object key : sysProperties.keySet()) {
            // Each system property key gets the prefix "sys.", so java.version becomes
            // sys.java.version, and values are stored as strings.
            sysPropertyMap.put("sys." + key, sysProperties
            		.get(key).toString());
        }
        return sysPropertyMap;
    }
    
    private Map<String, String> getNetworkProperties() {
        Map<String, String> networkProperties = 
            new HashMap<String, String>();
        
        try {
            // Get all network cards and addresses
            Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface netInterface = interfaces.nextElement();
                String prefix = "if-";
                String name = netInterface.getName();
                int i = 0;
                Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    String suffix = "-" + i + "-ip";
                    // Keys take the form if-<interface>-<n>-ip, with n counting from 0 within each
                    // interface. For example, the second address of eth0 becomes if-eth0-1-ip.
                    String propName = prefix + name + suffix;
                    networkProperties.put(propName, inetAddress.getHostAddress());
                    ++i;
                }
            }
        }
        catch (Exception e) {
            // Entries gathered before the exception are kept and still returned.
            log.error("Failed to obtain network properties: " 
                    + e.getMessage(), e );
        }
        return networkProperties;
    }
    
    /**
     * Returns the agent IP.  This is determined by obtaining the web
     * server IP and connecting to it.  The ip address of the local socket
     * of the web page connection is used as the agents IP.
     *
     * @return the IP (null if could not be determined)
     */
    private String getAgentIP() {
        if (this.netInfoLookup != null) {
            String ip = this.netInfoLookup.getIp();
            if (ip != null) {
                return ip;
            }
        }

        String result = null;
        
        String host = null;
        int port = 0;
        
        try {
            URI serverURI = new URI(serverWebUrl);
            host = serverURI.getHost();
            port = serverURI.getPort();
            
            if (port == -1) {
                if ("http".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 80;
                }
                else if ("https".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 443;
                }
                else {
                    throw new RuntimeException("Unexpected URI scheme: " 
                            + serverURI.getScheme());
                }
            }
            
            // check for proxy
            String proxyHost = System.getProperty("http.proxyHost");
            // When http.proxyHost is set, the proxy is contacted instead, even for an https URL. A
            // missing or non-numeric http.proxyPort throws NumberFormatException, which is caught
            // below.
            if (!StringUtil.isEmpty(proxyHost)) {
            	host = proxyHost;
            	port = Integer.parseInt(
            	        System.getProperty("http.proxyPort"));
            }
            
            Socket socket = null;
            
            try {
                log.info("Checking connection to " + host 
                        + ":" + port + "..."); 
                socket = new Socket(host, port);
                // The local address of the connected socket is the interface the OS uses to reach
                // that host, and it is reported as the agent IP.
                result = socket.getLocalAddress().getHostAddress();
                log.info("HTTP connection successful.");
            }
            finally {
                // If close throws after the address was read, the error is recorded but the
                // address is still returned.
                if (socket != null) {
                    socket.close();
                }
            }
        }
        catch (Throwable t) {
            // Catching Throwable turns any failure into a null result plus an entry holding the
            // target and the stack trace. Later failures overwrite the same key, and a later
            // success does not remove it.
            log.error("Error obtaining IP: " + t.getMessage(), t);
            StringWriter errorWriter = new StringWriter();
            PrintWriter errorPrintWriter = new PrintWriter(errorWriter);
            t.printStackTrace(errorPrintWriter);
            String message = "Connecting to " + host + ":" + port + ": \n" + errorWriter;
            errors.put("ERROR_HTTP_CONNECT", message);
        }
        return result;
    }
    
    private void removeFrequentlyChangingProperties(Map<String, String> properties) {
        properties.remove("sys.com.torrotix.air.mw.common.Monitor.port");
        
        Iterator<Map.Entry<String, String>> i = properties.entrySet().iterator();
        while (i.hasNext()) {
            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the entry set.
            if (macMainClassEnvVarPattern.matcher(i.next().getKey()).matches()) {
                i.remove();
            }
        }
    }
}
