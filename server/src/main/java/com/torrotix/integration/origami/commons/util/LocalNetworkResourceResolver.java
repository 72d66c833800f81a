package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

@BridgeMethodsAdded
public class LocalNetworkResourceResolver {

    // ------------------------------------------------------------------------
    // Static members.
    // ------------------------------------------------------------------------

    /*
     * The last time that this application queried the network interfaces for a
     * list of IP addresses that are local to the server/resource.
     */
    private static volatile long lastLocalIpQuery = 0L;

    /*
     * The latest/cached version of the local IP addresses returned from the
     * most recent network interface query.
     */
    private static volatile String[] latestLocalIpArray = new String[0];

    /*
     * Time bound on how long this application queries the network interfaces on
     * the server regarding any new address assignments.
     * Default is 15 minutes.
     */
    private static final long LOCAL_IP_CACHE_TIME = 15 * 60 * 1000;

    // ------------------------------------------------------------------------
    // Class methods.
    // ------------------------------------------------------------------------

    /**
     * Retrieves the local IPv4 addresses from the network interfaces and caches
     * them to reduce the number of interface queries.
     *
     * @return An array of IP addresses that are specified as 'local' to this
     * application that is executing on this server.
     * @throws java.net.SocketException
     */
    public static String[] getLocalIpArray()
            throws SocketException {

        String[] result = null;

        // The initial timestamp of 0 forces a query on the first call. After that the list is
        // reused for 900000 ms (15 * 60 * 1000).
        if ((System.currentTimeMillis() - lastLocalIpQuery) > LOCAL_IP_CACHE_TIME) {
            List<String> resultList = new ArrayList<String>();
            NetworkInterface iface = null;
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            Enumeration<InetAddress> ips;

            while (ifaces.hasMoreElements()) {
                iface = ifaces.nextElement();
                InetAddress iaddress = null;
                ips = iface.getInetAddresses();
                while (ips.hasMoreElements()) {
                    iaddress = ips.nextElement();
                    String ip = iaddress.getHostAddress();

                    // Addresses containing ':' are IPv6 and are skipped. Loopback is left out here
                    // because isAddressLocal checks it directly.
                    if ((ip != null) && (ip.indexOf(':') == -1) && !("127.0.0.1".equals(ip))) {
                        resultList.add(ip.trim());
                    }
                }
            }

            resultList.add("0.0.0.0");

            result = new String[resultList.size()];
            resultList.toArray(result);

            // If the interface query throws, neither the timestamp nor the cache changes, so the
            // next call queries again.
            latestLocalIpArray = result;
            lastLocalIpQuery = (new Date()).getTime();
        }
        else {
            result = latestLocalIpArray;
        }

        return (result);
    }

    /**
     * @param address The IP resource to examine.
     * @return True if the address argument is local to the resource on which
     * this application is currently executing and false if not.
     */
    public static boolean isAddressLocal(InetAddress address) {
        boolean result = false;

        if (address != null) {
            String ip = address.getHostAddress();
            String[] localIpArray = new String[0];
            try {
                // On failure the empty array is kept, so only the loopback forms below are treated
                // as local.
                localIpArray = getLocalIpArray();
            }
            catch (SocketException se) {
                // no-op.
            }

            if ("localhost".equals(ip) || ("127.0.0.1".equals(ip))) {
                result = true;
            }
            else {
                for (String element : localIpArray) {
                    if (element.trim().equals(ip)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return (result);
    }
}
