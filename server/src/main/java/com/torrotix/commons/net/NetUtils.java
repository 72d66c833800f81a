/*
 * Provides static helpers that treat IPv4 addresses as 32-bit ints for CIDR matching and check
 * address and CIDR strings. They also log exceptions at debug level when they come from routine
 * client disconnects, and at error level otherwise. isIpInCidr builds on ipToBits and maskToBits.
 * Both logException methods rely on isDebugException to pick the level.
 */
package com.torrotix.commons.net;

import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

public class NetUtils {
    /*
    ---------------------------------------------------------------------------
                            CLASS CONSTRUCTOR
    ---------------------------------------------------------------------------
    */
    private NetUtils() {
        super();
    }

    /*
    ---------------------------------------------------------------------------
                            CLASS METHODS
    ---------------------------------------------------------------------------
    */

    /**
     * Compute the number value equivalent to a netmask.
     * @param mask the netmask of interest
     * @return the corresponding integer
     */
    public static int maskToBits(int mask) {
        if ((mask < 0) || (mask > 32)) {
            throw new IllegalArgumentException("Mask must be between 0 and 32: " + mask);
        }

        // Builds a mask with the top bits set, so a mask of 24 gives 0xFFFFFFFF << 8 = 0xFFFFFF00.
        // 0 is handled apart because Java uses only the low 5 bits of an int shift count, so
        // shifting by 32 would leave all ones.
        return ((mask == 0) ? 0 : (0xFFFFFFFF << (32 - mask)));
    }

    public static int ipToBits(String ip) {
        int result = 0;

        String ipParts[] = ip.split("\\.");

        for (int i = 0; i < ipParts.length; i++) {
            int part = Integer.valueOf(ipParts[i]);
            int shift = 8 * (ipParts.length - 1 - i);
            if (shift > 0) {
                part <<= shift;
            }
            result |= part;
        }

        return result;
    }

    /**
     * Determines if the IP address is within the IP address or group range.
     * @param ip the IP address to reference
     * @param cidr the IP address or group to reference
     * @return true if the IP address is in the range, otherwise false
     */
    public static boolean isIpInCidr(String ip, String cidr) {
        int cidrBits = 0;
        int maskBits = 0;

        int ipBits = ipToBits(ip);

        // With no slash the CIDR is one address, and the full 32-bit mask requires an exact match.
        if (cidr.indexOf('/') == -1) {
            cidrBits = ipToBits(cidr);
            maskBits = maskToBits(32);
        }
        else {
            String cidrParts[] = cidr.split("/");

            if (cidrParts.length == 2) {
                cidrBits = ipToBits(cidrParts[0]);
                maskBits = maskToBits(Integer.valueOf(cidrParts[1]));
            }
            else {
                throw new IllegalArgumentException("Bad CIDR form: " + cidr);
            }
        }

        return ((cidrBits & maskBits) == (maskBits & ipBits));
    }
    
    public static boolean isValidCidr(String cidr) {
        boolean result = false;
        
        if (cidr != null) {
            String parts[] = cidr.split("/");
            
            if (parts.length == 2) {
                try {
                    int mask = Integer.parseInt(parts[1]);
                    
                    result = (mask >= 0) && (mask <= 32) && isValidIp(parts[0]);
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
        
        return result;
    }
    
    public static boolean isValidIp(String ip) {
        boolean result = false;
        
        if (ip != null) {
            String parts[] = ip.split("\\.");
            
            if (parts.length == 4) {
                try {
                    for (String partStr : parts) {
                        int part = Integer.parseInt(partStr);
                        
                        if ((part > 255) || (part < 0)) {
                            throw new Exception();
                        }
                    }
                    
                    result = true;
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * The Throwable itself is passed as the log message, so log4j shows its string form along with
     * the stack trace.
     */
    protected static void logException(Logger log, Throwable t) {
        boolean debug = isDebugException(t);
        
        if (debug) {
            log.debug(t, t);
        }
        else {
            log.error(t, t);
        }
    }
    
    public static void logException(Logger log, String message, Throwable t) {
        boolean debug = isDebugException(t);
        
        if (debug) {
            log.debug(message, t);
        }
        else {
            log.error(message, t);
        }
    }
    
    /**
     * Walks the cause chain until a match is found or the chain ends. An IOException whose cause
     * is a SocketException with "Connection reset" in its message counts as routine.
     */
    public static boolean isDebugException(Throwable t) {
        boolean debug = false;
        Throwable e = t;

        while (!debug && (e != null)) {
            if (e instanceof SSLHandshakeException) {
                debug = true;
            }
            else if (e instanceof SocketException) {
                String message = e.getMessage();
                if (message != null) {
                    if (message.contains("Connection reset")) {
                        debug = true;
                    }
                    else if (message.contains("Connection closed by remote host")) {
                        debug = true;
                    }
                }
            }
            // Runs for every exception in the chain, apart from the checks above. The class is
            // matched by its simple name, ignoring case, so its defining class does not need to be
            // on the classpath.
            if (e.getClass().getSimpleName().equalsIgnoreCase("ClientAbortException")) {
                debug = true;
            }
            
            e = e.getCause();
        }
        
        return debug;
    }
}
